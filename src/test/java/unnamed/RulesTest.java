package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the jobs rest on: wrapping, the save record, and a missing or short resource. The game
 * is started for the device and stopped at its first menu, before it saves anything, so that its
 * loop does not change the current font while these tests use it.
 */
public class RulesTest
{
	private static Font font;

	@BeforeClass
	public static void stopTheGameAtItsFirstMenu() throws Exception
	{
		// The game is stopped at its first menu. The 200 ms pause lets its loop end before the
		// font is replaced.
		Phone.start();
		assertTrue(Screen.shows("Language", Screen.MENU));
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		Phone.pause(200);
		// Widths are measured in the same system font that Screen draws with.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		GraphicsUtil.setFont(GraphicsUtil.makeFont(DataReader.loadBitmap(5), DataReader.readBytes(4)));
	}

	private static String[] wrap(String text, int width)
	{
		Text t = new Text(text);
		// The result holds the line count at [0], then a start and end pair for each line. Line i
		// runs from [2i+1] to [2i+2] in t.chars.
		short[] lines = GraphicsUtil.wrapText(t, null, width, (short) '|');
		String[] found = new String[lines[0]];
		for (int i = 0; i < found.length; i++)
		{
			found[i] = new String(t.chars, lines[2 * i + 1], lines[2 * i + 2] - lines[2 * i + 1]);
		}
		return found;
	}

	@Test
	public void wrappingBreaksAtSpacesWithinTheWidthAndAtEveryBar()
	{
		// "||" gives an empty line between the two bars.
		assertArrayEquals(new String[] {"Goal", "", "Beat them"}, wrap("Goal||Beat them", 200));
		String text = "Each turn one of your units walks, aims and fires before the timer runs out.";
		String[] lines = wrap(text, 100);
		assertTrue(lines.length > 2);
		StringBuilder joined = new StringBuilder();
		for (String line : lines)
		{
			assertTrue(line, font.stringWidth(line) <= 100);
			assertFalse("broken at a space", line.startsWith(" ") || line.endsWith(" "));
			// Rejoining the lines with single spaces gives back the text only if each break
			// dropped exactly one space.
			joined.append(joined.length() == 0 ? "" : " ").append(line);
		}
		assertEquals(text, joined.toString());
		// a word wider than the width is cut inside it
		lines = wrap("Achievements", font.stringWidth("Achi"));
		assertEquals("Achievements", String.join("", lines));
		assertTrue(lines.length >= 3);
	}

	@Test
	public void wrappingReusesAnArrayThatIsLargeEnoughAndGrowsOneThatIsNot()
	{
		// Five lines need 1 + 2 * 5 = 11 entries. 128 is enough, so the array comes back as it is;
		// 10 is not, so a new array is returned.
		short[] large = new short[128];
		assertSame(large, GraphicsUtil.wrapText(new Text("a|b|c|d|e"), large, 200, (short) '|'));
		short[] grown = GraphicsUtil.wrapText(new Text("a|b|c|d|e"), new short[10], 200, (short) '|');
		assertEquals(5, grown[0]);
		assertEquals(5, large[0]);
	}

	@Test
	public void theSaveIsRecordOneOfTheStoreWrittenOverEachTime()
	{
		// No record 1 yet, so it reads as empty and readRecord returns null.
		assertTrue("no save before the first", GraphicsUtil.isRecordEmpty(1));
		assertNull(GraphicsUtil.readRecord(1));
		GraphicsUtil.writeRecord(new byte[] {1, 2, 3});
		// The second write replaces record 1 rather than adding a record 2.
		GraphicsUtil.writeRecord(new byte[] {4, 5});
		assertArrayEquals(new byte[] {4, 5}, GraphicsUtil.readRecord(1));
		assertFalse(GraphicsUtil.isRecordEmpty(1));
		assertTrue("one record only", GraphicsUtil.isRecordEmpty(2));
	}

	@Test
	public void aMissingResourceFailsToOpenAndAShortOneEndsInEof() throws IOException
	{
		try
		{
			new DataReader(99);
			fail();
		}
		catch (IOException e)
		{
			// expected: callers catch it and keep their defaults
		}
		// The static helpers return null where the constructor throws.
		assertNull(DataReader.readBytes(99));
		assertNull(DataReader.loadBitmap(99));
		// resource 4 holds 3 bytes
		DataReader reader = new DataReader(4);
		// Of the 3 bytes, readShort takes 2 and leaves 1, which is short of the 4 that readInt
		// needs.
		assertEquals(0, reader.readShort());
		assertEquals(1, reader.available());
		try
		{
			reader.readInt();
			fail();
		}
		catch (EOFException e)
		{
			// expected: the cosine and level loops stop here and keep what they read
		}
		reader = new DataReader(4);
		// The first skip fits in the resource and the second runs past its end.
		reader.skipRecord();
		try
		{
			reader.skipRecord();
			fail();
		}
		catch (EOFException e)
		{
			// expected
		}
	}

	@Test
	public void theGlyphSheetIsRecolouredWithEachPalette()
	{
		// Palette -1 gives white ink, and palettes 6 and 7 give the two colours asserted below.
		// Only pixel (0, 0) of each sheet is sampled.
		Image[] sheets = DataReader.loadBitmaps(5, new int[] {-1, 6, 7});
		int[] colours = new int[3];
		for (int i = 0; i < 3; i++)
		{
			int[] pixel = new int[1];
			sheets[i].getRGB(pixel, 0, 1, 0, 0, 1, 1);
			colours[i] = pixel[0] & 0xFFFFFF;
		}
		assertArrayEquals(new int[] {0xFFFFFF, 0xC0FFC0, 0xFFE040}, colours);
	}
}
