/*
 * Stand-in for the "more games" panel of the publisher's ad service, which cannot be had. It holds
 * only the members the game calls and runs a plain panel: it lists the lines of the resource
 * /moregames (the title, the label of the back soft key, then one game a line), and the left soft
 * key closes it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GamePanel
{
	private static final int BACK_KEY = -6;
	private static final int BACKGROUND = 0x102030;
	private static final int SOFT_KEY_BOX = 0x405060;

	private final int width;
	private final int height;
	// the fonts: [0] for the text, [2] for the soft key
	private Object[] fonts;
	// title, back label, entries; null until the data is read
	private Text[] lines;
	private boolean open;
	// the last key the host passed on, for the next advance
	private volatile int key;

	public GamePanel(int w, int h)
	{
		width = w;
		height = h;
	}

	public void setArgs(Object[] a)
	{
		fonts = a;
	}

	public void loadData(byte[] d)
	{
		String text = new String(d);
		int count = 0;
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == '\n')
			{
				count++;
			}
		}
		Text[] read = new Text[count];
		int start = 0;
		for (int i = 0; i < count; i++)
		{
			int end = text.indexOf('\n', start);
			read[i] = new Text(text.substring(start, end).trim());
			start = end + 1;
		}
		lines = read;
	}

	public boolean isReady()
	{
		return lines != null;
	}

	// The panel has one page, so every entry point opens it.
	public void open(String entry)
	{
		key = 0;
		open = true;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void handleKey(int k)
	{
		key = k;
	}

	// Acts on the key passed on since the last tick.
	public void advance()
	{
		if (key == BACK_KEY)
		{
			open = false;
		}
		key = 0;
	}

	public void draw(Graphics g)
	{
		g.setClip(0, 0, width, height);
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, width, height);
		g.setColor(SOFT_KEY_BOX);
		g.fillRect(0, height - 15, 40, 15);
		GraphicsUtil.setGraphics(g);
		GraphicsUtil.setFont(fonts[0]);
		GraphicsUtil.drawText(lines[0], width / 2, 4, Graphics.HCENTER | Graphics.TOP);
		int y = 30;
		for (int i = 2; i < lines.length; i++)
		{
			GraphicsUtil.drawText(lines[i], width / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += GraphicsUtil.lineHeight() + 4;
		}
		GraphicsUtil.setFont(fonts[2]);
		GraphicsUtil.drawText(lines[1], 4, height - 13, Graphics.LEFT | Graphics.TOP);
	}
}
