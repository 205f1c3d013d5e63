/*
 * Keeps the world's mobs in one list and advances them in fixed sub-steps. Each step can spawn new
 * mobs near the player, steer each live mob by probing the ground ahead, and route chasing zombies
 * with a small grid search. It also applies gravity, fall, burn and melee damage, and removes dead
 * mobs once their loot is handled. The list, the reseeded random source, the spawn timer and the
 * id counter are shared by spawning, ticking and the binary save and load. The id counter starts
 * at zero, and spawning refuses ids below one, so clear() or load() must run before spawns can
 * happen.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;

import org.lwjgl.opengl.GL11;

/** Survival mobs: spawning, simple local AI, combat and persistence. */
final class Mobs {
	/**
	 * MAX caps the list size both when spawning and when loading.
	 */
	static final int ZOMBIE = 0, SHEEP = 1, PIG = 2, COW = 3, MAX = 256;
	final List<Mob> list = new ArrayList<>();
	/**
	 * Reseeded on every spawn pass, so the wander turns chosen in tick also follow that seed.
	 */
	private final Random random = new Random();
	private float spawnTimer;
	private long nextId;

	static final class Mob {
		final int kind;
		/**
		 * peak is the highest y reached since the mob last stood on ground or was in fluid;
		 * landing compares against it for fall damage.
		 */
		double x, y, z, vy, vx, vz, peak;
		/**
		 * Most of these are countdown timers in seconds: hurt is the .45 s invulnerability after a
		 * hit, flee lasts 4 s, attack is a 1.1 s cooldown, death counts up to 1.5, and burn is up
		 * to 4.
		 */
		float yaw, heading, turnWait, health, hurt, death, walk, think, flee, attack, burn;
		boolean ground;
		float windup, navHeading;
		int lootCount;
		long id;

		Mob(int kind, double x, double y, double z, long id) {
			this.kind = kind;
			this.x = x;
			this.y = y;
			this.z = z;
			this.id = id;
			peak = y;
			health = maxHealth(kind);
			// Ids are at least one, so the starting yaw is non-negative; for example, id 725
			// starts at 5 degrees.
			yaw = id % 360L;
			heading = yaw;
			// The first wander decision comes after one second.
			think = 1f;
		}

		float width() {
			return kind == ZOMBIE ? .6f : .85f;
		}

		float height() {
			return kind == ZOMBIE ? 1.95f : kind == COW ? 1.55f : 1.3f;
		}

		boolean alive() {
			return health > 0f;
		}
	}

	/**
	 * Throws for any kind outside the four constants, so callers must range-check the kind first,
	 * as load does.
	 */
	static int maxHealth(int k) {
		return switch (k) {
		case ZOMBIE -> 20;
		case SHEEP, PIG -> 6;
		case COW -> 8;
		default -> throw new IllegalArgumentException();
		};
	}

	void clear() {
		list.clear();
		spawnTimer = 0f;
		nextId = 1;
	}

	/**
	 * Tests every block cell overlapped by the body box shrunk by .001, which keeps a flush
	 * neighbour from counting. Cells outside the world or in unloaded chunks count as solid, so
	 * mobs stay out of them. With width .6 at cx 10.5, r is .299 and only column 10 is tested.
	 */
	private boolean collides(World w, Mob m, double cx, double cy, double cz) {
		double r = m.width() / 2 - .001;
		for (int x = (int) Math.floor(cx - r); x <= (int) Math.floor(cx + r); x++)
			for (int y = (int) Math.floor(cy + .001); y <= (int) Math.floor(cy + m.height() - .001); y++)
				for (int z = (int) Math.floor(cz - r); z <= (int) Math.floor(cz + r); z++)
					if (!w.contains(x, y, z) || w.loaded(x >> 4, z >> 4) == null
							|| World.solid(w.peekBlock(x, y, z)))
						return true;
		return false;
	}

