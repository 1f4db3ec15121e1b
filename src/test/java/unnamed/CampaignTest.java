package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign's first level against the CPU, played to a loss and retried, then played to a win
 * with its rewards and achievement.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest
{
	/**
	 * Tests a to d run in name order on one campaign battle, each going on from where the one
	 * before stopped.
	 */
	@Test
	public void aChaptersAndLevelsOpenInTurnAndALevelStartsFromItsRecord() throws Exception
	{
		Menus.mainMenu();
		Menus.choose(21);
		Menus.choose(25);
		assertTrue(Screen.shows("Green Hills", Screen.MENU));
		Menus.choose(83);
		assertTrue("the second chapter is locked", Screen.shows("To open it, win four levels of", Screen.MENU));
		Phone.press(Phone.SOFT_LEFT);
		Menus.choose(82);
		assertTrue(Screen.shows("Level 1", Screen.MENU));
		Menus.choose(9);
		assertTrue("the level's battle", Phone.waitFor(() -> Battle.in(7, -1), 30000));
		assertEquals("a campaign battle", 1, Battle.state("gameMode"));
		Actor[] units = Battle.units();
		int[] perTeam = new int[2];
		for (Actor unit : units)
		{
			perTeam[unit.stats[3]]++;
			// Team 0 starts with 100 health and team 1 with 60.
			assertEquals("health from the level's record", unit.stats[3] == 0 ? 100 : 60, unit.health);
		}
		assertEquals(3, perTeam[0]);
		assertEquals(2, perTeam[1]);
		assertTrue("the intro stops at the first enemy unit", Phone.waitFor(() -> (Boolean) Battle.field("canContinue"), 30000));
		assertEquals("its card's bars", 0x051222, Phone.pixel(1, 1));
		Phone.press(Phone.FIRE);
		assertTrue("fire goes on", Phone.waitFor(() -> !(Boolean) Battle.field("canContinue"), 2000));
	}

	@Test
	public void bTheCpuAimsAtAnEnemyAndFiresWithinItsTurn() throws Exception
	{
		assertTrue("the CPU's turn", Battle.turnOf(1, 90000));
		Actor cpu = Battle.player();
		// 0 marks a unit the CPU controls.
		assertEquals(0, cpu.stats[12]);
		// actionsUsed rises above 0 once the unit has fired.
		assertTrue("it fires", Phone.waitFor(() -> Battle.state("actionsUsed") > 0, 45000));
		assertEquals(cpu, Battle.field("lastPlayer"));
	}

	@Test
	public void cLosingEveryUnitLosesTheLevelAndItIsRetried() throws Exception
	{
		while (!Battle.in(9, -1))
		{
			assertTrue(untilOurTurnOrTheEnd(90000));
			if (Battle.in(9, -1))
			{
				break;
			}
			// A lost enemy unit could let the level end in a win instead of the loss this test
			// needs.
			if (lost(1) > 0)
			{
				// the CPU has hurt itself
				restart();
				continue;
			}
			// a unit walks into the sea by the nearer shore, jumping out of craters on the way
			Actor unit = Battle.player();
			int dir = unit.posX >> 16 < Battle.state("mapWidth") / 2 ? -1 : 1;
			// Stops once the unit is in the water or the turn has passed.
			Battle.walk(unit, dir, () -> (unit.flags & 24) != 0 || !Battle.in(7, 2), 40000);
			Battle.closeMessages(3000);
		}
		// Either the defeat screen shows or team 1 is recorded as the winner.
		assertTrue(Screen.shows("Defeat", 0x051222) || Battle.state("winningTeam") == 1);
		Phone.press(Phone.FIRE);
		assertTrue("the level starts again", Phone.waitFor(() -> Battle.in(6, -1) || Battle.in(7, -1), 5000));
		assertTrue(Phone.waitFor(() -> Battle.in(7, -1), 30000));
	}

	// Closes the messages and the intro until a unit of the player's team may act or the battle ends.
	private static boolean untilOurTurnOrTheEnd(long ms)
	{
		return Phone.waitFor(() ->
		{
			if (Battle.in(7, 7) || Battle.in(7, 14) || Battle.in(7, 15))
			{
				Phone.press(Phone.FIRE);
			}
			// && binds before ||: the battle is over, or team 0 holds the turn in state 2.
			return Battle.in(9, -1) || Battle.in(7, 2) && Battle.team() == 0;
		}, ms);
	}

	// The team's units that are dead or gone.
	private static int lost(int team)
	{
		int lost = 0;
		for (Actor unit : Battle.units())
		{
			if (unit.stats[3] == team && (unit.isDead() || (unit.flags & 24) != 0))
			{
				lost++;
			}
		}
		return lost;
	}

	// Restarts the battle from the pause menu.
	private static void restart() throws Exception
	{
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("the pause menu", Phone.waitFor(() -> Battle.in(5, -1), 2000));
		Menus.choose(38);
		// The yes icon on the right asks for confirmation.
		assertTrue(Phone.waitFor(() -> Menus.rightIcon() == Menus.YES, 2000));
		Phone.press(Phone.SOFT_RIGHT);
		// Every unit being back shows that the battle was started again, not resumed.
		assertTrue("the battle starts again", Phone.waitFor(() -> Battle.in(7, -1) && lost(0) + lost(1) == 0, 30000));
	}

	@Test
	public void dWinningTheLevelGivesItsRewardsAndItsAchievement() throws Exception
	{
		while (!Battle.in(9, -1))
		{
			assertTrue(untilOurTurnOrTheEnd(120000));
			if (Battle.in(9, -1))
			{
				break;
			}
			// With more than one of the three units lost, the battle is played again rather than
			// risked.
			if (lost(0) > 1)
			{
				// the CPU is winning: the battle is played again
				restart();
				continue;
			}
			// the player's unit goes near the nearest enemy and fires the sniper shot at it
			Actor unit = Battle.player();
			Actor enemy = null;
			for (Actor other : Battle.units())
			{
				if (other.stats[3] == 1 && !other.isDead() && (other.flags & 24) == 0
						&& (enemy == null || Math.abs(other.posX - unit.posX) < Math.abs(enemy.posX - unit.posX)))
				{
					enemy = other;
				}
			}
			Actor target = enemy;
			int dir = target.posX > unit.posX ? 1 : -1;
			// 100 << 16 is 100 pixels.
			Battle.walk(unit, dir, () -> Math.abs(target.posX - unit.posX) < 100 << 16 || !Battle.in(7, 2), 15000);
			// The turn may have passed during the walk.
			if (!Battle.in(7, 2))
			{
				continue;
			}
			Phone.press(Canvas.KEY_NUM9);
			if (!Phone.waitFor(() -> Battle.in(7, 3), 2000))
			{
				continue;
			}
			// the shot stops at the sight, so the sight goes a little past the enemy's middle
			Battle.sight((target.posX >> 16) + dir * 4, (target.posY >> 16) - 6);
			Phone.press(Phone.FIRE);
			Phone.waitFor(() -> Battle.team() != 0 || Battle.in(9, -1), 30000);
		}
		assertEquals("won", 0, Battle.state("winningTeam"));
		// Slot 4 of startingStock counts the dynamite.
		assertEquals("the level's first reward: its two sticks of dynamite", 2, ((int[]) Battle.field("startingStock"))[4]);
		assertTrue("level 1 is won", ((Integer) Battle.field("activeMask") & 1) != 0);
		Phone.press(Phone.FIRE);
		assertTrue("the achievements of this battle", Phone.waitFor(() -> Battle.in(14, -1), 3000));
		assertTrue(Screen.shows("First win", Screen.MENU));
		Phone.press(Phone.FIRE);
		// State 4 is the menus, and menu 19 lists the chapter's levels.
		assertTrue("back to the chapter's levels", Phone.waitFor(() -> Battle.in(4, -1) && Battle.state("currentMenu") == 19, 3000));
	}
}
