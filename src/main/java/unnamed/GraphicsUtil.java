package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Text drawing, the string tables and the save record.
 * <p>
 * A font handle is a system font and a colour. /hdr names the languages, one line each: the
 * resource id of the language's string table, a space, and the language's name. A string table is
 * UTF-8 text, one string a line: the id, a space, and the text (spaces at its end count), where '|'
 * forces a line break.
 */
public class GraphicsUtil
{
	private static final String STORE = "progress";

	private static Graphics graphics;
	private static Handle font;
	private static int[] tables;
	private static String[] names;
	private static String[] strings;

	private static final class Handle
	{
		final Font font;
		final int colour;

		Handle(Font font, int colour)
		{
			this.font = font;
			this.colour = colour;
		}
	}

	public static void setGraphics(Graphics g)
	{
		graphics = g;
	}

	public static void setFont(Object f)
	{
		font = (Handle) f;
	}

	public static Text loadString(int id, Text reuse)
	{
		// menu 0 shows its title before any language has been chosen
		if (strings == null)
		{
			// This needs readHeader first, since the table ids come from /hdr.
			loadLanguage(0);
		}
		return fill(reuse, strings[id]);
	}

	// Only menu 0 asks for a table, table 2: the language names of /hdr.
	public static Text loadString(int id, int table, Text reuse)
	{
		return fill(reuse, names[id]);
	}

	private static Text fill(Text reuse, String s)
	{
		if (reuse == null)
		{
			return new Text(s.length(), font).append(s);
		}
		reuse.clear();
		return reuse.append(s);
	}

	/**
	 * Breaks t into lines no wider than width, at spaces where it can and inside a word where a word
	 * alone is too wide; breakChar always ends a line. The result holds the line count, then the start
	 * and end of each line.
	 */
	public static short[] wrapText(Text t, short[] reuse, int width, short breakChar)
	{
		// lines[0] is the count, and line k (from 0) runs from lines[2k+1] to before lines[2k+2].
		// 21 shorts hold 10 lines, and the array doubles when full. "ab cd" split after "ab" gives
		// {2, 0, 2, 3, 5}.
		short[] lines = reuse == null ? new short[21] : reuse;
		int count = 0;
		int start = 0;
		while (true)
		{
			int end = start;
			int space = -1;
			while (end < t.length && t.chars[end] != breakChar)
			{
				if (t.chars[end] == ' ')
				{
					space = end;
				}
				// The width covers start..end inclusive. Requiring end > start keeps at least one
				// char a line, so a char wider than width still moves on.
				if (end > start && font.font.charsWidth(t.chars, start, end + 1 - start) > width)
				{
					// A space at the line's own start is no break point; without a space, the word
					// breaks before the char that overflowed.
					if (space > start)
					{
						end = space;
					}
					break;
				}
				end++;
			}
			if (2 * count + 3 > lines.length)
			{
				short[] grown = new short[2 * lines.length];
				System.arraycopy(lines, 0, grown, 0, lines.length);
				lines = grown;
			}
			// Positions are shorts, so text must stay under 32768 chars.
			lines[2 * count + 1] = (short) start;
			lines[2 * count + 2] = (short) end;
			count++;
			// Empty text still gives one empty line, and a trailing breakChar gives an empty last
			// line.
			if (end == t.length)
			{
				break;
			}
			// One space or breakChar at the break is dropped; a word split inside goes on from the
			// char that overflowed.
			start = t.chars[end] == ' ' || t.chars[end] == breakChar ? end + 1 : end;
		}
		lines[0] = (short) count;
		return lines;
	}

	// Lines first .. first + count - 1 (from 1, as far as there are lines); the anchor places the block.
	public static void drawWrapped(Text t, short[] lines, int first, int count, int x, int y, int anchor)
	{
		int last = Math.min(first + count - 1, lines[0]);
		int height = font.font.getHeight();
		// The anchor places the whole block: VCENTER centres all lines on y, and BOTTOM puts the
		// last line's bottom at y.
		int top = top(y, (last - first + 1) * height, anchor);
		for (int i = first; i <= last; i++)
		{
			drawLine(t, lines[2 * i - 1], lines[2 * i], x, top, anchor);
			top += height;
		}
	}

	public static void drawText(Text t, int x, int y, int anchor)
	{
		drawLine(t, 0, t.length, x, top(y, font.font.getHeight(), anchor), anchor);
	}

