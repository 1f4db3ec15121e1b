package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests run in name order on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackdropTest
{
	@Test
	public void iconsOfTheSoftKeysFollowTheMenu() throws Exception
	{
		Menus.prompt();
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.waitFor(() -> Menus.leftIcon() == Menus.EXIT, 2000));
		assertEquals(Menus.YES, Menus.rightIcon());
		// options
		Menus.choose(31);
		assertTrue(Phone.waitFor(() -> Menus.leftIcon() == Menus.BACK, 2000));
	}

	@Test
	public void levelMenuMarksLockedAndSolvedLevels() throws Exception
	{
		Menus.mainMenu();
		// play, campaign, chapter 1, then down to its last level
		Menus.choose(21);
		Menus.choose(25);
		Menus.choose(82);
		Menus.moveTo(14);
		assertTrue("levels 5 and 6 are locked", Phone.waitFor(() -> marks(Menus.LOCK) == 2, 2000));
		assertEquals(0, marks(Menus.YES));
		// the progress a won level 3 and 4 leave
		java.lang.reflect.Field progress = GameCanvas.class.getDeclaredField("activeMask");
		progress.setAccessible(true);
		// Bit 0 is level 1, so 0b1100 sets bits 2 and 3: levels 3 and 4 are won.
		progress.setInt(null, 0b1100);
		assertTrue("levels 3 and 4 are solved", Phone.waitFor(() -> marks(Menus.YES) == 2, 2000));
		assertEquals(2, marks(Menus.LOCK));
	}

	// The marks of the level rows, counted down the column where drawLevelMark puts them.
	private static int marks(int colour)
	{
		int count = 0;
		boolean inside = false;
		// Counts runs of the colour rather than pixels, so a mark several pixels tall counts once.
		for (int y = 20; y < 130; y++)
		{
			boolean here = Phone.pixel(165, y) == colour;
			if (here && !inside)
			{
				count++;
			}
			inside = here;
		}
		return count;
	}
}
