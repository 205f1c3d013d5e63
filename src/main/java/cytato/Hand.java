/*
 * Handles the player's hand: finding the block under the crosshair, holding the hotbar inventory,
 * timing block digging and drawing the crack overlay, the target outline and the first-person arm.
 * target casts a ray from the eye through the grid, using boxOf/hitsBox for cells smaller than a
 * full cube. advanceDig keeps progress for one block position at a time, and select or a finished
 * dig clears it. The static tables CRACKS and SKIN are filled once from fixed seeds, so the
 * patterns are the same on every run.
 */
package cytato;

import java.util.Arrays;
import java.util.Random;

import org.lwjgl.opengl.GL11;

final class Hand {
  static final double REACH = 4.5;
  static final float SWING_TIME = 0.25f;
  static final float GRASS_TIME = 1.2f, STONE_TIME = 3.0f, PLANKS_TIME = 2.0f, TORCH_TIME = 0.15f, LADDER_TIME = 0.5f;
  /**
   * Nine hotbar slots.
   */
  static final byte[] SLOTS = new byte[9];
  /**
   * Cached inventory total, refreshed by sync after every inventory change made here.
   */
  int blocks;
  final Inventory inventory = new Inventory();
  boolean survival = true;
  int selected;
  /**
   * Swing phase from 0 to 1, where 1 means at rest; swing() restarts it and update advances it.
   */
  float swing = 1f;
  /**
   * The block being dug, with -1 on all three meaning none.
   */
  private int digX = -1, digY = -1, digZ = -1;
  float digProgress;
  static final double[] TORCH_BOX = {0.4375, 0, 0.4375, 0.5625, 0.6875, 0.5625};
  /**
   * One cell per 16×16 pixel, holding the dig progress at which that cell shows; 2 marks a cell
   * that never shows.
   */
  private static final float[] CRACKS = new float[256];
  private static final int ROWS = 30;
  /**
   * Brightness factors for 4 columns by up to ROWS rows of arm pixels.
   */
  private static final float[] SKIN = new float[ROWS * 4];

  static {
    // Crack pattern: seven random walks out of the block centre; each cell holds the dig progress at which it shows.
    Arrays.fill(CRACKS, 2f);
    Random random = new Random(1900);
    for (int crack = 0; crack < 7; crack++) {
      // The fixed Random seeds make the walks identical on every run.
      double angle = crack * 0.8975979010256552 + (random.nextDouble() - 0.5) * 0.35;
      double cx = 7.5, cy = 7.5;
      for (int step = 0; step < 11; step++) {
        int x = Math.max(0, Math.min(15, (int) Math.round(cx)));
        int y = Math.max(0, Math.min(15, (int) Math.round(cy)));
        // Cells farther from the centre appear later: the first step shows at 1/11, and the cap of
        // 0.95 lets step 10 still show before the dig ends.
        float stage = Math.min(0.95f, (step + 1) / 11f);
        // Min keeps the earliest stage when two walks cross the same cell.
        CRACKS[y * 16 + x] = Math.min(CRACKS[y * 16 + x], stage);
        if (step > 2 && random.nextInt(3) == 0) {
          int branchX = Math.max(0, Math.min(15, x + random.nextInt(3) - 1));
          int branchY = Math.max(0, Math.min(15, y + random.nextInt(3) - 1));
          // A branch cell appears 0.12 after its parent cell, capped at 0.98.
          float branchStage = Math.min(0.98f, stage + 0.12f);
          CRACKS[branchY * 16 + branchX] = Math.min(CRACKS[branchY * 16 + branchX], branchStage);
        }
        angle += (random.nextDouble() - 0.5) * 0.55;
        cx += Math.cos(angle) * 0.85;
        cy += Math.sin(angle) * 0.85;
      }
    }
    // Per-pixel brightness noise for the arm skin.
    Random pixels = new Random(1400);
    // Each value is one of 0.93, 0.96, 0.99 or 1.02.
    for (int i = 0; i < SKIN.length; i++) SKIN[i] = 0.93f + pixels.nextInt(4) * 0.03f;
  }

