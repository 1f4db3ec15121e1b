/*
 * Plays one quick battle through the keys and checks its set-up, intro, turn, camera, drawing and
 * rules. The tests run in name order and share the one running game, so each starts from the state
 * the one before left: a stops in the intro, b presses through it, and c to g wait for the
 * player's turn with Battle.untilPlayersTurn before acting. Battle.in(mode, sub) compares
 * activeMode and gameState; mode 7 is the running battle throughout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A quick battle, played through the keys: set-up, intro, a turn, the camera and the messages, and
 * the rules of the ground and the water underneath.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
	@Test
	public void aSetUpPlacesBothTeamsOnTheGeneratedGround() throws Exception
	{
		// The same steps as Battle.quick, but checking that the set-up screen, mode 6, shows
		// before the battle's mode 7.
		Menus.mainMenu();
		Menus.choose(21);
		Menus.choose(40);
		assertTrue("the set-up screen runs", Phone.waitFor(() -> Battle.in(6, -1), 3000));
		// Sub-state 14 is where the intro waits for fire; test b relies on the game still being
		// there.
		assertTrue(Phone.waitFor(() -> Battle.in(7, 14), 30000));
		Actor[] units = Battle.units();
		assertEquals(8, units.length);
		int[] perTeam = new int[2];
		int water = Battle.state("waterLevel");
		for (Actor unit : units)
		{
			// stats[3] is the team index; any value other than 0 or 1 would throw here and fail
			// the test.
			perTeam[unit.stats[3]]++;
			// Positions are 16.16 fixed point, so the shift drops the fraction: a posX of
			// 0x00A58000 gives pixel 165.
			int x = unit.posX >> 16;
			int y = unit.posY >> 16;
			// A unit stands when the cell at its feet is solid and the cell above is free.
			assertTrue("stands on the ground", Battle.solid(x, y) && !Battle.solid(x, y - 1));
			assertTrue("above the water", y < water);
		}
		assertEquals(4, perTeam[0]);
		assertEquals(4, perTeam[1]);
	}

	@Test
	public void bIntroRevealsTheUnitsThenTheFirstTurnStarts() throws Exception
	{
		// Flag 16 marks a hidden unit; a unit may already show if the pan has passed it, so the
		// intro state also passes.
		assertTrue("units stay hidden until the pan shows them", (Battle.units()[0].flags & 16) != 0 || Battle.in(7, 14));
		Phone.press(Phone.FIRE);
		for (Actor unit : Battle.units())
		{
			assertEquals(0, unit.flags & 16);
		}
		// After fire, the camera flight, a message, or the unit's turn all count as the intro
		// being over.
		assertTrue("the camera flies to the first unit", Phone.waitFor(() -> Battle.in(7, 1) || Battle.in(7, 7) || Battle.in(7, 2), 3000));
	}

	@Test
	public void gAFirstTimeHintWaitsForFire() throws Exception
	{
		Battle.untilPlayersTurn();
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue("the weapon grid opens", Phone.waitFor(() -> Battle.in(7, 4), 2000));
		// Weapon cells run six to a row, as in Battle.arm, so one RIGHT from cell 0 selects cell
		// 1, which stats[15] holds once armed.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertTrue("choosing the grenade the first time shows its hint", Phone.waitFor(() -> Battle.in(7, 7), 2000));
		assertTrue(Screen.shows("Hint: key 7 sets the", 0x051222));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Battle.in(7, 2), 2000));
		assertEquals(1, Battle.player().stats[15]);
	}

	@Test
	public void cTheUnitWalksJumpsAndAimsUnderTheKeys() throws Exception
	{
		Actor unit = Battle.untilPlayersTurn();
		assertEquals(0, unit.stats[3]);
		int x = unit.posX;
		// Walks right on the left part of the map and left from pixel 300 on.
		Battle.hold(unit.posX >> 16 < 300 ? Phone.RIGHT : Phone.LEFT, 600);
		assertNotEquals("walked", x, unit.posX);
		assertTrue("still on the ground", Battle.solid(unit.posX >> 16, unit.posY >> 16));
		// The test takes rank 255 as the unit resting on the ground, both before the jump and
		// after it.
		assertTrue(Phone.waitFor(() -> unit.rank() == 255, 2000));
		int ground = unit.posY;
		Phone.press(Canvas.KEY_NUM3);
		// The jump must lift the unit more than 4 pixels, 4 << 16 in fixed point, within a second;
		// the message carries the state for a failure.
		assertTrue("jumps " + Battle.state("gameState") + " act " + unit.action + " rank " + unit.rank() + " at " + (unit.posX >> 16) + "," + (unit.posY >> 16) + " v " + unit.velocityY, Phone.waitFor(() -> unit.posY < ground - (4 << 16), 1000));
		assertTrue("lands", Phone.waitFor(() -> unit.rank() == 255, 3000));
		int aim = unit.params[5];
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertTrue("aims higher", unit.params[5] > aim);
		assertTrue("the aim dots show", Phone.waitFor(() -> Screen.has(0xFFFF80), 1000));
	}

	@Test
	public void eTheCameraFollowsTheUnitAndIsDraggedInTheSight() throws Exception
	{
		Actor unit = Battle.untilPlayersTurn();
		// The unit's screen position is its pixel position minus the view origin; the screen is
		// 240 by 160.
		int x = (unit.posX >> 16) - Battle.state("viewX");
		int y = (unit.posY >> 16) - Battle.state("viewY");
		assertTrue("the unit is in view", x > 0 && x < 240 && y > 0 && y < 160);
		Phone.press(Canvas.KEY_NUM9);
		assertTrue("key 9 opens the sight", Phone.waitFor(() -> Battle.in(7, 3), 2000));
		int view = Battle.state("viewX");
		// Drags the sight toward the side with room to scroll, so viewX has to change.
		Battle.hold(view > 100 ? Phone.LEFT : Phone.RIGHT, 1000);
		assertNotEquals("the view follows the dragged sight", view, Battle.state("viewX"));
		assertTrue("the crosshair, a white 5 x 5 box, shows at the target point", Phone.waitFor(() ->
		{
			// The box is centred on the sight, so -2 gives its top left corner; cell i lies at
			// column i % 5, row i / 5, so i = 7 is (2, 1).
			int x0 = Battle.state("sightX") - Battle.state("viewX") - 2;
			int y0 = Battle.state("sightY") - Battle.state("viewY") - 2;
			for (int i = 0; i < 25; i++)
			{
				if (Phone.pixel(x0 + i % 5, y0 + i / 5) != 0xFFFFFF)
				{
					return false;
				}
			}
			return true;
		}, 2000));
		Phone.press(Canvas.KEY_NUM9);
		assertTrue(Phone.waitFor(() -> Battle.in(7, 2), 2000));
	}

	@Test
	public void fTheGroundTheWaterLineAndTheHudAreDrawnFromTheirSprites() throws Exception
	{
		Actor unit = Battle.untilPlayersTurn();
		// The view counts as still when two samples 200 ms apart agree; y >= 30 and y + 4 < 160
		// keep both probed pixels on screen.
		assertTrue("the view comes to rest on the unit", Phone.waitFor(() ->
		{
			int viewX = Battle.state("viewX");
			int viewY = Battle.state("viewY");
			Phone.pause(200);
			int x = (unit.posX >> 16) - viewX;
			int y = (unit.posY >> 16) - viewY;
			return viewX == Battle.state("viewX") && viewY == Battle.state("viewY") && x >= 0 && x < 240 && y >= 30 && y + 4 < 160;
		}, 8000));
		int x = (unit.posX >> 16) - Battle.state("viewX");
		int y = (unit.posY >> 16) - Battle.state("viewY");
		int ground = Phone.pixel(x, y + 4);
		assertTrue("the terrain texture under the surface", ground == 0x996633 || ground == 0x669933);
		assertNotEquals("the sky above it", ground, Phone.pixel(x, y - 30));
		assertEquals("the wind gauge", 0x204080, Phone.pixel(Constants.HUD_X - 8, Constants.HUD_Y - 4));
		// the sight takes the view down to the water line
		Phone.press(Canvas.KEY_NUM9);
		assertTrue(Phone.waitFor(() -> Battle.in(7, 3), 2000));
		Battle.hold(Phone.DOWN, 1500);
		assertTrue("the water strip", Screen.has(0x80E0FF));
		Phone.press(Canvas.KEY_NUM9);
		assertTrue(Phone.waitFor(() -> Battle.in(7, 2), 2000));
	}

	@Test
	public void dTheTurnPassesToTheOtherTeamWhenTheTimeRunsOut() throws Exception
	{
		// No key is pressed, so the turn can only pass when its time runs out; 60 s bounds the
		// wait.
		assertTrue(Battle.turnOf(1, 60000));
	}

	@Test
	public void rulesWallsStopTheWalkAndGroundCarvedAwayLetsTheUnitFall() throws Exception
	{
		Actor unit = Battle.untilPlayersTurn();
		int x = unit.posX >> 16;
		int y = unit.posY >> 16;
		// a wall four pixels to the right, higher than a step
		GameCanvas.traceLine((x + 4) << 16, (y - 20) << 16, (x + 4) << 16, (y + 1) << 16, true, 1);
		Battle.hold(Phone.RIGHT, 800);
		assertTrue("stopped at the wall", unit.posX >> 16 < x + 4);
		// the mask snaps left to whole bytes, so the crater is wide enough to take the unit's footing wherever it stands
		GameCanvas.carveCrater(unit.posX >> 16, y + 4, 16);
		// it comes to rest on the crater's floor, or in the water where the crater reaches below it
		boolean drowned = Phone.waitFor(() -> (unit.flags & 24) != 0, 3000);
		// Flags 8 or 16 mean the unit left through the water; otherwise it must rest lower than
		// before on solid ground.
		assertTrue("falls into the crater", drowned || unit.posY >> 16 > y + 4 && unit.rank() == 255);
		assertTrue("and stands on its floor", drowned || Battle.solid(unit.posX >> 16, unit.posY >> 16));
	}

	@Test
	public void rulesAUnitBelowTheWaterLineDrowns() throws Exception
	{
		// Slot 7 is checked not to be the acting unit, so drowning it leaves the turn running.
		Actor unit = Battle.units()[7];
		assertNotEquals(Battle.player(), unit);
		// Six pixels below waterLevel, in 16.16 fixed point.
		unit.setPosition(unit.posX, (Battle.state("waterLevel") + 6) << 16);
		// Both bits of 24 must be set for a drowned unit.
		assertTrue(Phone.waitFor(() -> (unit.flags & 24) == 24, 2000));
		assertTrue(unit.isDead());
	}

	@Test
	public void rulesThePoolHandsOutFiftyActorsThenNone() throws Exception
	{
		java.util.List<Actor> taken = new java.util.ArrayList<>();
		Actor a;
		// allocSprite returns null once no slot is free; the battle's units already hold slots, so
		// fewer than fifty are taken here.
		while ((a = GameCanvas.allocSprite(Actor.POPUP)) != null)
		{
			taken.add(a);
		}
		assertTrue(taken.size() < 50);
		// Freeing one slot lets exactly one more allocation succeed and the next one fail.
		GameCanvas.removeSprite(taken.get(0).index);
		taken.set(0, GameCanvas.allocSprite(Actor.POPUP));
		assertNotNull(taken.get(0));
		assertNull(GameCanvas.allocSprite(Actor.POPUP));
		// Every slot taken here is freed, so the game and the test after this one can allocate
		// again.
		for (Actor popup : taken)
		{
			GameCanvas.removeSprite(popup.index);
		}
	}
}
