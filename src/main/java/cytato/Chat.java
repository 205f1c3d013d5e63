/*
 * Holds chat history and the input line, and draws both as an overlay. Messages enter through
 * `system`, `announce` and `message`, which append to a history capped at 24 lines; `update` ages
 * them so that, while chat is closed, they fade and vanish after 9 seconds. Rendering runs
 * `layout` for pixel geometry from the screen size, then `visible`, which collects wrapped rows
 * from newest to oldest, then draws them bottom-up in an orthographic projection. History access
 * is synchronized; the input-editing methods are not.
 */
package cytato;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

/** Чат игры: история строк, поле ввода и отрисовка поверх экрана. */
final class Chat {
    /**
     * `MAX_INPUT` counts UTF-16 chars, so a supplementary code point uses two of the 72.
     */
    static final int MAX_INPUT = 72, MAX_HISTORY = 24;
    static final float SHOW_SECONDS = 9f;
    private final List<Line> lines = new ArrayList<>();
    private final StringBuilder input = new StringBuilder();
    private boolean open;
    private float blink;
    /**
     * When set, the next `onChar` call is swallowed whatever character it carries, then the flag
     * clears.
     */
    private boolean ignoreNextChar;

    boolean isOpen() { return open; }

    void open(String initial, boolean ignoreLanguageChar) {
        open = true; input.setLength(0); if (initial != null) input.append(initial);
        ignoreNextChar = ignoreLanguageChar; blink = 0;
    }
    void close() { open = false; input.setLength(0); ignoreNextChar = false; }

    /**
     * Accepts only printable, valid code points that fit; for example, with 71 chars typed, a
     * two-char code point is rejected.
     */
    void onChar(int cp) {
        if (!open) return;
        if (ignoreNextChar) { ignoreNextChar = false; return; }
        if (cp >= 32 && !Character.isISOControl(cp) && Character.isValidCodePoint(cp)
                && input.length() + Character.charCount(cp) <= MAX_INPUT) {
            input.appendCodePoint(cp);
        }
    }

    void backspace() {
        if (!open || input.length() == 0) return;
        // Backs up one whole code point, so a surrogate pair is removed together.
        int before = input.offsetByCodePoints(input.length(), -1); input.setLength(before);
    }

    /**
     * Trims the input and closes chat; the result may be empty, and the caller decides what to do
     * with it.
     */
    String takeSubmitted() {
        String value = input.toString().trim(); close(); return value;
    }

    synchronized void system(String text) { addLine("* " + text, 1f, .88f, .38f); }
    synchronized void announce(String text) { addLine("[СЕРВЕР] " + text, 1f, .58f, .22f); }
    synchronized void message(String player, String text, boolean staff) {
        if (staff) addLine("[АДМИН] " + player + ": " + text, 1f, .82f, .28f);
        else addLine(player + ": " + text, .95f, .96f, .98f);
    }
    synchronized void clear() { lines.clear(); }

    /**
     * Runs under the lock of the synchronized caller; the oldest line is dropped first.
     */
    private void addLine(String text, float r, float g, float b) {
        lines.add(new Line(text, r, g, b));
        while (lines.size() > MAX_HISTORY) lines.remove(0);
    }

    synchronized void update(float dt) {
        // Negative `dt` is treated as 0, so ages never go backwards.
        blink += Math.max(0, dt);
        for (Line line : lines) line.age += Math.max(0, dt);
    }

    /**
     * Worked example at height 1080: pixel is min(4, 1080/200 = 5) = 4 by integer division, scale
     * 4, padding 4, row height 28, safeBottom 1080 − 200 = 880, input box 852 to 880, hint scale
     * 2.6, hintTop 852 − 8 − 13 = 831, history bottom 823 when open, and rows min(10, (823 −
     * 12)/28 = 28) = 10.
     */
    static Layout layout(int width, int height, boolean open) {
        float pixel = Math.max(2, Math.min(4, height / 200));
        float scale = Math.max(1.5f, Math.min(4f, height / 270f));
        float pad = Math.max(3f, scale);
        float x = Math.max(6f, scale * 2);
        // At least 240 wide unless the screen minus both margins is narrower.
        float maxWidth = Math.min(width - x * 2, Math.max(240f, width * .68f));
        float lineH = scale * 7f;
        float bottomInset = 50f * pixel;
        float safeBottom = Math.max(80f, height - bottomInset);
        float inputH = scale * 5f + pad * 2;
        float inputTop = safeBottom - inputH;
        float hintScale = Math.max(1f, scale * .65f), hintTop = inputTop - pad * 2 - hintScale * 5;
        float history = open ? hintTop - pad * 2 : safeBottom;
        int visibleRows = Math.min(open ? 10 : 6, Math.max(1, (int) ((history - 12f) / lineH)));
        return new Layout(x, maxWidth, scale, pad, lineH, safeBottom, inputTop, inputH,
                hintTop, hintScale, history, visibleRows);
    }