	private static int top(int y, int height, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			return y - height / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			return y - height;
		}
		return y;
	}

	private static void drawLine(Text t, int start, int end, int x, int top, int anchor)
	{
		int width = font.font.charsWidth(t.chars, start, end - start);
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= width / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= width;
		}
		graphics.setFont(font.font);
		graphics.setColor(font.colour);
		graphics.drawChars(t.chars, start, end - start, x, top, Graphics.TOP | Graphics.LEFT);
	}

	public static int lineHeight()
	{
		return font.font.getHeight();
	}

	public static int measureWidth(Text t)
	{
		return font.font.charsWidth(t.chars, 0, t.length);
	}

	public static Image createBitmap(int w, int h)
	{
		return Image.createImage(w, h);
	}

	// Reads the languages of /hdr, the bytes up to the first 0; returns how many there are.
	public static int readHeader(byte[] hdr)
	{
		int end = 0;
		while (end < hdr.length && hdr[end] != 0)
		{
			end++;
		}
		String[] lines = lines(hdr, end);
		tables = new int[lines.length];
		names = new String[lines.length];
		for (int i = 0; i < lines.length; i++)
		{
			int space = lines[i].indexOf(' ');
			// Every line needs a space after a decimal id, or this throws.
			tables[i] = Integer.parseInt(lines[i].substring(0, space));
			names[i] = lines[i].substring(space + 1);
		}
		return lines.length;
	}

	/**
	 * A font handle from the glyph sheet and the metrics bytes: the sheet's colour (its top-left
	 * pixel) and the system font of face, style and size metrics[0..2] (Font.getFont's values).
	 */
	public static Object makeFont(Image glyphs, byte[] metrics)
	{
		return new Handle(Font.getFont(metrics[0], metrics[1], metrics[2]), colour(glyphs));
	}

	// A handle in the colour of another sheet, with the current font's metrics.
	public static Object recolourFont(Image glyphs)
	{
		return new Handle(font.font, colour(glyphs));
	}

	private static int colour(Image glyphs)
	{
		int[] pixel = new int[1];
		glyphs.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	// The saved language, or -1 (the language menu opens) when it is not one of /hdr's.
	public static int lookupIndex(int s)
	{
		return s < names.length ? s : -1;
	}

	// Called for parts 1..8 at start-up; nothing in the game shows what a part is.
	public static void loadPart(int p)
	{
	}

	public static void loadLanguage(int l)
	{
		byte[] table = DataReader.readBytes(tables[l]);
		String[] lines = lines(table, table.length);
		int count = 0;
		for (int i = 0; i < lines.length; i++)
		{
			// The table holds highest id + 1 strings: ids 0, 2 and 5 give 6, and 1, 3 and 4 stay
			// "".
			count = Math.max(count, id(lines[i]) + 1);
		}
		strings = new String[count];
		for (int i = 0; i < count; i++)
		{
			strings[i] = "";
		}
		for (int i = 0; i < lines.length; i++)
		{
			// A repeated id keeps its last line. The text is everything after the first space, so
			// a second space begins the text.
			strings[id(lines[i])] = lines[i].substring(lines[i].indexOf(' ') + 1);
		}
	}

	private static int id(String line)
	{
		return Integer.parseInt(line.substring(0, line.indexOf(' ')));
	}

	// The non-empty lines of UTF-8 text, with their spaces.
	private static String[] lines(byte[] data, int length)
	{
		String text;
		try
		{
			text = new String(data, 0, length, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			text = new String(data, 0, length);
		}
		Vector found = new Vector();
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			// A trailing '\r' is dropped, so CRLF text reads the same; a line of spaces is not
			// blank and is kept.
			String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
			if (line.length() > 0)
			{
				found.addElement(line);
			}
			start = end + 1;
		}
		String[] lines = new String[found.size()];
		found.copyInto(lines);
		return lines;
	}

	// Writes record 1, the save, to the game's record store.
	public static void writeRecord(byte[] d)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0)
			{
				// A new store gives its first record ID 1, which setRecord overwrites from then
				// on.
				store.addRecord(d, 0, d.length);
			}
			else
			{
				store.setRecord(1, d, 0, d.length);
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	// True when there is no store, no such record or no data in it.
	public static boolean isRecordEmpty(int id)
	{
		byte[] record = readRecord(id);
		return record == null || record.length == 0;
	}

	public static byte[] readRecord(int id)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			// IDs never assigned would throw, so they give null here; a missing store also gives
			// null through the catch.
			byte[] record = store.getNextRecordID() > id ? store.getRecord(id) : null;
			store.closeRecordStore();
			return record;
		}
		catch (RecordStoreException e)
		{
			return null;
		}
	}
}
