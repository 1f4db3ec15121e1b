package unnamed;

import static org.junit.Assert.assertTrue;

/**
 * Reaches and plays battles through the keys, and reads the battle's state.
 */
final class Battle
{
	static int state(String name) throws Exception
	{
		return ((Number) Menus.field(name)).intValue();
	}

	static boolean in(int mode, int sub)
	{
		try
		{
			return state("activeMode") == mode && (sub < 0 || state("gameState") == sub);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	static Actor player() throws Exception
	{
		return (Actor) Menus.field("player");
	}

	static Actor[] units() throws Exception
	{
		Actor[] pool = (Actor[]) Menus.field("entityList");
		int first = state("firstEntity");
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
	static Actor untilPlayersTurn() throws Exception
	{
		assertTrue("the player's unit gets the turn", Phone.waitFor(() ->
		{
			try
			{
				Actor p = player();
				if (in(7, 14) || in(7, 7))
				{
					Phone.press(Phone.FIRE);
				}
				return in(7, 2) && p != null && p.stats[12] == 1 && p.index == state("selectedIndex2");
			}
			catch (Exception e)
			{
				return false;
			}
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

	static boolean solid(int x, int y)
	{
		return GameCanvas.getCollisionCell(x, y) != 0;
	}
}
