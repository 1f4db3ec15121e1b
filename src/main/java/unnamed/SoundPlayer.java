package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays the game's sound clips (WAV resources) through MMAPI, one at a time, and vibrates through
 * the host's Display. A clip that the host cannot play (no sound device, a MediaException) is
 * dropped, and the game goes on.
 */
public class SoundPlayer
{
	// the host display, for vibration; the MIDlet sets it
	static Display display;

	private static SoundPlayer instance;

	private boolean enabled;
	// 1: play leaves the clip alone when it already sounds; 0: play starts it again
	private int mode;
	private int loopCount = 1;
	// WAV bytes of the loaded clips, by resource id
	private final Hashtable clips = new Hashtable();
	private IntroScreen listener;
	private Player player;
	/**
	 * -1 when no clip is playing.
	 */
	private int playing = -1;

	public static SoundPlayer get()
	{
		if (instance == null)
		{
			instance = new SoundPlayer();
		}
		return instance;
	}

	public void setMode(int m)
	{
		mode = m;
	}

	// The listener that every player gets, to tell when a clip has stopped sounding.
	public void setListener(IntroScreen screen)
	{
		listener = screen;
	}

	public void setEnabled(boolean on)
	{
		enabled = on;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	// Loads the WAV bytes of clip id, so that play can start it later.
	public void loadClip(int id)
	{
		clips.put(new Integer(id), DataReader.readBytes(id));
	}

	// How often the next play plays its clip: -1 forever.
	public void setLoop(int count)
	{
		loopCount = count;
	}

	public void play(int id)
	{
		// Mode 1 skips only while the same clip still sounds. The listener clears sounding when a
		// clip ends, so a finished clip plays again.
		if (mode == 1 && playing == id && listener.sounding != null)
		{
			return;
		}
		// Only one player exists at a time, so the previous one is closed before the next is made.
		stop();
		try
		{
			// A clip that was never loaded gives a null array here, and the exception from the
			// stream lands in the catch below.
			player = Manager.createPlayer(new ByteArrayInputStream((byte[]) clips.get(new Integer(id))), "audio/x-wav");
			player.addPlayerListener(listener);
			// The loop count is read at each play, so setLoop applies only to the plays that
			// follow it.
			player.setLoopCount(loopCount);
			// set before the start, so that a clip ending at once is seen to end
			listener.sounding = player;
			playing = id;
			player.start();
		}
		catch (Exception e)
		{
			// A MediaException, or the host failing to open the clip (MicroEmulator throws an
			// IllegalArgumentException when there is no sound device): this sound ends here.
			stop();
		}
	}

	// Stops the clip and lets its player go.
	public void stop()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
		listener.sounding = null;
		playing = -1;
	}

	// Stops the clip and the vibration.
	public void stopAll()
	{
		stop();
		// display must be set before this is called.
		display.vibrate(0);
	}

	// Stops the clip where it is. Nothing resumes it: the next play replaces it.
	public void pause()
	{
		if (player != null)
		{
			// Cleared first, so that a mode 1 play of the same clip starts it again instead of
			// taking the paused one as still sounding.
			listener.sounding = null;
			try
			{
				player.stop();
			}
			catch (MediaException e)
			{
				stop();
			}
		}
	}

	// Vibrates for ms milliseconds; 0 stops the vibration.
	public void vibrate(int ms)
	{
		display.vibrate(ms);
	}
}
