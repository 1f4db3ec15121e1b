/*
 * Plays a quick battle in two steps, which run in name order. The first checks the weapon grid's
 * cell text, stock count and one use per turn. The second lets a shot kill the player's unit and
 * follows the queued damage until the unit becomes a grave and the turn passes on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A quick battle's weapon grid, its stock and its uses a turn, and a shot's damage to the end of
 * the turn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShotTest
{
	@Test
	public void aTheGridShowsTheStockAndArmsTheWeaponOncePerTurn() throws Exception
	{
		Battle.quick();
		Actor unit = Battle.untilPlayersTurn();
		// The later checks read this same array again, expecting the game's updates to show in it.
		int[] stock = ((int[][]) Menus.field("weaponStock"))[0];
		assertEquals("punches in stock", 2, stock[2]);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(() -> Battle.in(7, 4), 2000));
		Phone.press(Phone.RIGHT);
		// Two RIGHT presses reach the third cell, index 2, the one whose stock is checked above.
		Phone.press(Phone.RIGHT);
		assertTrue("the cell's name and count", Screen.shows("Punch x2", 0x054F77));
		assertTrue("the cells' weapon icons", Screen.has(0xFFA040));
		Phone.press(Phone.FIRE);
		// A second FIRE is pressed only if that state appears.
		if (Battle.in(7, 7))
		{
			Phone.press(Phone.FIRE);
		}
		assertTrue(Phone.waitFor(() -> Battle.in(7, 2), 2000));
		assertEquals(2, unit.stats[15]);
		Phone.press(Phone.FIRE);
		assertTrue("the punch is used", Phone.waitFor(() -> Battle.state("actionsUsed") == 1, 2000));
		assertEquals("one punch left", 1, stock[2]);
		assertEquals("the bazooka stays unlimited", -1, stock[0]);
		assertEquals("one use a turn", 1, unit.actionLimit());
		Phone.press(Phone.SOFT_RIGHT);
		// Passes only if the grid state is not reached within 1 s.
		assertTrue("no grid after the turn's use", !Phone.waitFor(() -> Battle.in(7, 4), 1000));
	}

	@Test
	public void bDamageIsTakenOnceAllSettlesAndADeadUnitLeavesAGraveAndTheTurn() throws Exception
	{
		assertTrue(Battle.turnOf(1, 60000));
		Actor unit = Battle.untilPlayersTurn();
		unit.health = 10;
		Battle.arm(0);
		// Lowers params[5] one press at a time until it reaches 0.
		while (unit.params[5] > 0)
		{
			Phone.press(Phone.DOWN);
		}
		Battle.hold(Phone.FIRE, 300);
		// params[9] holds the queued damage; health stays at 10 until the queue is emptied.
		assertTrue("the damage is queued", Phone.waitFor(() -> unit.params[9] > 0, 3000));
		assertEquals("and not yet taken", 10, unit.health);
		assertTrue("the retreat time starts", (Boolean) Menus.field("levelComplete"));
		assertTrue("taken once everything settles", Phone.waitFor(() -> unit.params[9] == 0, 10000));
		assertEquals(0, unit.health);
		// Either the top-left bar pixel is drawn in Battle.in(7, 9), or a full redraw is pending.
		assertTrue("the health bars show", Phone.waitFor(() -> Phone.pixel(30, 3) != 0 && Battle.in(7, 9) || (Boolean) Battle.field("fullRedraw"), 5000));
		assertTrue("the dead unit is a grave", Phone.waitFor(() -> unit.action == 15 && unit.layer == 1, 3000));
		assertTrue("the other team's turn follows", Battle.turnOf(1, 15000));
	}
}