	/**
	 * Samples the four corners of a footprint inset by .04 at the ground layer just below the
	 * feet. Any corner in an unloaded chunk, or with lava at foot level, makes the spot unsafe.
	 * Otherwise one solid corner under the mob is enough, so the mob may stand partly over a
	 * ledge.
	 */
	private boolean safe(World w, Mob m, double cx, double cz) {
		int foot = (int) Math.floor(m.y - .05), c = 0;
		double rr = m.width() / 2 - .04;
		for (int ox : new int[] { -1, 1 })
			for (int oz : new int[] { -1, 1 }) {
				int x = (int) Math.floor(cx + ox * rr), z = (int) Math.floor(cz + oz * rr);
				if (w.loaded(x >> 4, z >> 4) == null || World.lava(w.peekBlock(x, foot + 1, z)))
					return false;
				if (World.solid(w.peekBlock(x, foot, z)))
					c++;
			}
		return c > 0;
	}

	/**
	 * Probes a point .7 ahead along the yaw. The way is open if the ground there is safe and the
	 * body fits lifted .04. It is also open if a solid block sits at foot level and the body fits
	 * 1.05 higher, which allows a one-block step-up.
	 */
	private boolean path(World w, Mob m, float yaw) {
		double rad = Math.toRadians(yaw), ahead = .7, cx = m.x + Math.sin(rad) * ahead,
				cz = m.z - Math.cos(rad) * ahead;
		return (safe(w, m, cx, cz) && !collides(w, m, cx, m.y + .04, cz))
				|| (World.solid(w.peekBlock((int) Math.floor(cx), (int) Math.floor(m.y), (int) Math.floor(cz)))
						&& !collides(w, m, cx, m.y + 1.05, cz));
	}

