/*
 * Forwards the critical cue to the game's sounds.
 */
package cytato;

final class OresSounds {
    static void critical(Game game) { game.sounds.critical(); }
}
