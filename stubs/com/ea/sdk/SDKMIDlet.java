/*
 * Stand-in for the publisher's SDK base MIDlet, which cannot be had. It holds only the members the
 * game calls: the running MIDlet's application properties and ending the application.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class SDKMIDlet extends MIDlet
{
	private static SDKMIDlet running;

	protected SDKMIDlet()
	{
		running = this;
	}

	// Application property (JAD or manifest) of the running MIDlet, or null.
	public static String a(String key)
	{
		return running == null ? null : running.getAppProperty(key);
	}

	// Ends the application.
	public static void a()
	{
		try
		{
			running.destroyApp(true);
		}
		catch (MIDletStateChangeException e)
		{
			// destroyApp(true) must end the MIDlet whatever it answers
		}
		running.notifyDestroyed();
	}
}
