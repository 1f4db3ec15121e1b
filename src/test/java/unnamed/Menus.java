package unnamed;

import static org.junit.Assert.assertTrue;

/**
 * Finds the game's menus by the soft-key icons of sprite set 10, whose frames have these colours.
 */
final class Menus
{
	/**
	 * The colours of the icon frames, as they are read from the screen.
	 */
	static final int YES = 0x00FF00, NO = 0xFF0000, BACK = 0xFF00FF, EXIT = 0x8000FF, LOCK = 0x808080;

	static int leftIcon()
	{
		// The left soft-key icon is at (10, 149) and the right one at (220, 149).
		return Phone.pixel(10, 149);
	}

	static int rightIcon()
	{
		return Phone.pixel(220, 149);
	}

	// Starts the game and waits for the sound prompt that ends loading, choosing the language on the
	// way if the game asks for it (the language list has only the select key's icon).
	static void prompt()
	{
		Phone.start();
		Phone.waitFor(() -> rightIcon() == YES, 60000);
		// With yes on the right but no no on the left, this is the language list, and fire picks a
		// language.
		if (leftIcon() != NO)
		{
			Phone.press(Phone.FIRE);
		}
		assertTrue("the sound prompt shows its no and yes icons", Phone.waitFor(() -> leftIcon() == NO && rightIcon() == YES, 60000));
	}

	// Goes back to the main menu, answering the sound prompt with yes if it is still open.
	static void mainMenu()
	{
		Phone.start();
		if (leftIcon() != EXIT && leftIcon() != BACK)
		{
			prompt();
		}
		for (int i = 0; i < 5 && leftIcon() != EXIT; i++)
		{
			// On the sound prompt the right key answers yes. Elsewhere the left key goes back.
			// Five presses bound the climb.
			Phone.press(leftIcon() == NO ? Phone.SOFT_RIGHT : Phone.SOFT_LEFT);
			Phone.waitFor(() -> leftIcon() == EXIT, 500);
		}
		assertTrue("the main menu shows its exit icon", leftIcon() == EXIT);
	}

	// Moves the cursor down to the entry with this id (an id of GameCanvas's menu tables).
	static void moveTo(int item) throws Exception
	{
		// At most ten presses, so a missing entry fails the assert instead of looping forever.
		for (int i = 0; i < 10 && entry() != item; i++)
		{
			Phone.press(Phone.DOWN);
		}
		assertTrue("the menu has entry " + item, entry() == item);
	}

	static void choose(int item) throws Exception
	{
		moveTo(item);
		Phone.press(Phone.FIRE);
	}

	// The id of the entry under the cursor.
	static int entry() throws Exception
	{
		// The 0x6000 bits are cleared, leaving the entry's id.
		return ((short[]) field("cellColumns"))[(Integer) field("cursorIndex")] & ~0x6000;
	}

	static Object field(String name) throws Exception
	{
		java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		// The fields are static, hence null.
		return field.get(null);
	}
}