  /**
   * Grid ray walk from the eye. Returns {x, y, z, nx, ny, nz} for the first hit within REACH, or
   * null if nothing is hit. The n values are the face entered, pointing against the step
   * direction. They are 0,0,0 if the eye's own cell is hit.
   */
  static int[] target(Player player, World world) {
    double x = player.x, y = player.y + player.eye, z = player.z;
    double yaw = Math.toRadians(player.yaw), pitch = Math.toRadians(player.pitch);
    // Unit-length view direction, so a ray parameter equals distance in blocks.
    double dx = Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = -Math.cos(yaw) * Math.cos(pitch);
    int bx = floor(x), by = floor(y), bz = floor(z);
    int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
    // tx/ty/tz give the distance to the next cell border on each axis. dtx/dty/dtz give the
    // distance between borders; a zero component gives infinity, so that axis is never stepped.
    double tx = border(x, dx), ty = border(y, dy), tz = border(z, dz);
    double dtx = Math.abs(1 / dx), dty = Math.abs(1 / dy), dtz = Math.abs(1 / dz);
    int nx = 0, ny = 0, nz = 0;
    double travelled = 0;
    while (travelled <= REACH) {
      byte id = world.getBlock(bx, by, bz);
      // Solid cells hit at once. Id 4 and ladder cells hit only when the ray actually crosses
      // their smaller box, so the ray can pass beside them.
      if (world.isSolid(bx, by, bz) || (id == 4 || World.isLadder(id))
          && hitsBox(x, y, z, dx, dy, dz, bx, by, bz, boxOf(world, bx, by, bz))) return new int[]{bx, by, bz, nx, ny, nz};
      // Step along the axis whose border is nearest; the normal is set to the face that was
      // crossed.
      if (tx < ty && tx < tz) { travelled = tx; tx += dtx; bx += sx; nx = -sx; ny = 0; nz = 0; }
      else if (ty < tz) { travelled = ty; ty += dty; by += sy; nx = 0; ny = -sy; nz = 0; }
      else { travelled = tz; tz += dtz; bz += sz; nx = 0; ny = 0; nz = -sz; }
    }
    return null;
  }

  static double[] ladderBox(byte ladder) {
    double t = 0.1875;
    return switch (ladder) {
      case 5 -> new double[]{0, 0, 0, 1, 1, t};
      case 6 -> new double[]{1 - t, 0, 0, 1, 1, 1};
      case 7 -> new double[]{0, 0, 1 - t, 1, 1, 1};
      default -> new double[]{0, 0, 0, t, 1, 1};
    };
  }

  /**
   * Box within the cell as {minX, minY, minZ, maxX, maxY, maxZ}; cells other than torch and ladder
   * get the full cube.
   */
  static double[] boxOf(World world, int x, int y, int z) {
    byte id = world.getBlock(x, y, z);
    if (id == 4) return TORCH_BOX;
    if (World.isLadder(id)) return ladderBox(id);
    return new double[]{0, 0, 0, 1, 1, 1};
  }

  /**
   * Slab test: narrows the interval [enter, exit] against each axis, starting from [0, REACH], and
   * misses once the interval is empty. An axis the ray runs parallel to only checks that the eye
   * lies between that axis's faces.
   */
  private static boolean hitsBox(double x, double y, double z, double dx, double dy, double dz, int bx, int by, int bz, double[] box) {
    double enter = 0, exit = REACH;
    double[] p = {x, y, z}, d = {dx, dy, dz};
    double[] lo = {bx + box[0], by + box[1], bz + box[2]};
    double[] hi = {bx + box[3], by + box[4], bz + box[5]};
    for (int i = 0; i < 3; i++)
      if (Math.abs(d[i]) < 1.0e-9) {
        if (p[i] < lo[i] || p[i] > hi[i]) return false;
      } else {
        double t1 = (lo[i] - p[i]) / d[i], t2 = (hi[i] - p[i]) / d[i];
        enter = Math.max(enter, Math.min(t1, t2));
        exit = Math.min(exit, Math.max(t1, t2));
        if (enter > exit) return false;
      }
    return true;
  }

  /**
   * Distance along the ray to the next integer plane. Example: value 2.3 with direction 0.5 gives
   * (3 − 2.3)/0.5 = 1.4, and with direction −0.5 gives 0.6.
   */
  private static double border(double value, double direction) {
    if (direction == 0) return Double.POSITIVE_INFINITY;
    double face = Math.floor(value);
    return (direction > 0 ? face + 1 - value : value - face) / Math.abs(direction);
  }

