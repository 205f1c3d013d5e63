/*
 * Tints the sky, fog and screen while the camera is inside water or lava. sky, also reached
 * through tintSky, classifies the camera and stores the result in the shared medium field.
 * fogEnabled, renderSky, fog and overlay read that field, so sky must run before them each frame.
 */
package cytato;

import org.lwjgl.opengl.GL11;

final class FluidView {
	private static int medium;

	static int classify(Game game) {
		// Outside a running game, while loading or during the logo, the medium is 0 and nothing is
		// tinted.
		if (!game.active || game.loading || game.intro.showsLogo()) return 0;
		game.camera.update(game.player, game.world);
		return FluidSurface.medium(game.world, game.camera.x, game.camera.y, game.camera.z);
	}

	static void sky(float[] color, Game game) {
		medium = classify(game);
		if (medium == 1) {
			color[0] = 0.025f;
			color[1] = 0.19f;
			color[2] = 0.34f;
		} else if (medium == 2) {
			color[0] = 0.50f;
			color[1] = 0.075f;
			color[2] = 0.008f;
		}
	}

	static void tintSky(float[] color, float rain, double time, Game game) {
		// Rain tints first so a fluid colour replaces it when submerged.
		Rain.tintSky(color, rain, time);
		sky(color, game);
	}

	static boolean fogEnabled(boolean base) { return base || medium != 0; }

	static void renderSky(Sky sky, float pitch, float yaw, double time, int moonPhase) {
		if (medium == 0) sky.render(pitch, yaw, time, moonPhase);
	}

	static void fog(Game game) {
		if (medium == 0) {
			// Out of fluid, fog is only turned off when the setting disables it; otherwise its
			// state is kept.
			if (!game.settings.fog) GL11.glDisable(GL11.GL_FOG);
			return;
		}
		GL11.glEnable(GL11.GL_FOG);
		GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
		// Water fog runs linearly from 0.3 to 13, lava from 0 to 2.2, each in its sky colour.
		GL11.glFogf(GL11.GL_FOG_START, medium == 1 ? 0.3f : 0f);
		GL11.glFogf(GL11.GL_FOG_END, medium == 1 ? 13f : 2.2f);
		GL11.glFogfv(GL11.GL_FOG_COLOR,
				medium == 1 ? new float[] {0.025f, 0.19f, 0.34f, 1} : new float[] {0.50f, 0.075f, 0.008f, 1});
	}

	static void overlay(Game game) {
		if (medium == 0) return;
		Ui.begin(game.fbWidth, game.fbHeight);
		if (medium == 1) {
			Ui.rect(0, 0, Ui.WIDTH, Ui.HEIGHT, 0.020f, 0.20f, 0.48f, 0.24f);
			Ui.rect(0, 0, Ui.WIDTH, 24, 0.010f, 0.080f, 0.22f, 0.16f);
			Ui.rect(0, 456, Ui.WIDTH, 24, 0.010f, 0.080f, 0.22f, 0.16f);
		} else {
			Ui.rect(0, 0, Ui.WIDTH, Ui.HEIGHT, 0.80f, 0.16f, 0.015f, 0.86f);
		}
		String label = medium == 1 ? "Под водой" : "Под лавой";
		float width = PixelFont.width(label, 1.5f) + 18;
		Ui.rect((Ui.WIDTH - width) / 2, 9, width, 17, 0.015f, 0.025f, 0.040f, 0.65f);
		Ui.center(label, 14, 1.5f, 1, 1, 1);
	}
}
