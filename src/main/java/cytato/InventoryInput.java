/*
 * Handles input on the inventory screen. palette lets a click on one of five visible creative
 * palette rows select that entry and, with the left button, put the item into the screen's held
 * stack; click passes whether either control key is down as the full-stack flag. itemName turns an
 * all-caps name into sentence case.
 */
package cytato;

import java.util.Locale;

import org.lwjgl.glfw.GLFW;

final class InventoryInput {
	static String itemName(String russian) {
		// Only names made wholly of uppercase Cyrillic letters, digits, spaces and dashes are
		// recased; anything else is returned unchanged.
		if (russian == null || russian.isEmpty() || !russian.matches("[А-ЯЁ 0-9—-]+"))
			return russian;
		String lower = russian.toLowerCase(Locale.ROOT);
		return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
	}

	static boolean palette(InventoryScreen view, Game game, int button, float x, float y, boolean full) {
		if (!OresSystems.state(game.player).creative || game.net.online) {
			return false;
		}
		byte[] palette = OresCrafting.palette();
		// Clamps scrolling so the five rows stay within the palette.
		view.recipeScroll = Math.min(view.recipeScroll, Math.max(0, palette.length - 5));
		for (int slot = 0; slot < 5; slot++) {
			int index = view.recipeScroll + slot;
			if (index < palette.length
					&& Ui.inside(x, y, 30, 123 + slot * 49, 202, 43)) {
				view.recipe = index;
				if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
					byte item = palette[index];
					// Picks up only into an empty hand or onto the same undamaged item; full fills
					// to the stack limit, otherwise one is added up to the limit.
					if (view.heldCount == 0 || view.held == item && view.heldDamage == 0) {
						view.held = item;
						view.heldCount = full ? Items.stackLimit(item)
								: Math.min(Items.stackLimit(item), view.heldCount + 1);
						view.heldDamage = 0;
					}
				}
				// A click inside a row is consumed for any button.
				return true;
			}
		}
		return false;
	}

	static boolean click(InventoryScreen view, Game game, int button, float x, float y) {
		return palette(view, game, button, x, y, game.window != 0 && (game.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL)
				|| game.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL)));
	}

	static float nameOffset(Hand hand) {
		return hand.survival ? 23 : 10;
	}
}
