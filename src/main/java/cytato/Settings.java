package cytato;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/** Persistent client settings, saved to options.properties in the working directory. */
final class Settings {
	Settings() {
		FrameSettings.normalize(this);
	}

	/** Master volume, from 0 to 1. */
	static volatile float soundLevel = 0.8f;

	int chunks = 5;
	int fov = 70;
	int sensitivity = 100;
	int volume = 80;
	int brightness = 35;
	int fpsLimit = 0; // 0 = unlimited
	boolean vsync = true;
	boolean fog = true;
	boolean showFps = false;
	/** Whether the game runs fullscreen. */
	boolean fullscreen = false;

	static final Path FILE = Path.of("options.properties");

	static Settings load() {
		var settings = new Settings();
		var props = new Properties();
		try (Reader in = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
			props.load(in);
		} catch (IOException ignored) {
			// No readable options file, so the defaults apply.
		}
		// Missing or unparseable values fall back to the default, while numbers outside the range
		// are clamped, so fov=200 loads as 110 but fov=abc loads as 70.
		settings.chunks = number(props, "chunks", 5, 2, 12);
		settings.fov = number(props, "fov", 70, 60, 110);
		settings.sensitivity = number(props, "sensitivity", 100, 20, 200);
		settings.volume = number(props, "volume", 80, 0, 100);
		settings.brightness = number(props, "brightness", 35, 0, 100);
		settings.fpsLimit = number(props, "fpsLimit", 0, 0, 240);
		settings.vsync = Boolean.parseBoolean(props.getProperty("vsync", "true"));
		settings.fog = Boolean.parseBoolean(props.getProperty("fog", "true"));
		settings.showFps = Boolean.parseBoolean(props.getProperty("showFps", "false"));
		settings.fullscreen = Boolean.parseBoolean(props.getProperty("fullscreen", "false"));
		// Pushes the loaded volume into soundLevel before the settings are handed out.
		settings.apply();
		FrameSettings.normalize(settings);
		return settings;
	}

	/** Reads an integer option, keeping it within range and falling back to the default. */
	private static int number(Properties props, String key, int fallback, int min, int max) {
		try {
			// A missing key passes null to parseInt, which throws NumberFormatException and lands
			// on the fallback like any other bad text.
			return Math.max(min, Math.min(max, Integer.parseInt(props.getProperty(key))));
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/** Pushes the settings that take effect outside the menu: the master volume. */
	void apply() {
		soundLevel = volume / 100f;
	}

	/** Restores every option but fullscreen to its default, already applied. Call save() to keep it. */
	void defaults() {
		// A fresh instance supplies the defaults, so they are stated only once, in the field
		// initializers.
		var d = new Settings();
		chunks = d.chunks;
		fov = d.fov;
		sensitivity = d.sensitivity;
		volume = d.volume;
		brightness = d.brightness;
		fpsLimit = d.fpsLimit;
		vsync = d.vsync;
		fog = d.fog;
		showFps = d.showFps;
		apply();
	}

	void save() {
		// Keeps soundLevel in step with the volume being written.
		apply();
		var props = new Properties();
		props.setProperty("chunks", "" + chunks);
		props.setProperty("fov", "" + fov);
		props.setProperty("sensitivity", "" + sensitivity);
		props.setProperty("volume", "" + volume);
		props.setProperty("brightness", "" + brightness);
		props.setProperty("fpsLimit", "" + fpsLimit);
		props.setProperty("vsync", "" + vsync);
		props.setProperty("fog", "" + fog);
		props.setProperty("showFps", "" + showFps);
		props.setProperty("fullscreen", "" + fullscreen);
		// Write to a temporary file first, then move it into place so a failed write
		// can't destroy the options file.
		var tmp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
		try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
			props.store(out, "Cytato 0.0.6 settings");
		} catch (IOException e) {
			System.err.println(e);
			// Returning before the move leaves the existing options file as it was.
			return;
		}
		try {
			Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			System.err.println(e);
		}
	}
}
