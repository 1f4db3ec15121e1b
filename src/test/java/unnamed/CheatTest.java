package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * The tester's cheats work only when the JAD says Enable-Cheats: ON. Cheat 0, typed as * * 9 6 7 6
 * 7, 1 and #, marks levels 1 to 17 won and saves them.
 */
public class CheatTest
{
	static final int[] CHEAT_0 = {Canvas.KEY_STAR, Canvas.KEY_STAR, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM7,
			Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM1, Canvas.KEY_POUND};

	@Test
	public void cheatsWorkWhenTheJadEnablesThem() throws Exception
	{
		String jad = new String(Files.readAllBytes(Paths.get("target/game.jad")), "UTF-8");
		try (FileWriter out = new FileWriter("target/cheats.jad"))
		{
			// Written to a copy, so target/game.jad stays without cheats.
			out.write(jad + "Enable-Cheats: ON\n");
		}
		Phone.jad = "target/cheats.jad";
		// 0x1FFFF has 17 bits set, one per level.
		assertEquals("levels 1 to 17 won", 0x1FFFF, levelsWonAfterCheat0());
		Menus.choose(21);
		assertTrue(Screen.shows("Continue campaign", Screen.MENU));
	}

	// Types cheat 0 in the main menu and reads the won levels from the saved record.
	static int levelsWonAfterCheat0() throws Exception
	{
		Menus.mainMenu();
		for (int key : CHEAT_0)
		{
			Phone.press(key);
		}
		Phone.pause(300);
		RecordStore store = RecordStore.openRecordStore("progress", true);
		// With no record yet, the result reads as no level won.
		byte[] record = store.getNumRecords() == 0 ? new byte[6] : store.getRecord(1);
		store.closeRecordStore();
		// Bytes 2 to 5 hold the won-level mask, low byte first.
		return record[2] & 0xFF | (record[3] & 0xFF) << 8 | (record[4] & 0xFF) << 16 | (record[5] & 0xFF) << 24;
	}
}
