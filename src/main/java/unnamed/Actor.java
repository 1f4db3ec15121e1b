package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One pooled object of the battle: a unit, crate, target marker, projectile, effect or AI
 * way-point. Positions and velocities are 16.16 pixels, posY is the bottom of the bounds, and a
 * unit stands when the terrain pixel at its feet is solid.
 */
public final class Actor
{
	// types
	static final int UNIT = 1, MARKER = 4, PROBE = 7, CRATE = 8, POPUP = 10, GRENADE = 11, TARGET = 12, MINE = 13,
			CHARGE = 16, SHELL = 20, BLAST = 21, DYNAMITE = 22, WAYPOINT = 200;

	// weapon kinds: projectile, grenade, melee, hit-scan, dropped charge, strike at a point, strike at
	// a unit, jump, jetpack, aimed shot
	private static final int P = 0, G = 1, M = 2, H = 3, D = 4, S = 5, U = 6, T = 7, J = 8, A = 9;
	/**
	 * Both tables hold one entry per weapon id 0..26, the range that clampWeapon keeps.
	 */
	private static final int[] KIND = {P, G, M, H, D, S, P, H, M, P, U, M, D, U, P, P, T, H, G, U, H, P, D, J, A, M, M};
	/**
	 * In pixels. Weapons 16 and 23, the jump and the jetpack, have a radius of zero.
	 */
	private static final int[] RADIUS = {24, 24, 16, 10, 32, 16, 24, 14, 16, 24, 16, 12, 24, 12, 32, 24, 0, 8, 28, 12, 12, 24, 24, 0, 16, 12, 12};

	/**
	 * Half a pixel per tick is added to the fall speed each tick.
	 */
	private static final int GRAVITY = 32768;
	private static final int MAX_SPEED = 8 << 16;
	private static final int MAX_PUSH = 6 << 16;
	private static final int CLIMB = 3;
	private static final int RETREAT_MS = 3000;
	private static final int FUSE_MS = 5000;
	private static final int SHOT_RANGE = 300;

	public int type;
	public int index;
	public int posX;
	public int posY;
	public int flags;
	public byte[] stats;
	public int health;
	public int[] params;
	public int layer;
	public byte action;
	public int[] bounds;
	public int animation;
	public long timer;
	public int velocityX;
	public int velocityY;
	public boolean selected;
	public boolean highlighted;
	public int hitsTaken;
	public short[] pathNodes;
	public int[] pathCosts;

	// sprite frame, crate content mode, ticks alive, the weapon a projectile carries, its owner,
	// whether it rests on the ground, and the turn step of a CPU unit
	private int frame;
	private int mode;
	private int ticks;
	private int weapon;
	private Actor owner;
	private boolean grounded;
	private boolean aimPending;
	private int aiStep;
	private int aiTicks;
	private int aiGoalX;
	private int aiAngle;
	private int aiPower;
	private Actor aiTarget;

	public static Actor chosen;
	public static Actor targetMarker;
	public static boolean targeting;
	public static int targetX;
	public static int targetY;
	public static long actionTimer;
	public static int theme;
	public static int secondaryType = -1;
	public static int dummyCount;
	public static boolean busy;
	public static int savedWind;
	public static boolean infoShown;
	public static int direction = 1;
	public static int eventFlags;
	public static int globalFlags;
	public static boolean playerAirborne;
	public static boolean actionInProgress;
	public static boolean menuLocked;
	public static boolean turnInProgress;
	public static boolean aimLocked;
	public static boolean charging;
	public static int chargePower;
	public static int chargeAngle;
	public static int chargeTicks;
	public static boolean windScreenShown;
	public static boolean replaying;
	public static boolean restarting;
	public static boolean resuming;
	public static int phase;
	public static boolean locked;
	public static boolean blocked;
	public static int counter;
	public static int tickCount;
	public static boolean inputLocked;
	public static boolean groupAction;
	public static boolean cameraLocked;
	public static int[] trackedIds = new int[4];
	public static boolean moving;
	public static boolean attacking;
	public static boolean menuShown;
	public static boolean moved;
	public static boolean ready;
	public static int hoverIndex = -1;

	// the damage the player's shots have done to enemies in this battle
	private static int battleDamage;
	/**
	 * Scratch for the homing step, shared by all actors.
	 */
	private static final int[] vector = new int[2];
	private static Text label;

	public Actor(int index)
	{
		this.index = index;
		stats = new byte[24];
		params = new int[10];
		bounds = new int[4];
	}

	// Clears the state of the last use; index, type and bounds stay with the slot.
	public void reset()
	{
		// stats is public and may have been replaced; after a reset it always holds 24 bytes.
		if (stats.length != 24)
		{
			stats = new byte[24];
		}
		for (int i = 0; i < stats.length; i++)
		{
			stats[i] = 0;
		}
		for (int i = 0; i < params.length; i++)
		{
			params[i] = 0;
		}
		posX = posY = velocityX = velocityY = 0;
		flags = health = layer = animation = hitsTaken = 0;
		action = 0;
		timer = 0L;
		selected = highlighted = grounded = aimPending = false;
		// linkWaypoints writes two entries of both arrays, so a way-point needs them assigned
		// again after a reset before it is linked.
		pathNodes = null;
		pathCosts = null;
		frame = mode = ticks = weapon = aiStep = 0;
		owner = null;
		aiTarget = null;
	}

	public void onSpawn()
	{
		switch (type)
		{
			case UNIT:
				if (GameCanvas.firstEntity == -1)
				{
					battleDamage = 0;
				}
				setBounds(-4, -12, 4, 0);
				layer = 2;
				health = 100;
				stats[5] = 1;
				// aimed 45 degrees up; the aim runs from 0 straight down to 65536 straight up
				params[5] = 49152;
				action = 1;
				break;
			case CRATE:
			case TARGET:
				setBounds(-5, -10, 5, 0);
				layer = 2;
				break;
			case MARKER:
			case POPUP:
			case BLAST:
				setBounds(-6, -6, 6, 6);
				layer = 6;
				break;
			case PROBE:
			case WAYPOINT:
				setBounds(-4, -12, 4, 0);
				layer = 0;
				break;
			default:
				setBounds(-2, -4, 2, 0);
				layer = 5;
				break;
		}
	}

	private void setBounds(int left, int top, int right, int bottom)
	{
		bounds[0] = left;
		bounds[1] = top;
		bounds[2] = right;
		bounds[3] = bottom;
	}

	public void init(int kind, int x, int y)
	{
		type = kind;
		posX = x;
		posY = y;
	}

	// A level file record: x and y in pixels, then for units the team. Units and objects are put on
	// the ground below that point.
	public void load(DataReader reader, int code) throws java.io.IOException
	{
		int x = reader.readShort();
		int y = reader.readShort();
		if (code == UNIT)
		{
			setTeam(reader.read());
		}
		// collidesAt takes 16.16 while findGroundY takes pixels. Ground at or below the water line
		// keeps the record's own y.
		int ground = findGroundY(x, y, collidesAt(x << 16, y << 16));
		setPosition(x << 16, (ground < GameCanvas.waterLevel ? ground : y) << 16);
	}

