package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Finds text on the phone's screen. The text is drawn as the game draws it, in the system font that
 * resource 4 names (system face, plain, small) and in white, on the given background; every pixel of
 * its ink must be on the screen as drawn.
 */
final class Screen
{
	/**
	 * This is the menus' background, which StartUpTest reads at pixel (1, 1).
	 */
	static final int MENU = 0x0484E4;

	private Screen()
	{
	}

	// The top-left corner of the text on the screen, or null. The highlighted menu row is drawn twice,
	// which thickens the edges of its letters: layers is how often the text is drawn.
	static int[] find(String text, int paper, int layers)
	{
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int w = font.stringWidth(text);
		int h = font.getHeight();
		// The text is drawn on its own image the size of the string, to serve as the template.
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(paper);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		for (int i = 0; i < layers; i++)
		{
			g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		int[] ink = new int[w * h];
		image.getRGB(ink, 0, w, 0, 0, w, h);
		int[] screen = new int[240 * 160];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(screen, 0, 240, 0, 0, 240, 160);
		// The scan runs row by row from the top left, and the first fit wins. The bounds keep the
		// template inside the 240 x 160 screen.
		for (int y = 0; y + h <= 160; y++)
		{
			for (int x = 0; x + w <= 240; x++)
			{
				if (matches(ink, w, h, paper, screen, x, y))
				{
					return new int[] {x, y};
				}
			}
		}
		return null;
	}

	private static boolean matches(int[] ink, int w, int h, int paper, int[] screen, int x, int y)
	{
		for (int i = 0; i < ink.length; i++)
		{
			int colour = ink[i] & 0xFFFFFF;
			// Only ink pixels are compared. The screen may differ wherever the template shows
			// paper, such as the highlight box around the letters.
			if (colour != paper && colour != (screen[(y + i / w) * 240 + x + i % w] & 0xFFFFFF))
			{
				return false;
			}
		}
		return true;
	}

	// Waits up to 3 s for the text to show, drawn once or (highlighted) twice.
	static boolean shows(String text, int paper)
	{
		// Whether the row is highlighted is not known, so both layer counts are tried.
		return Phone.waitFor(() -> find(text, paper, 1) != null || find(text, paper, 2) != null, 3000);
	}

	// Waits up to 3 s for the text to be gone.
	static boolean lacks(String text, int paper)
	{
		// The text counts as gone only when neither layer count finds it.
		return Phone.waitFor(() -> find(text, paper, 1) == null && find(text, paper, 2) == null, 3000);
	}

	// Whether any pixel of the screen has the colour.
	static boolean has(int colour)
	{
		for (int y = 0; y < 160; y++)
		{
			for (int x = 0; x < 240; x++)
			{
				if (Phone.pixel(x, y) == colour)
				{
					return true;
				}
			}
		}
		return false;
	}

		/**
		 * The height of one line in the font, used to aim inside a row.
		 */
		static int lineHeight()
	{
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
	}
}
