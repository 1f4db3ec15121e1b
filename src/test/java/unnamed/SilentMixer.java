package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent sound device for the tests, which Java Sound finds through META-INF/services: the
 * players of MicroEmulator's MMAPI open their clips on it, and each clip keeps what was asked of
 * it. With present false the device offers no line, as on a machine without sound.
 */
public final class SilentMixer extends MixerProvider
{
	/**
	 * Volatile because the game's sound threads read it while a test sets it.
	 */
	static volatile boolean present = true;
	/**
	 * A Vector, because clips are added from the game's threads. Iteration still needs the lock
	 * held in sounding().
	 */
	static final List<SilentClip> clips = new Vector<>();

	/**
	 * An anonymous subclass, because Mixer.Info's constructor is protected.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "silent test device", "1")
	{
	};

	private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (proxy, method, args) ->
	{
		switch (method.getName())
		{
			case "isLineSupported":
				// With present false no line is supported, as on a machine without sound.
				return present && ((javax.sound.sampled.Line.Info) args[0]).getLineClass() == Clip.class;
			case "getMaxLines":
				// -1 is AudioSystem.NOT_SPECIFIED: no limit on lines.
				return -1;
			case "getLine":
				// Every getLine makes a new clip and records it, so the list counts what the game
				// asked for.
				SilentClip clip = new SilentClip();
				clips.add(clip);
				return clip.line;
			case "getMixerInfo":
				return INFO;
		}
		return SilentClip.nothing(proxy, method, args);
	});

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info)
	{
		return MIXER;
	}

	// The clip that is open and sounding now, or null.
	static SilentClip sounding()
	{
		synchronized (clips)
		{
			for (SilentClip clip : clips)
			{
				if (clip.open && clip.running)
				{
					return clip;
				}
			}
		}
		return null;
	}

	static final class SilentClip implements InvocationHandler
	{
		final Clip line = (Clip) Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {Clip.class}, this);
		final List<LineListener> listeners = new Vector<>();
		/**
		 * Stays -1 until opened. Open stores the stream's frame length, which SoundTest compares.
		 */
		volatile long frames = -1;
		volatile int loops;
		volatile boolean open;
		volatile boolean running;

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			switch (method.getName())
			{
				case "open":
					frames = ((AudioInputStream) args[0]).getFrameLength();
					open = true;
					break;
				case "loop":
					// The count given to loop(); -1 is Clip.LOOP_CONTINUOUSLY.
					loops = (Integer) args[0];
					running = true;
					break;
				case "start":
					running = true;
					break;
				case "addLineListener":
					listeners.add((LineListener) args[0]);
					break;
				case "stop":
					// stop() notifies the listeners in the same way that end() does.
					end();
					break;
				case "close":
					open = false;
					running = false;
					break;
				case "isRunning":
				case "isActive":
					return running;
				case "isOpen":
					return open;
			}
			return nothing(proxy, method, args);
		}

		// The clip stops, as at the end of its sound: the listeners hear of it as from a device.
		void end()
		{
			// Only a running clip notifies, so a stop after end() sends no second STOP.
			if (running)
			{
				running = false;
				// The listeners are copied first, so a listener may add or remove one during
				// update.
				for (LineListener listener : listeners.toArray(new LineListener[0]))
				{
					listener.update(new LineEvent(line, LineEvent.Type.STOP, 0));
				}
			}
		}

		// What a proxy answers to the calls it does not follow: Object's own, and then nothing.
		static Object nothing(Object proxy, Method method, Object[] args)
		{
			switch (method.getName())
			{
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				case "toString":
					return "silent";
			}
			Class<?> type = method.getReturnType();
			// Other methods get the zero of their primitive return type; void and object returns
			// get null.
			return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : null;
		}
	}
}
