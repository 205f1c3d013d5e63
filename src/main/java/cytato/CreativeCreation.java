/*
 * Holds a per-menu survival or creative choice on the world-creation page, draws and handles its
 * two buttons, and carries the choice into the new save. choose must run on the same thread before
 * created. created reads and clears the thread-local flag and, for creative, rewrites
 * level.properties. prepare later reads that file to put the player into creative.
 */
package cytato;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

final class CreativeCreation {
	/**
	 * Weak keys let a discarded Menu drop its entry; a missing entry reads as survival.
	 */
	static final Map<Menu, Boolean> choices = new WeakHashMap<>();
	static final ThreadLocal<Boolean> creating = new ThreadLocal<>();

	@SuppressWarnings("unchecked")
	static Map<Menu, Boolean> cheats() {
		try {
			// Reads OresCreation's private static CHOICES map by reflection, so both classes act
			// on one map; any lookup or access failure becomes IllegalStateException.
			Field field = OresCreation.class.getDeclaredField("CHOICES");
			field.setAccessible(true);
			return (Map<Menu, Boolean>) field.get(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void show(Menu menu, Menu.Page page) {
		// Each visit to the create page resets the mode to survival.
		if (page == Menu.Page.CREATE) choices.put(menu, false);
	}

	static void render(Menu menu, Game game, float mx, float my) {
		if (menu.page != Menu.Page.CREATE) return;
		boolean creative = choices.getOrDefault(menu, false);
		Ui.rect(210, 345, 434, 48, 0.12f, 0.12f, 0.12f, 1);
		Ui.button("ЧИТЫ: " + (cheats().getOrDefault(menu, false) ? "ВКЛ" : "ВЫКЛ"),
				217, 350, 204, 34, Ui.inside(mx, my, 217, 350, 204, 34), !creative);
		Ui.button(creative ? "РЕЖИМ: КРЕАТИВ" : "РЕЖИМ: ВЫЖИВАНИЕ",
				433, 350, 204, 34, Ui.inside(mx, my, 433, 350, 204, 34), true);
	}

	static boolean click(Menu menu, float mx, float my) {
		if (menu.page != Menu.Page.CREATE) return false;
		if (Ui.inside(mx, my, 433, 350, 204, 34)) {
			// Switching to creative also sets cheats on; switching back leaves cheats as they are.
			boolean creative = !choices.getOrDefault(menu, false);
			choices.put(menu, creative);
			if (creative) cheats().put(menu, true);
			return true;
		}
		// While creative, a click on the cheats button returns true without changing anything, so
		// cheats stay on.
		return choices.getOrDefault(menu, false) && Ui.inside(mx, my, 217, 350, 204, 34);
	}

	static void choose(Menu menu) {
		boolean creative = choices.getOrDefault(menu, false);
		creating.set(creative);
		if (creative) cheats().put(menu, true);
	}

	static WorldStore.Save created(WorldStore.Save save) throws IOException {
		// Only an explicit TRUE counts; null means choose was not called on this thread.
		boolean creative = Boolean.TRUE.equals(creating.get());
		creating.remove();
		if (creative) {
			Path path = save.directory().resolve("level.properties");
			Properties values = new Properties();
			try (Reader reader = Files.newBufferedReader(path)) {
				values.load(reader);
			}
			values.setProperty("gamemode", "creative");
			values.setProperty("cheats", "true");
			StringWriter out = new StringWriter();
			values.store(out, "CytaTo world");
			AtomicSaves.write(path, stream -> stream.write(out.toString().getBytes(StandardCharsets.UTF_8)));
		}
		return save;
	}

	static void prepare(Game game, WorldStore.Save save) {
		try (Reader reader = Files.newBufferedReader(save.directory().resolve("level.properties"))) {
			Properties values = new Properties();
			values.load(reader);
			if (values.getProperty("gamemode", "").equals("creative")) {
				OresSystems.state(game.player).creative = true;
				OresSystems.state(game.player).cheats = true;
				game.hand.survival = false;
			}
		} catch (IOException e) {
			System.err.println("Режим мира: " + e.getMessage());
		}
	}
}
