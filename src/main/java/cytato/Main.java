/*
 * Entry point: creates a Game and runs it.
 */
package cytato;

/** Starts the game; every setting comes from -D properties read by the code. */
public final class Main {
    public static void main(String[] args) { new Game().run(); }
}
