/*
 * Fires weapons on the training battle started by the first test and checks their effects through
 * world state: solid terrain, unit health, queued damage in params[9] and live entities. Names fix
 * the order, so the a, b and c tests run first and the rules tests after them. Entity slots below
 * spawnPending flagged 1 are live. Positions are 16.16 fixed point, so >> 16 gives pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Weapons on the training ground, whose map and units are fixed and whose turn never passes:
 * targets, firing, and the rules of blasts, fuses and the water.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponTest
{
	@Test
	public void aAnAirStrikeFallsOnThePointChosenWithTheSight() throws Exception
	{
		Battle.training();
		Battle.arm(5);
		Phone.press(Phone.FIRE);
		assertTrue("fire opens the sight", Phone.waitFor(() -> Battle.in(7, 3), 2000));
		Battle.hold(Phone.RIGHT, 600);
		int x = Battle.state("sightX");
		// The surface under the sight is taken before confirming, so the crater check two pixels
		// below it tests ground that was there.
		int surface = ground(x);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Battle.in(7, 2), 2000));
		assertEquals(x, Actor.targetX);
		assertEquals(4, Battle.player().action);
		Phone.press(Phone.FIRE);
		assertTrue("the bombs fall", Phone.waitFor(() -> Battle.in(7, 5), 2000));
		assertTrue("they blow a crater at the point", Phone.waitFor(() -> !Battle.solid(x, surface + 2), 8000));
		Battle.settle();
	}

	@Test
	public void bLightningStrikesTheUnitChosenWithLeftAndRight() throws Exception
	{
		Battle.arm(10);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Battle.in(7, 3), 2000));
		Phone.press(Phone.FIRE);
		assertTrue("the nearest unit to the right is chosen", Phone.waitFor(() -> Battle.in(7, 13), 2000));
		Actor[] units = Battle.units();
		// units[1] is the first choice. One press right moves to units[2], whose health is then
		// watched against units[1]'s.
		assertEquals(units[1], Actor.chosen);
		Phone.press(Phone.RIGHT);
		assertEquals(units[2], Actor.chosen);
		int health = units[2].health;
		int other = units[1].health;
		Phone.press(Phone.FIRE);
		assertTrue("the chosen unit is hurt", Phone.waitFor(() -> units[2].health < health, 8000));
		assertEquals("the other is not", other, units[1].health);
		Battle.settle();
	}

	@Test
	public void cAShotChargedAndFiredCarvesACraterAndThrowsTheUnitsInIt() throws Exception
	{
		Actor unit = Battle.player();
		Battle.arm(0);
		// Pressing down until params[5] is 0 aims the shot at the unit's feet, where the next
		// assertions look.
		while (unit.params[5] > 0)
		{
			Phone.press(Phone.DOWN);
		}
		int x = unit.posX >> 16;
		int y = unit.posY >> 16;
		assertTrue(Battle.solid(x, y + 2));
		Battle.hold(Phone.FIRE, 400);
		assertTrue("the shot hits the ground at the unit's feet", Phone.waitFor(() -> !Battle.solid(x, y + 2), 3000));
		// Either the shaking flag or a running shake step counts, since the shake may be over by
		// the time this is read.
		assertTrue("the view shakes", (Boolean) Menus.field("shaking") || Battle.state("shakeStep") > 0);
		assertTrue("the unit is thrown", unit.action == 11 || unit.posY >> 16 != y);
		assertTrue("its damage waits in the queue", unit.params[9] > 0 || unit.health < 100);
		Battle.settle();
		assertTrue("and is taken from its health", unit.health < 100 && unit.params[9] == 0);
	}

	@Test
	public void rulesABlastHurtsMostAtItsCentreNothingPastItsRadiusAndPushesAway() throws Exception
	{
		Actor target = Battle.units()[2];
		int[] damage = new int[3];
		// Blasts go off 0, 16 and 40 pixels left of the target, shifted into 16.16 before
		// subtracting from posX. The 16-pixel blast hurts the target, so its push is checked there
		// as moving right.
		int[] distance = {0, 16, 40};
		for (int i = 0; i < 3; i++)
		{
			Phone.waitFor(() -> target.rank() == 255, 3000);
			// Clearing the queue before each blast leaves in params[9] only that blast's damage;
			// clearing it after the loop keeps test damage from being applied.
			target.params[9] = 0;
			Actor.explode(0, target.posX - (distance[i] << 16), target.centerY(), null);
			damage[i] = target.params[9];
			if (i == 1)
			{
				assertTrue("pushed away from the blast", target.velocityX > 0);
			}
		}
		target.params[9] = 0;
		assertEquals("full damage at the centre", 30, damage[0]);
		assertTrue("less toward the edge", damage[1] > 0 && damage[1] < damage[0]);
		assertEquals("none past the radius", 0, damage[2]);
	}

	@Test
	public void rulesAGrenadeGoesOffWhenItsFuseEnds() throws Exception
	{
		Battle.settle();
		Battle.arm(1);
		Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM7);
		assertEquals("key 7 sets a one second fuse", 1, GameCanvas.fuseSeconds);
		Battle.hold(Phone.FIRE, 200);
		long thrown = System.currentTimeMillis();
		Actor grenade = shot(Actor.GRENADE);
		assertTrue(Phone.waitFor(() -> (grenade.flags & 24) != 0, 5000));
		long fuse = System.currentTimeMillis() - thrown;
		// Key 7 gives a one-second fuse. The 700 to 2500 ms window allows for the fire hold and
		// frame timing around it.
		assertTrue("went off after about its fuse: " + fuse, fuse > 700 && fuse < 2500);
		Battle.settle();
	}

	@Test
	public void rulesAShotIntoTheWaterIsLostWithoutABlast() throws Exception
	{
		Actor shell = GameCanvas.allocSprite(Actor.SHELL);
		int water = Battle.state("waterLevel");
		shell.init(Actor.SHELL, 8 << 16, (water - 2) << 16);
		shell.velocityY = 2 << 16;
		assertTrue(Phone.waitFor(() -> (shell.flags & 24) != 0, 2000));
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			Actor a = GameCanvas.entityList[i];
			assertFalse("no flash", GameCanvas.entityFlags[i] == 1 && a.type == Actor.BLAST && (a.posX >> 16) < 20);
		}
	}

	private static int ground(int x)
	{
		int y = 0;
		// Scans down from the top row. A column with no solid pixel returns 256.
		while (y < 256 && !Battle.solid(x, y))
		{
			y++;
		}
		return y;
	}

	private static Actor shot(int type)
	{
		for (int i = 0; i < GameCanvas.spawnPending; i++)
		{
			if (GameCanvas.entityFlags[i] == 1 && GameCanvas.entityList[i].type == type)
			{
				return GameCanvas.entityList[i];
			}
		}
		throw new AssertionError("no shot of type " + type);
	}
}
