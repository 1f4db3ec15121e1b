package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listens to the players of SoundPlayer and keeps the one whose clip still sounds. A player stops
 * sounding when its clip ends, when it is stopped or closed, or when it fails or loses the device.
 */
public final class IntroScreen implements PlayerListener
{
	// the player whose clip sounds now, or null
	volatile Player sounding;

	public void playerUpdate(Player player, String event, Object data)
	{
		// Only the current player clears the field, so a late event from a player already closed
		// cannot wipe out the clip that replaced it.
		if (player == sounding && (END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event) || ERROR.equals(event) || DEVICE_UNAVAILABLE.equals(event)))
		{
			sounding = null;
		}
	}
}
