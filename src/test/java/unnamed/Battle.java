package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reaches and plays battles through the keys, and reads the battle's state.
 */
final class Battle
{
	static int state(String name)
	{
		// Reads any numeric field type through Number.
		return ((Number) field(name)).intValue();
	}

	static Object field(String name)
	{
		try
		{
			return Menus.field(name);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static boolean in(int mode, int sub)
	{
		// A negative sub matches any gameState of the mode.
		return state("activeMode") == mode && (sub < 0 || state("gameState") == sub);
	}

	static Actor player()
	{
		return (Actor) field("player");
	}

	static int team()
	{
		Actor unit = player();
		// -1 when no unit holds the turn. stats[3] is the team, 0 or 1.
		return unit == null ? -1 : unit.stats[3];
	}

	static Actor[] units()
	{
		Actor[] pool = (Actor[]) field("entityList");
		int first = state("firstEntity");
		// The battle's units are the actorCount entries of entityList, starting at firstEntity.
		Actor[] units = new Actor[state("actorCount")];
		System.arraycopy(pool, first, units, 0, units.length);
		return units;
	}

	// From the main menu: play, quick battle, and the battle's set-up until the battle runs.
	static void quick() throws Exception
	{
		Menus.mainMenu();
		Menus.choose(21);
		Menus.choose(40);
		assertTrue("the battle starts", Phone.waitFor(() -> in(7, -1), 30000));
	}

	// Skips the intro and closes the messages until a unit of the player's team may act.
	static Actor untilPlayersTurn()
	{
		assertTrue("the player's unit gets the turn", Phone.waitFor(() ->
		{
			Actor p = player();
			if (in(7, 14) || in(7, 7))
			{
				Phone.press(Phone.FIRE);
			}
			// stats[12] is 1 for the player's units and 0 for the CPU's, and the unit must also be
			// the one whose turn it is.
			return in(7, 2) && p != null && p.stats[12] == 1 && p.index == state("currentUnitIndex");
		}, 90000));
		return player();
	}

	// Holds a key down for a while.
	static void hold(int key, long ms)
	{
		Phone.start().keyPressed(key);
		Phone.pause(ms);
		Phone.start().keyReleased(key);
		Phone.pause(100);
	}

	/**
	 * Takes whole pixels. Positions are 16.16 fixed point, so callers shift them right by 16
	 * first.
	 */
	static boolean solid(int x, int y)
	{
		return GameCanvas.getCollisionCell(x, y) != 0;
	}

	// From the main menu into the training ground, until its unit may act.
	static Actor training() throws Exception
	{
		Menus.mainMenu();
		Menus.choose(18);
		assertTrue("the training ground opens", Phone.waitFor(() -> in(7, -1), 30000));
		return untilPlayersTurn();
	}

	// Opens the weapon grid and arms the weapon of that cell.
	static void arm(int weapon)
	{
		settle();
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue("the weapon grid opens", Phone.waitFor(() -> in(7, 4), 2000));
		// The grid is six cells wide, so weapon 8 is one row down and two cells to the right.
		for (int i = 0; i < weapon / 6; i++)
		{
			Phone.press(Phone.DOWN);
		}
		for (int i = 0; i < weapon % 6; i++)
		{
			Phone.press(Phone.RIGHT);
		}
		assertEquals(weapon, state("weaponCursor"));
		Phone.press(Phone.FIRE);
		// A first-time hint may come up after the choice, and fire closes it. A grid that is still
		// open is closed with the right soft key.
		if (in(7, 7))
		{
			Phone.press(Phone.FIRE);
		}
		if (in(7, 4))
		{
			Phone.press(Phone.SOFT_RIGHT);
		}
		assertTrue("armed", Phone.waitFor(() -> in(7, 2), 2000));
		// stats[15] holds the armed weapon.
		assertEquals(weapon, player().stats[15]);
	}

	// Waits for the shot's aftermath to end and the unit to get its turn back.
	static void settle()
	{
		assertTrue("the shot settles", Phone.waitFor(() ->
		{
			if (in(7, 7))
			{
				Phone.press(Phone.FIRE);
			}
			return in(7, 2);
		}, 15000));
	}

	// Waits for a unit of the team to get the turn, closing the messages on the way.
	static boolean turnOf(int team, long ms)
	{
		return Phone.waitFor(() ->
		{
			if (in(7, 7))
			{
				Phone.press(Phone.FIRE);
			}
			return team() == team && in(7, 2);
		}, ms);
	}

	// Closes the messages that come up for a while.
	static void closeMessages(long ms)
	{
		Phone.waitFor(() ->
		{
			if (in(7, 7))
			{
				Phone.press(Phone.FIRE);
			}
			return false;
		}, ms);
	}

	// Walks the unit left (-1) or right (1) until the condition holds, jumping forward where it
	// stops.
	static boolean walk(Actor unit, int dir, java.util.function.BooleanSupplier until, long ms)
	{
		int key = dir > 0 ? Phone.RIGHT : Phone.LEFT;
		long end = System.currentTimeMillis() + ms;
		Phone.start().keyPressed(key);
		int x = unit.posX;
		long moved = System.currentTimeMillis();
		while (!until.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Phone.pause(50);
			if (unit.posX != x)
			{
				x = unit.posX;
				moved = System.currentTimeMillis();
			}
			else if (System.currentTimeMillis() - moved > 500)
			{
				Phone.start().keyReleased(key);
				Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM3);
				Phone.pause(600);
				Phone.start().keyPressed(key);
				// Reset so that the next jump waits another 500 ms without progress.
				moved = System.currentTimeMillis();
			}
		}
		Phone.start().keyReleased(key);
		return until.getAsBoolean();
	}

	// Moves the sight to within 3 pixels of the point with the arrow keys.
	static void sight(int x, int y)
	{
		for (int axis = 0; axis < 2; axis++)
		{
			// At most 40 presses per axis, so a sight that cannot get closer does not loop
			// forever.
			for (int step = 0; step < 40; step++)
			{
				int d = axis == 0 ? x - state("sightX") : y - state("sightY");
				// Within 3 pixels counts as arrived, so a press that overshoots does not send the
				// sight back and forth.
				if (Math.abs(d) < 4)
				{
					break;
				}
				int key = axis == 0 ? (d > 0 ? Phone.RIGHT : Phone.LEFT) : (d > 0 ? Phone.DOWN : Phone.UP);
				Phone.start().keyPressed(key);
				// Long presses cover far distances and short ones close in.
				Phone.pause(Math.abs(d) > 40 ? 150 : 30);
				Phone.start().keyReleased(key);
				Phone.pause(80);
			}
		}
	}
}
