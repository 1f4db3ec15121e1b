/*
 * Drives one running game through four steps that the test methods take in name order, each going
 * on from the screen the one before left. The first browses achievements and returns to a menu.
 * The second sets up a two-player custom battle and hands the turn over. The third pauses that
 * battle, both from its menu and by hiding the canvas, and checks the turn timer. The fourth
 * leaves the battle and exits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The achievements browser, a custom hot-seat battle with its hand-over screen, pause and resume,
 * and leaving the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModeTest
{
	@Test
	public void aAchievementsAreBrowsedOneAtATime() throws Exception
	{
		Menus.mainMenu();
		Menus.choose(28);
		// Menus.choose moves by its argument and enters that entry; the opened screen is awaited
		// through Battle.in before any text is looked for.
		assertTrue(Phone.waitFor(() -> Battle.in(13, -1), 2000));
		assertTrue(Screen.shows("Hill walker", Screen.MENU));
		// Screen.has scans every pixel of the 240 x 160 screen for this exact colour.
		assertTrue("the progress line in its own font's colour", Screen.has(0xC0FFC0));
		Phone.press(Phone.RIGHT);
		assertTrue(Screen.shows("Hill master", Screen.MENU));
		// RIGHT then LEFT must bring back the first entry, so the browser steps one entry each
		// way.
		Phone.press(Phone.LEFT);
		assertTrue(Screen.shows("Hill walker", Screen.MENU));
		Phone.press(Phone.SOFT_LEFT);
		// Soft-left leaves the browser; both the state and currentMenu 2 must hold together within
		// 2 s.
		assertTrue(Phone.waitFor(() -> Battle.in(4, -1) && Battle.state("currentMenu") == 2, 2000));
	}

	@Test
	public void bCustomBattleValuesCycleAndHotSeatHandsOverBetweenTurns() throws Exception
	{
		Menus.choose(21);
		Menus.choose(41);
		assertTrue("page one of the custom battle", Phone.waitFor(() -> Battle.state("currentMenu") == 24, 2000));
		Menus.moveTo(72);
		assertTrue(Screen.shows("You against one team", Screen.MENU));
		Phone.press(Phone.RIGHT);
		assertTrue("the second enemy's row shows for two enemy teams", Screen.shows("You against two teams", Screen.MENU));
		Phone.press(Phone.RIGHT);
		assertTrue(Screen.shows("Two players", Screen.MENU));
		Phone.press(Phone.FIRE);
		assertTrue("page two", Phone.waitFor(() -> Battle.state("currentMenu") == 25, 2000));
		Phone.press(Phone.FIRE);
		// Up to 30 s, since the battle loads before the state is reached.
		assertTrue("the battle starts", Phone.waitFor(() -> Battle.in(7, -1), 30000));
		assertEquals(58, Battle.state("hotSeatMode"));
		Actor first = Battle.untilPlayersTurn();
		// Kept so that the unit after the hand-over can be shown to differ in stats[3].
		int team = first.stats[3];
		Battle.arm(2);
		Phone.press(Phone.FIRE);
		// Polls for up to 20 s, pressing FIRE again while Battle.in(7, 7) holds, until
		// Battle.in(7, 15) is reached. Each press takes 180 ms, which spaces the presses out.
		assertTrue("the next player's hand-over screen", Phone.waitFor(() ->
		{
			if (Battle.in(7, 7))
			{
				Phone.press(Phone.FIRE);
			}
			return Battle.in(7, 15);
		}, 20000));
		// The hand-over text is looked for on its own background, 0x051222, not on the menu
		// colour.
		assertTrue(Screen.shows("Turn over", 0x051222));
		Phone.press(Phone.FIRE);
		Actor next = Battle.untilPlayersTurn();
		assertTrue("the other player's unit, under the keys too", next.stats[3] != team && next.stats[12] == 1);
	}

	@Test
	public void cPauseHoldsTheTurnTimerAndResumes() throws Exception
	{
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.waitFor(() -> Battle.in(5, -1) && Battle.state("currentMenu") == 6, 2000));
		assertTrue(Screen.shows("Paused", Screen.MENU));
		long left = (Long) Battle.field("nextTurnTimeLeft");
		Phone.pause(2000);
		Menus.choose(22);
		assertTrue(Phone.waitFor(() -> Battle.in(7, 2), 2000));
		Phone.pause(200);
		long after = (Long) Battle.field("nextTurnTimeLeft");
		// Worked case: with left at 20000, after must exceed 19000; had the 2 s pause been
		// counted, after would be near 17800.
		assertTrue("the paused time was not counted: " + left + " then " + after, after > left - 1000);
		// Phone.start returns the canvas already running; hideNotify stands in for an interruption
		// of the application.
		Phone.start().hideNotify();
		assertTrue("an interruption pauses too", Phone.waitFor(() -> Battle.in(5, -1) && Battle.state("currentMenu") == 6, 2000));
		// showNotify alone does not resume: the pause menu's entry must still be chosen.
		Phone.start().showNotify();
		Menus.choose(22);
		assertTrue(Phone.waitFor(() -> Battle.in(7, -1), 2000));
	}

	@Test
	public void dExitAsksAndEndsTheApplication() throws Exception
	{
		Phone.press(Phone.SOFT_LEFT);
		Menus.choose(19);
		Phone.press(Phone.SOFT_RIGHT);
		Menus.mainMenu();
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Screen.shows("Exit the game?", Screen.MENU));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.pause(500);
		// The first 500 ms lets the exit take hold; a frame number that stays the same over the
		// next 500 ms shows the loop no longer runs.
		int frame = GameCanvas.frameNumber;
		Phone.pause(500);
		assertEquals("the game loop has ended", frame, GameCanvas.frameNumber);
	}
}
