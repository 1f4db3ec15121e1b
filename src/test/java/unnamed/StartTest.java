/*
 * Watches every frame the emulator paints from the moment the device exists. It starts the MIDlet,
 * checks that the host canvas is 240 x 160, and waits for a frame whose two sampled pixels are
 * both 0x659D.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;

public class StartTest
{
	private static volatile boolean blue;

	@Test
	public void firstFrameIsTheBlueFillOfState0PaintedThroughInput() throws Exception
	{
		// every frame the host shows is looked at, from the moment the device exists
		Thread watch = new Thread(() ->
		{
			// Spins until the device exists, so that the listener is in place before the first
			// frame is painted.
			while (DeviceFactory.getDevice() == null)
			{
				Thread.yield();
			}
			try
			{
				// The emulator's display component is reached through the device display's private
				// context field.
				Field field = DeviceFactory.getDevice().getDeviceDisplay().getClass().getDeclaredField("context");
				field.setAccessible(true);
				DisplayComponent display = ((EmulatorContext) field.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
				display.addDisplayRepaintListener(image ->
				{
					int[] rgb = new int[2];
					image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
					image.getRGB(rgb, 1, 1, 120, 80, 1, 1);
					// Both pixels must match in the same frame; the OR keeps the flag true once it
					// has been seen.
					blue |= (rgb[0] & 0xFFFFFF) == 0x659D && (rgb[1] & 0xFFFFFF) == 0x659D;
				});
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
		});
		watch.setDaemon(true);
		watch.start();
		Input input = Phone.start();
		assertNotNull("the MIDlet shows the host canvas", input);
		assertEquals(240, input.getWidth());
		assertEquals(160, input.getHeight());
		// the game's first frame fills the screen with 0x659D
		assertTrue(Phone.waitFor(() -> blue, 5000));
	}
}
