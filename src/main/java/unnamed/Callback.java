package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What the host canvas calls on the game: one start, then a tick and a paint every frame, key codes
 * as they come, and pause/resume when the phone hides or shows the application.
 */
public interface Callback
{
	void start();

	/**
	 * now is the frame's start time in milliseconds, from Input.currentTime.
	 */
	void tick(long now);

	void paint(Graphics g);

	void pause();

	void resume();

	void onKey(int key);
}
