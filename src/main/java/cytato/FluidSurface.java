/*
 * Computes the surface height of water and lava cells and whether a point lies beneath it. A
 * cell's height comes from its stored level, or from a breadth-first search toward a source.
 * Corner heights average the cells meeting at a vertex, and Corners blends them across the cell.
 */
package cytato;

import java.util.Map;

final class FluidSurface {
	interface Cells {
		byte block(int x, int y, int z);
		int level(int x, int y, int z);
	}

	static final class WorldCells implements Cells {
		private final World world;
		private final Map<Long, Byte> levels;
		WorldCells(World world) { this.world = world; this.levels = world.liquids == null ? Map.of() : world.liquids.levels; }
		@Override public byte block(int x, int y, int z) { return world.peekBlock(x, y, z); }
		/**
		 * A missing level reads as -1, which cellHeight treats as unknown.
		 */
		@Override public int level(int x, int y, int z) { Byte level = levels.get(Liquids.key(x, y, z)); return level == null ? -1 : level; }
	}

	record Corners(float nw, float sw, float se, float ne) {
		float at(double x, double z) {
			// Bilinear blend with x and z in 0..1: (0,0) gives nw, (1,0) ne, (0,1) sw, (1,1) se.
			return (float) ((nw * (1 - x) + ne * x) * (1 - z) + (sw * (1 - x) + se * x) * z);
		}
	}

	static boolean same(byte a, byte b) {
		return World.water(a) ? World.water(b) : World.lava(a) && World.lava(b);
	}

	static float levelHeight(byte fluid, int level) {
		int maximum = World.lava(fluid) ? 3 : 7;
		int clamped = Math.max(0, Math.min(maximum, level));
		// Water drops one ninth per level (0 gives 8/9, 7 gives 1/9); lava drops two (3 gives
		// 2/9).
		int ninths = 8 - clamped * (World.lava(fluid) ? 2 : 1);
		return ninths / 9f;
	}

	static int inferLevel(Cells cells, int x, int y, int z, byte fluid) {
		int best = World.lava(fluid) ? 3 : 7;
		int[][] buffers = SEARCH.get();
		int[] qx = buffers[0], qz = buffers[1], qd = buffers[2];
		int head = 0, tail = 1;
		qx[0] = x;
		qz[0] = z;
		qd[0] = 0;
		while (head < tail) {
			int cx = qx[head];
			int cz = qz[head];
			int distance = qd[head++];
			if (World.source(cells.block(cx, y, cz))) {
				best = Math.min(best, distance);
				continue;
			}
			// Same fluid above counts as a source one step further away.
			if (same(fluid, cells.block(cx, y + 1, cz))) best = Math.min(best, distance + 1);
			if (distance >= Math.min(best, World.lava(fluid) ? 3 : 7)) continue;
			for (int direction = 0; direction < 4; direction++) {
				int nextX = cx + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
				int nextZ = cz + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
				if (same(fluid, cells.block(nextX, y, nextZ))) {
					boolean seen = false;
					// Duplicates are found by scanning every queued entry, and a full 145-entry
					// buffer drops new cells; queued distances never exceed 7, and only 113 cells
					// lie within that Manhattan distance.
					for (int i = 0; i < tail; i++) seen |= qx[i] == nextX && qz[i] == nextZ;
					if (!seen && tail < qx.length) {
						qx[tail] = nextX;
						qz[tail] = nextZ;
						qd[tail++] = distance + 1;
					}
				}
			}
		}
		return best;
	}

	static float cellHeight(Cells cells, int x, int y, int z, byte fluid) {
		if (same(fluid, cells.block(x, y + 1, z))) return 1;
		if (World.source(cells.block(x, y, z))) return 8 / 9f;
		int level = cells.level(x, y, z);
		return levelHeight(fluid, level >= 0 ? level : inferLevel(cells, x, y, z, fluid));
	}

	private static final ThreadLocal<int[][]> SEARCH = ThreadLocal.withInitial(() -> new int[3][145]);

	private static float corner(Cells cells, int x, int y, int z, byte fluid) {
		float sum = 0, weight = 0;
		for (int dz = -1; dz <= 0; dz++)
			for (int dx = -1; dx <= 0; dx++) {
				byte block = cells.block(x + dx, y, z + dz);
				if (same(fluid, block)) {
					if (same(fluid, cells.block(x + dx, y + 1, z + dz))) return 1;
					float height = cellHeight(cells, x + dx, y, z + dz, fluid);
					// A source outweighs a flowing cell eightfold, open non-fluid cells add weight
					// at zero height, and solid ones are ignored: one source and one air cell give
					// (8·8/9)/9 = 64/81.
					float bias = World.source(block) ? 8 : 1;
					sum += height * bias;
					weight += bias;
				} else if (!World.solid(block)) weight += 1;
			}
		// Only solid neighbours give 8/9; otherwise a corner never falls below 1/18.
		return weight == 0 ? 8 / 9f : Math.max(1 / 18f, sum / weight);
	}

	static Corners corners(Cells cells, int x, int y, int z, byte block) {
		return new Corners(corner(cells, x, y, z, block), corner(cells, x, y, z + 1, block),
				corner(cells, x + 1, y, z + 1, block), corner(cells, x + 1, y, z, block));
	}

	static float heightAt(World world, double x, int y, double z, byte fluid) {
		int blockX = (int) Math.floor(x), blockZ = (int) Math.floor(z);
		return corners(new WorldCells(world), blockX, y, blockZ, fluid).at(x - blockX, z - blockZ);
	}

	static int medium(World world, double x, double y, double z) {
		int blockX = (int) Math.floor(x), blockY = (int) Math.floor(y), blockZ = (int) Math.floor(z);
		byte block = world.peekBlock(blockX, blockY, blockZ);
		// Returns 0 for neither, 1 for water and 2 for lava; a point within 0.002 below the
		// surface counts as above it.
		return World.fluid(block) && !(y >= blockY + heightAt(world, x, blockY, z, block) - 0.002)
				? (World.lava(block) ? 2 : 1) : 0;
	}

	static void changed(Liquids liquids, int x, int y, int z) {
		World world = liquids.world;
		synchronized (world) {
			// Shifting by 4 gives 16-wide chunk coordinates, rounding down for negatives; an
			// unloaded chunk is left as is.
			World.Chunk chunk = world.loaded(x >> 4, z >> 4);
			if (chunk == null) return;
			chunk.version++;
			world.invalidateAt(x, z);
			world.revision++;
		}
	}
}