	public void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
		grounded = false;
	}

	// Team row of the layout; team 0 is the player's, and in hot-seat battles every team is.
	public void setTeam(int row)
	{
		stats[3] = (byte) row;
		// stats[12] 1 marks a unit the player controls. These two modes must match the ones
		// areHostile checks.
		stats[12] = (byte) (row == 0 || GameCanvas.hotSeatMode == 58 || GameCanvas.hotSeatMode == 61 ? 1 : 0);
		// stats[5] is the facing, 1 right and -1 left. Team 0 starts facing right, the others
		// left.
		stats[5] = (byte) (row == 0 ? 1 : -1);
	}

	// Crate content: 1 a weapon, 2 health.
	public void setMode(int m)
	{
		mode = m;
	}

	public void setPose(byte pose)
	{
		animation = pose;
		ticks = 0;
	}

	public void setFrame(int f)
	{
		frame = f;
	}

	public void setAnimation(int anim)
	{
		animation = anim;
		ticks = 0;
	}

	public boolean animationFinished()
	{
		// Only animation 43 has an end, 12 ticks after it starts; paint blinks the unit while it
		// runs.
		return animation != 43 || ticks >= 12;
	}

	public void raiseFlag(int flag)
	{
		flags |= flag;
	}

	public void setVelocity(int vx, int vy)
	{
		// Each axis is capped at 6 px/tick. Clearing grounded makes updateBody move the actor even
		// from rest.
		velocityX = clampSpeed(vx, MAX_PUSH);
		velocityY = clampSpeed(vy, MAX_PUSH);
		grounded = false;
	}

	private static int clampSpeed(int v, int max)
	{
		return v > max ? max : v < -max ? -max : v;
	}

	public void setAction(byte a)
	{
		if (a == 17 && action != 17)
		{
			// Only entering 17 arms the sight; setting 17 again while already in it does not.
			aimPending = true;
			GameCanvas.attackMode = false;
		}
		action = a;
	}

	public int centerY()
	{
		// Half the sum of top and bottom, in 16.16. For the unit box (-12, 0) this is 6 px above
		// the feet.
		return posY + ((bounds[1] + bounds[3]) << 15);
	}

	public boolean isDead()
	{
		return health <= 0;
	}

	public boolean isLyingDead()
	{
		return action == 15;
	}

	public int actionLimit()
	{
		// Weapon 3 allows two uses a turn.
		return stats[15] == 3 ? 2 : 1;
	}

	// A unit on the info card keeps its animation running.
	public void advanceAnimation()
	{
		ticks++;
	}

	// A hidden unit may start to appear once the camera has it in view.
	public boolean isInView()
	{
		int x = (posX >> 16) - GameCanvas.viewX;
		int y = (posY >> 16) - GameCanvas.viewY;
		return x >= 0 && x < Constants.SCREEN_WIDTH && y >= 0 && y < Constants.SCREEN_HEIGHT;
	}

	// The camera reached a CPU unit: its turn starts.
	public void startAiTurn(byte what)
	{
		aiStep = 1;
		aiTicks = 0;
	}

	// Knock-back with a weapon's preset: the damage grows from column 2 at the edge of the blast to
	// column 3 at its centre, as the push grows from column 0 to column 1.
	public void applyEffect(int weaponId, int intensity)
	{
		int[] preset = GameCanvas.weaponPresets[weaponId];
		int damage = preset[3];
		if (preset[1] > preset[0])
		{
			// Example: preset {0, 10, 5, 25} at intensity 5 gives 5 + 20 * 5 / 10 = 15. Without a
			// range the full column-3 damage applies and the division is never reached.
			damage = preset[2] + (preset[3] - preset[2]) * (intensity - preset[0]) / (preset[1] - preset[0]);
		}
		if (type == UNIT)
		{
			// Damage piles up in params[9] and health is not touched here. It is added before
			// noteHit, whose knock-out test needs this hit in the sum.
			params[9] += damage;
			hitsTaken++;
			noteHit(damage);
		}
		else if (type == TARGET)
		{
			GameCanvas.spawnPopup((byte) 1, posX >> 16, posY >> 16).params[0] = damage;
		}
		else if (type == MINE || type == CHARGE)
		{
			timer = 0L;
			GameCanvas.removeSprite(index);
			explode(weapon, posX, posY - (2 << 16), owner);
		}
	}

	// The whole unit is caught by an effect of its own turn, such as the first variant's poison.
	public void applyEffect(byte effect)
	{
		params[9] += effect;
	}

	// A hit by the player's shot: the best damage of a shot and of a battle, the enemies killed,
	// and what a campaign story message tells about the shot.
	private void noteHit(int damage)
	{
		Actor shooter = GameCanvas.lastPlayer;
		if (shooter == null || shooter.stats[12] != 1)
		{
			return;
		}
		GameCanvas.active = true;
		if (areHostile(shooter.stats[3], stats[3]))
		{
			GameCanvas.shotDamage += damage;
			battleDamage += damage;
			GameCanvas.bestShotDamage = Math.max(GameCanvas.bestShotDamage, GameCanvas.shotDamage);
			GameCanvas.bestBattleDamage = Math.max(GameCanvas.bestBattleDamage, battleDamage);
			GameCanvas.levelType = 1;
			// A knock-out counts only on the hit that takes the pending damage past the health.
			// Health 100 with 90 pending and a hit of 15 gives -5 after and 10 before, so it
			// counts once and later hits do not.
			if (health - params[9] <= 0 && health - params[9] + damage > 0)
			{
				GameCanvas.knockouts++;
				GameCanvas.redrawAll = true;
			}
		}
		else if (GameCanvas.levelType != 1)
		{
			GameCanvas.levelType = 2;
		}
	}

	// How much the camera and the damage wait for the actor: 0 a shot in flight, 2 something
	// falling; from 6 the damage may go on, and 255 is at rest.
	public int rank()
	{
		switch (type)
		{
			case SHELL:
			case GRENADE:
			case DYNAMITE:
				return 0;
			case BLAST:
				return 1;
			case UNIT:
			case CRATE:
			case TARGET:
			case MINE:
			case CHARGE:
				// Action 11 keeps an actor at rank 2 even at rest, until updateUnit clears it on
				// landing.
				return grounded && velocityX == 0 && velocityY == 0 && action != 11 ? 255 : 2;
			default:
				return 255;
		}
	}

	public boolean collidesAt(int x, int y)
	{
		return GameCanvas.getCollisionCell(x >> 16, y >> 16) != 0;
	}

	// The terrain surface at or below (x, y) in pixels: from inside the terrain it climbs to the top
	// solid pixel, from the air it falls to the first one. No ground gives the map height.
	public int findGroundY(int x, int y, boolean inside)
	{
		if (inside)
		{
			while (y > 0 && GameCanvas.getCollisionCell(x, y - 1) != 0)
			{
				y--;
			}
			return y;
		}
		while (y < GameCanvas.mapHeight && GameCanvas.getCollisionCell(x, y) == 0)
		{
			y++;
		}
		return y;
	}

	private boolean boxBlocked(int x, int y)
	{
		// Right and bottom edges are exclusive, so the feet row itself is not tested and a unit
		// standing on a solid pixel is free.
		for (int by = y + bounds[1]; by < y + bounds[3]; by++)
		{
			for (int bx = x + bounds[0]; bx < x + bounds[2]; bx++)
			{
				if (GameCanvas.getCollisionCell(bx, by) != 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	// The actor's middle column meets the terrain at its feet, middle or head. The box is wider,
	// and on a slope it always touches the ground beside the feet.
	private boolean bodyBlocked(int x, int y)
	{
		// For a unit at y 100 the rows tested are 99, 94 and 88.
		int top = y + bounds[1];
		return GameCanvas.getCollisionCell(x, y - 1) != 0 || GameCanvas.getCollisionCell(x, (y + top) >> 1) != 0
				|| GameCanvas.getCollisionCell(x, top) != 0;
	}

	// The probe takes this actor's box to the point: free of terrain, with ground below it above the
	// water line.
	public boolean canPlaceAt(Actor probe, int x, int y)
	{
		// The probe is shared and takes on this actor's box.
		probe.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
		probe.setPosition(x, y);
		return !probe.boxBlocked(x >> 16, y >> 16) && probe.findGroundY(x >> 16, y >> 16, false) < GameCanvas.waterLevel;
	}

	// A falling step toward the point. It answers true once the actor has landed there or below.
	public boolean moveToward(Actor probe, int x, int y)
	{
		if ((flags & 8) != 0)
		{
			return false;
		}
		probe.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
		// A solid cell at the point counts as arrival, as does already being grounded.
		if (grounded || GameCanvas.getCollisionCell(x >> 16, y >> 16) != 0)
		{
			grounded = true;
			velocityY = 0;
			return true;
		}
		updateBody();
		return grounded || (flags & 24) != 0;
	}

	public void update()
	{
		if ((flags & 24) != 0 || (flags & 8) != 0)
		{
			if (this == GameCanvas.player)
			{
				playerAirborne = false;
			}
			return;
		}
		ticks++;
		switch (type)
		{
			case UNIT:
				updateUnit();
				break;
			case CRATE:
			case TARGET:
				updateBody();
				break;
			case MINE:
			case CHARGE:
				updateBody();
				// A mine arms after 40 ticks and goes off when any living unit, its owner too, is
				// within 10 px on both axes.
				if (type == MINE && ticks > 40 && unitNear(10) != null)
				{
					GameCanvas.removeSprite(index);
					explode(weapon, posX, posY - (2 << 16), owner);
				}
				break;
			case SHELL:
			case GRENADE:
			case DYNAMITE:
				updateShot();
				break;
			case POPUP:
				// Popups rise a pixel a tick and go after 31 ticks; flashes last 9.
				posY -= 65536;
				if (ticks > 30)
				{
					GameCanvas.removeSprite(index);
				}
				break;
			case BLAST:
				if (ticks > 8)
				{
					GameCanvas.removeSprite(index);
				}
				break;
		}
	}

	private void updateUnit()
	{
		if ((flags & 16) != 0)
		{
			return;
		}
		// The dead action waits for the ground, so a unit killed in the air falls first. It then
		// moves from layer 2 to layer 1.
		if (health <= 0 && action != 15 && grounded)
		{
			action = 15;
			layer = 1;
			selected = highlighted = false;
		}
		updateBody();
		if (grounded && action == 11)
		{
			action = (byte) (health > 0 ? 1 : 15);
		}
		if (this == GameCanvas.player)
		{
			// the turn's keys wait while the acting unit is in the air
			playerAirborne = !grounded && (flags & 24) == 0;
		}
		// Actors with flag 8 or 16 and dead units do no turn work.
		if ((flags & 24) != 0 || health <= 0)
		{
			return;
		}
		if (this == GameCanvas.player)
		{
			// crates are picked up by the unit that walks into them in its turn
			if (GameCanvas.gameState == 2)
			{
				collectCrate();
			}
			if (GameCanvas.getState() == 18)
			{
				Actor under = actorAt(GameCanvas.sightX, GameCanvas.sightY);
				hoverIndex = under == null ? -1 : under.index;
			}
			if (GameCanvas.currentUnitIndex == index)
			{
				turnStep();
			}
		}
	}

	// What the acting unit does by itself each tick: the CPU's turn, the aimed shot, the strike
	// waiting for its confirmation, and the choice of a target unit.
	private void turnStep()
	{
		int w = stats[15];
		int state = GameCanvas.gameState;
		if (stats[12] == 0)
		{
			if (state == 2 && aiStep != 0 && !GameCanvas.levelComplete)
			{
				runAi();
			}
			return;
		}
		if (action == 17 && state == 2)
		{
			// The first tick in action 17 only opens the sight. A confirmed attack on a later tick
			// shoots weapon 24 at the target point; anything else returns the unit to action 3.
			if (aimPending)
			{
				aimPending = false;
				GameCanvas.setSubState(3);
			}
			else if (GameCanvas.attackMode)
			{
				stats[15] = 24;
				startShot();
				shoot(24, targetX << 16, targetY << 16);
				afterShot(24);
			}
			else
			{
				action = 3;
			}
		}
		else if (action == 4 && state == 2 && (globalFlags & 0x20) != 0 && w == 5)
		{
			// The flag is cleared first, so one confirmation drops one strike: three shells 16 px
			// apart centred on targetX, falling from the map top at 2 px/tick.
			globalFlags &= ~0x20;
			startShot();
			for (int i = -1; i <= 1; i++)
			{
				Actor bomb = spawnShot(SHELL, 5, (targetX + i * 16) << 16, 0);
				if (bomb != null)
				{
					bomb.velocityY = 2 << 16;
				}
			}
			targeting = false;
			afterShot(5);
		}
		else if (action == 4 && state == 3 && KIND[clampWeapon(w)] == U)
		{
			GameCanvas.setSubState(13);
		}
		else if (state == 13 && chosen != null)
		{
			if (Input.pressed(2052) || Input.pressed(8200))
			{
				// Selection moves to the nearest unit of any team beyond the chosen one on that
				// side, and stops at the ends without wrapping.
				Actor next = nextUnit(chosen, Input.pressed(2052) ? -1 : 1);
				if (next != null)
				{
					chosen = next;
					GameCanvas.focusOnUnit(chosen.index);
				}
			}
			else if (Input.pressed(4112))
			{
				startShot();
				strikeUnit(w, chosen);
				targeting = false;
				afterShot(w);
			}
			else if (Input.pressed(524352))
			{
				targeting = false;
				action = 3;
				GameCanvas.setSubState(2);
			}
		}
	}

	// The keys of the player's unit, in the actions that aim, walk and fire.
	public void performAction()
	{
		int w = stats[15];
		boolean mayFire = GameCanvas.gameState == 2 && !GameCanvas.levelComplete && GameCanvas.actionsUsed < actionLimit();
		// Walking stays allowed after the level is complete; firing does not.
		boolean mayWalk = GameCanvas.gameState == 2 || GameCanvas.levelComplete;
		// Nothing is read while airborne or in action 11, so the idle count pauses too.
		if (!grounded || action == 11)
		{
			return;
		}
		// the weapon icon slides in while the player works the keys, and the idle count runs otherwise
		if (Input.isKeyDown(0x7FFFF))
		{
			GameCanvas.inputIdleTicks = 0;
			GameCanvas.weaponIconShown = true;
			GameCanvas.lastEventTime = Input.currentTime();
		}
		else
		{
			GameCanvas.inputIdleTicks++;
		}
		switch (action)
		{
			case 25:
				flyJetpack(w, mayFire);
				return;
			case 5:
				if (Input.isKeyDown(4112) && chargePower < 100)
				{
					// The power climbs 4 a tick while fire is held and fires by itself on reaching
					// 100 after 25 ticks. Released after 10 ticks, it fires at 40.
					chargePower += 4;
					charging = true;
				}
				else
				{
					charging = false;
					fire(w, chargePower);
				}
				return;
			case 27:
			case 34:
				if (mayWalk)
				{
					walkKeys();
				}
				if (mayFire && Input.pressed(4112))
				{
					fire(w, 100);
				}
				return;
		}
		if (mayWalk)
		{
			walkKeys();
		}
		if (mayFire && w >= 0)
		{
			aimKeys(w);
			if (Input.pressed(4112))
			{
				pressFire(w);
			}
		}
	}

	private void walkKeys()
	{
		if (Input.isKeyDown(2052))
		{
			walk(-1);
		}
		else if (Input.isKeyDown(8200))
		{
			walk(1);
		}
		if (Input.pressed(256) || Input.pressed(1024))
		{
			// key 3 jumps forward, key 1 backward
			int dir = Input.pressed(1024) ? stats[5] : -stats[5];
			// 98304 is 1.5 px/tick sideways, with 5 px/tick up. Action 11 makes the landing apply
			// fall damage.
			setVelocity(dir * 98304, -5 << 16);
			action = 11;
		}
	}

	private void aimKeys(int w)
	{
		if (Input.repeated(513) && params[5] < 65536)
		{
			// 1092 is about 3 degrees of the 0..65536 aim. 60 steps reach 65520 and the next
			// overshoots to 66612, hence the clamp below.
			params[5] += 1092;
		}
		else if (Input.repeated(32770) && params[5] > 0)
		{
			params[5] -= 1092;
		}
		if (params[5] > 65536)
		{
			params[5] = 65536;
		}
		else if (params[5] < 0)
		{
			params[5] = 0;
		}
		if (Input.pressed(16384) && GameCanvas.isFuseWeapon((byte) w))
		{
			// fuseSeconds cycles 1 to 5, and 0 also moves to 1.
			GameCanvas.fuseSeconds = GameCanvas.fuseSeconds % 5 + 1;
			stats[22] = 40;
		}
		// 49152 gives 135 degrees.
		int angle = params[5] * 180 >> 16;
		GameCanvas.aimingUnit = this;
		GameCanvas.lineStartX = posX;
		GameCanvas.lineStartY = posY - (6 << 16);
		GameCanvas.lineStepX = stats[5] * GameCanvas.cos(angle) * 2;
		GameCanvas.lineStepY = GameCanvas.sin(angle) * 2;
		GameCanvas.lineColor = 0xFFFFFF;
		GameCanvas.lineProgress++;
	}

	private void pressFire(int w)
	{
		int kind = KIND[clampWeapon(w)];
		if (kind == S || kind == U || w == 6 && targetMarker == null)
		{
			if (action != 4)
			{
				targeting = true;
				GameCanvas.setSubState(3);
			}
		}
		else if (kind == A)
		{
			setAction((byte) 17);
		}
		else if (GameCanvas.getLaunchSpeed(w) > 65536)
		{
			chargePower = 0;
			// Weapons faster than one pixel a tick are charged; slower ones fire at full power.
			action = 5;
		}
		else
		{
			fire(w, 100);
		}
	}

	private void flyJetpack(int w, boolean mayFire)
	{
		// params[7] is the fuel in ticks. The flight ends once the unit is grounded with no fuel
		// left.
		if (params[7] > 0)
		{
			params[7]--;
			int ax = Input.isKeyDown(2052) ? -1 : Input.isKeyDown(8200) ? 1 : 0;
			if (ax != 0)
			{
				stats[5] = (byte) ax;
			}
			velocityX = clampSpeed(velocityX + ax * 8192, 2 << 16);
			// Thrust replaces gravity plus a quarter pixel, so with updateBody adding GRAVITY the
			// held key gives a net -0.25 px/tick² up to 3 px/tick. Sideways it is 1/8 px/tick² up
			// to 2 px/tick.
			velocityY = clampSpeed(velocityY + (Input.isKeyDown(513) ? -GRAVITY - 16384 : 0), 3 << 16);
		}
		if (mayFire && w >= 0 && GameCanvas.isDroppableWeapon((byte) w) && Input.pressed(4112))
		{
			fire(w, 0);
		}
		updateBody();
		if (grounded && params[7] <= 0)
		{
			action = 3;
		}
	}

	// Walks one pixel, up steps of up to three pixels and down any slope.
	private void walk(int dir)
	{
		stats[5] = (byte) dir;
		int x = (posX >> 16) + dir;
		int y = posY >> 16;
		// A 4-pixel margin keeps units off the map edges. A wall over three pixels high stops the
		// step, but the facing has already changed.
		if (x < 4 || x >= GameCanvas.mapWidth - 4)
		{
			return;
		}
		for (int up = 0; up <= CLIMB; up++)
		{
			if (!bodyBlocked(x, y - up))
			{
				posX = x << 16;
				posY = (y - up) << 16;
				grounded = false;
				// settle drops up to 3 px. On a deeper drop grounded stays false and updateBody
				// lets the unit fall.
				settle();
				return;
			}
		}
	}

	// Drops the unit onto the ground right below it, when the drop is small.
	private void settle()
	{
		int y = posY >> 16;
		int x = posX >> 16;
		for (int down = 0; down <= CLIMB; down++)
		{
			if (GameCanvas.getCollisionCell(x, y + down) != 0)
			{
				// The feet rest on the solid pixel itself, the one updateBody checks to stay at
				// rest.
				posY = (y + down) << 16;
				grounded = true;
				return;
			}
		}
	}

	// Gravity, the terrain, the map edges and the water.
	private void updateBody()
	{
		if (posY >> 16 > GameCanvas.waterLevel + 4)
		{
			drown();
			return;
		}
		// An actor at rest costs nothing here; once the pixel under its feet is carved away, it
		// falls again.
		if (grounded && velocityX == 0 && velocityY == 0)
		{
			if (GameCanvas.getCollisionCell(posX >> 16, posY >> 16) != 0)
			{
				return;
			}
			grounded = false;
		}
		velocityY = clampSpeed(velocityY + GRAVITY, MAX_SPEED);
		// Sub-steps keep each move under one pixel per axis, so no solid pixel is skipped. At 8
		// px/tick downward this is 9 steps of about 0.89 px.
		int steps = 1 + (Math.max(Math.abs(velocityX), Math.abs(velocityY)) >> 16);
		int stepX = velocityX / steps;
		int stepY = velocityY / steps;
		for (int i = 0; i < steps; i++)
		{
			int x = posX + stepX;
			// a wall holds the actor back but keeps its speed, so a jump gets over it once high enough
			if (x >> 16 >= 2 && x >> 16 < GameCanvas.mapWidth - 2 && !bodyBlocked(x >> 16, posY >> 16))
			{
				posX = x;
			}
			int y = posY + stepY;
			if (stepY > 0 && GameCanvas.getCollisionCell(posX >> 16, y >> 16) != 0)
			{
				land(y);
				break;
			}
			// The head row is one above the box top. Hitting it stops the rise but not the
			// sideways move.
			if (stepY < 0 && GameCanvas.getCollisionCell(posX >> 16, (y >> 16) + bounds[1] - 1) != 0)
			{
				velocityY = 0;
				stepY = 0;
			}
			else
			{
				posY = y;
			}
		}
		if (posY >> 16 > GameCanvas.waterLevel + 4)
		{
			drown();
		}
	}

	private void land(int y)
	{
		int fall = velocityY >> 16;
		posY = y >> 16 << 16;
		// Snaps to a whole pixel, then climbs while the pixel above the feet is solid, so the feet
		// end on the top solid pixel.
		while (GameCanvas.getCollisionCell(posX >> 16, (posY >> 16) - 1) != 0 && posY > 0)
		{
			posY -= 65536;
		}
		if (type == UNIT && fall > 6 && action == 11)
		{
			// Fall damage applies only in action 11, at 5 points per px/tick above 6. With falls
			// capped at MAX_SPEED the most is (8 - 6) * 5 = 10.
			params[9] += (fall - 6) * 5;
		}
		velocityX = 0;
		velocityY = 0;
		grounded = true;
	}

	// Gone under the water; the acting unit's turn ends with it.
	private void drown()
	{
		if (type == UNIT)
		{
			health = 0;
			// The pending damage is cleared, as health is already zero.
			params[9] = 0;
		}
		GameCanvas.removeSprite(index);
		if (this == GameCanvas.player && GameCanvas.gameState == 2)
		{
			GameCanvas.setSubState(5);
		}
	}

	private void collectCrate()
	{
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			Actor crate = GameCanvas.entityList[i];
			// A crate is taken when grounded and within 8 px across and 12 px up or down of the
			// feet.
			if (GameCanvas.entityFlags[i] == 1 && crate.type == CRATE && (crate.flags & 24) == 0 && crate.grounded
					&& Math.abs(crate.posX - posX) < 8 << 16 && Math.abs(crate.posY - posY) < 12 << 16)
			{
				int gain = crate.params[0];
				// Mode 2 or a negative content gives 25 health. A negative weapon stock is left as
				// it is.
				if (crate.mode == 2 || gain < 0)
				{
					health += 25;
					gain = 25;
				}
				else if (GameCanvas.weaponStock[stats[3]][gain] >= 0)
				{
					GameCanvas.weaponStock[stats[3]][gain]++;
				}
				GameCanvas.removeSprite(i);
				GameCanvas.spawnPopup((byte) 2, posX >> 16, posY >> 16).params[0] = gain;
			}
		}
	}

	private void updateShot()
	{
		// The fuse counts 50 ms per tick, so a 3000 ms fuse goes off after 60 ticks. Shells have
		// no fuse and burst only on contact.
		if (type != SHELL && ticks * 50 >= params[1])
		{
			GameCanvas.removeSprite(index);
			explode(weapon, posX, posY, owner);
			return;
		}
		if (weapon == 6 && ticks > 10 && targetMarker != null)
		{
			// the homing missile turns toward its marker
			vector[0] = targetMarker.posX - posX;
			vector[1] = targetMarker.posY - posY;
			GameCanvas.normalizeVector(vector);
			// Three quarters of the old velocity plus a quarter of eight times the normalised
			// vector, so the velocity tends toward eight times that vector. Wind and gravity do
			// not act meanwhile.
			velocityX = (velocityX * 3 + (vector[0] << 3)) >> 2;
			velocityY = (velocityY * 3 + (vector[1] << 3)) >> 2;
		}
		else
		{
			velocityX += GameCanvas.windSpeed >> 4;
			velocityY += GRAVITY;
		}
		velocityX = clampSpeed(velocityX, 12 << 16);
		velocityY = clampSpeed(velocityY, 12 << 16);
		int steps = 1 + (Math.max(Math.abs(velocityX), Math.abs(velocityY)) >> 16);
		for (int i = 0; i < steps; i++)
		{
			int x = posX + velocityX / steps;
			int y = posY + velocityY / steps;
			// Leaving the map's sides or going below the water removes the shot without a blast.
			if (x >> 16 < 0 || x >> 16 >= GameCanvas.mapWidth || y >> 16 > GameCanvas.waterLevel)
			{
				GameCanvas.removeSprite(index);
				return;
			}
			boolean hitGround = GameCanvas.getCollisionCell(x >> 16, y >> 16) != 0;
			// unitAt always excludes the owner. In its first three ticks an owned shot hits no
			// unit at all.
			Actor hitUnit = ticks > 3 || owner == null ? unitAt(x, y, owner) : null;
			if (type == SHELL && (hitGround || hitUnit != null))
			{
				GameCanvas.removeSprite(index);
				explode(weapon, x, y, owner);
				return;
			}
			if (hitGround)
			{
				// grenades and charges bounce back with half their speed
				if (GameCanvas.getCollisionCell(x >> 16, posY >> 16) != 0)
				{
					velocityX = -velocityX >> 1;
				}
				if (GameCanvas.getCollisionCell(posX >> 16, y >> 16) != 0)
				{
					velocityY = -velocityY >> 1;
				}
				return;
			}
			posX = x;
			posY = y;
		}
	}

	// A type-1 unit whose box holds the point, other than the one given.
	private static Actor unitAt(int x, int y, Actor except)
	{
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			Actor a = GameCanvas.entityList[i];
			if (GameCanvas.entityFlags[i] == 1 && a.type == UNIT && a != except && (a.flags & 24) == 0 && a.health > 0
					&& x >> 16 >= (a.posX >> 16) + a.bounds[0] && x >> 16 < (a.posX >> 16) + a.bounds[2]
					&& y >> 16 >= (a.posY >> 16) + a.bounds[1] && y >> 16 < (a.posY >> 16) + a.bounds[3])
			{
				return a;
			}
		}
		return null;
	}

	private static Actor actorAt(int x, int y)
	{
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			Actor a = GameCanvas.entityList[i];
			// Takes pixels, where unitAt takes 16.16. Layer-0 actors, such as probes and
			// way-points, are never found.
			if (GameCanvas.entityFlags[i] == 1 && a.layer != 0 && (a.flags & 24) == 0
					&& x >= (a.posX >> 16) + a.bounds[0] && x < (a.posX >> 16) + a.bounds[2]
					&& y >= (a.posY >> 16) + a.bounds[1] && y < (a.posY >> 16) + a.bounds[3])
			{
				return a;
			}
		}
		return null;
	}

	private Actor unitNear(int distance)
	{
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			Actor a = GameCanvas.entityList[i];
			if (GameCanvas.entityFlags[i] == 1 && a.type == UNIT && (a.flags & 24) == 0 && a.health > 0
					&& Math.abs(a.posX - posX) < distance << 16 && Math.abs(a.posY - posY) < distance << 16)
			{
				return a;
			}
		}
		return null;
	}

	// The next living unit to the left (-1) or right (1) of the given one.
	private static Actor nextUnit(Actor from, int dir)
	{
		Actor best = null;
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			Actor a = GameCanvas.entityList[i];
			int d = (a.posX - from.posX) * dir;
			if (GameCanvas.entityFlags[i] == 1 && a.type == UNIT && (a.flags & 24) == 0 && a.health > 0 && d > 0
					&& (best == null || d < (best.posX - from.posX) * dir))
			{
				best = a;
			}
		}
		return best;
	}

	private static int clampWeapon(int w)
	{
		// Out-of-range ids fall back to weapon 0.
		return w < 0 || w > 26 ? 0 : w;
	}

	// Fires the weapon with the power (0..100) of its charge, in the aim's direction.
	private void fire(int w, int power)
	{
		startShot();
		int angle = params[5] * 180 >> 16;
		int dirX = stats[5] * GameCanvas.cos(angle);
		int dirY = GameCanvas.sin(angle);
		int startX = posX + dirX * 6;
		int startY = posY - (6 << 16) + dirY * 6;
		switch (KIND[clampWeapon(w)])
		{
			case P:
			case G:
				if (power < 20)
				{
					power = 20;
				}
				int speed = (int) ((long) GameCanvas.getLaunchSpeed(w) * power / 100);
				Actor shot = spawnShot(KIND[w] == P ? SHELL : GRENADE, w, startX, startY);
				if (shot != null)
				{
					shot.velocityX = (int) ((long) dirX * speed >> 16);
					shot.velocityY = (int) ((long) dirY * speed >> 16);
					// A fuseSeconds of 0 means 3 s. Shells get a fuse too, but updateShot ignores
					// it for them.
					shot.setFuse((GameCanvas.fuseSeconds == 0 ? 3 : GameCanvas.fuseSeconds) * 1000);
				}
				break;
			case D:
				Actor charge = spawnShot(w == 4 ? DYNAMITE : w == 22 ? MINE : CHARGE, w, posX, posY - 65536);
				// Weapon 4 is dynamite with the full 5 s fuse and 22 a mine that arms after 40
				// ticks. Any other is a charge set off through applyEffect.
				if (charge != null && w == 4)
				{
					charge.setFuse(FUSE_MS);
				}
				else if (charge != null && w == 12)
				{
					// the sticky bomb goes off at the end of the second turn
					charge.timer = 2L;
				}
				break;
			case H:
				shoot(w, startX + dirX * SHOT_RANGE, startY + dirY * SHOT_RANGE);
				break;
			case M:
				GameCanvas.pushSpritesFrom(w, RADIUS[w], posX + stats[5] * (8 << 16), posY - (6 << 16));
				break;
			case T:
				// setVelocity caps the jump at 6 px/tick per axis.
				setVelocity(dirX * 5, dirY * 5);
				action = 11;
				break;
		}
		// Every kind, even one without a case, counts as a use.
		afterShot(w);
	}

	// A shot in a straight line: it hits the first unit or terrain on its way.
	private void shoot(int w, int toX, int toY)
	{
		int fromX = posX;
		int fromY = posY - (6 << 16);
		int steps = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)) >> 16;
		// Starting at step 4 skips the shooter's first pixels. Each step is one pixel of the
		// longer axis, so a line shorter than five pixels hits nothing.
		for (int i = 4; i < steps; i++)
		{
			int x = fromX + (int) ((long) (toX - fromX) * i / steps);
			int y = fromY + (int) ((long) (toY - fromY) * i / steps);
			if (x >> 16 < 0 || x >> 16 >= GameCanvas.mapWidth || y >> 16 > GameCanvas.waterLevel)
			{
				return;
			}
			if (GameCanvas.getCollisionCell(x >> 16, y >> 16) != 0 || unitAt(x, y, this) != null)
			{
				explode(w, x, y, this);
				return;
			}
		}
	}

	private void strikeUnit(int w, Actor target)
	{
		if (w == 10)
		{
			explode(w, target.posX, target.centerY(), this);
		}
		else
		{
			GameCanvas.pushSpritesFrom(w, RADIUS[clampWeapon(w)], target.posX, target.centerY() + (2 << 16));
		}
	}

	// The fuse in ms; the timer holds the launch time, from which the HUD counts down.
	private void setFuse(int ms)
	{
		params[1] = ms;
		// With ms 3000 the timer lies 2000 ms before now, so a 5000 ms count from it shows 3000 ms
		// left.
		timer = Input.currentTime() - GameCanvas.pauseOffset - (FUSE_MS - ms);
	}

	private Actor spawnShot(int kind, int w, int x, int y)
	{
		Actor shot = GameCanvas.allocSprite(kind);
		if (shot != null)
		{
			shot.init(kind, x, y);
			shot.weapon = w;
			shot.owner = this;
		}
		return shot;
	}

	// The shot's hits count for this unit from here on.
	private void startShot()
	{
		// This must run before the shot's hits, so noteHit credits this unit and the shot's count
		// starts from zero.
		GameCanvas.lastPlayer = this;
		GameCanvas.shotDamage = 0;
		GameCanvas.levelType = 0;
		GameCanvas.redrawAll = false;
	}

	// What every use of a weapon does: count it, spend its ammunition, start the retreat time and
	// let the aftermath run.
	private void afterShot(int w)
	{
		int team = stats[3];
		stats[9] = 1;
		GameCanvas.actionsUsed++;
		// Only a positive stock is spent; zero or negative stays.
		if (GameCanvas.weaponStock[team][w] > 0)
		{
			GameCanvas.weaponStock[team][w]--;
		}
		GameCanvas.decrementCounter(this, w);
		GameCanvas.aimingUnit = null;
		GameCanvas.lineProgress = 0;
		GameCanvas.lastEventTime = Input.currentTime();
		GameCanvas.pauseThreshold = RETREAT_MS;
		eventFlags |= 512;
		// the retreat time; the training ground, which never ends a turn, has none
		if (!GameCanvas.endRequested)
		{
			GameCanvas.checkPlayerExit();
		}
		// A unit still in its jump keeps action 11, so it lands under the jump rules.
		if (action != 11)
		{
			action = 1;
		}
		GameCanvas.setSubState(5);
		if (stats[12] == 1)
		{
			// first-time hints: the walk after the shot, and the fuse of a charge
			GameCanvas.setFlag(KIND[w] == G || KIND[w] == D ? 16 : 2);
		}
	}

	// An explosion: crater, shake, push and damage through the weapon's preset, and its flash.
	static void explode(int w, int x, int y, Actor by)
	{
		int radius = RADIUS[clampWeapon(w)];
		if (KIND[clampWeapon(w)] != M)
		{
			GameCanvas.carveCrater(x >> 16, y >> 16, radius);
		}
		GameCanvas.startShake(w);
		GameCanvas.pushSpritesFrom(w, radius, x, y);
		Actor flash = GameCanvas.allocSprite(BLAST);
		if (flash != null)
		{
			flash.init(BLAST, x, y);
			// Radius 32 gives frame 2, 16 gives frame 1 and 10 gives frame 0.
			flash.frame = radius > 24 ? 2 : radius > 12 ? 1 : 0;
		}
		GameCanvas.lastEventTime = Input.currentTime();
	}

	public static void spawnEffect(int x, int y, int vx, int vy, byte kind, boolean blast)
	{
		if (blast)
		{
			explode(kind, x, y - (2 << 16), null);
			return;
		}
		Actor flash = GameCanvas.allocSprite(BLAST);
		if (flash != null)
		{
			flash.init(BLAST, x, y);
			flash.velocityX = vx;
			flash.velocityY = vy;
		}
	}

	// The practice tool of the cursor mode: a target dummy at the cursor, five at most.
	public void placeDummy()
	{
		int x = GameCanvas.sightX;
		int y = GameCanvas.sightY;
		// The 6 by 6 square from (x - 3, y - 9) must be free. dummyCount only drops back in
		// resetPractice.
		if (dummyCount < 5 && !GameCanvas.isRectBlocked(x - 3, y - 9, 6, 6))
		{
			Actor dummy = GameCanvas.allocSprite(TARGET);
			if (dummy != null)
			{
				dummy.init(TARGET, x << 16, y << 16);
				dummyCount++;
			}
		}
	}

	public static void resetPractice()
	{
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			if (GameCanvas.entityFlags[i] == 1 && GameCanvas.entityList[i].type == TARGET)
			{
				GameCanvas.removeSprite(i);
			}
		}
		dummyCount = 0;
	}

	// The wind screen of the training ground: left and right set the wind, fire or the right soft
	// key keeps it and the left one restores the wind it had. The unit waits meanwhile.
	public static void updateWindScreen()
	{
		windScreenShown = true;
		Actor unit = GameCanvas.player;
		if (unit != null)
		{
			unit.action = 7;
		}
		// Integer steps of an eighth: a maxWind of 64 moves by 8, and a maxWind under 8 gives a
		// step of 0.
		int step = GameCanvas.maxWind / 8;
		if (Input.repeated(2052))
		{
			GameCanvas.windSpeed = Math.max(GameCanvas.windSpeed - step, -GameCanvas.maxWind);
		}
		else if (Input.repeated(8200))
		{
			GameCanvas.windSpeed = Math.min(GameCanvas.windSpeed + step, GameCanvas.maxWind);
		}
		if (Input.pressed(4112) || Input.pressed(524352) || Input.pressed(32))
		{
			if (Input.pressed(32))
			{
				GameCanvas.windSpeed = savedWind;
			}
			if (unit != null)
			{
				unit.action = 3;
			}
			windScreenShown = false;
			resuming = false;
			GameCanvas.setState(7);
			GameCanvas.focusOnUnit(GameCanvas.currentUnitIndex);
		}
	}

	public static void hideAimLine()
	{
		GameCanvas.aimingUnit = null;
	}

	public static void resetInput()
	{
		direction = 1;
		targeting = false;
		globalFlags = 0;
		eventFlags = 0;
	}

	// The marker placed for the homing missile becomes its target point.
	public static void updateTargets()
	{
		if (targetMarker != null)
		{
			targetX = targetMarker.posX >> 16;
			targetY = targetMarker.posY >> 16;
		}
	}

	public static boolean isNonJetpackWeapon(byte w)
	{
		return w >= 0 && KIND[clampWeapon(w)] != J;
	}

	// Different teams fight each other, except the CPU teams of a battle against the player.
	public static boolean areHostile(byte teamA, byte teamB)
	{
		// Team 0 against any other team is always hostile. Two CPU teams fight each other only in
		// the two modes setTeam also checks.
		return teamA != teamB && (teamA == 0 || teamB == 0 || GameCanvas.hotSeatMode == 58 || GameCanvas.hotSeatMode == 61);
	}

	// The icon of the clan weapons in the icon set.
	public static int frameFor(int set, int w)
	{
		return w == 18 ? 99 : 93;
	}

	// Links every way-point to its nearest neighbours left and right along the ground.
	public static void linkWaypoints()
	{
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			Actor a = GameCanvas.entityList[i];
			if (GameCanvas.entityFlags[i] != 1 || a.type != WAYPOINT)
			{
				continue;
			}
			// Each way-point drops to the first solid pixel below the map top in its column.
			// pathNodes[0] links left and [1] links right, -1 meaning none, and the costs are x
			// distances in pixels.
			a.posY = a.findGroundY(a.posX >> 16, 0, false) << 16;
			a.pathNodes[0] = -1;
			a.pathNodes[1] = -1;
			for (int dir = 0; dir < 2; dir++)
			{
				Actor next = null;
				for (int j = 0; j < GameCanvas.spawnPending; j++)
				{
					Actor b = GameCanvas.entityList[j];
					int d = (b.posX - a.posX) * (dir == 0 ? -1 : 1);
					// Only a strictly positive distance counts, so way-points at the same x are
					// never linked.
					if (GameCanvas.entityFlags[j] == 1 && b.type == WAYPOINT && d > 0 && (next == null || d < (next.posX - a.posX) * (dir == 0 ? -1 : 1)))
					{
						next = b;
					}
				}
				if (next != null)
				{
					// walkGoal reads entityList[link], so an actor's index must match its slot in
					// the list.
					a.pathNodes[dir] = (short) next.index;
					a.pathCosts[dir] = Math.abs(next.posX - a.posX) >> 16;
				}
			}
		}
	}

	// The CPU's turn: choose an enemy and a weapon, walk along the way-points until in reach, aim
	// with the level's error, and fire.
	private void runAi()
	{
		aiTicks++;
		switch (aiStep)
		{
			case 1:
				aiTarget = nearestEnemy();
				if (aiTarget == null)
				{
					aiStep = 0;
					return;
				}
				stats[15] = (byte) chooseWeapon(aiTarget);
				aiGoalX = walkGoal(aiTarget);
				aiStep = 2;
				break;
			case 2:
				int dx = aiGoalX - (posX >> 16);
				// The walk gives up after 100 ticks, or when a step does not move the unit, and
				// then aims from where the unit stands.
				if (Math.abs(dx) > 2 && aiTicks < 100)
				{
					int before = posX;
					action = 2;
					walk(dx > 0 ? 1 : -1);
					if (posX != before)
					{
						break;
					}
				}
				action = 1;
				stats[5] = (byte) (aiTarget.posX > posX ? 1 : -1);
				aim(stats[15], aiTarget);
				aiTicks = 0;
				aiStep = 3;
				break;
			case 3:
				// the aim line shows for a moment before the shot
				params[5] += (aiAngle - params[5]) / 4;
				int angle = params[5] * 180 >> 16;
				GameCanvas.aimingUnit = this;
				GameCanvas.lineStartX = posX;
				GameCanvas.lineStartY = posY - (6 << 16);
				GameCanvas.lineStepX = stats[5] * GameCanvas.cos(angle) * 2;
				GameCanvas.lineStepY = GameCanvas.sin(angle) * 2;
				GameCanvas.lineProgress++;
				if (aiTicks > 30)
				{
					params[5] = aiAngle;
					aiStep = 0;
					int w = stats[15];
					int kind = KIND[clampWeapon(w)];
					int aimX = aiTarget.posX + (GameCanvas.aimErrorX << 16);
					int aimY = aiTarget.centerY() + (GameCanvas.aimErrorY << 16);
					if (kind == A || kind == U || kind == S)
					{
						startShot();
						shoot(w, aimX, aimY);
						afterShot(w);
					}
					else
					{
						fire(w, aiPower);
					}
				}
				break;
		}
	}

	private Actor nearestEnemy()
	{
		Actor best = null;
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			Actor a = GameCanvas.entityList[i];
			if (GameCanvas.entityFlags[i] == 1 && a.type == UNIT && (a.flags & 24) == 0 && a.health > 0
					&& areHostile(stats[3], a.stats[3]) && (best == null || Math.abs(a.posX - posX) < Math.abs(best.posX - posX)))
			{
				best = a;
			}
		}
		return best;
	}

	// The first weapon of the team's own order that the team still has and that can reach.
	private int chooseWeapon(Actor target)
	{
		// Team 2 takes the second list.
		byte[] order = stats[3] == 2 ? GameCanvas.secondEnemyWeapons : GameCanvas.enemyWeapons;
		int[] stock = GameCanvas.weaponStock[stats[3]];
		// Melee weapons qualify only within 14 px across and 12 px up or down of the target.
		boolean close = Math.abs(target.posX - posX) < 14 << 16 && Math.abs(target.posY - posY) < 12 << 16;
		if (order != null)
		{
			for (int i = 0; i < order.length; i++)
			{
				int w = order[i];
				// Any nonzero stock counts, negative included.
				if (stock[w] != 0 && (KIND[w] != M || close))
				{
					return w;
				}
			}
		}
		int[] fallback = {0, 1, 14, 3, 24, 25, 26};
		for (int i = 0; i < fallback.length; i++)
		{
			int w = fallback[i];
			if (stock[w] != 0 && (KIND[w] != M || close))
			{
				return w;
			}
		}
		for (int w = 0; w < 27; w++)
		{
			if (stock[w] != 0 && (KIND[w] == P || KIND[w] == G || KIND[w] == H || KIND[w] == A))
			{
				return w;
			}
		}
		// Weapon 24 is the last resort, even without stock.
		return 24;
	}

	// Where to walk before the shot: next to the target for a close weapon, within half a screen for
	// a straight shot, otherwise nowhere; along the way-points when the level has them.
	private int walkGoal(Actor target)
	{
		int w = stats[15];
		int x = posX >> 16;
		int tx = target.posX >> 16;
		// Reach in pixels: 10 for melee, half a screen less 20 for straight shots, and 100000 for
		// the rest, so those never walk. With x 100, tx 400 and reach 10 the goal is 390.
		int reach = KIND[w] == M ? 10 : KIND[w] == H || KIND[w] == A ? Constants.SCREEN_WIDTH / 2 - 20 : 100000;
		if (Math.abs(tx - x) <= reach)
		{
			return x;
		}
		int goal = tx + (tx > x ? -reach : reach);
		Actor node = nearestWaypoint(x);
		for (int hops = 0; node != null && hops < 50; hops++)
		{
			int nx = node.posX >> 16;
			// Stops at the first node in reach, or at or past the goal, where the two signed
			// distances disagree. 50 hops bound the walk along the links.
			if (Math.abs(tx - nx) <= reach || (goal - nx) * (goal - x) <= 0)
			{
				return nx;
			}
			int link = node.pathNodes[goal > x ? 1 : 0];
			node = link < 0 ? null : GameCanvas.entityList[link];
		}
		return goal;
	}

	private static Actor nearestWaypoint(int x)
	{
		Actor best = null;
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			Actor a = GameCanvas.entityList[i];
			if (GameCanvas.entityFlags[i] == 1 && a.type == WAYPOINT
					&& (best == null || Math.abs((a.posX >> 16) - x) < Math.abs((best.posX >> 16) - x)))
			{
				best = a;
			}
		}
		return best;
	}

	// Tries the angles and powers of a thrown weapon in flight and keeps the one that lands nearest
	// to the target moved by the level's aiming error.
	private void aim(int w, Actor target)
	{
		int goalX = (target.posX >> 16) + GameCanvas.aimErrorX;
		int goalY = (target.centerY() >> 16) + GameCanvas.aimErrorY;
		aiAngle = 32768;
		aiPower = 100;
		int kind = KIND[clampWeapon(w)];
		if (kind != P && kind != G)
		{
			// The +6 aims from the muzzle height, 6 px above the feet. The degrees are turned into
			// the 0..65536 aim scale and clamped.
			aiAngle = GameCanvas.atan2Degrees(Math.abs(goalX - (posX >> 16)), goalY - (posY >> 16) + 6) * 65536 / 180;
			aiAngle = aiAngle < 0 ? 0 : aiAngle > 65536 ? 65536 : aiAngle;
			return;
		}
		int best = Integer.MAX_VALUE;
		// 33 angles by 8 powers make 264 flights of up to 200 ticks each. The strict comparison
		// keeps the first of equal misses.
		for (int angle = 10; angle <= 170; angle += 5)
		{
			for (int power = 30; power <= 100; power += 10)
			{
				int miss = simulate(w, angle, power, goalX, goalY);
				if (miss < best)
				{
					best = miss;
					aiAngle = angle * 65536 / 180;
					aiPower = power;
				}
			}
		}
	}

	/**
	 * This follows updateShot's wind, gravity and 12 px/tick cap in whole-tick moves, with no
	 * bounces and no unit hits. The miss is the x plus y distance in pixels from where the flight
	 * stopped.
	 */
	private int simulate(int w, int angle, int power, int goalX, int goalY)
	{
		int speed = (int) ((long) GameCanvas.getLaunchSpeed(w) * power / 100);
		int dirX = stats[5] * GameCanvas.cos(angle);
		int dirY = GameCanvas.sin(angle);
		int x = posX + dirX * 6;
		int y = posY - (6 << 16) + dirY * 6;
		int vx = (int) ((long) dirX * speed >> 16);
		int vy = (int) ((long) dirY * speed >> 16);
		for (int t = 0; t < 200; t++)
		{
			vx = clampSpeed(vx + (GameCanvas.windSpeed >> 4), 12 << 16);
			vy = clampSpeed(vy + GRAVITY, 12 << 16);
			x += vx;
			y += vy;
			int px = x >> 16;
			int py = y >> 16;
			if (px < 0 || px >= GameCanvas.mapWidth || py > GameCanvas.waterLevel)
			{
				break;
			}
			if (t > 2 && (GameCanvas.getCollisionCell(px, py) != 0 || Math.abs(px - goalX) < 4 && Math.abs(py - goalY) < 6))
			{
				break;
			}
		}
		return Math.abs((x >> 16) - goalX) + Math.abs((y >> 16) - goalY);
	}

	// The weapon the grid's cell arms; the unit takes the stance or action of that weapon.
	public boolean armWeapon(byte w)
	{
		// A stock of zero refuses the weapon; a negative stock does not.
		if (w < 0 || w > 26 || GameCanvas.weaponStock[stats[3]][w] == 0)
		{
			return false;
		}
		stats[15] = w;
		switch (w)
		{
			case 23:
				// 60 ticks of fuel for flyJetpack. Its stock is spent here, since this path never
				// goes through afterShot.
				params[7] = 60;
				velocityY = -2 << 16;
				grounded = false;
				action = 25;
				if (GameCanvas.weaponStock[stats[3]][w] > 0)
				{
					GameCanvas.weaponStock[stats[3]][w]--;
				}
				GameCanvas.decrementCounter(this, w);
				break;
			case 24:
				// Through setAction, so that aimPending is set and turnStep opens the sight on the
				// next tick.
				setAction((byte) 17);
				break;
			case 25:
				action = 27;
				break;
			case 26:
				action = 34;
				break;
			default:
				action = 3;
				break;
		}
		// the grid closes by itself for the other weapons
		if (GameCanvas.isNotSpecial(w))
		{
			GameCanvas.setSubState(2);
		}
		return true;
	}

	// In the jetpack's flight only the weapons that can be dropped are offered.
	public boolean armInFlight(byte w)
	{
		if (!GameCanvas.isDroppableWeapon(w) || GameCanvas.weaponStock[stats[3]][w] == 0)
		{
			return false;
		}
		stats[15] = w;
		return true;
	}

	public void paint(Graphics g)
	{
		if ((flags & 16) != 0 || layer == 0)
		{
			return;
		}
		Backdrop.setGraphics(g);
		int x = (posX >> 16) - GameCanvas.viewX;
		int y = (posY >> 16) - GameCanvas.viewY;
		switch (type)
		{
			case UNIT:
				if (animation == 43 && !animationFinished() && (ticks & 2) == 0)
				{
					return;
				}
				// Dead units use frame 5 instead of the team's. Facing left mirrors the sprite.
				draw(4, action == 15 ? 5 : stats[3], x, y, stats[5] < 0 ? 1 : 0);
				// In the battle's sight the acting unit shows the crosshair at the target point.
				if (this == GameCanvas.player && GameCanvas.gameState == 3)
				{
					draw(3, 0, GameCanvas.sightX - GameCanvas.viewX, GameCanvas.sightY - GameCanvas.viewY, 0);
				}
				break;
			case CRATE:
				draw(5, mode == 2 ? 1 : 0, x, y, 0);
				break;
			case MARKER:
				draw(5, frame, x, y, 0);
				break;
			case TARGET:
				draw(5, 7, x, y, 0);
				break;
			case SHELL:
				draw(5, 2, x, y, 0);
				break;
			case GRENADE:
				draw(5, 4, x, y, 0);
				break;
			case DYNAMITE:
				draw(5, 5, x, y, 0);
				break;
			case MINE:
			case CHARGE:
				draw(5, 6, x, y, 0);
				break;
			case BLAST:
				draw(8, frame, x, y, 0);
				break;
			case POPUP:
				if (label == null)
				{
					label = new Text("");
				}
				label.clear();
				label.append(stats[0] == 1 ? "-" : "+");
				label.append(params[0]);
				GraphicsUtil.setGraphics(g);
				GraphicsUtil.setFont(GameCanvas.accentFont);
				GraphicsUtil.drawText(label, x, y, 17);
				break;
		}
	}

	private static void draw(int set, int f, int x, int y, int mirror)
	{
		Backdrop sprites = GameCanvas.mapLayers[set];
		if (sprites != null)
		{
			sprites.drawFrame(f, x, y, mirror);
		}
	}

	// The crosshair at the end of the aim line.
	public static void drawTarget(int x, int y, int hits, int color)
	{
		// The crosshair sits 20 line steps from the aim start, 6 px above y.
		int cx = (x + GameCanvas.lineStepX * 20 >> 16) - GameCanvas.viewX;
		int cy = (y - (6 << 16) + GameCanvas.lineStepY * 20 >> 16) - GameCanvas.viewY;
		draw(3, 0, cx, cy, 0);
	}
}
