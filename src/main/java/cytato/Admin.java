/*
 * Decides once per run whether this computer holds the admin private key, and signs data with it
 * if so; verify checks any signature against the embedded public key. signedBytes builds the byte
 * layout that is signed and later verified.
 */
package cytato;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Admin rights: Ed25519 signatures made with the creator's private key, which only the creator's computer holds. */
final class Admin {
    /**
     * The public half of a key pair made once with the JDK; its private half was thrown away and is
     * nowhere in this project, so no one here holds admin rights.
     */
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAIy+Qq+X2vLCsZimbfgVq8aketOf9SoaHh7nc2aMH32g=";
    private static PrivateKey key;
    private static boolean checked;

    private Admin() {}

    /** True only when home/admin.key holds the private key that matches the embedded public key. */
    static synchronized boolean isAdmin() {
        // checked is set before reading, so a missing or wrong key file is tried only once per
        // run.
        if (!checked) {
            checked = true;
            try {
                PrivateKey candidate = KeyFactory.getInstance("Ed25519").generatePrivate(
                        new PKCS8EncodedKeySpec(Files.readAllBytes(PostMusic.home().resolve("admin.key"))));
                byte[] probe = "cytato-admin-probe".getBytes(StandardCharsets.UTF_8);
                // A candidate is kept only if its signature over a fixed probe verifies against
                // the embedded public key, which proves it is that key's private half.
                if (verify(probe, signWith(candidate, probe))) key = candidate;
            } catch (Exception ignored) {
                // No key file, or not the creator's key.
            }
        }
        return key != null;
    }

    static byte[] sign(byte[] data) {
        // Null means not admin or signing failed, so callers must handle it.
        if (!isAdmin()) return null;
        try {
            return signWith(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] signWith(PrivateKey privateKey, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }

    static byte[] signedBytes(long epoch, long time, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // 8-byte epoch, then 8-byte time, both big-endian as ByteBuffer defaults, then the UTF-8
        // text; text "hi" gives 18 bytes.
        return ByteBuffer.allocate(16 + body.length).putLong(epoch).putLong(time).put(body).array();
    }

    static boolean verify(byte[] data, byte[] signature) {
        // Ed25519 signatures are 64 bytes, so other lengths are refused early; any exception also
        // yields false.
        if (data == null || signature == null || signature.length != 64) return false;
        try {
            PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