  /**
   * Stores the drop for the block, not the block itself, and reports success only when add returns
   * 1.
   */
  boolean take(byte block) {
    boolean pickedUp = inventory.add(Items.drop(block), 1) == 1;
    sync();
    return pickedUp;
  }

  byte selectedBlock() {
    return inventory.item(selected);
  }

  byte give() {
    byte block = selectedBlock();
    // Decrements only a non-empty slot with a positive amount, but the slot's item is returned
    // either way.
    if (block != 0 && inventory.amounts[selected] > 0) inventory.set(selected, block, inventory.amounts[selected] - 1);
    sync();
    return block;
  }

  void select(int slot) {
    // Wraps the slot, so −1 becomes 8 and 9 becomes 0. Changing slot drops partial dig progress,
    // since the mining time depends on the held item.
    slot = Math.floorMod(slot, 9);
    if (slot != selected) resetDig();
    selected = slot;
  }

  void add(byte block, int amount) {
    inventory.add(World.item(block), amount);
    sync();
  }

  int count(byte block) {
    return inventory.count(World.item(block));
  }

  void clear() {
    inventory.clear();
    sync();
  }

  void sync() {
    blocks = inventory.total();
  }

  void swing() {
    swing = 0;
  }

  boolean swingFinished() {
    return swing >= 1;
  }

  void resetDig() {
    digX = digY = digZ = -1;
    digProgress = 0;
  }

  /**
   * Adds seconds/required to the progress and returns true once it reaches 1, clearing progress
   * for the next block. A new position restarts from 0. Example: stone outside survival takes 3.0
   * s, so at 1/60 s per call it takes 180 calls.
   */
  boolean advanceDig(int x, int y, int z, byte block, float seconds) {
    if (x != digX || y != digY || z != digZ) {
      digX = x;
      digY = y;
      digZ = z;
      digProgress = 0;
    }
    float required = switch (block) {
      case World.STONE -> STONE_TIME;
      case World.PLANKS, World.WORKBENCH, World.LOG -> PLANKS_TIME;
      case World.TORCH -> TORCH_TIME;
      case World.LADDER_N, World.LADDER_E, World.LADDER_S, World.LADDER_W -> LADDER_TIME;
      case World.LEAVES -> 0.2f;
      case World.SAND, World.DIRT -> 0.7f;
      default -> GRASS_TIME;
    };
    // In survival the table above is replaced by the time for this block with the held item.
    if (survival) required = Items.miningTime(block, selectedBlock());
    digProgress += seconds / required;
    if (digProgress < 1) return false;
    resetDig();
    return true;
  }

  void update(float seconds) {
    swing = Math.min(1, swing + seconds / SWING_TIME);
  }

  /**
   * Draws every crack cell whose stage is at or below the next tenth. Example: progress 0.34 gives
   * stage 3 and threshold 0.4. Cells left at 2 never pass, since the threshold is at most 1.
   */
  static void drawCracks(int[] target, float progress) {
    if (target == null || progress <= 0) return;
    int stage = (int) (Math.min(0.999f, progress) * 10);
    float threshold = (stage + 1) / 10f, pad = 0.002f;
    // The overlay cube is 0.002 larger on each side, so its quads sit just outside the block faces
    // instead of fighting them for depth.
    float x = target[0] - pad, y = target[1] - pad, z = target[2] - pad, s = 1 + 2 * pad;
    GL11.glEnable(GL11.GL_DEPTH_TEST);
    GL11.glEnable(GL11.GL_BLEND);
    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    GL11.glColor4f(0.06f, 0.05f, 0.04f, 0.65f);
    GL11.glBegin(GL11.GL_QUADS);
    crackFace(x, y + s, z, s, 0, 0, 0, 0, s, threshold);
    crackFace(x, y, z + s, s, 0, 0, 0, 0, -s, threshold);
    crackFace(x + s, y + s, z, -s, 0, 0, 0, -s, 0, threshold);
    crackFace(x, y + s, z + s, s, 0, 0, 0, -s, 0, threshold);
    crackFace(x, y + s, z, 0, 0, s, 0, -s, 0, threshold);
    crackFace(x + s, y + s, z + s, 0, 0, -s, 0, -s, 0, threshold);
    GL11.glEnd();
    GL11.glDisable(GL11.GL_BLEND);
  }

