package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * The save record across a restart of the MIDlet, then restarting the campaign and
 * erasing all saved data from their confirmation cards. The methods run in name order.
 * <p>
 * A restart ends the running MIDlet and starts GameMIDlet again from classes loaded afresh, as a
 * phone does: the game's statics start over, while MicroEmulator's record store, which lives as
 * long as the emulator, keeps record 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest
{
	/**
	 * This is the MIDlet that is running now, replaced on each restart.
	 */
	private static MIDlet midlet;

	/**
	 * Keys go to the current MIDlet's display, because Phone's canvas stays the one from the first
	 * instance.
	 */
	private static void press(int key)
	{
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		Phone.pause(60);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		Phone.pause(120);
	}

	private static void restart() throws Exception
	{
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		URL classes = GameMIDlet.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader fresh = new URLClassLoader(new URL[] {classes}, ProgressTest.class.getClassLoader())
		{
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				synchronized (getClassLoadingLock(name))
				{
					// Only the two game package prefixes are defined afresh. Everything else comes
					// from the parent, including the emulator's record store.
					if (!name.startsWith("unnamed.") && !name.startsWith("com.ea."))
					{
						return super.loadClass(name, resolve);
					}
					// A class this loader already defined is returned as it is, because defining
					// it a second time throws LinkageError.
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}
		};
		// A MIDlet built on this thread takes the context set here. It is cleared again once the
		// MIDlet has started.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = (MIDlet) fresh.loadClass("unnamed.GameMIDlet").getDeclaredConstructor().newInstance();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		MIDletBridge.setThreadMIDletContext(null);
	}

	private static void toMainMenu()
	{
		// Waits up to 20 s for the sound prompt, drawn once.
		assertTrue(Phone.waitFor(() -> Screen.find("Please confirm", Screen.MENU, 1) != null, 20000));
		press(Phone.SOFT_RIGHT);
		assertTrue(Screen.shows("Main menu", Screen.MENU));
	}

	// Moves the cursor by steps entries (down when positive) and enters that entry.
	private static void choose(int steps)
	{
		// A negative steps value moves up, by its absolute value.
		for (int i = 0; i < Math.abs(steps); i++)
		{
			press(steps > 0 ? Phone.DOWN : Phone.UP);
		}
		press(Phone.FIRE);
	}

	private static byte[] record() throws Exception
	{
		// With false the store must already exist; otherwise openRecordStore throws.
		RecordStore store = RecordStore.openRecordStore("progress", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	private static int intAt(byte[] record, int offset)
	{
		// This is a little-endian int. For example, bytes 00 04 00 00 at offset 222 give 0x400,
		// which is 1 << 10. The top byte is left unmasked, so its sign carries.
		return record[offset] & 0xFF | (record[offset + 1] & 0xFF) << 8 | (record[offset + 2] & 0xFF) << 16 | record[offset + 3] << 24;
	}

	@Test
	public void aLanguageOptionsProgressAndAchievementsSurviveARestart() throws Exception
	{
		Phone.start();
		midlet = MIDletBridge.getCurrentMIDlet();
		assertTrue(Screen.shows("Language", Screen.MENU));
		press(Phone.FIRE);
		toMainMenu();
		choose(4);
		choose(1);
		assertTrue(Screen.shows("Vibration off", Screen.MENU));
		// progress and an achievement as battles would leave them: levels 1 to 4 won (activeMask at
		// byte 2) and achievement 10 (completedMask at byte 222)
		byte[] saved = record();
		// The record is 354 bytes, which StartUpTest expects too.
		assertEquals(354, saved.length);
		assertEquals("vibration off", 1, saved[1]);
		// 0x0F sets bits 0 to 3, which are levels 1 to 4.
		saved[2] = 0x0F;
		// 0x04 in byte 223 is 4 << 8 in the int at 222, which is 1 << 10.
		saved[223] = 0x04;
		RecordStore store = RecordStore.openRecordStore("progress", false);
		store.setRecord(1, saved, 0, saved.length);
		store.closeRecordStore();

		restart();
		assertNotSame("classes loaded afresh", GameMIDlet.class, midlet.getClass());
		// 0x406080 at the centre is the first splash, so the language menu was passed.
		assertTrue("the saved language skips the language menu", Phone.waitFor(() -> Phone.pixel(120, 80) == 0x406080, 3000));
		toMainMenu();
		choose(4);
		assertTrue(Screen.shows("Vibration off", Screen.MENU));
		choose(1);
		assertTrue(Screen.shows("Vibration on", Screen.MENU));
		assertEquals("the game kept the achievement it read", 1 << 10, intAt(record(), 222));
		press(Phone.SOFT_LEFT);
		// Moves up four entries and enters that entry.
		choose(-4);
		assertTrue("won levels open these entries", Screen.shows("Continue campaign", Screen.MENU));
		assertTrue(Screen.shows("Restart campaign", Screen.MENU));
	}

	@Test
	public void bRestartingTheCampaignClearsItsProgressOnly() throws Exception
	{
		// Goes on from the menu the test before left open.
		choose(1);
		assertTrue(Screen.shows("Restart the campaign from the first level?", Screen.MENU));
		press(Phone.SOFT_RIGHT);
		assertTrue("chapter menu", Screen.shows("Green Hills", Screen.MENU));
		byte[] saved = record();
		assertEquals("levels", 0, intAt(saved, 2));
		// The achievement written in the test before is still set.
		assertEquals("achievements", 1 << 10, intAt(saved, 222));
	}

	@Test
	public void cErasingAllSavedDataClearsAchievementsToo() throws Exception
	{
		press(Phone.SOFT_LEFT);
		press(Phone.SOFT_LEFT);
		assertTrue(Screen.shows("Main menu", Screen.MENU));
		choose(4);
		choose(2);
		assertTrue("the body wraps at the card's width", Screen.shows("Erase all progress, options and", Screen.MENU));
		assertTrue(Screen.shows("achievements?", Screen.MENU));
		press(Phone.SOFT_RIGHT);
		assertTrue("back on Options", Screen.shows("Vibration on", Screen.MENU));
		// Bit 10 of the int at 222 is gone, along with everything else.
		assertEquals(0, intAt(record(), 222));
	}
}
