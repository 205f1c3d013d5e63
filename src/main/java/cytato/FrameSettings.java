/*
 * Keeps vsync off: normalize clears the setting, swap always passes interval 0, and monitorButton
 * draws a fixed label.
 */
package cytato;

import org.lwjgl.glfw.GLFW;

final class FrameSettings {
	static void normalize(Settings settings) { settings.vsync = false; }

	static void swap(int interval) { GLFW.glfwSwapInterval(0); }

	static void monitorButton(Menu menu, String label, float x, float y, float w, float h, Runnable action, boolean scaled, float scaleX, float scaleY) {
		Ui.button("Лимит монитора: отключён", x, y, w, h, false, false);
	}
}
