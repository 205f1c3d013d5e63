package cytato;

import java.util.Random;

import org.lwjgl.opengl.GL11;

/** The sky's bodies: the stars, the sun and the moon with its phase, veiled by cloud. */
final class Sky {
	private static final float DISTANCE = 100f;
	private static final float SIZE = 10f;
	private static final float MOON_SIZE = 6f;

	/** Crater centers and half sizes on the moon, as fractions of its half size. */
	private static final float[][] CRATERS = {
			{0.35f, -0.30f, 0.20f},
			{-0.30f, 0.25f, 0.24f},
			{-0.40f, -0.45f, 0.12f},
			{0.20f, 0.45f, 0.10f}};

	/** How much light the terrain keeps at night. */
	static final float NIGHT_LIGHT = 0.1f;

	/**
	 * Colors of the day sky, the night sky and the orange band along the horizon at sunrise
	 * and sunset.
	 */
	private static final float[] DAY_SKY = {0.5f, 0.8f, 1.0f};
	private static final float[] NIGHT_SKY = {0.02f, 0.02f, 0.05f};
	private static final float[] SUNSET = {1.0f, 0.62f, 0.38f};

	/** How densely cloud covers the sky, 0 to 1. Dims the stars and veils the sun and moon. */
	float clouds;

	/** Color the stars, sun and moon are veiled toward. */
	float[] cloudColor = {0f, 0f, 0f};

	private static float veil;
	private static float[] veilColor;

	private static final int STARS = 1400;
	/** Stars laid along the Milky Way band, after the scattered ones in [STAR]. */
	private static final int MILKY = 1800;

	/**
	 * The night sky: one star per quad with its own brightness, size and twinkle. Some
	 * carry a warm or blue tint.
	 *
	 * Layout per entry: {@code {x, y, z, size, brightness, r, g, b, phase, speed}}.
	 */
	private static final float[][] STAR = new float[STARS + MILKY][];

	static {
		// A fixed seed gives the same sky on every run.
		Random random = new Random(91915543L);
		// Uniform directions over the sphere, with the brightness drawn so most stars are
		// faint and a few stand out.
		for (int i = 0; i < STARS; i++) {
			float[] axis = randomDirection(random);
			// A draw of 0.5 gives 0.4 + 0.6 * 0.18, about 0.51, so brightness spans 0.4 to 1 but
			// clusters near the bottom.
			float brightness = 0.4f + 0.6f * (float) Math.pow(random.nextFloat(), 2.5);
			STAR[i] = star(axis, 0.20f + 0.22f * brightness, brightness, random);
		}
		// The Milky Way: fainter and smaller stars packed around a tilted great circle.
		double tilt = Math.toRadians(62);
		for (int i = STARS; i < STARS + MILKY; i++) {
			double a = random.nextDouble() * 2 * Math.PI; // Position along the band.
			double lift = random.nextGaussian() * 0.09; // Distance from the band's center line.
			double x = Math.cos(a) * Math.cos(lift);
			double y = Math.sin(a) * Math.cos(lift);
			double z = Math.sin(lift);
			// Tilt the band about the x axis.
			float[] axis = {
					(float) x,
					(float) (y * Math.cos(tilt) - z * Math.sin(tilt)),
					(float) (y * Math.sin(tilt) + z * Math.cos(tilt))};
			STAR[i] = star(axis, 0.16f + 0.06f * random.nextFloat(), 0.22f + 0.28f * random.nextFloat(), random);
		}
	}

	/** The height of the sun; positive while it is above the horizon. */
	static double sunHeight(double time) {
		// Time runs over a 1440-unit day. The sun rises through the horizon at 360, peaks at 720
		// with height 1, sets at 1080 and bottoms out at 0.
		return Math.sin(Math.toRadians((time - 360.0) / 1440.0 * 360.0));
	}

	/** How bright the day is, from 0 at night to 1 by day, easing across sunrise and sunset. */
	static float daylight(double time) {
		// Smoothstep between heights -0.2 and 0.25, so light begins before sunrise. At the horizon
		// t is 0.44 and daylight about 0.42.
		double t = Math.max(0.0, Math.min(1.0, (sunHeight(time) + 0.2) / 0.45));
		return (float) (t * t * (3.0 - 2.0 * t));
	}

	/** The factor the terrain is lit by: night never falls below NIGHT_LIGHT. */
	static float worldLight(double time) {
		return NIGHT_LIGHT + (1f - NIGHT_LIGHT) * daylight(time);
	}

