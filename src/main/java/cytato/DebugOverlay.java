/*
 * Builds and draws the coordinate overlay shown when the FPS setting is on: lines formats the
 * player, last-death and home positions, and render stacks them as backed rows.
 */
package cytato;

import java.util.Locale;

final class DebugOverlay {
	static boolean showDeath(boolean dead, Game game) {
		return dead && !game.settings.showFps;
	}

	static String xyz(double x, double y, double z) {
		// Locale.ROOT keeps a dot as decimal separator on every system locale.
		return String.format(Locale.ROOT, "X: %.2f  Y: %.2f  Z: %.2f", x, y, z);
	}

	static String[] lines(Game game) {
		OresSystems.State state = OresSystems.state(game.player);
		PostWaypoints.Mark home = PostWaypoints.home(game);
		String death = Double.isFinite(state.deathX) ? xyz(state.deathX, state.deathY, state.deathZ) : "не было";
		// The saved home waypoint takes precedence over state.spawn; with neither, a hint is
		// shown.
		String spawn = home != null ? xyz(home.x(), home.y(), home.z())
				: state.spawn != null ? xyz(state.spawn.x(), state.spawn.y(), state.spawn.z())
				: "не задан; F6 — сохранить дом";
		return new String[] {
				"XYZ: " + xyz(game.player.x, game.player.y, game.player.z),
				"Последняя смерть XYZ: " + death,
				"Дом XYZ: " + spawn
		};
	}

	static void render(Game game) {
		if (!game.active || game.loading || !game.settings.showFps || game.menu.open()) return;
		Ui.begin(game.fbWidth, game.fbHeight);
		String[] rows = lines(game);
		for (int i = 0; i < rows.length; i++) {
			// Rows sit 15 units apart starting at 29 (29, 44, 59); backgrounds are capped at 552
			// wide.
			float y = 29 + i * 15;
			Ui.rect(9, y - 2, Math.min(552, PixelFont.width(rows[i], 1.2f) + 9), 13, 0, 0, 0, 0.65f);
			Ui.fit(rows[i], 13, y, 542, 1.2f, 0.95f, 0.95f, 0.95f);
		}
	}
}
