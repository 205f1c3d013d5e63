/*
 * Makes short-lived hit and splash particles. hitMob and splash append sparks to one shared list
 * capped at MAX. update ages each spark, moves it under gravity and drops it after 0.65 s, and
 * render draws what is left in world space. Critical sparks are drawn as camera-facing crosses and
 * the rest as small boxes, so render needs the world modelview matrix loaded.
 */
package cytato;

import static org.lwjgl.opengl.GL11.*;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

import org.lwjgl.BufferUtils;

final class CombatEffects {
  private static final int MAX = 256;
  private FloatBuffer view;

  private final ArrayList<Spark> sparks = new ArrayList<>();
  private final Random random = new Random();

  void clear() { sparks.clear(); }
  void hit(double x, double y, double z, boolean crit) { hitMob(x, y, z, crit, 0); }

  void hitMob(double x, double y, double z, boolean crit, int kind) {
    // A critical hit spawns 28 sparks, and every even-indexed one (14 in all) is marked critical,
    // jittered around the hit point and slowed to about half speed. The loop stops early once the
    // list is full.
    int n = crit ? 28 : 12;
    for (int i = 0; i < n && sparks.size() < MAX; i++) {
      Spark spark = new Spark();
      spark.x = x; spark.y = y; spark.z = z;
      spark.vx = (random.nextFloat() - 0.5f) * 3.5f;
      spark.vy = random.nextFloat() * 3.0f + 0.4f;
      spark.vz = (random.nextFloat() - 0.5f) * 3.5f;
      spark.crit = crit && i % 2 == 0;
      if (spark.crit) {
        spark.x += (random.nextFloat() - 0.5f) * 0.7;
        spark.y += (random.nextFloat() - 0.5f) * 0.8;
        spark.z += (random.nextFloat() - 0.5f) * 0.7;
        spark.vx *= 0.5f;
        spark.vy *= 0.55f;
        spark.vz *= 0.5f;
      }
      spark.r = spark.crit ? 0.95f : kind == 0 ? 0.51f : 0.78f;
      spark.g = spark.crit ? 0.76f : kind == 0 ? 0.23f : 0.20f;
      spark.b = spark.crit ? 0.42f : 0.17f;
      sparks.add(spark);
    }
  }

  void splash(double x, double y, double z) {
    for (int i = 0; i < 8 && sparks.size() < MAX; i++) {
      Spark c = new Spark(); c.x = x; c.y = y; c.z = z;
      c.vx = (random.nextFloat() - 0.5f) * 2.0f;
      c.vy = random.nextFloat() * 1.6f; c.vz = (random.nextFloat() - 0.5f) * 2.0f;
      c.r = 0.30f; c.g = 0.68f; c.b = 0.95f;
      sparks.add(c);
    }
  }

  void update(float dtSeconds) {
    if (!Float.isFinite(dtSeconds) || dtSeconds <= 0) return;
    // Clamping the step to 0.25 s keeps a long frame stall from flinging sparks far. Non-finite or
    // non-positive steps are ignored.
    float dt = Math.min(dtSeconds, 0.25f);
    for (int i = sparks.size() - 1; i >= 0; i--) {
      Spark s = sparks.get(i); s.age += dt;
      if (s.age > 0.65f) { sparks.remove(i); continue; }
      s.x += s.vx * dt; s.y += s.vy * dt; s.z += s.vz * dt; s.vy -= 7.0f * dt;
    }
  }

  void render() {
    if (view == null) view = BufferUtils.createFloatBuffer(16);
    view.clear(); glGetFloatv(GL_MODELVIEW_MATRIX, view);
    // In the column-major modelview matrix, elements 0, 4, 8 and 1, 5, 9 are the camera's right
    // and up axes in world space, used to build quads facing the viewer.
    float rx = view.get(0), ry = view.get(4), rz = view.get(8);
    float ux = view.get(1), uy = view.get(5), uz = view.get(9);
    glPushAttrib(GL_ENABLE_BIT | GL_DEPTH_BUFFER_BIT | GL_CURRENT_BIT); glDisable(GL_TEXTURE_2D); glDisable(GL_CULL_FACE);
    // Depth writes are off so translucent sparks do not hide each other. glPopAttrib restores the
    // previous state afterwards.
    glEnable(GL_BLEND); glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); glDepthMask(false);
    for (Spark s : sparks) {
      float a = 1 - s.age / 0.65f;
      // Size shrinks toward age 0.8 s, so at removal (0.65 s) a spark is still 1 - 0.65/0.8 ≈ 19%
      // of its start size while alpha has reached 0.
      float size = (s.crit ? 0.11f : 0.035f) * (1 - s.age / 0.8f);
      if (s.crit) {
        glColor4f(s.r, s.g, s.b, a); glBegin(GL_QUADS);
        cross(s, size, size * 0.23f, rx, ry, rz, ux, uy, uz);
        glColor4f(1f, 0.96f, 0.78f, a); cross(s, size * 0.35f, size * 0.20f, rx, ry, rz, ux, uy, uz);
        glEnd();
      } else {
        glPushMatrix(); glTranslated(s.x, s.y, s.z);
        MeshUtil.box(-size, -size, -size, size, size, size, s.r, s.g, s.b, 1); glPopMatrix();
      }
    }
    glPopAttrib();
  }

  /**
   * Draws two w-by-h bars turned by plus and minus 45 degrees (0.7071 is cos 45) in the camera
   * plane, forming an X.
   */
  private static void cross(Spark s, float w, float h, float rx, float ry, float rz, float ux, float uy, float uz) {
    for (int angle : new int[] {-1, 1}) {
      float c = 0.7071f, sn = angle * c, su = -sn, sv = c;
      for (int i = 0; i < 4; i++) {
        float a = i < 2 ? -w : w; float b = i == 0 || i == 3 ? -h : h;
        float u = c * a + su * b, v = sn * a + sv * b;
        glVertex3d(s.x + rx * u + ux * v, s.y + ry * u + uy * v, s.z + rz * u + uz * v);
      }
    }
  }

  static final class Spark {
    double x, y, z; float vx, vy, vz, age, r, g, b; boolean crit;
  }
}
