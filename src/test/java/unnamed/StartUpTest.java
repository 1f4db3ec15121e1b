/*
 * Walks a first start in order: the language menu and the cosine table, saving the language, the
 * two splash screens and their times, the loading bar and level table, the sound prompt, the main
 * menu's cursor, help and About. Each test goes on from the screen left by the one before, and
 * splashStart links the second test to the third.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A first start as a user makes it, one step after the other.
 * The methods run in name order and each goes on from the screen the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest
{
	// no later than the first splash screen's start
	private static long splashStart;

	private static Object field(String name) throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		// Passing null reads a static field.
		return f.get(null);
	}

	@Test
	public void aFirstStartReadsItsDataAndOpensTheLanguageMenu() throws Exception
	{
		Phone.start();
		assertTrue("title of menu 0", Screen.shows("Language", Screen.MENU));
		assertTrue("language name from /hdr", Screen.shows("English", Screen.MENU));
		// The table is in 16.16 fixed point, indexed by degree: cos 0 = 65536, cos 60 = 0.5 =
		// 32768, cos 90 = 0.
		int[] cos = (int[]) field("lookupTable");
		assertEquals(65536, cos[0]);
		assertEquals(32768, cos[60]);
		assertEquals(0, cos[90]);
	}

	@Test
	public void bChoosingTheLanguageSavesItAndStartsTheSplash() throws Exception
	{
		// Taken before FIRE, so the 5 s check measures no less than the splash really lasted.
		splashStart = System.currentTimeMillis();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Phone.pixel(120, 80) == 0x406080, 2000));
		RecordStore store = RecordStore.openRecordStore("progress", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The record is 354 bytes, and byte 0 holds the chosen language.
		assertEquals(354, record.length);
		assertEquals("language 0 saved", 0, record[0]);
	}

	@Test
	public void cSplashScreensShowInTurnForTheirTimes()
	{
		assertTrue(Phone.waitFor(() -> Phone.pixel(120, 80) == 0x608040, 7000));
		long second = System.currentTimeMillis();
		assertTrue(Phone.waitFor(() -> Phone.pixel(120, 80) == 0x804060, 4000));
		long third = System.currentTimeMillis();
		assertTrue("splash 1 shows 5 s", second - splashStart >= 5000);
		// The 100 ms allowance covers polling every 20 ms, which can take the first time stamp
		// late and the second one early.
		assertTrue("splash 2 shows 3 s", third - second >= 2900);
		assertEquals("black around the image", 0, Phone.pixel(5, 5));
	}

	@Test
	public void dLoadingFillsTheBarAndReadsTheLevelTable() throws Exception
	{
		assertTrue("bar", Phone.waitFor(() -> Phone.pixel(1, 81) == 0x0027D9, 4000));
		assertTrue(Screen.shows("Turn the sound on?", Screen.MENU));
		// Resource 38 holds 18 rows of 19 bytes. The first 3 bytes of each row are skipped, and
		// the next 16 fill row slots 0 to 10 and 12 to 16, so table byte 19*i+14 lands in row[12].
		// row[11] repeats row[10], row[17] is copied from the game so that it is not compared, and
		// row[18] stays 0. Bytes are sign-extended into shorts.
		byte[] table = DataReader.readBytes(38);
		short[][] levels = (short[][]) field("enemyData");
		for (int i = 0; i < 18; i++)
		{
			short[] row = new short[19];
			for (int j = 0; j < 16; j++)
			{
				row[j < 11 ? j : j + 1] = table[19 * i + 3 + j];
			}
			row[11] = row[10];
			row[17] = levels[i][17];
			assertArrayEquals("level " + (i + 1), row, levels[i]);
		}
	}

	@Test
	public void eSoundPromptLeadsToTheMainMenu()
	{
		assertTrue(Screen.shows("Please confirm", Screen.MENU));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Screen.shows("Main menu", Screen.MENU));
	}

	@Test
	public void fMainMenuMovesItsCursorWithWrapAndOpensEntries()
	{
		for (String entry : new String[] {"Play", "Training", "Achievements"})
		{
			assertTrue(entry, Screen.shows(entry, Screen.MENU));
		}
		assertTrue("more games on its own box", Screen.shows("More games", 0x04A2FD));
		assertTrue(highlighted("Play"));
		Phone.press(Phone.DOWN);
		assertTrue(highlighted("Training"));
		Phone.press(Phone.UP);
		// From Training, the first UP reaches Play and the second wraps to the last entry.
		Phone.press(Phone.UP);
		assertTrue("wrapped to the last entry", highlighted("About"));
		Phone.press(Phone.DOWN);
		assertTrue("wrapped to the first entry", highlighted("Play"));
		Phone.press(Phone.FIRE);
		assertTrue(Screen.shows("Quick battle", Screen.MENU));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Screen.shows("Main menu", Screen.MENU));
	}

	// The entry is drawn a second time inside the highlight box, whose left edge is at x 10.
	private static boolean highlighted(String entry)
	{
		return Phone.waitFor(() ->
		{
			int[] at = Screen.find(entry, Screen.MENU, 2);
			// The pixel at x 10, half a line below the text's top, must be the highlight colour
			// 0xDD7200.
			return at != null && Phone.pixel(10, at[1] + Screen.lineHeight() / 2) == 0xDD7200;
		}, 3000);
	}

	@Test
	public void gHelpPagesTurnAndScroll()
	{
		// From Play, the first UP wraps to About and the second lands on the entry above it, which
		// opens the help pages.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Screen.shows("1 / 21", Screen.MENU));
		assertEquals("the menus' background", Screen.MENU, Phone.pixel(1, 1));
		assertTrue(Screen.shows("Controls", Screen.MENU));
		Phone.press(Phone.DOWN);
		// Screen.lacks waits up to 3 s for the first line to scroll off.
		assertTrue("scrolled down a line", Screen.lacks("Controls", Screen.MENU));
		assertTrue(Screen.shows("1, 3: jump. 7: fuse. 9: sight.", Screen.MENU));
		Phone.press(Phone.UP);
		assertTrue(Screen.shows("Controls", Screen.MENU));
		// Twenty RIGHT presses turn page 1 to page 21.
		for (int page = 2; page <= 21; page++)
		{
			Phone.press(Phone.RIGHT);
		}
		assertTrue(Screen.shows("21 / 21", Screen.MENU));
		assertTrue(Screen.shows("Aim well and watch the wind.", Screen.MENU));
		Phone.press(Phone.LEFT);
		assertTrue(Screen.shows("20 / 21", Screen.MENU));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Screen.shows("Main menu", Screen.MENU));
	}

	@Test
	public void hAboutShowsTheVersionOfTheJad() throws Exception
	{
		String version = null;
		// This is the same JAD that Phone hands to the MIDlet. substring(15) drops
		// "MIDlet-Version:", and the last matching line wins.
		BufferedReader jad = new BufferedReader(new FileReader("target/game.jad"));
		for (String line; (line = jad.readLine()) != null;)
		{
			if (line.startsWith("MIDlet-Version:"))
			{
				version = line.substring(15).trim();
			}
		}
		jad.close();
		assertNotNull(version);
		// DOWN from the help entry reaches About.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Screen.shows("About", Screen.MENU));
		assertTrue("'|' breaks the line before it", Screen.shows("Version " + version, Screen.MENU));
	}
}