    /**
     * Greedy wrap by pixel width. Each row takes at least one code point, because the width check
     * skips the first one; a too-long word is cut mid-word. Null or empty text gives a single
     * empty row.
     */
    static List<String> wrap(String text, float maxWidth, float scale) {
        List<String> result = new ArrayList<>();
        if (text == null || text.isEmpty()) { result.add(""); return result; }
        int start = 0;
        while (start < text.length()) {
            // Each line break at a row start yields an empty row, so consecutive breaks keep blank
            // rows; a single trailing break adds none.
            if (text.charAt(start) == '\n') { result.add(""); start++; continue; }
            int index = start, lastSpace = -1;
            while (index < text.length() && text.charAt(index) != '\n') {
                int next = text.offsetByCodePoints(index, 1);
                if (index > start && PixelFont.width(text.substring(start, next), scale) > maxWidth) break;
                if (Character.isWhitespace(text.charAt(index))) lastSpace = index;
                index = next;
            }
            // Breaks at the last whitespace only when the scan stopped on width, rather than at
            // the end or a line break, and that space lies after `start`. For "ab cd" with "ab c"
            // too wide, the scan stops at 'c' with `lastSpace` = 2, giving the row "ab", and the
            // next row starts at 'c'.
            int end = index < text.length() && text.charAt(index) != '\n' && lastSpace > start
                    ? lastSpace : index;
            result.add(text.substring(start, end).stripTrailing());
            index = end;
            while (index < text.length() && text.charAt(index) != '\n'
                    && Character.isWhitespace(text.charAt(index))) index++;
            start = index < text.length() && text.charAt(index) == '\n' ? index + 1 : index;
        }
        return result;
    }

    /**
     * Walks from the newest line, adding each line's wrapped parts last-first, so list index 0 is
     * the bottom row. `maxRows` limits rows, not messages, so a long message may show only its
     * last rows.
     */
    synchronized List<Visible> visible(Layout layout) {
        List<Visible> result = new ArrayList<>();
        for (int i = lines.size() - 1; i >= 0 && result.size() < layout.maxRows(); i--) {
            Line line = lines.get(i); if (!open && line.age >= SHOW_SECONDS) continue;
            // Closed chat shows full alpha up to age 7.5 s, then fades linearly to 0 at 9 s; at
            // age 8.25 alpha is 0.5. Open chat shows every line at full alpha.
            float alpha = open ? 1f : line.age <= SHOW_SECONDS - 1.5f ? 1f
                    : Math.max(0, (SHOW_SECONDS - line.age) / 1.5f);
            if (alpha <= .02f) continue;
            // Same width as the row background in `render` minus padding, so the text fits inside
            // it.
            List<String> parts = line.wrapped(layout.width() - layout.padding() * 2 - 2, layout.scale());
            for (int p = parts.size() - 1; p >= 0 && result.size() < layout.maxRows(); p--)
                result.add(new Visible(parts.get(p), line.r, line.g, line.b, alpha));
        }
        return result;
    }

    /**
     * Drops leading code points until "> " plus the rest plus the cursor fits, keeping the end of
     * the typed text in view; if nothing fits, it returns only "> " and the cursor.
     */
    static String inputTail(String text, String cursor, float available, float scale) {
        int start = 0;
        while (start < text.length()
                && PixelFont.width("> " + text.substring(start) + cursor, scale) > available)
            start = text.offsetByCodePoints(start, 1);
        return "> " + text.substring(start) + cursor;
    }

