/*
 * Draws the first-person arm, the held item and eating crumbs, offset by a pose taken from the
 * swing phase and critMotion. Eating overrides the pose inputs and slides the arm toward the
 * centre of the view. All GL state and both matrices are pushed at the start and popped at the
 * end, so the caller's setup is left as it was.
 */
package cytato;

import org.lwjgl.opengl.GL11;

final class HeldItemRenderer {
  record Pose(float x, float y, float z, float rx, float ry, float rz) {}

  static Pose pose(float swing, float critMotion) {
    swing = Math.max(0, Math.min(1, swing));
    float arc = (float) Math.sin(swing * Math.PI), wave = (float) Math.sin(Math.sqrt(swing) * Math.PI);
    // Impact rises and falls as critMotion goes from 0 to 0.34: 0.17 gives 1, and 0 or 0.34 and
    // above give about 0.
    float impact = (float) Math.sin((1 - Math.max(0, Math.min(1, critMotion / .34f))) * Math.PI);
    return new Pose(-0.10f * wave - 0.04f * impact, -0.015f * arc - 0.035f * impact, -0.16f * arc - 0.09f * impact,
        -7 * arc - 6 * impact, -7 * wave, -9 * arc - 5 * impact);
  }

  static void render(Hand hand, int width, int height, float light, Game game) {
    OresSystems.State state = OresSystems.state(game.player);
    boolean eating = PostActions.eating(game.player);
    // Swing 1 and critMotion 0 make arc, wave and impact all about zero, so the arm holds still
    // while eating.
    Pose pose = pose(eating ? 1 : hand.swing, eating ? 0 : state.critMotion);
    float eat = eating ? Math.min(1, state.eatTime / .25f) : 0;
    // Smoothstep over the first 0.25 s of eating: eat 0.5 stays 0.5, and the ends ease in and out.
    eat = eat * eat * (3 - 2 * eat);
    float bob = eating ? (float) Math.sin(state.eatTime * 21) : 0;
    // At full eat the arm moves from (0.4, −0.32, −0.8) to (0.04, −0.03, −0.63), plus a small
    // vertical bob.
    float x = .4f - .36f * eat, y = -.32f + .29f * eat + Math.abs(bob) * .028f, z = -.8f + .17f * eat;
    GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT);
    GL11.glDisable(GL11.GL_FOG);
    GL11.glDisable(GL11.GL_BLEND);
    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glPushMatrix();
    GL11.glLoadIdentity();
    double near = .05, top = near * Math.tan(Math.toRadians(Game.FOV) / 2), aspect = height > 0 ? width / (double) height : 1;
    GL11.glFrustum(-top * aspect, top * aspect, -top, top, near, 10);
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glPushMatrix();
    GL11.glLoadIdentity();
    GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
    GL11.glEnable(GL11.GL_DEPTH_TEST);
    GL11.glDisable(GL11.GL_CULL_FACE);
    GL11.glDisable(GL11.GL_TEXTURE_2D);
    GL11.glTranslatef(x + pose.x, y + pose.y, z + pose.z);
    GL11.glRotatef(pose.rx, 1, 0, 0);
    GL11.glRotatef(pose.ry, 0, 1, 0);
    GL11.glRotatef(pose.rz, 0, 0, 1);
    GL11.glPushMatrix();
    GL11.glTranslatef(.08f, Items.tool(hand.selectedBlock()) ? -.08f : -.18f, .10f);
    GL11.glRotatef(-24, 0, 0, 1);
    GL11.glRotatef(-48, 1, 0, 0);
    MeshUtil.box(-.075f, -.38f, -.08f, .075f, .08f, .08f, .76f, .56f, .40f, light);
    GL11.glPopMatrix();
    byte item = hand.selectedBlock();
    if (item != 0) {
      GL11.glPushMatrix();
      GL11.glRotatef(-18 + bob * 3, 0, 0, 1);
      ItemModels.held(item, light);
      GL11.glPopMatrix();
    }
    if (eating && state.eatTime > .3f)
      for (int i = 0; i < 5; i++) {
        // Five crumbs cycle four times a second, offset by 0.19 of a cycle each. Each crumb falls
        // and shrinks to nothing as its phase nears 1.
        float phase = ((state.eatTime * 4 + i * .19f) % 1);
        GL11.glPushMatrix();
        GL11.glTranslatef((i - 2) * .025f * phase, -phase * .16f, .025f);
        float size = .009f * (1 - phase);
        MeshUtil.box(-size, -size, -size, size, size, size, Items.cooked(item) ? .65f : .83f, .43f, .26f, light);
        GL11.glPopMatrix();
      }
    GL11.glPopMatrix();
    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glPopMatrix();
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glPopAttrib();
  }
}
