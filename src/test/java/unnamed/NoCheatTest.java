package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks that CheatTest's cheat 0 wins no level without the enabling JAD property.
 */
public class NoCheatTest
{
	@Test
	public void cheatsDoNothingWithoutTheJadProperty() throws Exception
	{
		assertEquals("no level won", 0, CheatTest.levelsWonAfterCheat0());
	}
}
