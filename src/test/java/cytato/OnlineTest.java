/*
 * Runs a local Server with real Net clients and checks that block edits and snail lists reach the
 * other client, that a break is not undone by the editing side, that an admin RESET signed with a
 * freshly generated key is ignored, and that a server restarted on the same save file keeps the
 * blocks. Clients are tracked in clients and closed with the server after each test; await polls
 * for results that arrive asynchronously.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineTest {
    @TempDir Path dir;
    Server server;
    final List<Net> clients = new java.util.ArrayList<>();

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // Checks once before sleeping, then up to 200 more times 50 ms apart, about 10 s.
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(met, what);
    }

    /** A client of the local server, built with the clock seam as the game builds it online. */
    Net client(World world) throws InterruptedException {
        // The server and online properties are set around the constructor, online going back to
        // false right after it.
        System.setProperty("cytato.server", ServerList.parse("127.0.0.1:" + server.getPort()).endpoint());
        System.setProperty("cytato.online", "true");
        // () -> 0L is the clock seam, a clock fixed at zero.
        Net net = new Net(world, null, () -> 0L);
        System.setProperty("cytato.online", "false");
        net.start();
        clients.add(net);
        await(net::isConnected, "connected");
        return net;
    }

    @AfterEach
    void stop() {
        clients.forEach(Net::close);
        if (server != null) server.stop();
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, long[]> pending(Net net) {
        try {
            Field field = Net.class.getDeclaredField("pending");
            field.setAccessible(true);
            // Reads Net's private pending map by reflection; the test waits for it to empty once
            // the server has echoed the client's edits back.
            return (Map<Integer, long[]>) field.get(net);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An edit as the game makes it: into its own world, then to the server. */
    static void edit(World world, Net net, int x, int y, int z, byte block) {
        world.setBlock(x, y, z, block);
        net.sendBlock(x, y, z, block);
    }

    @Test
    void blocksAndSnailsReachTheOtherPlayerAndTheWorldSurvivesARestart() throws Exception {
        Path save = dir.resolve("world-mp.dat");
        server = new Server(0, save);
        server.start();
        World worldA = new World(), worldB = new World();
        Net a = client(worldA), b = client(worldB);
        edit(worldA, a, 130, 5, 130, World.STONE);
        edit(worldA, a, 131, 5, 130, World.PLANKS);
        await(() -> worldB.getBlock(130, 5, 130) == World.STONE, "B sees A's block");
        await(() -> pending(a).isEmpty(), "A's edits came back");

        edit(worldB, b, 130, 5, 130, World.AIR);
        await(() -> worldA.getBlock(130, 5, 130) == World.AIR, "A sees B break it");
        Player player = new Player(worldA);
        for (int i = 0; i < 40; i++) {
            // Four seconds of A's updates must not resend the stone B removed.
            a.update(0.1f, player, false, false);
            Thread.sleep(100);
        }
        assertEquals(World.AIR, worldB.getBlock(130, 5, 130), "A does not put it back");

        Snails.Snail snail = new Snails.Snail();
        snail.id = 77;
        snail.spawnX = 130;
        snail.spawnY = 6;
        snail.spawnZ = 130;
        a.sendSnails(List.of(snail));
        await(() -> {
            // Drains every list B has received until one from A carries snail 77.
            for (Net.SnailList list; (list = b.pollSnails()) != null; )
                if (list.from() == a.selfId && list.snails().get(0).id() == 77) return true;
            return false;
        }, "B gets A's snail");

        // A RESET signed with another key is dropped: the world survives it.
        try (var socket = new java.net.Socket("127.0.0.1", server.getPort())) {
            var out = new java.io.DataOutputStream(socket.getOutputStream());
            var body = new java.io.ByteArrayOutputStream();
            var data = new java.io.DataOutputStream(body);
            // An MQTT CONNECT body: protocol name, level 4, flags 2, keep-alive 10 and client id
            // intruder.
            Net.writeUtf(data, "MQTT");
            data.writeByte(4);
            data.writeByte(2);
            data.writeShort(10);
            Net.writeUtf(data, "intruder");
            out.writeByte(0x10);
            Net.writeVarLen(out, body.size());
            out.write(body.toByteArray());
            long time = Net.now();
            var signer = java.security.Signature.getInstance("Ed25519");
            signer.initSign(java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
            signer.update(Admin.signedBytes(Net.epoch(), time, "CMD\nRESET"));
            // 8-byte time, 2-byte length 5, the text RESET and a 64-byte Ed25519 signature: 8 + 2
            // + 5 + 64 = 79 bytes.
            byte[] payload = java.nio.ByteBuffer.allocate(10 + 5 + 64).putLong(time).putShort((short) 5)
                    .put("RESET".getBytes()).put(signer.sign()).array();
            body.reset();
            // Published to the room's admin topic for the current epoch.
            Net.writeUtf(data, Net.ROOM + "/" + Net.epoch() + "/admin");
            data.write(payload);
            out.writeByte(0x30);
            Net.writeVarLen(out, body.size());
            out.write(body.toByteArray());
            out.flush();
            // Gives the server half a second to handle the message before it is stopped.
            Thread.sleep(500);
        }
        // Stops clients and server, then starts a new server on the same save to check what
        // persisted.
        stop();
        clients.clear();
        server = new Server(0, save);
        server.start();
        World worldC = new World();
        client(worldC);
        await(() -> worldC.getBlock(131, 5, 130) == World.PLANKS, "the restarted server keeps the block");
        // B's break survived the restart as well.
        assertEquals(World.AIR, worldC.getBlock(130, 5, 130));
    }
}
