/*
 * Standalone startup check: prints the Java feature version and the LWJGL and GLFW version
 * strings. It throws if no OpenGL function provider exists; otherwise it reports success and
 * releases the GL library.
 */
package cytato;

import org.lwjgl.Version;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** Prints library versions and checks that the native libraries load. */
public final class PostDiagnostics {
    public static void main(String[] args) {
        System.out.println("CytaTo POST 1.01 / Java "
                + Runtime.version().feature());
        System.out.println("LWJGL " + Version.getVersion());
        System.out.println("GLFW " + GLFW.glfwGetVersionString());
        if (GL.getFunctionProvider() == null) {
            throw new IllegalStateException("OpenGL library is unavailable");
        }
        System.out.println("PASS: LWJGL, GLFW and OpenGL native libraries loaded");
        GL.destroy();
    }
}
