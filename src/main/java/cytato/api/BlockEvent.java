package cytato.api;

/** A block being broken or placed: its cell, the block, the item in hand and whether the game is online. */
public record BlockEvent(int x, int y, int z, int block, int held, boolean online) {}