	/**
	 * Finds the smallest open steering turn.
	 */
	private boolean choosePath(World w, Mob m) {
		// Alternates sides with growing offsets and tries a full reversal last. Headings may leave
		// 0..360 here, because approach wraps them.
		for (int off : new int[] { 45, -45, 90, -90, 135, -135, 180 }) {
			float a = m.yaw + off;
			if (path(w, m, a)) {
				m.heading = a;
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps the signed difference into -180..180 to take the shorter way round, clamps it by step,
	 * and wraps the result into 0..360. For cur 350, target 10 and step 5, the difference is (200
	 * % 360) - 180 = 20, clamped to 5, giving 355.
	 */
	private static float approach(float cur, float target, float step) {
		return (cur + Math
				.max(-step, Math.min(step, ((target - cur + 540f) % 360f - 180f)))
				+ 360f) % 360f;
	}

	/**
	 * Guests skip simulation. Large frame times are cut to .25 s and split into steps of at most
	 * .025 s; for example, dt .06 runs .025, .025 and .01.
	 */
	void update(Game g, float dt) {
		if (LanPlay.guest(g))
			return;
		if (!Float.isFinite(dt) || dt <= 0f)
			return;
		float left = Math.min(dt, .25f);
		// The tiny threshold keeps float remainders from causing an extra near-zero step.
		while (left > 1e-5f) {
			float step = Math.min(left, .025f);
			tick(g, step);
			left -= step;
		}
	}

	private void tick(Game g, float dt) {
		World w = g.world;
		Player p = g.player;
		spawnTimer -= dt;
		if (spawnTimer <= 0f) {
			spawnTimer = 5f;
			spawnNear(w, p, g.time.minutesOfDay(), false);
		}
		Iterator<Mob> it = list.iterator();
		while (it.hasNext()) {
			Mob m = it.next();
			// The chased or measured player is picked per mob by LanPlay, not always the local
			// player.
			Player target = LanPlay.target(g, m);
			double pd = Math.hypot(m.x - target.x, m.z - target.z);
			// A dead mob only animates its ragdoll. After 1.5 s it is removed only when loot
			// returns true, so loot is retried each step until it succeeds.
			if (!m.alive()) {
				m.hurt = Math.max(0f, m.hurt - dt);
				OresRagdolls.update(m, w, dt, pd < 48);
				m.death = Math.min(1.5f, m.death + dt);
				if (m.death >= 1.5f && loot(g, m))
					it.remove();
				continue;
			}
			// Windup is zeroed here, so an attack in progress is dropped. think is not decremented
			// while the mob is far or unloaded.
			if (pd > 96 || w.loaded(((int) m.x) >> 4, ((int) m.z) >> 4) == null) {
				// Far or unloaded mobs only run down their timers.
				m.hurt = Math.max(0f, m.hurt - dt);
				m.flee = Math.max(0f, m.flee - dt);
				m.attack = Math.max(0f, m.attack - dt);
				m.windup = 0f;
				m.turnWait = 0f;
				continue;
			}
			m.hurt = Math.max(0f, m.hurt - dt);
			m.flee = Math.max(0f, m.flee - dt);
			m.attack = Math.max(0f, m.attack - dt);
			m.think -= dt;
			m.turnWait = Math.max(0f, m.turnWait - dt);
			double distance = Math.hypot(m.x - target.x, m.z - target.z);
			// Only zombies chase, within 26 blocks horizontally of a target not in creative mode.
			boolean chase = m.kind == ZOMBIE && distance < 26
					&& !OresSystems.state(target).creative;
			if (chase) {
				// The path search runs at most every .5 s; between runs, the cached navHeading is
				// reused.
				if (m.turnWait <= 0f) {
					m.navHeading = chaseHeading(w, m, target);
					m.turnWait = .5f;
				}
				m.heading = m.navHeading;
			} else if (m.think <= 0f && m.flee <= 0f) {
				// A random turn of -60..60 degrees is kept only if its path is open. The next
				// decision comes 1.5 to 4.5 s later.
				float a = m.yaw + random.nextInt(121) - 60f;
				if (path(w, m, a))
					m.heading = a;
				m.think = 1.5f + random.nextFloat() * 3f;
			}
			m.yaw = approach(m.yaw, m.heading, 100f * dt);
			// A wandering mob walks only while think is above 1.1, so it stands still for the last
			// 1.1 s before each decision. A chaser stops within 1.1 blocks.
			double speed = chase ? (distance > 1.1 ? 1.65 : 0.0)
					: (m.flee > 0 ? 3.5 : (m.think > 1.1 ? .7 : 0.0));
			double rad = Math.toRadians(m.yaw);
			// Knockback velocity is added on top of walking.
			double moveX = Math.sin(rad) * speed * dt + m.vx * dt;
			double moveZ = -Math.cos(rad) * speed * dt + m.vz * dt;
			boolean fluid = World.fluid(w.peekBlock((int) m.x, (int) (m.y + .4), (int) m.z));
			// A grounded wanderer stops at a blocked or unsafe way ahead and re-picks a turn at
			// most every .9 s. If no turn is open, it keeps facing its current yaw.
			if (!chase && m.flee <= 0 && m.ground && speed > 0
					&& !path(w, m, m.yaw)) {
				moveX = 0.0;
				moveZ = 0.0;
				if (m.turnWait <= 0f) {
					if (!choosePath(w, m))
						m.heading = m.yaw;
					m.turnWait = .9f;
				}
			}
			boolean horizontalBlocked = false;
			double oldX = m.x, oldZ = m.z;
			// X and Z are moved separately, so a blocked axis still lets the mob slide along a
			// wall.
			if (!collides(w, m, m.x + moveX, m.y, m.z))
				m.x += moveX;
			else
				horizontalBlocked = true;
			if (!collides(w, m, m.x, m.y, m.z + moveZ))
				m.z += moveZ;
			else
				horizontalBlocked = true;
			// An auto-jump happens only when there is room one block up along the attempted move.
			if (horizontalBlocked && m.ground
					&& !collides(w, m, m.x + moveX, m.y + 1.05, m.z + moveZ))
				m.vy = 8.0;
			// Knockback decays by 1 - 7dt per step, about .825 at dt .025.
			m.vx *= Math.max(0f, 1f - dt * 7f);
			m.vz *= Math.max(0f, 1f - dt * 7f);
			// Fluid pushes upward at 9 per second within -1.5..3 and resets peak, so swimming
			// never adds fall height. Outside fluid, gravity is 28 down to a cap of -40.
			if (fluid) {
				m.vy = Math.max(-1.5, Math.min(3, m.vy + dt * 9f));
				m.peak = m.y;
			} else
				m.vy = Math.max(-40, m.vy - dt * 28f);
			// Only the vertical move goes through VoxelBody; horizontal movement was resolved
			// above.
			VoxelBody.Move aabb = VoxelBody.move(w, m.x, m.y, m.z, m.width(),
					m.height(), 0, m.vy * dt, 0);
			m.x = aabb.x();
			m.y = aabb.y();
			m.z = aabb.z();
			m.ground = aabb.grounded();
			if (m.ground) {
				float damage = fallDamage(m.peak - m.y);
				if (!fluid && damage > 0)
					damage(g, m, damage, 0, 0, false);
				m.peak = m.y;
			}
			if (aabb.verticalCollision())
				m.vy = 0;
			if (m.y > m.peak || fluid)
				m.peak = m.y;
			m.walk += (float) Math.hypot(m.x - oldX, m.z - oldZ) * 7f;
			// The head sample sits .2 above the feet; water puts out burning and lava sets 4 s of
			// it.
			byte head = w.peekBlock((int) m.x, (int) (m.y + .2), (int) m.z);
			if (World.water(head))
				m.burn = 0f;
			else if (World.lava(head))
				m.burn = 4f;
			double time = g.time.minutesOfDay();
			// Between minutes 360 and 1080, a zombie with open sky above its column burns for at
			// least .5 s.
			if (m.kind == ZOMBIE && time > 360 && time < 1080 && !World.water(head)
					&& exposedToSun(w, m))
				m.burn = Math.max(m.burn, .5f);
			if (m.burn > 0f) {
				m.burn -= dt;
				// Burn damage is gated by the hurt window, so 4 damage lands at most about every
				// .45 s.
				if (m.hurt <= 0f)
					damage(g, m, 4f, 0, 0, false);
			}
			if (m.windup > 0f) {
				m.windup = Math.max(0f, m.windup - dt);
				// The hit lands when the windup runs out, using a range of 1.65, looser than the
				// 1.45 needed to start. The target is pushed only if it accepted the damage.
				if (m.windup == 0f && chase && m.alive()
						&& distance < 1.65
						&& Math.abs(m.y - target.y) < 1.4 && !blocked(w, m, target)
						&& target.damage(3, false)) {
					target.knockX = (target.x - m.x) * 3;
					target.knockZ = (target.z - m.z) * 3;
				}
			}
			if (chase && m.alive()
					&& distance < 1.45
					&& Math.abs(m.y - target.y) < 1.4 && m.attack <= 0f
					&& !blocked(w, m, target)) {
				m.windup = .25f;
				m.attack = 1.1f;
			}
			// Setting death to .65 leaves .85 s before loot is tried.
			if (m.y < -40) {
				m.health = 0f;
				m.death = .65f;
			}
		}
	}

	static float fallDamage(double drop) {
		// The first 3 blocks of a drop are free. A drop of 5.5 gives ceil(2.4999) = 3. The 1e-4
		// keeps a drop of exactly 4 at 1 rather than letting float error raise it.
		return (float) Math.max(0, Math.ceil(drop - 3 - 1e-4));
	}

	static float attackDamage(byte item, boolean critical) {
		return CombatItems.damage(item, critical);
	}

	static boolean critical(Player p) {
		// A critical needs a player who is falling, off the ground and not on a ladder, swimming
		// or sprinting, with no fluid at about chest height.
		return p.fallPeak - p.y > .015 && !p.swimming && !p.sprinting
				&& !p.onGround && !p.onLadder
				&& p.velocityY < -.1
				&& !World.fluid(p.world.peekBlock((int) p.x, (int) (p.y + .6),
						(int) p.z));
	}

	private boolean blocked(World w, Mob m, Player p) {
		// Samples the line between points 1.2 above both feet at t = .15, .30 … .90, six points in
		// all; any solid cell blocks the attack.
		double mx = p.x - m.x, my = (p.y + 1.2) - (m.y + 1.2), mz = p.z - m.z;
		for (double t = .15; t < 1; t += .15)
			if (World.solid(w.peekBlock((int) Math.floor(m.x + mx * t),
					(int) Math.floor(m.y + 1.2 + my * t),
					(int) Math.floor(m.z + mz * t))))
				return true;
		return false;
	}

	/**
	 * Returns the nearest mob intersected by the player's look ray, if any exists
	 * before terrain.
	 */
	Mob target(Player p, World w) {
		double yaw = Math.toRadians(p.yaw), pitch = Math.toRadians(p.pitch);
		double dx = Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch),
				dz = -Math.cos(yaw) * Math.cos(pitch);
		// Marches the eye ray in .045 steps out to a reach of 3.5. At each step, it returns the
		// first live mob in list order whose box holds the point.
		for (double t = 0; t < 3.5; t += .045) {
			double x = p.x + dx * t, y = p.y + p.eye + dy * t, z = p.z + dz * t;
			if (World.solid(w.peekBlock((int) Math.floor(x), (int) Math.floor(y),
					(int) Math.floor(z))))
				return null;
			for (Mob m : list)
				if (m.alive() && Math.abs(x - m.x) <= m.width() / 2
						&& y >= m.y
						&& y <= m.y + m.height()
						&& Math.abs(z - m.z) <= m.width() / 2)
					return m;
		}
		return null;
	}

	boolean damage(Game g, Mob m, float amount, double knockX, double knockZ,
			boolean crit) {
		// LanPlay may take over the hit; otherwise invalid input, a dead mob or an active hurt
		// window rejects it.
		if (LanPlay.hit(g, m, amount, knockX, knockZ, crit))
			return true;
		if (!Float.isFinite(amount) || amount <= 0f || !Double.isFinite(knockX)
				|| !Double.isFinite(knockZ) || !m.alive() || m.hurt > 0f)
			return false;
		m.health = Math.max(0f, m.health - amount);
		m.hurt = .45f;
		m.flee = 4f;
		// atan2(knockX, -knockZ) inverts the sin/-cos movement formula, so the fleeing mob runs
		// along the knockback. For example, knock (0, -1) gives heading 0, which moves toward -z.
		m.heading = (float) Math.toDegrees(Math.atan2(knockX, -knockZ));
		m.vx = knockX;
		m.vz = knockZ;
		m.vy = Math.max(m.vy, 3);
		g.sounds.hurt(m.kind,
				Math.hypot(m.x - g.player.x, m.z - g.player.z));
		g.combatEffects.hitMob(m.x, m.y + m.height() * .65, m.z, crit, m.kind);
		PostActions.hit(g, crit);
		if (crit)
			OresSounds.critical(g);
		return true;
	}

	private boolean loot(Game g, Mob m) {
		return CombatItems.loot(g, m);
	}

	void spawnNear(World w, Player p, double time, boolean initial) {
		// Counts live mobs within 96 blocks, with zombies kept apart from passive animals.
		int nearby = 0, hostile = 0;
		for (Mob m : list)
			if (!(Math.hypot(m.x - p.x, m.z - p.z) > 96) && m.alive())
				if (m.kind == ZOMBIE)
					hostile++;
				else
					nearby++;
		boolean night = time < 360 || time >= 1080;
		// Seeding from the world seed, the id counter and the time makes each spawn pass
		// repeatable.
		random.setSeed(w.seed() ^ (nextId * 7919L) ^ (long) (time * 17));
		int tries = initial ? 80 : 16;
		for (int i = 0; i < tries && list.size() < MAX; i++) {
			// Stops before the id counter would be invalid or overflow.
			if (nextId < 1 || nextId == Long.MAX_VALUE)
				return;
			// At night, every fourth try is a zombie while fewer than 12 are near; other tries
			// pick a kind from 1 to 3.
			int k = night && hostile < 12 && i % 4 == 0 ? ZOMBIE
					: (1 + random.nextInt(3));
			if (k != ZOMBIE && nearby >= 24)
				continue;
			double a = random.nextDouble() * Math.PI * 2,
					r = initial ? 8 + random.nextInt(29) : 24 + random.nextInt(30);
			int x = (int) (p.x + Math.sin(a) * r), z = (int) (p.z + Math.cos(a) * r);
			World.Chunk c = w.loaded(x >> 4, z >> 4);
			if (c == null)
				continue;
			// Scans down from the chunk's top to the first solid or fluid cell. Zombies need a
			// solid floor, while animals need grass or sand.
			int y = Math.min(c.maxY, w.height() - 3);
			while (y > 1 && !World.solid(w.peekBlock(x, y, z))
					&& !World.fluid(w.peekBlock(x, y, z)))
				y--;
			byte floor = w.peekBlock(x, y, z);
			if ((k == ZOMBIE ? !World.solid(floor) : (floor != World.GRASS && floor != World.SAND)))
				continue;
			// The id is consumed before the collision and distance checks, so rejected spawns
			// leave gaps in ids.
			Mob spawned = new Mob(k, x + .5, y + 1, z + .5, nextId++);
			if (collides(w, spawned, spawned.x, spawned.y, spawned.z))
				continue;
			if (Math.hypot(spawned.x - p.x, spawned.z - p.z) < 6)
				continue;
			list.add(spawned);
			if (k == ZOMBIE)
				hostile++;
			else
				nearby++;
			// An initial pass stops once the list holds 12 mobs.
			if (initial && list.size() >= 12)
				break;
		}
	}

	void render(Player p, int viewChunks, float partialTick) {
		// Draws mobs within the smaller of 96 blocks and the view distance; push and pop keep the
		// matrix stack balanced.
		for (Mob m : list)
			if (Math.hypot(m.x - p.x, m.z - p.z) < Math.min(96, viewChunks * 16)) {
				GL11.glPushMatrix();
				GL11.glTranslated(m.x, m.y, m.z);
				GL11.glRotatef(-m.yaw, 0, 1, 0);
				if (!m.alive())
					OresRagdolls.transform(m);
				MobModels.render(m, partialTick);
				GL11.glPopMatrix();
			}
	}

	void save(Path file) throws IOException {
		AtomicSaves.write(file, d -> {
			// The field order below must match the read order in load exactly.
			d.writeInt(0x53434D32); // SCM2 includes animation/navigation state.
			d.writeLong(nextId);
			d.writeFloat(spawnTimer);
			d.writeInt(list.size());
			for (Mob mob : list) {
				d.writeInt(mob.kind);
				d.writeLong(mob.id);
				d.writeDouble(mob.x);
				d.writeDouble(mob.y);
				d.writeDouble(mob.z);
				d.writeFloat(mob.yaw);
				d.writeFloat(mob.health);
				d.writeDouble(mob.peak);
				d.writeDouble(mob.vy);
				d.writeFloat(mob.burn);
				d.writeFloat(mob.death);
				d.writeDouble(mob.vx);
				d.writeDouble(mob.vz);
				d.writeFloat(mob.heading);
				d.writeFloat(mob.turnWait);
				d.writeFloat(mob.hurt);
				d.writeFloat(mob.walk);
				d.writeFloat(mob.think);
				d.writeFloat(mob.flee);
				d.writeFloat(mob.attack);
				d.writeBoolean(mob.ground);
				d.writeFloat(mob.windup);
				d.writeFloat(mob.navHeading);
				d.writeInt(mob.lootCount);
			}
		});
	}

	/**
	 * Reads into a temporary list and assigns it only at the end, so a failed load leaves the
	 * current mobs unchanged. A missing file clears the list instead. Headers other than SCM2
	 * carry no spawn timer and none of the fields inside the animated block.
	 */
	void load(Path file, World w) throws IOException {
		if (!Files.isRegularFile(file)) {
			clear();
			return;
		}
		List<Mob> loaded = new ArrayList<>();
		Set<Long> ids = new HashSet<>();
		long loadedNextId;
		float loadedSpawnTimer;
		try (DataInputStream d = new DataInputStream(
				new BufferedInputStream(Files.newInputStream(file)))) {
			int header = d.readInt();
			if (header != 0x53434D31 && header != 0x53434D32)
				throw new IOException("Invalid mobs save header");
			boolean animated = header == 0x53434D32;
			loadedNextId = d.readLong();
			loadedSpawnTimer = animated ? d.readFloat() : 0f;
			int n = d.readInt();
			// The timer range 0..5 matches the 5 s reset in tick.
			if (n < 0 || n > MAX || loadedNextId < 1 || !Float.isFinite(loadedSpawnTimer)
					|| loadedSpawnTimer < 0f || loadedSpawnTimer > 5f)
				throw new IOException("Invalid mobs save size/timer");
			for (int i = 0; i < n; i++) {
				int k = d.readInt();
				long id = d.readLong();
				double x = d.readDouble(), y = d.readDouble(),
						z = d.readDouble();
				// Ids must be unique and below the saved counter, so future spawns cannot reuse
				// them.
				if (k < 0 || k > COW || id < 1 || id >= loadedNextId || !ids.add(id)
						|| !Double.isFinite(x + y + z)
						|| x < 0 || x >= w.width() || z < 0
						|| z >= w.depth() || y < -48 || y > w.height() + 16)
					throw new IOException("Invalid mob identity/position");
				Mob m = new Mob(k, x, y, z, id);
				m.yaw = d.readFloat();
				// For the older header, heading defaults to the saved yaw.
				m.heading = m.yaw;
				m.health = d.readFloat();
				m.peak = d.readDouble();
				m.vy = d.readDouble();
				m.burn = d.readFloat();
				m.death = d.readFloat();
				if (animated) {
					m.vx = d.readDouble();
					m.vz = d.readDouble();
					m.heading = d.readFloat();
					m.turnWait = d.readFloat();
					m.hurt = d.readFloat();
					m.walk = d.readFloat();
					m.think = d.readFloat();
					m.flee = d.readFloat();
					m.attack = d.readFloat();
					m.ground = d.readBoolean();
					m.windup = d.readFloat();
					m.navHeading = d.readFloat();
					m.lootCount = d.readInt();
				}
				// Summing the values makes a single NaN or infinity fail the check. The limits
				// mirror the largest values that tick and damage assign.
				if (!Double.isFinite(m.yaw + m.health + m.peak + m.vy + m.burn + m.death + m.vx
						+ m.vz + m.heading + m.turnWait + m.hurt + m.walk + m.think + m.flee
						+ m.attack + m.windup + m.navHeading) || m.health < 0 || m.health > maxHealth(k)
						|| m.death < 0 || m.death > 1.5f || m.burn < 0 || m.burn > 4 || m.hurt < 0 || m.hurt > .45f
						|| m.flee < 0 || m.flee > 4 || m.attack < 0 || m.attack > 1.1f || m.windup < 0 || m.windup > .25f
						|| m.lootCount < 0 || m.lootCount > 2
						|| Math.abs(m.vx) > 100 || Math.abs(m.vy) > 100 || Math.abs(m.vz) > 100)
					throw new IOException("Invalid mob state");
				loaded.add(m);
			}
			// Extra bytes after the last mob make the file invalid.
			if (d.read() != -1)
				throw new IOException("Unexpected trailing mobs data");
		}
		list.clear();
		list.addAll(loaded);
		nextId = loadedNextId;
		spawnTimer = loadedSpawnTimer;
	}

	/**
	 * Checks only the block column through the mob's centre, from its top up to world height.
	 */
	private boolean exposedToSun(World w, Mob m) {
		int x = (int) Math.floor(m.x), z = (int) Math.floor(m.z);
		for (int y = (int) Math.floor(m.y + m.height()); y < w.height(); y++)
			if (World.solid(w.peekBlock(x, y, z)))
				return false;
		return true;
	}

	/**
	 * Runs a best-first search over block cells, ordered by steps taken plus horizontal distance
	 * to the player. It is capped at 192 expansions and 12 blocks from the start. The result
	 * points toward the first step of the node that came closest to the player.
	 */
	private float chaseHeading(World w, Mob m, Player p) {
		int sx = (int) Math.floor(m.x), sy = (int) Math.floor(m.y + .05),
				sz = (int) Math.floor(m.z);
		var open = new PriorityQueue<PathNode>(
				Comparator.comparingDouble(n -> n.cost + n.distance));
		Map<String, Integer> seen = new HashMap<>();
		PathNode best = new PathNode(sx, sy, sz, 0, Math.hypot(p.x - m.x, p.z - m.z), sx, sz);
		open.add(best);
		seen.put(sx + "," + sy + "," + sz, 0);
		int visited = 0;
		while (!open.isEmpty() && visited++ < 192) {
			PathNode n = open.remove();
			if (n.distance < best.distance)
				best = n;
			// Within 1.2 blocks counts as reached.
			if (n.distance < 1.2) {
				best = n;
				break;
			}
			for (int d = 0; d < 4; d++) {
				int x = n.x + (d == 0 ? 1 : d == 1 ? -1 : 0), z = n.z + (d == 2 ? 1 : d == 3 ? -1 : 0);
				if (Math.abs(x - sx) > 12 || Math.abs(z - sz) > 12 || w.loaded(x >> 4, z >> 4) == null)
					continue;
				// Each side tries the same level, then one up, then one down, and keeps only the
				// first that fits.
				for (int yo = 0; yo < 3; yo++) {
					int y = n.y + (yo == 0 ? 0 : yo == 1 ? 1 : -1);
					if (!w.contains(x, y, z) || !World.solid(w.peekBlock(x, y - 1, z))
							|| World.lava(w.peekBlock(x, y, z))
							|| collides(w, m, x + .5, y + .001, z + .5)
							|| (y > n.y && collides(w, m, n.x + .5, y + .001, n.z + .5)))
						continue;
					int ncost = n.cost + 1;
					String key = x + "," + y + "," + z;
					if (ncost < seen.getOrDefault(key, Integer.MAX_VALUE)) {
						seen.put(key, ncost);
						open.add(new PathNode(x, y, z, ncost, Math.hypot(p.x - (x + .5), p.z - (z + .5)),
								n.cost == 0 ? x : n.firstX, n.cost == 0 ? z : n.firstZ));
					}
					break;
				}
			}
		}
		// With no move better than the start, the mob heads straight at the player.
		if (best.cost == 0)
			return (float) Math.toDegrees(Math.atan2(p.x - m.x, m.z - p.z));
		return (float) Math.toDegrees(Math.atan2(best.firstX + .5 - m.x, m.z - (best.firstZ + .5)));
	}

	/**
	 * A search cell that carries the first step from the start, so the chosen route can be turned
	 * into a heading.
	 */
	private static final class PathNode {
		final int x, y, z, cost, firstX, firstZ;
		final double distance;

		PathNode(int x, int y, int z, int cost, double distance, int firstX, int firstZ) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.cost = cost;
			this.distance = distance;
			this.firstX = firstX;
			this.firstZ = firstZ;
		}
	}
}
