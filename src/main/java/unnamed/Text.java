package unnamed;

/**
 * A text buffer that grows as needed. It keeps the font handle it was made with, which GameCanvas
 * hands on to the buffers it builds; drawing uses GraphicsUtil's current font.
 */
public class Text
{
	char[] chars;
	int length;
	/**
	 * Kept only to be handed on to the texts that concat and format build.
	 */
	private final Object font;

	public Text(String s)
	{
		// The capacity is exactly the string's length, so the first append never grows the buffer.
		this(s.length(), null);
		append(s);
	}

	public Text(int capacity, Object font)
	{
		chars = new char[capacity];
		this.font = font;
	}

	public Object getFont()
	{
		return font;
	}

	public void clear()
	{
		length = 0;
	}

	public Text append(Text t)
	{
		return append(t.chars, t.length);
	}

	public Text append(String s)
	{
		return append(s.toCharArray(), s.length());
	}

	public Text append(int n)
	{
		return append(String.valueOf(n));
	}

	// A new text: this template followed by the argument.
	public Text concat(Text t)
	{
		// Sized for both parts, so neither append has to grow the buffer.
		return new Text(length + t.length, font).append(this).append(t);
	}

	public Text format(String s)
	{
		return new Text(length + s.length(), font).append(this).append(s);
	}

	private Text append(char[] added, int count)
	{
		// Grows to exactly the size needed, so every append past the capacity copies the whole
		// buffer again.
		if (length + count > chars.length)
		{
			char[] grown = new char[length + count];
			System.arraycopy(chars, 0, grown, 0, length);
			chars = grown;
		}
		System.arraycopy(added, 0, chars, length, count);
		length += count;
		return this;
	}
}
