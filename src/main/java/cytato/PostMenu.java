/*
 * Paints an inset fill plus a 2-unit bottom strip, both greener when hovered, and skips disabled
 * buttons or those under 8 units wide or high.
 */
package cytato;

/** Draws a colour tint over an enabled button face. */
final class PostMenu {
    private PostMenu() {}

    static void tintButton(float x, float y, float w, float h,
                           boolean hover, boolean enabled) {
        if (!enabled || w < 8.0F || h < 8.0F) return;
        Ui.rect(x + 2.0F, y + 2.0F, w - 4.0F, h - 5.0F,
                hover ? 0.22F : 0.10F, hover ? 0.45F : 0.27F,
                hover ? 0.19F : 0.13F, 0.81F);
        Ui.rect(x + 2.0F, y + h - 3.0F, w - 4.0F, 2.0F,
                0.34F, hover ? 0.86F : 0.58F, 0.30F, 1.0F);
    }
}
