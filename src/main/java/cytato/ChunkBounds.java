package cytato;

final class ChunkBounds {
  private ChunkBounds() {}

  // When the topmost block is removed, scan downward for the new highest non-empty layer.
  static void afterSet(World.Chunk c, int id, byte old, byte next) {
    if (old == 0 || next != 0 || id != c.maxY) return;
    for (int y = c.maxY; y >= 0; y--) {
      // Each layer is 256 entries, and the last layer is clipped to the array length.
      int start = y << 8;
      int end = Math.min(start + 256, c.blocks.length);
      for (int i = start; i < end; i++) if (c.blocks[i] != 0) { c.maxY = y; return; }
    }
    c.maxY = 0;
  }
}
