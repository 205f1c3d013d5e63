/*
 * Moves an axis-aligned box through the block grid and stops it at solid cells. The box is given
 * by its bottom-center position, width and height; move gathers every cell the swept box could
 * touch, then clips the motion along Y, X and Z in that order, each axis using the box already
 * shifted by the earlier ones. overlap and clip use a 1e-7 tolerance so faces that only touch
 * neither block nor trap the box.
 */
package cytato;

import java.util.ArrayList;

final class VoxelBody {
	record Move(double x, double y, double z, boolean grounded, boolean horizontalCollision, boolean verticalCollision) {}

	/**
	 * Returns the new position with flags: grounded when a downward move was shortened, horizontal
	 * when dx or dz changed, vertical when dy did.
	 */
	static Move move(World world, double x, double y, double z, double width, double height, double dx, double dy, double dz) {
		double halfWidth = width / 2;
		double minX = x - halfWidth, maxX = x + halfWidth;
		double minY = y, maxY = y + height;
		double minZ = z - halfWidth, maxZ = z + halfWidth;
		double wantedY = dy, wantedX = dx, wantedZ = dz;
		ArrayList<int[]> blocks = new ArrayList<>();
		// Scans every cell between the box's start and end bounds on each axis, inclusive; cells
		// outside the world, in a chunk column for which loaded returns null, or holding a solid
		// block become obstacles, so a body cannot leave the world or enter unloaded ground.
		for (int bx = (int) Math.floor(Math.min(minX, minX + dx)); bx <= (int) Math.floor(Math.max(maxX, maxX + dx)); bx++)
			for (int by = (int) Math.floor(Math.min(minY, minY + dy)); by <= (int) Math.floor(Math.max(maxY, maxY + dy)); by++)
				for (int bz = (int) Math.floor(Math.min(minZ, minZ + dz)); bz <= (int) Math.floor(Math.max(maxZ, maxZ + dz)); bz++)
					if (!world.contains(bx, by, bz) || world.loaded(bx >> 4, bz >> 4) == null || World.solid(world.peekBlock(bx, by, bz)))
						blocks.add(new int[]{bx, by, bz});
		// resolve the axes one after another: Y, then X, then Z
		for (int[] block : blocks) {
			if (overlap(minX, maxX, block[0]) && overlap(minZ, maxZ, block[2])) dy = clip(minY, maxY, block[1], dy);
		}
		minY += dy;
		maxY += dy;
		for (int[] block : blocks) {
			if (overlap(minY, maxY, block[1]) && overlap(minZ, maxZ, block[2])) dx = clip(minX, maxX, block[0], dx);
		}
		minX += dx;
		maxX += dx;
		for (int[] block : blocks) {
			if (overlap(minX, maxX, block[0]) && overlap(minY, maxY, block[1])) dz = clip(minZ, maxZ, block[2], dz);
		}
		return new Move(x + dx, y + dy, z + dz, wantedY < 0 && dy > wantedY, Math.abs(dx - wantedX) > 1e-8 || Math.abs(dz - wantedZ) > 1e-8, Math.abs(dy - wantedY) > 1e-8);
	}

	private static boolean overlap(double minimum, double maximum, int block) {
		// True only for real overlap: a box whose bottom sits exactly on a block's top face does
		// not count, so it can slide along the floor.
		return maximum > block + 1e-7 && minimum < block + 1 - 1e-7;
	}

	private static double clip(double minimum, double maximum, int block, double delta) {
		// Shortens the move so the leading face stops at the block's face: maxX 4.7 moving +0.5
		// toward block 5 is cut to 0.3. A box already overlapping the block is on neither side, so
		// its delta passes unchanged.
		if (delta > 0 && maximum <= block + 1e-7) return Math.min(delta, block - maximum);
		if (delta < 0 && minimum >= block + 1 - 1e-7) return Math.max(delta, block + 1 - minimum);
		return delta;
	}
}
