/*
 * Tests whether a player is in water or lava. touches checks the 0.6-wide body box against each
 * fluid cell's highest corner. headWater and feet sample the fluid medium at eye level and at 0.12
 * above the feet.
 */
package cytato;

final class FluidPhysics {
	static boolean touches(Player player, boolean lava) {
		FluidSurface.WorldCells cells = new FluidSurface.WorldCells(player.world);
		for (int x = (int) Math.floor(player.x - 0.3); x <= (int) Math.floor(player.x + 0.3); x++)
			for (int y = (int) Math.floor(player.y + 0.01); y <= (int) Math.floor(player.y + player.bodyHeight - 0.02); y++)
				for (int z = (int) Math.floor(player.z - 0.3); z <= (int) Math.floor(player.z + 0.3); z++) {
					byte block = cells.block(x, y, z);
					if ((lava ? World.lava(block) : World.water(block))) {
						FluidSurface.Corners corners = FluidSurface.corners(cells, x, y, z, block);
						float surface = Math.max(Math.max(corners.nw(), corners.ne()), Math.max(corners.sw(), corners.se()));
						// The feet (plus 0.01) must be below the top surface and the head above
						// the cell's bottom; a cell whose corners peak at 4/9 misses feet at
						// y+0.45.
						if (player.y + 0.01 < y + surface && player.y + player.bodyHeight > y) return true;
					}
				}
		return false;
	}

	static boolean headWater(Game game) {
		Player player = game.player;
		return FluidSurface.medium(game.world, player.x, player.y + player.eye, player.z) == 1;
	}

	static boolean feet(Player player, boolean lava) {
		return FluidSurface.medium(player.world, player.x, player.y + 0.12, player.z) == (lava ? 2 : 1);
	}
}
