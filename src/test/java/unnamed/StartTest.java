package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
	@Test
	public void firstFrameIsTheBlueFillOfState0PaintedThroughInput() throws Exception
	{
		Input input = Phone.start();
		assertNotNull("the MIDlet shows the host canvas", input);
		assertEquals(240, input.getWidth());
		assertEquals(160, input.getHeight());
		// the game's first frame fills the screen with 0x659D
		Phone.waitFor(() -> Phone.pixel(120, 80) == 0x659D, 5000);
		assertEquals(0x00659D, Phone.pixel(5, 5));
	}
}
