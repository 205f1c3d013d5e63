package cytato;

import org.lwjgl.opengl.GL11;

/**
 * Timeline in seconds: the logo fades in until 0.5, holds until 2.0 and fades out by 2.5; then the
 * world fades in until 3.0. The methods repeat these times as literals, so both must change
 * together.
 */
final class Intro {
    private static final float FADE_IN = 0.5f;
    private static final float HOLD = 1.5f;
    private static final float FADE_OUT = 0.5f;
    private static final float WORLD_IN = 0.5f;
    private static final float LOGO_END = 2.5f;
    private static final float END = 3.0f;
    /**
     * Each row is 15 characters wide; the snail's width is taken from row 0, so all rows must
     * match. '.' cells are not drawn.
     */
    private static final String[] SNAIL = new String[]{"....ssss....E.E", "...sSSSSs...B.B", "..sSSssSSs..B.B", "..sSsSSsSs..BBB", "..sSsSssSs..BB.", "..sSSsSSs...BB.", "...ssssss..BBB.", ".BBBBBBBBBBBBB.", "BBBBBBBBBBBBB.."};
    private float time;

    void update(float dt) {
        this.time += dt;
    }

    /**
     * Jumps to the end of the logo but keeps the world fade-in; it has no effect after 2.5.
     */
    void skip() {
        if (this.time < 2.5f) {
            this.time = 2.5f;
        }
    }

    boolean showsLogo() {
        return this.time < 2.5f;
    }

    boolean finished() {
        return this.time >= 3.0f;
    }

    /**
     * Alpha of the dark overlay, 0.5 at t=0.25, 2.25 and 2.75. It is 1 at exactly 2.5, so the
     * switch from logo to world happens under full darkness.
     */
    private float darkness() {
        if (this.time < 0.5f) {
            return 1.0f - this.time / 0.5f;
        }
        if (this.time < 2.0f) {
            return 0.0f;
        }
        if (this.time < 2.5f) {
            return (this.time - 0.5f - 1.5f) / 0.5f;
        }
        return this.time < 3.0f ? 1.0f - (this.time - 2.5f) / 0.5f : 0.0f;
    }

    void renderLogo(int width, int height) {
        GL11.glClearColor((float)0.04f, (float)0.04f, (float)0.06f, (float)1.0f);
        GL11.glClear((int)16640);
        Intro.setup2D(width, height);
        // Integer division with a minimum of 2; a 480 px window gives 3.
        float scale = Math.max(2, height / 160);
        float pad = scale * 2.0f;
        String title = "";
        String sub = "\u041f\u0420\u0415\u0414\u0421\u0422\u0410\u0412\u041b\u042f\u0415\u0422";
        float px = scale * 3.0f;
        float snailW = (float)SNAIL[0].length() * px;
        float snailH = (float)SNAIL.length * px;
        float gap = pad * 2.0f;
        float titleH = pad * 5.0f;
        // Stack height is snail, gap, title, spacing and a 5-unit subtitle, centred vertically as
        // one block.
        float totalH = snailH + gap + titleH + pad * 2.0f + scale * 5.0f;
        float top = ((float)height - totalH) / 2.0f;
        Intro.drawSnail(((float)width - snailW) / 2.0f, top, px);
        float textTop = top + (snailH + gap);
        PixelFont.drawWithShadow(title, ((float)width - PixelFont.width((String)title, (float)pad)) / 2.0f, textTop, pad, 1.0f, 1.0f, 1.0f);
        PixelFont.drawWithShadow(sub, ((float)width - PixelFont.width((String)sub, (float)scale)) / 2.0f, textTop + (titleH + pad * 2.0f), scale, 0.6f, 0.6f, 0.6f);
        this.renderDarkness(width, height);
    }

    /**
     * The early return leaves GL state untouched; otherwise blending ends up disabled.
     */
    void renderDarkness(int width, int height) {
        float alpha = this.darkness();
        if (alpha <= 0.0f) {
            return;
        }
        Intro.setup2D(width, height);
        GL11.glColor4f((float)0.04f, (float)0.04f, (float)0.06f, (float)alpha);
        GL11.glBegin((int)7);
        GL11.glVertex2f((float)0.0f, (float)0.0f);
        GL11.glVertex2f((float)0.0f, (float)height);
        GL11.glVertex2f((float)width, (float)height);
        GL11.glVertex2f((float)width, (float)0.0f);
        GL11.glEnd();
        GL11.glDisable((int)3042);
    }

    private static void setup2D(int width, int height) {
        GL11.glMatrixMode((int)5889);
        GL11.glLoadIdentity();
        GL11.glOrtho((double)0.0, (double)width, (double)height, (double)0.0, (double)-1.0, (double)1.0);
        GL11.glMatrixMode((int)5888);
        GL11.glLoadIdentity();
        GL11.glDisable((int)2929);
        GL11.glDisable((int)2884);
        GL11.glDisable((int)3553);
        GL11.glEnable((int)3042);
        GL11.glBlendFunc((int)770, (int)771);
    }

    private static void drawSnail(float x, float y, float px) {
        GL11.glBegin((int)7);
        for (int row = 0; row < SNAIL.length; ++row) {
            for (int col = 0; col < SNAIL[row].length(); ++col) {
                char cell = SNAIL[row].charAt(col);
                if (cell == 'B') {
                    GL11.glColor4f((float)0.68f, (float)0.8f, (float)0.48f, (float)1.0f);
                } else if (cell == 'E') {
                    GL11.glColor4f((float)0.35f, (float)0.45f, (float)0.25f, (float)1.0f);
                } else if (cell == 'S') {
                    GL11.glColor4f((float)0.85f, (float)0.56f, (float)0.24f, (float)1.0f);
                } else if (cell == 's') {
                    GL11.glColor4f((float)0.48f, (float)0.28f, (float)0.12f, (float)1.0f);
                } else {
                    continue;
                }
                float cx = x + (float)col * px;
                float cy = y + (float)row * px;
                GL11.glVertex2f((float)cx, (float)cy);
                GL11.glVertex2f((float)cx, (float)(cy + px));
                GL11.glVertex2f((float)(cx + px), (float)(cy + px));
                GL11.glVertex2f((float)(cx + px), (float)cy);
            }
        }
        GL11.glEnd();
    }
}