    /**
     * Saves attributes and both matrices, then draws in y-down pixel coordinates matching the
     * window size.
     */
    synchronized void render(int width, int height) {
        Layout layout = layout(width, height, open);
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_SCISSOR_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION); GL11.glPushMatrix(); GL11.glLoadIdentity();
        GL11.glOrtho(0, width, height, 0, -1, 1); GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix(); GL11.glLoadIdentity();
        GL11.glDisable(GL11.GL_TEXTURE_2D); GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_FOG); GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_BLEND); GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        int clipHeight = Math.min(height, (int) Math.ceil(layout.safeBottom()));
        // `glScissor` measures from the bottom-left, so at height 1080 with safeBottom 880 the
        // clip keeps the top 880 pixels.
        GL11.glScissor(0, height - clipHeight, width, clipHeight);

        List<Visible> rows = visible(layout);
        for (int i = 0; i < rows.size(); i++) {
            Visible row = rows.get(i);
            // Row 0 sits directly above `historyBottom`, and later rows stack upward.
            float y = layout.historyBottom() - (i + 1) * layout.rowHeight();
            float rowW = Math.min(layout.width() - layout.padding() * 2,
                    PixelFont.width(row.text(), layout.scale()) + 2);
            GL11.glColor4f(0, 0, 0, .48f * row.alpha());
            rect(layout.left(), y, layout.left() + rowW + layout.padding() * 2,
                    y + layout.rowHeight() - 1);
            PixelFont.drawWithShadowAlpha(row.text(), layout.left() + layout.padding(),
                    y + layout.scale() * .5f, layout.scale(), row.r(), row.g(), row.b(), row.alpha());
        }
        if (open) {
            GL11.glColor4f(.03f, .035f, .045f, .84f);
            rect(layout.left(), layout.inputTop(), layout.left() + layout.width(),
                    layout.inputTop() + layout.inputHeight());
            // The caret is shown for 0.4 s and hidden for 0.4 s; `blink` is reset on open, so it
            // starts visible.
            String caret = (int) (blink * 2.5f) % 2 == 0 ? "_" : "";
            String tail = inputTail(input.toString(), caret,
                    layout.width() - layout.padding() * 2 - 2, layout.scale());
            boolean command = input.length() > 0 && input.charAt(0) == '/';
            PixelFont.drawWithShadow(tail, layout.left() + layout.padding(), layout.inputTop() + layout.padding(),
                    layout.scale(), 1f, command ? .86f : 1f, command ? .35f : 1f);

            String hint = "Enter — отправить   Esc — закрыть   /help — команды";
            // Shrinks the hint below `hintScale` when its width at scale 1, scaled up, would
            // exceed the layout width.
            float hintFit = Math.min(layout.hintScale(), (layout.width() - 2f) / PixelFont.width(hint, 1f));
            PixelFont.drawWithShadow(hint, layout.left(), layout.hintTop(), hintFit,
                    .75f, .79f, .84f);
        }
        // Pops the modelview, then the projection, then the attributes, undoing the setup pushes.
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_PROJECTION); GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW); GL11.glPopAttrib();
    }

    /**
     * Draws with whatever colour was set last.
     */
    private static void rect(float left, float top, float right, float bottom) {
        GL11.glBegin(GL11.GL_QUADS); GL11.glVertex2f(left, top); GL11.glVertex2f(left, bottom);
        GL11.glVertex2f(right, bottom); GL11.glVertex2f(right, top); GL11.glEnd();
    }

    record Layout(float left, float width, float scale, float padding, float rowHeight,
                  float safeBottom, float inputTop, float inputHeight, float hintTop, float hintScale,
                  float historyBottom, int maxRows) {}

    record Visible(String text, float r, float g, float b, float alpha) {}

    /**
     * Caches its wrapped rows keyed on width and scale, rewrapping only when either changes, such
     * as on a resize.
     */
    static final class Line {
        final String text; final float r, g, b; float age;
        private List<String> fragments; private float wrapWidth = -1, wrapScale = -1;
        Line(String text, float r, float g, float b) { this.text = text; this.r = r; this.g = g; this.b = b; }
        List<String> wrapped(float width, float scale) {
            if (fragments == null || wrapWidth != width || wrapScale != scale) {
                fragments = Chat.wrap(text, width, scale); wrapWidth = width; wrapScale = scale;
            }
            return fragments;
        }
    }
}
