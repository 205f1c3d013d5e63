/*
 * Builds the block texture atlas, one row of 22 square 16-pixel tiles, by painting each tile into
 * an RGBA buffer and uploading it as one OpenGL texture whose id is kept in atlas. Tiles 0 to 2
 * are shaded pixel by pixel from a seeded Random. Tiles 3 to 5 are copied from precomputed lava,
 * stone and plank grids. Tiles 6 onward come from the position formulas in extraPixel. Fixed seeds
 * make every run produce the same pixels, and once createBlockAtlas has set atlas, animate
 * repaints the lava tile and tile 20 in place as time advances.
 */
package cytato;

import static org.lwjgl.opengl.GL11.*;

import java.nio.ByteBuffer;
import java.util.Random;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class Textures {
	/**
	 * Edge length in pixels of every tile; the atlas is TILE_COUNT tiles wide and one tile high,
	 * so 352 by 16 pixels.
	 */
	static final int TILE = 16;
	static final int TILE_COUNT = 22;
	static final int GRASS_TOP = 0;
	static final int GRASS_SIDE = 1;
	static final int DIRT = 2;
	static final int LAVA = 3;
	static final int STONE = 4;
	static final int PLANKS = 5;
	static int atlas;
	/**
	 * Last frame number uploaded by animate; it starts at -1 so the first call with frame 0 still
	 * paints.
	 */
	private static int animationFrame = -1;

	/**
	 * Turns seconds into a counter at 12 frames per second and uploads pixels only when that
	 * counter changes, so calling it every render costs nothing between steps. It returns early
	 * until createBlockAtlas has stored a texture id, and it leaves the atlas bound.
	 */
	static void animate(double time) {
		int frame = (int) (time * 12);
		if (atlas == 0 || frame == animationFrame) return;
		animationFrame = frame;
		glBindTexture(GL_TEXTURE_2D, atlas);
		// lava and the water tile (20) are redrawn every frame
		for (int tile : new int[]{LAVA, 20}) {
			ByteBuffer pixels = BufferUtils.createByteBuffer(TILE * TILE * 4);
			for (int y = 0; y < TILE; y++) for (int x = 0; x < TILE; x++) {
				int red;
				int green;
				int blue;
				if (tile == LAVA) {
					// The lava source row moves one step every three frames, and each row is
					// shifted sideways by a sine wobble of at most one pixel; floorMod wraps both
					// indices into 0..15, so the pattern scrolls without seams.
					int[] pixel = animatedLava[Math.floorMod(y + frame / 3, TILE) * TILE + Math.floorMod(x + (int) (Math.sin((y + frame) * 0.4) * 1.5), TILE)];
					red = pixel[0];
					green = pixel[1];
					blue = pixel[2];
				} else {
					// The cast truncates toward zero, so ripple lies in 2..22; at frame 0 the
					// corner pixel has sin(0) = 0, ripple 12 and color (44, 108, 183).
					int ripple = (int) (Math.sin((x + y + frame) * 0.8) * 10) + 12;
					red = 32 + ripple;
					green = 96 + ripple;
					blue = 171 + ripple;
				}
				pixels.put((byte) red).put((byte) green).put((byte) blue).put((byte) 255);
			}
			pixels.flip();
			// Overwrites only this tile's 16 by 16 region of mip level 0 in the bound atlas, at
			// horizontal offset tile * TILE on the single row.
			glTexSubImage2D(GL_TEXTURE_2D, 0, tile * TILE, 0, TILE, TILE, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
		}
	}

	private static final int[][] GRASS = {{72, 128, 40}, {94, 156, 52}, {122, 184, 68}};
	private static final int[][] DIRT_COLORS = {{104, 72, 50}, {130, 92, 64}, {150, 110, 78}};
	private static final int[] PEBBLE = {146, 138, 126};
	private static final int[][] LAVA_COLORS = {{122, 22, 2}, {196, 58, 6}, {236, 112, 14}, {255, 192, 52}};
	private static final int[][] STONE_COLORS = {{106, 106, 110}, {126, 126, 130}, {144, 144, 148}};
	private static final int[] STONE_STREAK = {84, 84, 88};
	private static final int[][] WOOD = {{148, 104, 58}, {168, 122, 70}, {184, 138, 82}};
	private static final int[] WOOD_SEAM = {96, 64, 36};
	/**
	 * Uses the same seed as the static lava tile, so the animation moves the identical pattern. It
	 * must stay below LAVA_COLORS, because createLava reads that array during static
	 * initialization and would find it null if this came first.
	 */
	private static final int[][] animatedLava = createLava(new Random(1300));

	static int createBlockAtlas() {
		final int width = TILE * TILE_COUNT;
		final int height = TILE;
		ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
		// Draws from this generator happen in the row-major order of the loop below, across the
		// whole atlas width, so changing the loop order or adding a draw changes every later pixel
		// of tiles 0 to 2.
		Random random = new Random(20261020L);
		int[][] lava = createLava(new Random(1300));
		int[][] stone = createStone(new Random(1500));
		int[][] planks = createPlanks(new Random(1600));
		int[] grassLine = new int[TILE];
		for (int x = 0; x < TILE; x++) {
			// Grass depth per column on the side tile: 3 or 4 rows, and in about 30% of columns
			// one or two more, giving 3 to 6.
			grassLine[x] = 3 + random.nextInt(2);
			if (random.nextInt(100) < 30) grassLine[x] += 1 + random.nextInt(2);
		}
		for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
			int tile = x / TILE;
			int localX = x % TILE;
			if (tile >= 6) {
				int color = extraPixel(tile, x % TILE, y);
				// extraPixel packs RGB as 0xRRGGBB; the shifts and byte casts unpack it, and alpha
				// is opaque.
				pixels.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) 255);
				continue;
			}
			if (tile == LAVA) {
				int[] color = lava[y * TILE + localX];
				pixels.put((byte) color[0]).put((byte) color[1]).put((byte) color[2]).put((byte) 255);
				continue;
			}
			if (tile == STONE || tile == PLANKS) {
				int[] color = (tile == STONE ? stone : planks)[y * TILE + localX];
				pixels.put((byte) color[0]).put((byte) color[1]).put((byte) color[2]).put((byte) 255);
				continue;
			}
			// Grass side paints grass above the column's grassLine and dirt below it, grass top is
			// all grass, and the remaining tile here, dirt, uses dirt.
			int[] color = tile == GRASS_SIDE && y < grassLine[localX] ? pick(GRASS, random) : tile == GRASS_TOP ? pick(GRASS, random) : dirt(random);
			float shade = 0.95f + random.nextFloat() * 0.10f;
			// Brightness varies by up to 5% either way per pixel, and the one-pixel border is
			// darkened by a further 20% so tile edges read as outlines; channel caps the result at
			// 255.
			if (localX == 0 || y == 0 || localX == TILE - 1 || y == TILE - 1) shade *= 0.80f;
			pixels.put(channel(color[0], shade)).put(channel(color[1], shade)).put(channel(color[2], shade)).put((byte) 255);
		}
		pixels.flip();
		ByteBuffer expanded = WoolAtlas.expand(PostTextures.apply(pixels));
		int texture = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		// Nearest filtering keeps pixel edges hard; the minifying filter must be set because the
		// OpenGL default samples mipmaps, and a texture without them would be incomplete.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		WoolAtlas.upload(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, expanded);
		// Stored so animate can later patch tiles inside this same texture.
		atlas = texture;
		return texture;
	}

	/**
	 * Computes one pixel for tiles 6 and above from the tile number and local coordinates alone,
	 * with no randomness, returning it packed as 0xRRGGBB. Most branches set a base color that
	 * then gets a fixed noise offset of -8..8 and a clamp to 0..255; tiles 20 and 21 return early
	 * without noise, and a tile number with no branch keeps the default brown.
	 */
	static int extraPixel(int tile, int x, int y) {
		int red = 130;
		int green = 87;
		int blue = 47;
		int noise = Math.floorMod(x * 31 + y * 17 + x * y * 7, 17) - 8;
		if (tile == 21) {
			int grain = Math.floorMod(x * 13 + y * 27 + x * y, 25);
			red = 29 + grain / 2;
			green = 16 + grain / 3;
			blue = 46 + grain;
			return red << 16 | green << 8 | blue;
		} else if (tile == 20) {
			// Uses % rather than floorMod, which stays in 0..21 because the local coordinates
			// passed in are never negative.
			int wave = (x * 13 + y * 31 + (x ^ y) * 7) % 22;
			red = 38 + wave;
			green = 101 + wave;
			blue = 178 + wave;
			return red << 16 | green << 8 | blue;
		} else if (tile >= 12 && tile <= 14) {
			red = 106 + Math.floorMod(x * 7 + y * 11 + x * y, 3) * 19;
			green = red;
			blue = red + 4;
			boolean spot = false;
			boolean darkSide = false;
			// Five diamond spots of Manhattan radius 2; a later spot overrides an earlier one
			// where they overlap, and the half with dx + dy > 0 gets the darker color, so pixel
			// (4, 5) against spot (3, 4) gives dx = 1, dy = 1 and is dark.
			int[][] spots = {{3, 4}, {11, 3}, {7, 9}, {3, 12}, {12, 12}};
			for (int[] item : spots) {
				int dx = x - item[0];
				int dy = y - item[1];
				if (Math.abs(dx) + Math.abs(dy) < 3) {
					spot = true;
					darkSide = dx + dy > 0;
				}
			}
			if (spot) {
				if (tile == 12) {
					red = darkSide ? 30 : 49;
					green = darkSide ? 32 : 51;
					blue = darkSide ? 36 : 56;
				} else if (tile == 13) {
					red = darkSide ? 162 : 207;
					green = darkSide ? 109 : 157;
					blue = darkSide ? 78 : 117;
				} else {
					red = darkSide ? 118 : 180;
					green = darkSide ? 72 : 137;
					blue = darkSide ? 175 : 235;
					if ((x + y) % 7 == 0) { red = 235; green = 197; blue = 116; }
				}
			}
		} else if (tile >= 15 && tile <= 18) {
			// Tiles 15 to 18 share a one-pixel dark border; tile 15 adds a bar on row 8, tile 16
			// overwrites everything with an inner square from 3 to 12, and 17 and 18 add two dark
			// bars, the lower one recolored on tile 18.
			boolean frame = x == 0 || x == 15 || y == 0 || y == 15 || tile == 15 && y == 8;
			red = green = blue = frame ? 66 : 118;
			if (tile == 16) red = green = blue = x < 3 || x > 12 || y < 3 || y > 12 ? 91 : 126;
			if (tile == 17 || tile == 18) {
				boolean lever = x >= 3 && x <= 12 && (y >= 3 && y <= 6 || y >= 10 && y <= 13);
				if (lever) red = green = blue = 31;
				if (tile == 18 && x >= 4 && x <= 11 && y >= 10 && y <= 13) {
					red = 246;
					green = 110 + (x * 31 + y * 7) % 100;
					blue = 21;
				}
			}
		} else if (tile == 19) {
			red = green = blue = 36 + Math.floorMod(x * 11 + y * 17 + x * y, 5) * 10;
		} else if (tile == 6) {
			boolean plank = x == 0 || y == 0 || x == 15 || y == 15 || x == 5 || x == 10 || y == 5 || y == 10;
			red = plank ? 70 : 167;
			green = plank ? 43 : 115;
			blue = plank ? 25 : 63;
		} else if (tile == 7) {
			boolean rim = x < 3 || x > 12 || y < 3;
			boolean hole = (x == 6 || x == 9) && y > 5 && y < 12;
			red = hole ? 54 : rim ? 102 : 155;
			green = hole ? 55 : rim ? 63 : 104;
			blue = hole ? 56 : rim ? 32 : 56;
		} else if (tile == 8) {
			red = 91 + x % 4 * 9;
			green = 58 + x % 4 * 6;
			blue = 30 + x % 4 * 3;
		} else if (tile == 9) {
			// Chebyshev distance from (7, 7) forms square rings, and every third ring, starting
			// with the center pixel, is darker.
			int ring = Math.max(Math.abs(x - 7), Math.abs(y - 7));
			red = ring % 3 == 0 ? 113 : 167;
			green = ring % 3 == 0 ? 71 : 122;
			blue = ring % 3 == 0 ? 37 : 70;
		} else if (tile == 10) { red = 51; green = 116; blue = 48; noise *= 2; }
		else if (tile == 11) { red = 218; green = 202; blue = 144; }
		// Clamping keeps each channel within one byte so the packing shifts cannot spill into a
		// neighboring channel.
		red = Math.max(0, Math.min(255, red + noise));
		green = Math.max(0, Math.min(255, green + noise));
		blue = Math.max(0, Math.min(255, blue + noise));
		return red << 16 | green << 8 | blue;
	}

	private static int[] pick(int[][] colors, Random random) {
		// Chooses the middle color half the time and each outer color a quarter of the time; only
		// the first three entries are ever read.
		int choice = random.nextInt(4);
		return choice == 0 ? colors[0] : choice == 3 ? colors[2] : colors[1];
	}

	private static int[] dirt(Random random) {
		// About 4% of dirt pixels become a pebble; otherwise pick costs one more draw to choose
		// among three dirt tones.
		return random.nextInt(100) < 4 ? PEBBLE : pick(DIRT_COLORS, random);
	}

	private static int[][] createLava(Random random) {
		double[][] hot = spots(random, 6);
		double[][] cool = spots(random, 4);
		int[][] colors = new int[TILE * TILE][];
		for (int y = 0; y < TILE; y++) for (int x = 0; x < TILE; x++) {
			// With the pixel at a hot spot's center and no cool spot near, heat is about 1.05 and
			// gives level 3; a pixel far from every spot lands between 0.45 and 0.65, which is
			// level 1 or 2.
			double heat = 0.55 + 0.50 * influence(hot, x, y) - 0.60 * influence(cool, x, y) + (random.nextDouble() - 0.5) * 0.2;
			int level = heat > 0.85 ? 3 : heat > 0.50 ? 2 : heat > 0.30 ? 1 : 0;
			colors[y * TILE + x] = LAVA_COLORS[level];
		}
		return colors;
	}

	private static int[][] createStone(Random random) {
		int[][] colors = new int[TILE * TILE][];
		for (int index = 0; index < colors.length; index++) colors[index] = pick(STONE_COLORS, random);
		// Nine horizontal streaks of 2 to 5 pixels; a streak starting near the right edge is cut
		// off at column 15 rather than wrapping.
		for (int streak = 0; streak < 9; streak++) {
			int x = random.nextInt(TILE);
			int y = random.nextInt(TILE);
			int length = 2 + random.nextInt(4);
			for (int i = x; i < Math.min(TILE, x + length); i++) colors[y * TILE + i] = STONE_STREAK;
		}
		for (int y = 0; y < TILE; y++) for (int x = 0; x < TILE; x++) {
			int[] base = colors[y * TILE + x];
			float shade = 0.95f + random.nextFloat() * 0.10f;
			if (x == 0 || y == 0 || x == TILE - 1 || y == TILE - 1) shade *= 0.80f;
			// Each shaded pixel gets a new array, which leaves the shared palette arrays such as
			// STONE_STREAK unchanged.
			colors[y * TILE + x] = new int[]{Math.min(255, Math.round(base[0] * shade)), Math.min(255, Math.round(base[1] * shade)), Math.min(255, Math.round(base[2] * shade))};
		}
		return colors;
	}

	private static double[][] spots(Random random, int count) {
		double[][] result = new double[count][];
		// Each spot is a center anywhere in the tile and a radius from 2.5 to 5.5 pixels.
		for (int i = 0; i < count; i++) result[i] = new double[]{random.nextDouble() * TILE, random.nextDouble() * TILE, 2.5 + random.nextDouble() * 3.0};
		return result;
	}

	/**
	 * Returns the strongest falloff 1 - distance / radius over all spots, measured from the pixel
	 * center and never below 0; a pixel 1.5 from a spot of radius 3 scores 0.5.
	 */
	private static double influence(double[][] spots, int x, int y) {
		double best = 0;
		for (double[] spot : spots) {
			double dx = wrap(x + 0.5 - spot[0]);
			double dy = wrap(y + 0.5 - spot[1]);
			best = Math.max(best, 1 - Math.sqrt(dx * dx + dy * dy) / spot[2]);
		}
		return best;
	}

	/**
	 * Shortest distance on a 16-pixel ring, so spots near one edge also reach the opposite edge
	 * and the tile repeats without seams; 14.5 becomes 1.5. It relies on the absolute delta
	 * staying under TILE, which holds for in-tile pixel and spot centers.
	 */
	private static double wrap(double delta) {
		double value = Math.abs(delta);
		return Math.min(value, TILE - value);
	}

	private static byte channel(int value, float shade) {
		// Rounds, caps at 255 for shades above 1, then casts; values over 127 become negative
		// bytes with the same bits, which OpenGL reads as unsigned.
		return (byte) Math.min(255, Math.round(value * shade));
	}

	private static int[][] createPlanks(Random random) {
		int[][] colors = new int[TILE * TILE][];
		// Four planks of four rows fill the 16 rows: row 3 of each is a dark seam between planks,
		// rows 0 to 2 have a dark end joint at seamX (2 to 13), and one plank in three gets a dark
		// knot in row 1.
		for (int plank = 0; plank < 4; plank++) {
			int seamX = 2 + random.nextInt(12);
			int knotX = random.nextInt(TILE);
			int knotY = plank * 4 + 1;
			boolean knot = random.nextInt(3) == 0;
			for (int row = 0; row < 4; row++) {
				int y = plank * 4 + row;
				for (int x = 0; x < TILE; x++) {
					boolean end = row == 3 || x == seamX && row < 3;
					int[] base = end ? WOOD_SEAM : knot && x == knotX && y == knotY ? WOOD_SEAM : pick(WOOD, random);
					// The top row of each plank is forced to the lightest wood after pick has
					// already taken its random draw, so later pixels see the same draw sequence.
					if (!end && row == 0) base = WOOD[2];
					float shade = 0.95f + random.nextFloat() * 0.10f;
					if (x == 0 || y == 0 || x == TILE - 1 || y == TILE - 1) shade *= 0.80f;
					colors[y * TILE + x] = new int[]{Math.min(255, Math.round(base[0] * shade)), Math.min(255, Math.round(base[1] * shade)), Math.min(255, Math.round(base[2] * shade))};
				}
			}
		}
		return colors;
	}
}
