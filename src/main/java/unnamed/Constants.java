package unnamed;

/**
 * Screen size, layout positions and shared tables. All positions assume the 240 x 160 screen.
 */
public interface Constants
{
	int SCREEN_WIDTH = 240;
	int SCREEN_HEIGHT = 160;

	// battle: the sliding HUD icon rests at WEAPON_ICON_Y, hides at WEAPON_ICON_HIDDEN_Y and shows up to WEAPON_ICON_MAX_Y
	int WEAPON_ICON_HIDDEN_Y = SCREEN_HEIGHT;
	/**
	 * On the 160-line screen the icon hides at 160, rests at 111 and shows up to 153.
	 */
	int WEAPON_ICON_Y = SCREEN_HEIGHT - 49;
	int WEAPON_ICON_MAX_Y = SCREEN_HEIGHT - 7;
	int COOLDOWN_LIMIT = 100;
	int COOLDOWN_STEP_UP = 10;
	int COOLDOWN_STEP_DOWN = 10;
	int LOOK_AHEAD = 40;
	int PATH_STEPS = 64;
	int HUD_X = 110;
	int HUD_Y = SCREEN_HEIGHT - 16;
	int TURN_ICON_X = 4;
	int TURN_ICON_Y = SCREEN_HEIGHT - 60;

	// menus and text
	int CENTER_X = SCREEN_WIDTH / 2;
	int TITLE_X = CENTER_X;
	int CAPTION_X = CENTER_X;
	int DESC_X = CENTER_X;
	int LABEL_X = CENTER_X;
	/**
	 * With CENTER_X at 120, the grid starts at 66.
	 */
	int GRID_LEFT = CENTER_X - 54;
	int RIGHT_ARROW_X = SCREEN_WIDTH - 10;
	int ARROW_LEFT_X = SCREEN_WIDTH - 35;
	int SOFTKEY_Y = SCREEN_HEIGHT - 12;
	int SOFTKEY_RIGHT_X = SCREEN_WIDTH - 20;
	int MENU_Y = 57;
	/**
	 * SIDE_Y is 72, ARROW_Y and TEXT_Y are 69, and LIST_START_Y is 44.
	 */
	int SIDE_Y = MENU_Y + 15;
	int TITLE_Y = 13;
	int TOP_LINE_Y = TITLE_Y;
	int TOP_BODY_OFFSET = 41;
	int BOTTOM_BODY_OFFSET = 41;
	int ARROW_Y = MENU_Y + 12;
	int TEXT_Y = ARROW_Y;
	int BOTTOM_Y = SCREEN_HEIGHT - 15;
	int LIST_Y = 9;
	int LIST_START_Y = ARROW_Y - 25;
	int ICON_X = 25;
	int HEADER_Y = 32;
	int ACH_PANEL_Y = 67;
	int PANEL_Y = SCREEN_HEIGHT - 35;
	int DIALOG_CENTER_Y = SCREEN_HEIGHT / 2;
	int CAPTION_Y = 72;
	int ROW0_Y = 67;
	int ROW1_Y = 55;
	int ROW1_TEXT_Y = 80;
	int ROW2_TEXT_Y = 80;
	int ROW3_Y = 65;
	int ROW3_TEXT_Y = 80;
	int ROW_HIGHLIGHT_Y = 69;
	int ITEM_Y = 100;
	// an achievement's name, under the panel's header, above its description
	int NAME_Y = 44;
	int DESC_Y = 55;
	int PROGRESS_Y = 85;
	int STATUS_Y = 100;
	int TEXT_WIDTH = 224;
	int TEXT_AREA_WIDTH = 216;
	int LIST_TEXT_WIDTH = 216;
	int BOX_TEXT_WIDTH = 216;
	int ITEM_TEXT_WIDTH = 200;
	int CAPTION_WIDTH = 230;
	int ROW_WIDTH = 200;

	/**
	 * Interface fields are static and final, but these arrays' contents are shared and writable;
	 * both start as four zeros.
	 */
	int[] scoreTable = new int[4];
	int[] bonusTable = new int[4];

	// The weapons a CPU team of each world's stages tries, in order: it fires the first one it
	// still has.
	byte[] WORLD0_STAGE1_WEAPONS = {0, 24, 25};
	byte[] WORLD0_STAGE2_WEAPONS = {1, 0, 24, 25};
	byte[] WORLD0_STAGE3_WEAPONS = {0, 1, 3, 24, 26};
	byte[] WORLD1_STAGE1_WEAPONS = {1, 24, 26};
	byte[] WORLD1_STAGE2_WEAPONS = {0, 14, 24, 25};
	byte[] WORLD1_STAGE3_WEAPONS = {14, 1, 0, 24, 26};
	byte[] WORLD2_STAGE1_WEAPONS = {0, 3, 24, 25};
	byte[] WORLD2_STAGE2_WEAPONS = {18, 1, 24, 26};
	byte[] WORLD2_STAGE3_WEAPONS = {14, 18, 0, 24, 26};
}
