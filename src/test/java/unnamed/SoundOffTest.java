/*
 * Answering No at the sound prompt must leave the silent mixer without any clip, checked after 3
 * s.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundOffTest
{
	@Test
	public void noAtThePromptKeepsTheSoundOff()
	{
		Menus.prompt();
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.waitFor(() -> Menus.leftIcon() == Menus.EXIT, 2000));
		// past the music's check every 50 frames
		Phone.pause(3000);
		assertEquals("no clip was opened", 0, SilentMixer.clips.size());
	}
}