  /**
   * (x, y, z) is a face corner and u, v are its edge vectors. Each of the 16×16 cells maps to a
   * 1/16 square of that face.
   */
  private static void crackFace(float x, float y, float z, float ux, float uy, float uz, float vx, float vy, float vz, float threshold) {
    for (int row = 0; row < 16; row++)
      for (int column = 0; column < 16; column++) {
        if (CRACKS[row * 16 + column] > threshold) continue;
        float minU = column / 16f, maxU = (column + 1) / 16f, minV = row / 16f, maxV = (row + 1) / 16f;
        GL11.glVertex3f(x + ux * minU + vx * minV, y + uy * minU + vy * minV, z + uz * minU + vz * minV);
        GL11.glVertex3f(x + ux * minU + vx * maxV, y + uy * minU + vy * maxV, z + uz * minU + vz * maxV);
        GL11.glVertex3f(x + ux * maxU + vx * maxV, y + uy * maxU + vy * maxV, z + uz * maxU + vz * maxV);
        GL11.glVertex3f(x + ux * maxU + vx * minV, y + uy * maxU + vy * minV, z + uz * maxU + vz * minV);
      }
  }

  /**
   * Outlines the same box the ray tests against, so torches and ladders get a tight frame. The
   * line width grows with the window: a height of 1080 gives 3, never less than 2.
   */
  static void drawOutline(int[] target, int screenHeight, World world) {
    if (target == null) return;
    float pad = 0.003f;
    double[] box = boxOf(world, target[0], target[1], target[2]);
    float x0 = (float) (target[0] + box[0]) - pad, y0 = (float) (target[1] + box[1]) - pad, z0 = (float) (target[2] + box[2]) - pad;
    float x1 = (float) (target[0] + box[3]) + pad, y1 = (float) (target[1] + box[4]) + pad, z1 = (float) (target[2] + box[5]) + pad;
    GL11.glEnable(GL11.GL_DEPTH_TEST);
    GL11.glEnable(GL11.GL_BLEND);
    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    GL11.glLineWidth(Math.max(2, screenHeight / 360f));
    GL11.glColor4f(0, 0, 0, 0.5f);
    GL11.glBegin(GL11.GL_LINES);
    float[][] c = {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}, {x0, y1, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y1, z1}};
    // Pairs of corner indices for the 12 edges: bottom ring, top ring, then the four verticals.
    int[] e = {0, 1, 1, 2, 2, 3, 3, 0, 4, 5, 5, 6, 6, 7, 7, 4, 0, 4, 1, 5, 2, 6, 3, 7};
    for (int i : e) GL11.glVertex3f(c[i][0], c[i][1], c[i][2]);
    GL11.glEnd();
    GL11.glLineWidth(1);
    GL11.glDisable(GL11.GL_BLEND);
  }

  void render(int width, int height, float light) {
    GL11.glDisable(GL11.GL_FOG);
    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glLoadIdentity();
    PostActions.transformHand();
    double aspect = height > 0 ? width / (double) height : 1;
    double near = 0.05;
    double top = near * Math.tan(Math.toRadians(Game.FOV) / 2);
    // Own projection with a near plane of 0.05 and a far plane of 10, and the depth buffer is
    // cleared, so the arm draws over the world.
    GL11.glFrustum(-top * aspect, top * aspect, -top, top, near, 10);
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glLoadIdentity();
    PostActions.transformHand();
    GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
    GL11.glEnable(GL11.GL_DEPTH_TEST);
    GL11.glDisable(GL11.GL_CULL_FACE);
    float visibleTop = (float) (0.44639999999999996 * Math.tan(Math.toRadians(Game.FOV) / 2) * aspect);
    float arc = (float) Math.sin(swing * Math.PI);
    // The grip point sweeps left and forward during a swing and is back at rest at both swing 0
    // and swing 1.
    float targetX = visibleTop * 0.9f - 0.2f * (float) Math.sin(Math.sqrt(swing) * Math.PI);
    float targetY = -0.3f + 0.07f * arc, targetZ = -0.8f - 0.12f * arc;
    float shoulderX = visibleTop + 0.3f, shoulderY = -0.9f, shoulderZ = -0.1f;
    float gripX = targetX - shoulderX, gripY = targetY - shoulderY, gripZ = targetZ - shoulderZ;
    // targetZ is at most −0.8 and shoulderZ is −0.1, so reach is at least 0.7 and the asin
    // division below is never by zero.
    float reach = (float) Math.sqrt(gripX * gripX + gripY * gripY + gripZ * gripZ);
    GL11.glTranslatef(shoulderX, shoulderY, shoulderZ);
    // Yaw, then pitch, aim the box's −z axis from the shoulder at the grip. The arm box has length
    // reach, so its end lands on the grip.
    GL11.glRotatef((float) Math.toDegrees(Math.atan2(-gripX, -gripZ)), 0, 1, 0);
    GL11.glRotatef((float) Math.toDegrees(Math.asin(gripY / reach)), 1, 0, 0);
    GL11.glRotatef(-8, 0, 0, 1);
    box(-0.09f, -0.09f, -reach, 0.09f, 0.09f, 0, light);
    // Tools and buckets are drawn at the grip point with a fresh matrix, not along the rotated
    // arm.
    if (Items.tool(selectedBlock())) {
      GL11.glLoadIdentity();
      PostActions.transformHand();
      GL11.glTranslatef(targetX, targetY - 0.01f, targetZ);
      GL11.glRotatef(-18 - arc * 45, 0, 0, 1);
      GL11.glRotatef(-20, 0, 1, 0);
      ItemIcons.toolModel(selectedBlock(), light);
    } else if (Items.bucket(selectedBlock())) {
      GL11.glLoadIdentity();
      PostActions.transformHand();
      GL11.glTranslatef(targetX, targetY, targetZ);
      GL11.glRotatef(-15, 0, 0, 1);
      GL11.glScalef(0.025f, -0.025f, 0.025f);
      ItemIcons.draw(selectedBlock(), -8, -8, 8, 8, light);
    }
  }

  /**
   * Draws five sides of the arm box with fixed shading: top, bottom, both x sides and the z0 end.
   * The z1 end at the shoulder is not drawn.
   */
  private static void box(float x0, float y0, float z0, float x1, float y1, float z1, float brightness) {
    float w = x1 - x0, h = y1 - y0, d = z1 - z0;
    GL11.glBegin(GL11.GL_QUADS);
    face(x0, y1, z0, w, 0, 0, 0, 0, d, ROWS, 1.00f * brightness);
    face(x0, y0, z0, w, 0, 0, 0, 0, d, ROWS, 0.50f * brightness);
    face(x0, y0, z0, 0, h, 0, 0, 0, d, ROWS, 0.60f * brightness);
    face(x1, y0, z0, 0, h, 0, 0, 0, d, ROWS, 0.75f * brightness);
    face(x0, y0, z0, w, 0, 0, 0, h, 0, 4, 0.85f * brightness);
    GL11.glEnd();
  }

  private static void face(float originX, float originY, float originZ, float ux, float uy, float uz, float vx, float vy, float vz, int rows, float shade) {
    for (int column = 0; column < 4; column++)
      for (int row = 0; row < rows; row++) {
        // rows is at most ROWS, so row*4+column stays below SKIN.length.
        float noise = shade * SKIN[row * 4 + column];
        GL11.glColor4f(0.86f * noise, 0.64f * noise, 0.50f * noise, 1);
        float u0 = column / 4f, u1 = (column + 1) / 4f, v0 = row / (float) rows, v1 = (row + 1) / (float) rows;
        GL11.glVertex3f(originX + ux * u0 + vx * v0, originY + uy * u0 + vy * v0, originZ + uz * u0 + vz * v0);
        GL11.glVertex3f(originX + ux * u1 + vx * v0, originY + uy * u1 + vy * v0, originZ + uz * u1 + vz * v0);
        GL11.glVertex3f(originX + ux * u1 + vx * v1, originY + uy * u1 + vy * v1, originZ + uz * u1 + vz * v1);
        GL11.glVertex3f(originX + ux * u0 + vx * v1, originY + uy * u0 + vy * v1, originZ + uz * u0 + vz * v1);
      }
  }

  private static int floor(double value) {
    return (int) Math.floor(value);
  }
}