	/**
	 * The color of the sky: the night sky turning into the day sky with the daylight,
	 * blended toward the sunset color while the sun is near the horizon.
	 */
	static float[] skyColor(double time) {
		float day = daylight(time);
		// Peaks at 0.7 with the sun on the horizon and is gone once the sun is 0.3 above or below
		// it.
		float twilight = (float) Math.max(0.0, 1.0 - Math.abs(sunHeight(time)) / 0.3) * 0.7f;
		float[] color = new float[3];
		for (int i = 0; i < 3; i++) {
			float sky = NIGHT_SKY[i] + (DAY_SKY[i] - NIGHT_SKY[i]) * day;
			color[i] = sky + (SUNSET[i] - sky) * twilight;
		}
		return color;
	}

	/** A uniformly distributed unit vector. */
	private static float[] randomDirection(Random random) {
		// Cosine-uniform over the sphere, instead of the pole-heavy spherical angles.
		double z = random.nextDouble() * 2 - 1;
		double angle = random.nextDouble() * 2 * Math.PI;
		double r = Math.sqrt(1 - z * z);
		return new float[] {(float) (r * Math.cos(angle)), (float) (r * Math.sin(angle)), (float) z};
	}

	/** Builds one star: direction, size, brightness, a tint, and its twinkle. */
	private static float[] star(float[] axis, float size, float brightness, Random random) {
		// Most stars are plain white; some sit on the warm or the blue side.
		float pick = random.nextFloat();
		float r = 1f, g = 1f, b = 1f;
		if (pick < 0.15f) {
			r = 0.75f; g = 0.85f; b = 1f; // Blue-hot.
		} else if (pick < 0.27f) {
			r = 1f; g = 0.86f; b = 0.68f; // Warm.
		}
		return new float[] {axis[0], axis[1], axis[2], size, brightness, r, g, b,
				random.nextFloat() * 6.283f, 1.2f + 2.5f * random.nextFloat()};
	}

	/** How visible the stars are right now, from 0 to 1: only under a clear night. */
	static float starVisibility(double time, float cloudCover) {
		// Stars begin once daylight drops below 0.6 and are fully out at 0.05. Cloud cover of
		// about 0.71 or more hides them entirely.
		float twilight = (0.6f - daylight(time)) / 0.55f;
		twilight = Math.max(0f, Math.min(1f, twilight));
		twilight = twilight * twilight * (3f - 2f * twilight);
		// Cloud eats stars well before it fully hides the sky.
		return twilight * Math.max(0f, 1f - cloudCover * 1.4f);
	}

	/** Draws the star field, twinkling and veiled by the weather. */
	private void stars(double time) {
		float visibility = starVisibility(time, clouds);
		if (visibility <= 0.005f) return;
		// Wrapping the nanosecond clock at one hour keeps the seconds small enough to stay precise
		// as a float inside the sine.
		float t = (float) (System.nanoTime() % 3_600_000_000_000L / 1e9); // The twinkle's time.
		// veilColor is set by render() before this runs, so stars fade toward the cloud color
		// rather than toward black.
		float vr = veilColor[0], vg = veilColor[1], vb = veilColor[2];

		GL11.glBegin(GL11.GL_QUADS);
		for (float[] star : STAR) {
			// Faint stars are the first to fade out.
			float shown = Math.max(0f, Math.min(1f, (visibility - (1f - star[4]) * 0.6f) / 0.4f));
			if (shown <= 0) continue;
			float twinkle = 0.82f + 0.18f * (float) Math.sin(t * star[9] + star[8]);
			float bright = shown * star[4] * twinkle;
			GL11.glColor4f(vr + (star[5] - vr) * bright, vg + (star[6] - vg) * bright,
					vb + (star[7] - vb) * bright, 1f);
			// A small square facing the center of the sky, tangent to the sphere at the star.
			float ax = star[0], ay = star[1], az = star[2], half = star[3];
			float ux, uy, uz;
			// u is up crossed with the axis, but near the poles the two are almost parallel, so x
			// is used instead to keep u from shrinking to zero.
			if (Math.abs(ay) < 0.9f) {
				ux = az; uy = 0; uz = -ax;
			} else {
				ux = 0; uy = -az; uz = ay;
			}
			float s = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
			ux *= half / s; uy *= half / s; uz *= half / s;
			// The axis is unit length and perpendicular to u, so v comes out already scaled to
			// half.
			float vx = ay * uz - az * uy, vy = az * ux - ax * uz, vz = ax * uy - ay * ux;
			float cx = ax * DISTANCE, cy = ay * DISTANCE, cz = az * DISTANCE;
			GL11.glVertex3f(cx - ux - vx, cy - uy - vy, cz - uz - vz);
			GL11.glVertex3f(cx + ux - vx, cy + uy - vy, cz + uz - vz);
			GL11.glVertex3f(cx + ux + vx, cy + uy + vy, cz + uz + vz);
			GL11.glVertex3f(cx - ux + vx, cy - uy + vy, cz - uz + vz);
		}
		GL11.glEnd();
	}

