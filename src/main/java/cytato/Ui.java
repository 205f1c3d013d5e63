/*
 * Draws the 2D interface in a fixed 854 by 480 virtual space with its origin at the top left,
 * stretched to whatever window size begin receives. begin must run first, since it resets the
 * projection, switches off depth, fog, culling and texturing and turns on alpha blending; the
 * other methods then emit immediate-mode quads and text on top of that state. Buttons, panels and
 * inventory slots are layered from flat rectangles, with text sized through PixelFont widths.
 */
package cytato;

import static org.lwjgl.opengl.GL11.*;

final class Ui {
	static final float WIDTH = 854;
	static final float HEIGHT = 480;

	static void begin(int screenWidth, int screenHeight) {
		glViewport(0, 0, screenWidth, screenHeight);
		glMatrixMode(GL_PROJECTION);
		glLoadIdentity();
		// Bottom and top are swapped so y grows downward, matching screen and mouse coordinates.
		glOrtho(0, WIDTH, HEIGHT, 0, -1, 1);
		glMatrixMode(GL_MODELVIEW);
		glLoadIdentity();
		glDisable(GL_FOG);
		glDisable(GL_DEPTH_TEST);
		glDisable(GL_CULL_FACE);
		glDisable(GL_TEXTURE_2D);
		glEnable(GL_BLEND);
		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
	}

	static void rect(float x, float y, float width, float height, float red, float green, float blue, float alpha) {
		// The color set here stays current in OpenGL after the call returns.
		glColor4f(red, green, blue, alpha);
		glBegin(GL_QUADS);
		glVertex2f(x, y);
		glVertex2f(x, y + height);
		glVertex2f(x + width, y + height);
		glVertex2f(x + width, y);
		glEnd();
	}

	static void text(String line, float x, float y, float scale, float red, float green, float blue) {
		PixelFont.drawWithShadow(line, x, y, scale, red, green, blue);
	}

	static void center(String line, float y, float scale, float red, float green, float blue) {
		text(line, (WIDTH - PixelFont.width(line, scale)) / 2, y, scale, red, green, blue);
	}

	static void fit(String line, float x, float y, float maxWidth, float maxScale, float red, float green, float blue) {
		float scale = Math.min(maxScale, maxWidth / Math.max(1, PixelFont.width(line, 1)));
		text(line, x, y, scale, red, green, blue);
	}

	static boolean inside(float px, float py, float x, float y, float width, float height) {
		// Half-open on the right and bottom, so a point on the shared edge of two adjacent
		// rectangles falls in only one.
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	static void button(String label, float x, float y, float width, float height, boolean hover, boolean enabled) {
		rect(x - 2, y - 2, width + 4, height + 4, .05f, .05f, .05f, 1);
		// Disabled buttons are darkest, and hovered enabled ones are lighter and tinted blue.
		float tone = enabled ? (hover ? .57f : .40f) : .24f;
		rect(x, y, width, height, tone, tone, hover && enabled ? .68f : tone, 1);
		rect(x, y, width, 2, enabled ? .72f : .32f, enabled ? .72f : .32f, enabled ? .72f : .32f, 1);
		rect(x, y, 2, height, .65f, .65f, .65f, 1);
		rect(x, y + height - 2, width, 2, .18f, .18f, .18f, 1);
		// Label scale is capped at 2.2 and kept within the width minus 8 pixels of padding on each
		// side; vertical centering below treats glyphs as 5 units tall.
		float scale = Math.min(2.2f, (width - 16) / Math.max(1, PixelFont.width(label, 1)));
		float textX = x + (width - PixelFont.width(label, scale)) / 2;
		// Runs after the bevel and before the label, so whatever it draws sits beneath the text.
		PostMenu.tintButton(x, y, width, height, hover, enabled);
		text(label, textX, y + (height - 5 * scale) / 2, scale, enabled ? 1 : .5f, enabled ? 1 : .5f, enabled ? 1 : .5f);
	}

	static void panel(float x, float y, float width, float height) {
		rect(x - 3, y - 3, width + 6, height + 6, .04f, .04f, .04f, 1);
		rect(x, y, width, height, .74f, .74f, .74f, 1);
		rect(x, y, width, 3, .95f, .95f, .95f, 1);
		rect(x, y, 3, height, .95f, .95f, .95f, 1);
		rect(x + width - 3, y, 3, height, .33f, .33f, .33f, 1);
		rect(x, y + height - 3, width, 3, .33f, .33f, .33f, 1);
	}

	static void item(byte block, int count, float x, float y, float size, boolean selected) {
		item(block, count, x, y, size, selected, 0);
	}

	static void item(byte block, int count, float x, float y, float size, boolean selected, int damage) {
		rect(x, y, size, size, .30f, .30f, .30f, 1);
		rect(x + 2, y + 2, size - 2, size - 2, .92f, .92f, .92f, 1);
		rect(x + 2, y + 2, size - 4, size - 4, selected ? .72f : .54f, selected ? .72f : .54f, selected ? .79f : .54f, 1);
		// Empty slots and zero counts draw only the background.
		if (block != World.AIR && count > 0) {
			Hud.drawIcon(block, x + size * 0.13f, y + size * 0.10f, x + size * 0.87f, y + size * 0.84f, 1, false);
			if (Items.tool(block) && damage > 0) {
				// The remaining fraction sets the bar's length and color: durability 60 with
				// damage 15 leaves 0.75, a bar three quarters long colored (0.25, 0.75, 0.12),
				// shifting from green to red as wear grows.
				float remaining = 1 - damage / (float) Items.durability(block);
				rect(x + 4, y + size - 6, size - 8, 3, .1f, .1f, .1f, 1);
				rect(x + 4, y + size - 6, (size - 8) * remaining, 2, 1 - remaining, remaining, .12f, 1);
			}
			if (count > 1) {
				String countText = count + "";
				text(countText, x + size - PixelFont.width(countText, 1.8f) - 3, y + size - 12, 1.8f, 1, 1, 1);
			}
		}
	}
}
