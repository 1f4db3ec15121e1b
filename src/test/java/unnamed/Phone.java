package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the game on MicroEmulator's headless 240 x 160 device with the built JAD's properties, once
 * per test JVM, and drives it through the host canvas's keys.
 */
final class Phone
{
	/**
	 * These are the key codes the host canvas receives for the arrows, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	// the JAD whose properties the MIDlet gets
	static String jad = "target/game.jad";

	/**
	 * This is the game's canvas, set once by start() and used by every press.
	 */
	private static Input input;

	/**
	 * The first call starts the emulator and polls up to 20 s for the Input canvas. Later calls
	 * return the same canvas, which is null if it never showed.
	 */
	static synchronized Input start()
	{
		if (input == null)
		{
			Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "160", "--propertiesjad", jad, "unnamed.GameMIDlet"}));
			// A daemon thread, so the emulator does not keep the JVM alive after the tests.
			host.setDaemon(true);
			host.start();
			long end = System.currentTimeMillis() + 20000;
			while (input == null && System.currentTimeMillis() < end)
			{
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				MIDletAccess access = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
				// Each link in this chain may still be null while the emulator is starting.
				Displayable shown = access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
				if (shown instanceof Input)
				{
					input = (Input) shown;
				}
				pause(20);
			}
		}
		return input;
	}

	static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// The interrupt is turned into an unchecked exception so that callers need not declare
			// it.
			throw new RuntimeException(e);
		}
	}

	// Presses and releases a key, leaving the game two frames to see it.
	static void press(int keyCode)
	{
		input.keyPressed(keyCode);
		pause(60);
		input.keyReleased(keyCode);
		pause(120);
	}

	/**
	 * The condition is checked before any sleep, then again every 20 ms. Returns false once more
	 * than ms have passed.
	 */
	static boolean waitFor(java.util.function.BooleanSupplier condition, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			pause(20);
		}
		return true;
	}

	// The colour of one pixel of the phone's screen, as the last paint left it.
	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha is dropped so that colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}
}