	/**
	 * Draws the stars, the sun and the moon for the given view angles, with the whole sky
	 * turned by the time of day. The moon sits opposite the sun, and moonPhase sets how
	 * much of its disk is shaded.
	 */
	void render(float pitch, float yaw, double time, int moonPhase) {
		// The sky turns about the z axis with the time of day.
		float elevation = (float) ((time - 360.0) / 1440.0 * 360.0);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glRotatef(pitch, 1f, 0f, 0f);
		GL11.glRotatef(yaw, 0f, 1f, 0f);
		// The same angle as sunHeight(), so the sun drawn on +x sits at height sin(elevation) *
		// DISTANCE.
		GL11.glRotatef(elevation, 0f, 0f, 1f);

		veil = clouds * 0.92f; // Even at total overcast the body stays dimly there.
		veilColor = cloudColor;

		// Plain untextured colored quads, independent of the world's render state.
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_BLEND);

		// With depth testing off, later quads paint over earlier ones, so the stars must come
		// first for the sun and moon to cover them.
		stars(time);

		square(SIZE, 1f, 0.82f, 0.35f); // The sun: a warm square.
		square(SIZE * 0.75f, 1f, 0.96f, 0.7f); // A bright core within.

		// The moon, opposite the sun: pale body, darker craters, and a shadow for its phase.
		GL11.glRotatef(180f, 0f, 0f, 1f);
		square(MOON_SIZE, 0.86f, 0.88f, 0.94f);
		for (float[] crater : CRATERS) {
			rect(crater[0] * MOON_SIZE, crater[1] * MOON_SIZE, MOON_SIZE * crater[2],
					0.66f, 0.69f, 0.78f);
		}
		// Eight phases: 0 is full and unshaded, 2 and 6 are half shaded, and 4 is fully shaded.
		float lit = (float) (1.0 + Math.cos(moonPhase * Math.PI / 4.0)) / 2f;
		if (lit < 0.999f) {
			float width = 2f * MOON_SIZE * (1f - lit);
			// Phases below 4 shade from the +z edge inward, later ones from -z. At phase 2 the
			// shadow spans z 0 to 6.
			float edge = moonPhase < 4 ? MOON_SIZE - width : -MOON_SIZE;
			box(-MOON_SIZE, edge, MOON_SIZE, edge + width, 0.07f, 0.07f, 0.11f);
		}

		GL11.glPopMatrix();
	}

	private static void box(float y0, float z0, float y1, float z1, float r, float g, float b) {
		color(r, g, b);
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex3f(DISTANCE, y0, z0);
		GL11.glVertex3f(DISTANCE, y1, z0);
		GL11.glVertex3f(DISTANCE, y1, z1);
		GL11.glVertex3f(DISTANCE, y0, z1);
		GL11.glEnd();
	}

	private static void square(float half, float r, float g, float b) {
		rect(0, 0, half, r, g, b);
	}

	private static void rect(float cy, float cz, float half, float r, float g, float b) {
		color(r, g, b);
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex3f(DISTANCE, cy - half, cz - half);
		GL11.glVertex3f(DISTANCE, cy + half, cz - half);
		GL11.glVertex3f(DISTANCE, cy + half, cz + half);
		GL11.glVertex3f(DISTANCE, cy - half, cz + half);
		GL11.glEnd();
	}

	/** Sets a color, blended toward the veil by how fully the current weather covers the sky. */
	private static void color(float r, float g, float b) {
		// While clouds stays within 0 to 1, veil is at most 0.92, so a covered body keeps a trace
		// of its own color.
		if (veil > 0) {
			r += (veilColor[0] - r) * veil;
			g += (veilColor[1] - g) * veil;
			b += (veilColor[2] - b) * veil;
		}
		GL11.glColor4f(r, g, b, 1f);
	}
}
