package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads the numbered resources, one classpath file "/res/<id>" each. A reader holds the whole
 * resource and reads it in order; ints and shorts are big-endian, as DataInputStream reads them, and
 * reading past the end throws EOFException.
 */
public class DataReader
{
	private DataInputStream in;

	public DataReader(int id) throws IOException
	{
		byte[] data = readBytes(id);
		if (data == null)
		{
			// A missing resource fails here, not on the first read.
			throw new IOException("no resource " + id);
		}
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	// one byte, 0..255
	public int read() throws IOException
	{
		return in.readUnsignedByte();
	}

	public int readInt() throws IOException
	{
		return in.readInt();
	}

	public short readShort() throws IOException
	{
		return in.readShort();
	}

	// A sub-record is a big-endian unsigned short length and that many bytes.
	public void skipRecord() throws IOException
	{
		// readFully throws EOFException when fewer bytes than the length remain.
		in.readFully(new byte[in.readUnsignedShort()]);
	}

	public int available() throws IOException
	{
		return in.available();
	}

	public void close()
	{
		in = null;
	}

	// The whole resource, or null when there is none.
	public static byte[] readBytes(int id)
	{
		InputStream stream = DataReader.class.getResourceAsStream("/res/" + id);
		if (stream == null)
		{
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try
		{
			int count;
			while ((count = stream.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
			stream.close();
		}
		catch (IOException e)
		{
			// A read error also gives null, just as a missing resource does.
			return null;
		}
		return out.toByteArray();
	}

	// The resource's PNG as an image, or null when there is no such resource.
	public static Image loadBitmap(int id)
	{
		byte[] data = readBytes(id);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	// One image per variant: -1 is the image as stored, any other value n the image recoloured with
	// palette resource n.
	public static Image[] loadBitmaps(int id, int[] variants)
	{
		Image stored = loadBitmap(id);
		Image[] images = new Image[variants.length];
		for (int i = 0; i < variants.length; i++)
		{
			// Every -1 entry shares the one stored image. Other entries need the stored image and
			// a palette resource of at least 3 bytes.
			images[i] = variants[i] == -1 ? stored : recolour(stored, readBytes(variants[i]));
		}
		return images;
	}

	// A palette is one colour, 3 bytes R, G, B. Every pixel takes it and keeps its own alpha.
	private static Image recolour(Image image, byte[] palette)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		// Bytes are signed, hence the masks: 0x12, 0x34 and 0x56 give 0x123456.
		int colour = (palette[0] & 0xFF) << 16 | (palette[1] & 0xFF) << 8 | palette[2] & 0xFF;
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = pixels[i] & 0xFF000000 | colour;
		}
		// true keeps the alpha channel, so transparent pixels stay transparent.
		return Image.createRGBImage(pixels, width, height, true);
	}

	// Nothing is cached between loads: each reader holds its own copy of the bytes until close().
	public static void releaseAll()
	{
	}
}
