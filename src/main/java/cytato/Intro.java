/*
 * Plays a short startup sequence: a pixel-art SNAIL logo with a caption on a dark background, then
 * a fade into other content. update advances a single clock, showsLogo and finished report which
 * phase it is in, and darkness turns the clock into the alpha of a full-screen dark overlay.
 * renderLogo draws the logo and applies the overlay itself. After the logo phase, renderDarkness
 * can be called on its own over other content to draw the remaining fade.
 */
package cytato;

import org.lwjgl.opengl.GL11;

/**
 * Timeline in seconds: the logo fades in until 0.5, holds until 2.0 and fades out by 2.5; then the
 * world fades in until 3.0.
 */
final class Intro {
    private static final float FADE_IN = 0.5f;
    private static final float HOLD = 1.5f;
    private static final float FADE_OUT = 0.5f;
    private static final float WORLD_IN = 0.5f;
    /**
     * Equals FADE_IN + HOLD + FADE_OUT; END adds WORLD_IN on top.
     */
    private static final float LOGO_END = 2.5f;
    private static final float END = 3.0f;
    /**
     * The rows have equal length. drawSnail colours 'B', 'E', 'S' and 's' cells and leaves any
     * other character empty.
     */
    private static final String[] SNAIL = new String[]{"....ssss....E.E", "...sSSSSs...B.B", "..sSSssSSs..B.B", "..sSsSSsSs..BBB", "..sSsSssSs..BB.", "..sSSsSSs...BB.", "...ssssss..BBB.", ".BBBBBBBBBBBBB.", "BBBBBBBBBBBBB.."};
    private float time;

    /**
     * The clock has no upper bound. Once time passes END, the overlay is gone and finished() stays
     * true.
     */
    void update(float dt) {
        this.time += dt;
    }

    /**
     * Jumps to the end of the logo and never moves the clock backward. At that point the overlay
     * is fully dark and fades out over WORLD_IN.
     */
    void skip() {
        if (this.time < LOGO_END) {
            this.time = LOGO_END;
        }
    }

    boolean showsLogo() {
        return this.time < LOGO_END;
    }

    boolean finished() {
        return this.time >= END;
    }

    /**
     * Returns the overlay alpha, from 1 (dark) to 0. Time 0.25 gives 0.5 during the fade-in; 2.25
     * gives (2.25 - 0.5 - 1.5) / 0.5 = 0.5 on the way out; 2.75 gives 1 - 0.25 / 0.5 = 0.5 during
     * the final fade.
     */
    private float darkness() {
        if (this.time < FADE_IN) {
            return 1.0f - this.time / FADE_IN;
        }
        if (this.time < FADE_IN + HOLD) {
            return 0.0f;
        }
        if (this.time < LOGO_END) {
            return (this.time - FADE_IN - HOLD) / FADE_OUT;
        }
        return this.time < END ? 1.0f - (this.time - LOGO_END) / WORLD_IN : 0.0f;
    }

    void renderLogo(int width, int height) {
        GL11.glClearColor(0.04f, 0.04f, 0.06f, 1.0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        Intro.setup2D(width, height);
        // Integer division: a 720-pixel window gives 4, and anything under 480 gives 2.
        float scale = Math.max(2, height / 160);
        float pad = scale * 2.0f;
        String title = "";
        String sub = "\u041f\u0420\u0415\u0414\u0421\u0422\u0410\u0412\u041b\u042f\u0415\u0422";
        float px = scale * 3.0f;
        float snailW = SNAIL[0].length() * px;
        float snailH = SNAIL.length * px;
        float gap = pad * 2.0f;
        float titleH = pad * 5.0f;
        // This is the height of the whole block (snail, gap, title area, padding and a subtitle
        // line five scaled pixels tall), used to centre it vertically.
        float totalH = snailH + gap + titleH + pad * 2.0f + scale * 5.0f;
        float top = (height - totalH) / 2.0f;
        Intro.drawSnail((width - snailW) / 2.0f, top, px);
        float textTop = top + (snailH + gap);
        PixelFont.drawWithShadow(title, (width - PixelFont.width(title, pad)) / 2.0f, textTop, pad, 1.0f, 1.0f, 1.0f);
        PixelFont.drawWithShadow(sub, (width - PixelFont.width(sub, scale)) / 2.0f, textTop + (titleH + pad * 2.0f), scale, 0.6f, 0.6f, 0.6f);
        this.renderDarkness(width, height);
    }

    /**
     * Skips all GL work when the overlay is fully clear. Otherwise it leaves blending off and the
     * 2D matrices in place afterward.
     */
    void renderDarkness(int width, int height) {
        float alpha = this.darkness();
        if (alpha <= 0.0f) {
            return;
        }
        Intro.setup2D(width, height);
        GL11.glColor4f(0.04f, 0.04f, 0.06f, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(0.0f, 0.0f);
        GL11.glVertex2f(0.0f, height);
        GL11.glVertex2f(width, height);
        GL11.glVertex2f(width, 0.0f);
        GL11.glEnd();
        GL11.glDisable(GL11.GL_BLEND);
    }

    private static void setup2D(int width, int height) {
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0.0, width, height, 0.0, -1.0, 1.0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }

    private static void drawSnail(float x, float y, float px) {
        // One glBegin covers every cell. Skipped characters emit no vertices, so the quads stay in
        // groups of four.
        GL11.glBegin(GL11.GL_QUADS);
        for (int row = 0; row < SNAIL.length; ++row) {
            for (int col = 0; col < SNAIL[row].length(); ++col) {
                char cell = SNAIL[row].charAt(col);
                if (cell == 'B') {
                    GL11.glColor4f(0.68f, 0.8f, 0.48f, 1.0f);
                } else if (cell == 'E') {
                    GL11.glColor4f(0.35f, 0.45f, 0.25f, 1.0f);
                } else if (cell == 'S') {
                    GL11.glColor4f(0.85f, 0.56f, 0.24f, 1.0f);
                } else if (cell == 's') {
                    GL11.glColor4f(0.48f, 0.28f, 0.12f, 1.0f);
                } else {
                    continue;
                }
                float cx = x + col * px;
                float cy = y + row * px;
                GL11.glVertex2f(cx, cy);
                GL11.glVertex2f(cx, cy + px);
                GL11.glVertex2f(cx + px, cy + px);
                GL11.glVertex2f(cx + px, cy);
            }
        }
        GL11.glEnd();
    }
}
