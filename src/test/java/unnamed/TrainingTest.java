/*
 * Drives the training ground through the simulated phone. Test a starts the training battle and
 * every later test reuses it, which is why NAME_ASCENDING fixes the a-to-d order. Tests b and c
 * reach the pause menu's tools by key presses and read the results back through Battle and Actor.
 * Test d presets the achievement bits by reflection so that a single shot completes the set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The training ground: every weapon without end, and the three tools of its pause menu, and the
 * achievement for using all 27 weapons there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest
{
	@Test
	public void aEveryWeaponIsUnlimited() throws Exception
	{
		Battle.training();
		assertTrue((Boolean) Battle.field("trainingMode"));
		// Only row 0 of weaponStock is checked, and every entry must be -1.
		for (int stock : ((int[][]) Battle.field("weaponStock"))[0])
		{
			assertEquals(-1, stock);
		}
	}

	@Test
	public void bATargetIsPlacedAtTheCursorAndCleared() throws Exception
	{
		pause();
		Menus.choose(15);
		assertTrue("the cursor mode", Phone.waitFor(() -> Battle.in(18, -1), 2000));
		assertTrue("the crosshair at the cursor", Phone.waitFor(() ->
		{
			// The sight is in world coordinates, so subtracting the view origin gives the screen
			// pixel; either of two colours counts as the crosshair.
			int colour = Phone.pixel(Battle.state("sightX") - Battle.state("viewX"), Battle.state("sightY") - Battle.state("viewY"));
			return colour == 0xFFFFFF || colour == 0xFF4040;
		}, 2000));
		Battle.hold(Phone.UP, 300);
		Phone.press(Phone.FIRE);
		assertEquals(1, Actor.dummyCount);
		assertTrue("a target stands in the pool", count(Actor.TARGET) == 1);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(() -> Battle.in(7, -1), 2000));
		pause();
		Menus.choose(16);
		// Clearing returns to state 7 without a further key, while placing needed the right soft
		// key to get back.
		assertTrue(Phone.waitFor(() -> Battle.in(7, -1), 2000));
		assertEquals(0, Actor.dummyCount);
		assertEquals(0, count(Actor.TARGET));
	}

	@Test
	public void cTheWindIsSetWithLeftAndRight() throws Exception
	{
		pause();
		Menus.choose(17);
		assertTrue("the wind screen", Phone.waitFor(() -> Battle.in(19, -1) && Actor.windScreenShown, 2000));
		int wind = Battle.state("windSpeed");
		// Left when the wind is positive, right otherwise, so the step always goes toward or past
		// zero.
		Phone.press(wind > 0 ? Phone.LEFT : Phone.RIGHT);
		int set = Battle.state("windSpeed");
		assertNotEquals(wind, set);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(() -> Battle.in(7, -1), 2000));
		assertEquals("kept", set, Battle.state("windSpeed"));
	}

	@Test
	public void dUsingTheLastOfThe27WeaponsEarnsItsAchievement() throws Exception
	{
		Battle.untilPlayersTurn();
		java.lang.reflect.Field bits = GameCanvas.class.getDeclaredField("bonusBits");
		bits.setAccessible(true);
		// every weapon but the bazooka used already
		bits.setLong(null, (1L << 27) - 2);
		Battle.arm(0);
		Battle.hold(Phone.FIRE, 300);
		assertTrue("the achievement's card", Phone.waitFor(() -> Battle.in(15, -1), 5000));
		assertTrue(Screen.shows("Gunsmith", 0x0484E4));
		Phone.press(Phone.FIRE);
		assertTrue("back to the training ground", Phone.waitFor(() -> Battle.in(7, -1), 3000));
	}

	private static void pause()
	{
		Battle.settle();
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("the pause menu", Phone.waitFor(() -> Battle.in(5, -1) && Battle.state("currentMenu") == 6, 2000));
	}

	private static int count(int type)
	{
		int n = 0;
		// Counts live entities of a type: only slots below spawnPending are scanned, and only
		// those flagged 1.
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			if (GameCanvas.entityFlags[i] == 1 && GameCanvas.entityList[i].type == type)
			{
				n++;
			}
		}
		return n;
	}
}
