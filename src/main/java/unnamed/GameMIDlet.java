package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Display;

/**
 * The application: shows the host canvas, which creates and runs the game.
 */
public final class GameMIDlet extends SDKMIDlet
{
	private Input input;

	protected void startApp()
	{
		// startApp runs again after pauseApp; only the first call creates the canvas, and later
		// calls resume the game.
		if (input == null)
		{
			SoundPlayer.display = Display.getDisplay(this);
			input = new Input();
		}
		else
		{
			input.showNotify();
		}
		Display.getDisplay(this).setCurrent(input);
		input.begin();
	}

	protected void pauseApp()
	{
		input.hideNotify();
	}

	protected void destroyApp(boolean unconditional)
	{
		if (input != null)
		{
			input.end();
		}
	}
}
