package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite set: frames drawn as filled one-colour boxes around their own reference point, and
 * animations that list frames. Set id is read from the resource /sprites/id, plain text with one
 * record a line (blank lines are skipped, and a '#' starts a comment that runs to the line's end):
 *
 * frame INDEX WIDTH HEIGHT REFX REFY RRGGBB
 * anim INDEX FRAME FRAME ...
 *
 * The box of a frame drawn at (x, y) starts at (x - REFX, y - REFY). A frame index that the set
 * does not list is an empty frame, which draws nothing.
 */
public class Backdrop
{
	// 0 draws every frame in its own colour; any other value is the RGB colour all frames are drawn in
	public static int mode;

	// the number of frames the set holds; 0 once released
	public int imageCount;

	private static Graphics target;

	private int[] width;
	private int[] height;
	private int[] refX;
	private int[] refY;
	private int[] colour;
	private int[][] anims;

	public Backdrop(int id)
	{
		Vector frames = new Vector();
		Vector animLines = new Vector();
		int frameSlots = 0;
		int animSlots = 0;
		String text = read("/sprites/" + id);
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			Vector words = words(text.substring(start, end));
			// Skip past the newline; a last line without one ends at the text's end.
			start = end + 1;
			if (words.size() == 0)
			{
				continue;
			}
			String kind = (String) words.elementAt(0);
			// the frame's colour, its sixth number, is written in base 16
			int[] values = new int[words.size() - 1];
			for (int i = 0; i < values.length; i++)
			{
				values[i] = Integer.parseInt((String) words.elementAt(i + 1), kind.equals("frame") && i == 5 ? 16 : 10);
			}
			if (kind.equals("frame"))
			{
				frames.addElement(values);
				// Slots run to the highest index, so unlisted indexes below it stay 0 wide and
				// draw nothing; frames 0 and 3 give 4 slots.
				frameSlots = Math.max(frameSlots, values[0] + 1);
			}
			else if (kind.equals("anim"))
			{
				animLines.addElement(values);
				animSlots = Math.max(animSlots, values[0] + 1);
			}
		}
		width = new int[frameSlots];
		height = new int[frameSlots];
		refX = new int[frameSlots];
		refY = new int[frameSlots];
		colour = new int[frameSlots];
		for (int i = 0; i < frames.size(); i++)
		{
			int[] v = (int[]) frames.elementAt(i);
			// A repeated index keeps the values of its last line.
			width[v[0]] = v[1];
			height[v[0]] = v[2];
			refX[v[0]] = v[3];
			refY[v[0]] = v[4];
			colour[v[0]] = v[5];
		}
		anims = new int[animSlots][];
		for (int i = 0; i < animLines.size(); i++)
		{
			int[] v = (int[]) animLines.elementAt(i);
			anims[v[0]] = new int[v.length - 1];
			System.arraycopy(v, 1, anims[v[0]], 0, v.length - 1);
		}
		// This counts frame lines, not slots: frames 0 and 3 give 2 here.
		imageCount = frames.size();
	}

	public static void setGraphics(Graphics g)
	{
		// All sets share one target, and it must be set before any draw.
		target = g;
	}

	// Flag 1 mirrors the frame about its reference point.
	public void drawFrame(int frame, int x, int y, int flags)
	{
		// Mirrored, the reference point sits REFX from the box's right edge: width 10 and REFX 3
		// at x 50 put the box at 47..57 plain and 43..53 mirrored.
		int left = (flags & 1) != 0 ? x - width[frame] + refX[frame] : x - refX[frame];
		// the caller's colour stays set: the terrain tiles paint the sky with it after the texture
		int saved = target.getColor();
		target.setColor(mode != 0 ? mode : colour[frame]);
		target.fillRect(left, y - refY[frame], width[frame], height[frame]);
		target.setColor(saved);
	}

	public void drawAnimFrame(int anim, int frame, int x, int y, int flags)
	{
		drawFrame(anims[anim][frame], x, y, flags);
	}

	public int getFrameCount(int anim)
	{
		return anims[anim].length;
	}

	// The HUD calls this before the timer icon. A set keeps no drawing state between draws, so
	// there is nothing to reset.
	public void reset()
	{
	}

	public void release()
	{
		// After this, any draw or frame count throws NullPointerException.
		width = height = refX = refY = colour = null;
		anims = null;
		imageCount = 0;
	}

	private static String read(String name)
	{
		InputStream in = Backdrop.class.getResourceAsStream(name);
		StringBuffer text = new StringBuffer();
		try
		{
			int c;
			while ((c = in.read()) != -1)
			{
				// Each byte becomes one char, so only single-byte text reads as written.
				text.append((char) c);
			}
			in.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException(name + ": " + e);
		}
		return text.toString();
	}

	// The words of a line, or none for a blank line or a comment.
	private static Vector words(String line)
	{
		Vector words = new Vector();
		int start = 0;
		// '#' starts a comment only where a word would start; inside a word it is part of the
		// word.
		while (start < line.length() && line.charAt(start) != '#')
		{
			int end = start;
			// Every char up to ' ', tabs and '\r' included, separates words.
			while (end < line.length() && line.charAt(end) > ' ')
			{
				end++;
			}
			if (end > start)
			{
				words.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		return words;
	}
}
