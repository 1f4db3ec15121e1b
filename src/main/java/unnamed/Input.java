package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The host canvas: it runs the game loop and keeps the key state that GameCanvas polls. Each key
 * sets one bit: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6 right soft key, 7 + d the
 * digit d, 17 '*' and 18 '#'.
 */
public final class Input extends Canvas implements Runnable
{
	/**
	 * 50 ms a frame is at most 20 ticks a second.
	 */
	private static final int FRAME_MS = 50;
	private static final int REPEAT_DELAY = 300;
	private static final int REPEAT_RATE = 100;

	// bits held down now; pressed, and pressed or auto-repeated, as this tick sees them; and as the
	// key events collect them for the next tick
	private static int heldBits;
	private static int pressedBits;
	private static int repeatBits;
	private static int nextPressed;
	private static int nextRepeat;
	private static long heldSince;
	private static long lastRepeat;

	private final Callback game;
	private Thread thread;
	private volatile boolean running;

	public Input()
	{
		setFullScreenMode(true);
		game = new GameCanvas(this);
	}

	public static long currentTime()
	{
		return System.currentTimeMillis();
	}

	public static synchronized boolean pressed(int mask)
	{
		return (pressedBits & mask) != 0;
	}

	public static synchronized boolean repeated(int mask)
	{
		return (repeatBits & mask) != 0;
	}

	public static synchronized boolean isKeyDown(int mask)
	{
		return (heldBits & mask) != 0;
	}

	// Drops the presses not yet seen, so the key that opened a screen is not seen again there.
	public static synchronized void reset()
	{
		pressedBits = 0;
		repeatBits = 0;
	}

	final void begin()
	{
		if (thread == null)
		{
			running = true;
			game.start();
			thread = new Thread(this);
			thread.start();
		}
	}

	final void end()
	{
		running = false;
		thread = null;
	}

	public void run()
	{
		while (running)
		{
			long frameStart = currentTime();
			synchronized (Input.class)
			{
				// Keys held 300 ms repeat every 100 ms, about every second tick. Every new press
				// restarts the delay for all held keys.
				if (heldBits != 0 && frameStart - heldSince >= REPEAT_DELAY && frameStart - lastRepeat >= REPEAT_RATE)
				{
					nextRepeat |= heldBits;
					lastRepeat = frameStart;
				}
				// Presses gathered since the last tick show for this tick only, and a press also
				// counts as a repeat.
				pressedBits = nextPressed;
				repeatBits = nextRepeat | nextPressed;
				nextPressed = 0;
				nextRepeat = 0;
			}
			// The game runs outside the lock, so key events need not wait for a tick.
			game.tick(frameStart);
			repaint();
			// This waits for the paint, so this tick's frame is drawn before the next tick starts.
			serviceRepaints();
			long rest = FRAME_MS - (currentTime() - frameStart);
			try
			{
				// Sleeping at least 1 ms gives other threads time even when a tick overruns.
				Thread.sleep(rest > 0 ? rest : 1);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	protected void paint(Graphics g)
	{
		game.paint(g);
	}

	protected void keyPressed(int keyCode)
	{
		int bit = toBits(keyCode);
		synchronized (Input.class)
		{
			heldBits |= bit;
			nextPressed |= bit;
			heldSince = currentTime();
			lastRepeat = heldSince;
		}
		// This runs on the event thread, alongside the loop's tick.
		game.onKey(keyCode);
	}

	protected void keyRepeated(int keyCode)
	{
		int bit = toBits(keyCode);
		synchronized (Input.class)
		{
			nextRepeat |= bit;
		}
	}

	protected void keyReleased(int keyCode)
	{
		int bit = toBits(keyCode);
		synchronized (Input.class)
		{
			// A press released before the next tick is still seen as pressed there.
			heldBits &= ~bit;
		}
	}

	protected void hideNotify()
	{
		game.pause();
	}

	protected void showNotify()
	{
		game.resume();
	}

	private int toBits(int keyCode)
	{
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
		{
			return 1 << (7 + keyCode - Canvas.KEY_NUM0);
		}
		switch (keyCode)
		{
			case Canvas.KEY_STAR:
				return 1 << 17;
			case Canvas.KEY_POUND:
				return 1 << 18;
			case -6:
				return 1 << 5;
			case -7:
				return 1 << 6;
		}
		int action;
		try
		{
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
		switch (action)
		{
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.FIRE:
				return 16;
		}
		return 0;
	}
}
