/*
 * Checks music and vibration through wrapped devices, in name order. The silent mixer reports each
 * clip's frames, loops and running state. A proxy over the host device records every vibrate
 * duration. The last method's name begins with "w", so it runs after all the lettered ones.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The sound jobs, through MicroEmulator's MMAPI on the silent test device, and vibration through
 * the host device, whose vibrate calls are recorded.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{
	// frames of the silent clips: 36 the menu music, 37 the one-shot clip
	private static final long MUSIC = 800;

	/**
	 * A Vector, because the game's threads add to it while the test thread reads it.
	 */
	private static final List<Integer> vibrations = new Vector<>();

	@BeforeClass
	public static void recordVibrations()
	{
		Phone.start();
		Device device = DeviceFactory.getDevice();
		// Must follow Phone.start so that there is a device to wrap. Every call is forwarded to
		// the original device, and vibrate calls are recorded first.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("vibrate"))
			{
				vibrations.add((Integer) args[0]);
			}
			return method.invoke(device, args);
		}));
	}

	// The menu music, once it sounds: clip 36 looping forever.
	private static SilentMixer.SilentClip music()
	{
		// Frames of 800 and loops of -1, which is Clip.LOOP_CONTINUOUSLY, mark clip 36 playing in
		// a loop.
		assertTrue("the menu music sounds", Phone.waitFor(() -> SilentMixer.sounding() != null, 5000));
		SilentMixer.SilentClip clip = SilentMixer.sounding();
		assertEquals(MUSIC, clip.frames);
		assertEquals(-1, clip.loops);
		return clip;
	}

	@Test
	public void aYesAtThePromptTurnsTheMusicOn()
	{
		Menus.prompt();
		// Before the prompt is answered, no clip sounds.
		assertEquals(null, SilentMixer.sounding());
		Phone.press(Phone.SOFT_RIGHT);
		music();
	}

	@Test
	public void bMenuMusicLoopsAndRestartsOnlyOnceItHasStopped() throws Exception
	{
		Menus.mainMenu();
		SilentMixer.SilentClip clip = music();
		// the check every 50 frames leaves sounding music alone
		Phone.pause(3000);
		assertSame(clip, SilentMixer.sounding());
		// Simulates the clip reaching its end; a different clip must then start, not the same one.
		clip.end();
		assertTrue(Phone.waitFor(() -> SilentMixer.sounding() != null, 5000));
		assertNotSame(clip, music());
	}

	@Test
	public void cOptionsToggleSoundAndVibration() throws Exception
	{
		Menus.mainMenu();
		Menus.choose(31);
		Menus.choose(26);
		// The entry chosen turns the sound off, and FIRE on it turns the sound back on.
		assertTrue("sound off stops the music", Phone.waitFor(() -> SilentMixer.sounding() == null, 2000));
		Phone.press(Phone.FIRE);
		music();
		Menus.choose(27);
		// The last recorded vibrate call must be 0, and byte 1 of the save record holds 1 for
		// vibration off.
		assertTrue("vibration off stops vibrating", Phone.waitFor(() -> vibrations.size() > 0 && vibrations.get(vibrations.size() - 1) == 0, 2000));
		assertEquals("saved: vibration off", 1, GraphicsUtil.readRecord(1)[1]);
		Phone.press(Phone.FIRE);
		// The list is not empty here, because of the check just above.
		assertTrue("vibration on vibrates 100 ms", Phone.waitFor(() -> vibrations.get(vibrations.size() - 1) == 100, 2000));
		assertEquals("saved: vibration on", 0, GraphicsUtil.readRecord(1)[1]);
	}

	@Test
	public void dMoreGamesOpensFromTheMainMenuAndReturns() throws Exception
	{
		Menus.mainMenu();
		Menus.choose(35);
		assertTrue("the panel shows", Phone.waitFor(() -> Phone.pixel(120, 120) == 0x102030, 2000));
		assertEquals("the music stops", null, SilentMixer.sounding());
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("back in the main menu", Phone.waitFor(() -> Menus.leftIcon() == Menus.EXIT, 2000));
		music();
	}

	@Test
	public void ePauseStopsTheSound()
	{
		Menus.mainMenu();
		SilentMixer.SilentClip clip = music();
		Phone.start().hideNotify();
		// Checked at once, without waiting, so hideNotify has stopped the clip by the time it
		// returns.
		assertFalse(clip.running);
		// Restores the canvas for the tests after this one.
		Phone.start().showNotify();
	}

	@Test
	public void withoutASoundDeviceTheSoundEndsAndTheGameGoesOn() throws Exception
	{
		Menus.mainMenu();
		SilentMixer.SilentClip clip = music();
		// With no Clip line supported, no clip is opened; the count taken after end() must stay
		// the same past the 3 s wait.
		SilentMixer.present = false;
		try
		{
			clip.end();
			int opened = SilentMixer.clips.size();
			// past the check every 50 frames, which finds no device to play on
			Phone.pause(3000);
			Menus.choose(31);
			assertTrue("the options open", Phone.waitFor(() -> Menus.leftIcon() == Menus.BACK, 2000));
			assertEquals(opened, SilentMixer.clips.size());
			assertEquals(null, SilentMixer.sounding());
		}
		finally
		{
			// Restored even when an assertion fails, so that later tests still get a sound device.
			SilentMixer.present = true;
		}
		music();
	}
}
