/*
 * Runs the game's menu system on its own thread until the player picks an action. init loads
 * settings, high scores, the menu image and the music. run then takes any qualifying pendingScore
 * through name entry and the score table, and loops over the menus and screens. Key callbacks on
 * the event thread set volatile flags that the loops read and clear. Each screen draws through
 * Renderer while holding lock, then calls repaintNow and waitFrame for about 15 frames per second.
 * A choice clears running, stores the encoded result in state and calls the MIDlet's advanceState.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class BoulderDashCanvas
		extends
			FullCanvas
		implements
			Lifecycle,
			Runnable {

	/**
	 * Set by run and cleared by stop or by a final choice. Every screen loop tests it, and
	 * waitFrame and createBuffer give up once it is false, so clearing it winds run down to its
	 * closing steps.
	 */
	private volatile boolean running;
	private MIDlet midlet;

	private Display display;
	private Image menuImage = null;

	/**
	 * Holds the value read through getState. After run ends it holds the encoded choice described
	 * on run.
	 */
	private int state = 6;

	/**
	 * Assigned in the static initializer at the bottom. That runs before any instance exists, so
	 * the menu field initializers below can already call getString.
	 */
	private static final Strings textTable;

	/**
	 * The position in this array is the action run switches on. visibleMenuItems may drop item 1,
	 * but the indices stay attached to their items. runMenu also compares a menu's first item with
	 * mainMenu[0] to run the cheat check only here.
	 */
	private final MenuItem[] mainMenu = new MenuItem[] {new MenuItem(0, textTable.getString(8)),
			new MenuItem(1, textTable.getString(9)), new MenuItem(2, textTable.getString(10)), new MenuItem(3, textTable
					.getString(11)), new MenuItem(4, textTable.getString(4)), new MenuItem(5, textTable.getString(12)),
			new MenuItem(6, textTable.getString(6))};

	/**
	 * The last item has index -1. Cancel jumps to the last item, so cancel returns -1, which the
	 * submenu loops in run treat as going back.
	 */
	private final MenuItem[] newGameMenu = new MenuItem[] {
			new MenuItem(0, textTable.getString(16)),
			new MenuItem(1, textTable.getString(15)),
			new MenuItem(-1, textTable.getString(19))};

	private final MenuItem[] optionsMenu = new MenuItem[] {
			new MenuItem(0, textTable.getString(24)),
			new MenuItem(1, textTable.getString(25)),
			new MenuItem(-1, textTable.getString(19))};

	private final MenuItem[] helpMenu = new MenuItem[] {
			new MenuItem(0, textTable.getString(13)),
			new MenuItem(1, textTable.getString(14)),
			new MenuItem(2, textTable.getString(15)),
			new MenuItem(-1, textTable.getString(19))};

	/**
	 * Credit text strings 28 through 56, 29 rows in all. showCredits leaves a blank row for a null
	 * entry and uses nulls to choose colours.
	 */
	private final String[] creditLines = new String[] {
			textTable.getString(28),
			textTable.getString(29),
			textTable.getString(30),
			textTable.getString(31),
			textTable.getString(32),
			textTable.getString(33),
			textTable.getString(34),
			textTable.getString(35),
			textTable.getString(36),
			textTable.getString(37),
			textTable.getString(38),
			textTable.getString(39),
			textTable.getString(40),
			textTable.getString(41),
			textTable.getString(42),
			textTable.getString(43),
			textTable.getString(44),
			textTable.getString(45),
			textTable.getString(46),
			textTable.getString(47),
			textTable.getString(48),
			textTable.getString(49),
			textTable.getString(50),
			textTable.getString(51),
			textTable.getString(52),
			textTable.getString(53),
			textTable.getString(54),
			textTable.getString(55),
			textTable.getString(56)};

	/**
	 * Written by keyPressed and keyRepeated on the event thread and cleared by the menu thread
	 * after handling, which is why they are volatile. keyReleased clears every flag, not only the
	 * released key's.
	 */
	private volatile boolean up;
	private volatile boolean down;
	private volatile boolean left;
	private volatile boolean right;
	private volatile boolean fire;
	private volatile boolean ok;
	private volatile boolean cancel;

	private volatile boolean key0;
	private volatile boolean key1;
	private volatile boolean key2;
	private volatile boolean key3;
	private volatile boolean key4;
	private volatile boolean key5;
	private volatile boolean key6;
	private volatile boolean key7;
	private volatile boolean key8;
	private volatile boolean key9;
	private volatile boolean star;
	private volatile boolean hash;

	/**
	 * Set in init and used to choose setAltKeyState, the numeric cheat code and the digit
	 * remapping in help pages.
	 */
	private boolean numericLayout;

	/**
	 * Maps the digit written in help text to the key to press on the numeric layout. It is the
	 * inverse of setAltKeyState, for example digitMap[5] is 8 because KEY_NUM8 sets key5.
	 */
	private final byte[] digitMap = new byte[] {0, 4, 2, 6, 1, 8, 3, 7, 5, 9};

	/**
	 * The last eight pressed key codes, oldest at index 0. Its length matches both cheat codes, so
	 * checkCheat compares them entry for entry.
	 */
	private int[] keyHistory = new int[8];

	/**
	 * A score carried into the next run. Zero or less skips name entry, and run resets it to -1
	 * after the check.
	 */
	public static int pendingScore = -1;

	/**
	 * Slots 0 to 4 are the shown table. Slot 5 holds a new entry until sortScores pushes the
	 * lowest score there.
	 */
	private String[] highScoreNames;
	private int[] highScores;

	private Settings settings = Settings.getInstance();

	/**
	 * Once set, paint draws the title screen with string 20.
	 */
	private boolean finished;
	/**
	 * Incremented on each paint. It picks the blink phase and gates the cheat check to every
	 * eighth frame.
	 */
	private int frame = 0;

	/**
	 * Held by paint and by every Renderer drawing block on the menu thread, so one never draws
	 * while the other is mid-frame.
	 */
	private static final Object lock;

	private Sound music;

	/**
	 * Must run before startThread. It sets the layout, cheat code, settings and high scores that
	 * run relies on.
	 */
	public void init(MIDlet midlet) {
		this.midlet = midlet;

		display = Display.getDisplay(midlet);

		// The numeric layout is assumed when the 1 key reports game action 2, the value of
		// Canvas.LEFT.
		numericLayout = 2 == getGameAction(Canvas.KEY_NUM1);
		if (numericLayout)
			cheatCode = numericCheatCode;
		else
			cheatCode = defaultCheatCode;

		finished = false;

		// Only slots 0 to 4 are pre-filled with eight blank spaces and score 0 before
		// loadHighScores receives the arrays.
		highScoreNames = new String[6];
		highScores = new int[6];
		for (int i = 0; i < 5; i++) {
			highScoreNames[i] = padString(" ", 8);
			highScores[i] = 0;
		}

		// Settings are loaded before loadMusic. A music failure then turns sound off in the loaded
		// settings, and no later load overwrites that.
		settings.load();
		settings.loadHighScores(highScoreNames, highScores);

		loadMenuImage();

		loadMusic("/music/music.ott");
	}

	/**
	 * On failure the trace is printed and menuImage stays null.
	 */
	private void loadMenuImage() {
		try {
			menuImage = Image.createImage("/images/mainscreen.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The new thread executes run.
	 */
	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * Only clears the flag. Each loop ends at its next check, and run still finishes its closing
	 * steps, including advanceState.
	 */
	public void stop() {
		running = false;
	}

	/**
	 * Called on entering and leaving each screen, so a key still flagged from the previous screen
	 * is not taken as input in the next.
	 */
	private void resetKeys() {
		cancel = false;
		ok = false;
		fire = false;

		right = false;
		left = false;
		down = false;
		up = false;

		key9 = false;
		key8 = false;
		key7 = false;
		key6 = false;
		key5 = false;
		key4 = false;
		key3 = false;
		key2 = false;
		key1 = false;
		key0 = false;

		hash = false;
		star = false;
	}

	/**
	 * Busy-waits until the frame time ends. A zero or negative wait returns right after the GC
	 * pass. It does nothing once running is cleared, so exit is not delayed.
	 */
	private void waitFrame(long wait) {
		if (!running)
			return;
		// The deadline is fixed before the GC pass, so time spent collecting counts toward the
		// frame instead of adding to it.
		long t = System.currentTimeMillis() + wait;
		collectGarbage();
		while (System.currentTimeMillis() < t)
			Thread.yield();
	}

	/**
	 * Only the title screen is drawn here, once finished is set. All menu screens are drawn by the
	 * menu thread through Renderer. Each paint advances frame, which drives the blink phase.
	 */
	public void paint(final Graphics g) {
		synchronized (lock) {
			Renderer.setGraphics(g);
			if (finished)
				Renderer.drawTitleScreen(textTable.getString(20), null);
			Renderer.enableBacklight();
			++frame;
		}
	}

	/**
	 * serviceRepaints blocks until the pending paint has run, so the frame is shown before
	 * waitFrame starts the wait.
	 */
	private void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * pushKey runs first, so keyHistory[7] is already this key. When the fourth key of cheatCode
	 * (5, or 8 on the numeric layout, both select) ends its first three entries, it is not turned
	 * into a key flag. It is recorded in the history but does not select a menu item.
	 */
	public void keyPressed(int keyCode) {
		pushKey(keyCode);
		if (keyCode == cheatCode[3]) {
			int k = cheatCode.length;
			if (keyHistory[k - 2] == cheatCode[2] && keyHistory[k - 3] == cheatCode[1]
					&& keyHistory[k - 4] == cheatCode[0])
				return;
		}
		if (numericLayout)
			setAltKeyState(keyCode, true);
		else
			setKeyState(keyCode, true);
	}

	/**
	 * Repeats skip pushKey, so holding a key does not fill the cheat history.
	 */
	public void keyRepeated(int keyCode) {
		if (numericLayout)
			setAltKeyState(keyCode, true);
		else
			setKeyState(keyCode, true);
	}

	/**
	 * Clears every flag, so while two keys are held, releasing one also drops the other.
	 */
	public void keyReleased(int keyCode) {
		resetKeys();
	}

	/**
	 * Maps a key code to its flag. Codes that match no case fall back to the device's game action.
	 */
	private void setKeyState(int keyCode, boolean state) {
		switch (keyCode) {
			// device specific soft, call and arrow keys
			case -11 :
			case -7 :
				cancel = state;
				break;
			case -10 :
			case -5 :
				fire = state;
				break;
			case -6 :
				ok = state;
				break;
			case -4 :
				right = state;
				break;
			case -3 :
				left = state;
				break;
			case -2 :
				down = state;
				break;
			case -1 :
				up = state;
				break;
			case KEY_NUM0 :
				key0 = state;
				break;
			case KEY_NUM1 :
				key1 = state;
				break;
			case KEY_NUM2 :
				key2 = state;
				break;
			case KEY_NUM3 :
				key3 = state;
				break;
			case KEY_NUM4 :
				key4 = state;
				break;
			case KEY_NUM5 :
				key5 = state;
				break;
			case KEY_NUM6 :
				key6 = state;
				break;
			case KEY_NUM7 :
				key7 = state;
				break;
			case KEY_NUM8 :
				key8 = state;
				break;
			case KEY_NUM9 :
				key9 = state;
				break;
			case KEY_STAR :
				star = state;
				break;
			case KEY_POUND :
				hash = state;
				break;
			default :
				switch (getGameAction(keyCode)) {
					case FIRE :
						fire = true;
						break;
					case GAME_A :
						ok = state;
						break;
					case GAME_B :
						cancel = state;
						break;
					case GAME_C :
					case GAME_D :
						fire = state;
						break;
				}
				break;
		}
	}

	/**
	 * Same as setKeyState except the digits 1 and 4, 3 and 6, and 5 and 8 are swapped. On this
	 * layout 1 acts as left, 3 as right, 5 as down and 8 as select.
	 */
	private void setAltKeyState(int keyCode, boolean state) {
		// phone with numeric key layout
		switch (keyCode) {
			// device specific soft, call and arrow keys
			case -11 :
			case -7 :
				cancel = state;
				break;
			case -10 :
			case -5 :
				fire = state;
				break;
			case -6 :
				ok = state;
				break;
			case -4 :
				right = state;
				break;
			case -3 :
				left = state;
				break;
			case -2 :
				down = state;
				break;
			case -1 :
				up = state;
				break;
			case KEY_NUM0 :
				key0 = state;
				break;
			case KEY_NUM1 :
				key4 = state;
				break;
			case KEY_NUM2 :
				key2 = state;
				break;
			case KEY_NUM3 :
				key6 = state;
				break;
			case KEY_NUM4 :
				key1 = state;
				break;
			case KEY_NUM5 :
				key8 = state;
				break;
			case KEY_NUM6 :
				key3 = state;
				break;
			case KEY_NUM7 :
				key7 = state;
				break;
			case KEY_NUM8 :
				key5 = state;
				break;
			case KEY_NUM9 :
				key9 = state;
				break;
			case KEY_STAR :
				star = state;
				break;
			case KEY_POUND :
				hash = state;
				break;
			default :
				switch (getGameAction(keyCode)) {
					case FIRE :
						fire = true;
						break;
					case GAME_A :
						ok = state;
						break;
					case GAME_B :
						cancel = state;
						break;
					case GAME_C :
					case GAME_D :
						fire = state;
						break;
				}
				break;
		}
	}

	/**
	 * numericCheatCode is defaultCheatCode passed through the same digit swap: 7,6,2,5,3,6,7,3
	 * becomes 7,3,2,8,6,3,7,6. Both layouts therefore need the same logical key sequence.
	 */
	private final int[] defaultCheatCode = new int[] {KEY_NUM7, KEY_NUM6, KEY_NUM2, KEY_NUM5, KEY_NUM3,
			KEY_NUM6, KEY_NUM7, KEY_NUM3};
	private final int[] numericCheatCode = new int[] {KEY_NUM7, KEY_NUM3, KEY_NUM2, KEY_NUM8, KEY_NUM6,
			KEY_NUM3, KEY_NUM7, KEY_NUM6};

	private int[] cheatCode;

	/**
	 * Shifts every entry one place toward index 0, dropping the oldest, and puts the new code at
	 * the end.
	 */
	private void pushKey(int keyCode) {
		int l = keyHistory.length;
		for (int i = 0; i < l - 1; i++)
			keyHistory[i] = keyHistory[i + 1];
		keyHistory[l - 1] = keyCode;
	}

	/**
	 * The match needs the whole 8-entry history to equal cheatCode in order, oldest first.
	 */
	private int checkCheat() {
		for (int i = 0; i < cheatCode.length; i++)
			if (keyHistory[i] != cheatCode[i])
				return -1;
		// The 0 feeds runMenu's encoding: 240 + 2 * 0 = 240, shifted to 0xF000 and marked with
		// 0x80 to give 0xF080.
		return 0;
	}

	public int getState() {
		return state;
	}

	/**
	 * All screens use the 96 by 65 pixel area clipped here.
	 */
	private void drawMenuBackground() {
		Renderer.setClip(0, 0, 96, 65);
		Renderer.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns the chosen item's index, or the encoded cheat value. n is the selected position and
	 * starts at the first item. Cancel picks the last item, which is back in submenus and exit in
	 * the main menu.
	 */
	private int runMenu(final MenuItem[] menu) {
		int l = menu.length;
		int n = 0;

		for (resetKeys(); running;) {
			long t = System.currentTimeMillis();

			// Select flags are cleared before leaving so the press is not seen again by the next
			// screen.
			if (ok || fire || key5 || star) {
				star = false;
				key5 = false;
				fire = false;
				ok = false;
				break;
			}

			if (cancel) {
				n = l - 1;
				break;
			}

			if (up || key2) {
				key2 = false;
				up = false;
				// Moving up or down skips disabled items and wraps at both ends.
				do {
					--n;
					if (n < 0)
						n = l - 1;
				} while (!menu[n].enabled);
			} else if (down || key8) {
				key8 = false;
				down = false;
				do {
					++n;
					n %= l;
				} while (!menu[n].enabled);
			}

			// Only the main menu is checked, on frames where frame is a multiple of 8.
			if (0 == (frame & 7) && mainMenu[0].equals(menu[0])) {
				int c = checkCheat();
				if (c >= 0) {
					n = 240 + 2 * c;
					n <<= 8;
					n |= 0x80;
					break;
				}
			}

			synchronized (lock) {
				drawMenuBackground();

				boolean flash = Blink.on[frame % Blink.on.length];

				Renderer.drawArrow(2, 27, 25, false);
				Renderer.drawArrow(3, 27, 58, false);

				int y = 32;

				// Draws three rows: the previous item, the selected one and the next. m starts at
				// n - 1, so with n = 0 and four items the rows show items 3, 0 and 1.
				for (int i = 0, m = n - 1; i < 3; i++, m++, m %= l) {
					String label = menu[m < 0 ? l + m : m].label;
					boolean enabled = menu[m < 0 ? l + m : m].enabled;
					// The outer rows are always drawn. The middle row shows only on flash frames,
					// which makes the selection blink.
					boolean b = flash | i != 1;
					int color = i == 1 ? 2 : enabled ? 0 : 1;
					// Centres at x 32 with 4 pixels per character, for example a six-letter label
					// starts at 32 - 12 = 20.
					Renderer.drawText(label, 32 - 4 * label.length() / 2, y, b, color);
					y += 9;
				}
			}

			repaintNow();
			// The frame budget is 1000 / 15 = 66 ms minus the time this frame took.
			waitFrame(1000 / 15 - (System.currentTimeMillis() - t));
		}

		collectGarbage();

		resetKeys();
		// A cheat result is told apart by low byte 0x80. A plain position is returned as its
		// item's index instead.
		if (0x80 == (n & 0xFF))
			return n;

		return menu[n].index;
	}

	/**
	 * A working copy of sound and vibration, written back to settings only when the options menu
	 * closes.
	 */
	private final boolean[] toggles = new boolean[2];

	/**
	 * Select leaves only on the last, back row. On the other rows select, left or right flips that
	 * row's toggle.
	 */
	private void runOptionsMenu(final MenuItem[] menu) {
		int l = menu.length;
		int n = 0;

		toggles[0] = settings.soundEnabled;
		toggles[1] = settings.vibrationEnabled;

		for (resetKeys(); running;) {
			long t = System.currentTimeMillis();

			if ((ok || fire || key5 || star) && l - 1 == n)
				break;

			if (cancel) {
				n = l - 1;
				break;
			}

			if (up || key2) {
				key2 = false;
				up = false;
				do {
					--n;
					if (n < 0)
						n = l - 1;
				} while (!menu[n].enabled);
			} else if (down || key8) {
				key8 = false;
				down = false;
				do {
					++n;
					n %= l;
				} while (!menu[n].enabled);
			} else if (l - 1 != n && (ok || left || key4 || right || key6 || fire || key5 || star)) {
				star = false;
				key5 = false;
				fire = false;
				key6 = false;
				right = false;
				key4 = false;
				left = false;
				ok = false;
				toggles[n] = !toggles[n];
			}

			synchronized (lock) {
				drawMenuBackground();

				Renderer.drawArrow(2, 27, 25, false);
				Renderer.drawArrow(3, 27, 58, false);

				int y = 32;

				for (int i = 0, m = n - 1; i < 3; i++, m++, m %= l) {
					String text = menu[m < 0 ? l + m : m].label;
					boolean enabled = menu[m < 0 ? l + m : m].enabled;
					// Every row except the back item, which starts with string 19, gets string 26
					// or 27 appended, depending on its toggle.
					if (!text.startsWith(textTable.getString(19)))
						text += toggles[m < 0 ? l + m : m] ? textTable.getString(26) : textTable.getString(27);
					boolean b = Blink.on[frame % Blink.on.length] | i != 1;
					int color = i == 1 ? 2 : enabled ? 0 : 1;
					Renderer.drawText(text, 32 - 4 * text.length() / 2, y, b, color);
					y += 9;
				}
			}

			repaintNow();
			waitFrame(1000 / 15 - (System.currentTimeMillis() - t));
		}

		// Saved on every exit, including cancel, so flipped toggles always take effect.
		settings.soundEnabled = toggles[0];
		settings.vibrationEnabled = toggles[1];
		settings.save();
		if (!settings.soundEnabled)
			stopMusic();

		collectGarbage();

		resetKeys();
	}

	/**
	 * menuImage is released to free memory for the tall buffer and reloaded at the end.
	 */
	private void showCredits() {
		menuImage = null;

		String line;

		// One 6-pixel row per line plus a spare row: (1 + 29) * 6 = 180 pixels.
		Image image = createBuffer(96, (1 + creditLines.length) * 6);
		Graphics go = image.getGraphics();

		go.setClip(0, 0, image.getWidth(), image.getHeight());
		go.setColor(0xCCFF66);
		go.fillRect(0, 0, image.getWidth(), image.getHeight());

		int i, y;
		// lines drawn in the plain colour rather than the highlight colour
		boolean plain = true;

		for (i = 0, y = 0; i < creditLines.length; i++, y += 6) {
			line = creditLines[i];
			if (null != line)
				Renderer.drawMessageAt(go, line, plain ? 0 : 2, true, y);
			if (3 == i)
				plain = true;
			else if (i >= creditLines.length - 4)
				plain = false;
			else
				plain = null == line;
		}

		// Scrolls up one pixel per frame from y 65, just below the screen. It stops when the
		// buffer is fully above the top or a key is held. For 180 pixels that is 245 frames, about
		// 16 seconds.
		for (y = 65; running;) {
			long t = System.currentTimeMillis();

			synchronized (lock) {
				Renderer.setClip(0, 0, 96, 65);
				Renderer.setColor(0xCCFF66);
				Renderer.fillRect(0, 0, 96, 65);
				Renderer.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
			}

			repaintNow();
			waitFrame(1000 / 15 - (System.currentTimeMillis() - t));

			if (0 >= y + image.getHeight())
				break;

			if (anyKeyHeld())
				break;

			--y;
		}

		image = null;
		go = null;
		collectGarbage();

		loadMenuImage();

		resetKeys();
	}

	/**
	 * Without a save game, mainMenu[1] is left out. The other items keep their indices, for
	 * example 0, 2, 3, 4, 5 and 6, so run's switch still matches.
	 */
	private MenuItem[] visibleMenuItems() {
		int l = mainMenu.length;
		boolean saved = hasSaveGame();
		if (!saved)
			--l;
		MenuItem[] menu = new MenuItem[l];
		int j = 0;
		for (int i = 0; i < mainMenu.length; i++) {
			if (1 == i && !saved)
				continue;
			menu[j++] = mainMenu[i];
		}
		return menu;
	}

	/**
	 * The list holds n levels; when all is false, only those whose unlocked entry is nonzero. A
	 * final back item has index -1. The item index is the level index, even when locked levels
	 * were skipped.
	 */
	private MenuItem[] buildLevelMenu(boolean all, int n) {
		int l = 1 + n;
		if (!all)
			for (int i = 0; i < n; i++) {
				if (settings.unlocked[i] == 0)
					--l;
			}
		MenuItem[] menu = new MenuItem[l];
		int j = 0;
		for (int i = 0; i < n; i++) {
			if (all || settings.unlocked[i] != 0)
				menu[j++] = new MenuItem(i, new StringBuffer().append(textTable.getString(71)).append(" ").append(
						String.valueOf(i + 1)).toString());
		}
		menu[j] = new MenuItem(-1, textTable.getString(19));
		return menu;
	}

	/**
	 * Writes numDigits digits, zero padded, and never more than the last five. Tracing 1234 with 5
	 * gives 01234, with 3 gives 234, and 123456 with 5 gives 23456.
	 */
	private String formatScore(int score, int numDigits) {
		String result = "";
		for (int j = 5, d = 10000; d > 1; d /= 10, j--)
			if (numDigits >= j)
				result += String.valueOf((char) ('0' + (score / d) % 10));
		result += score % 10;
		return result;
	}

	/**
	 * Appends spaces up to length and never shortens a longer string. A null string is padded from
	 * a single space.
	 */
	private String padString(final String s, int length) {
		if (null == s)
			return padString(" ", length);
		String result = s;
		while (result.length() < length)
			result += " ";
		return result;
	}

	/**
	 * Shows text strings index through index + n - 1 as pages. Left and right change the page with
	 * wrap-around, up and down scroll 2 pixels, and select or cancel leave.
	 */
	private void showHelpPages(int index, int n) {
		menuImage = null;

		int i = 0;
		int shownPage = -1, pageHeight = 0;
		int off = 0;
		String title = String.valueOf(i + 1) + "/" + n;
		Image image = createBuffer(96, 128);
		Graphics go = image.getGraphics();

		for (i = 0; running;) {
			long t = System.currentTimeMillis();

			if (fire || key5 || star || cancel)
				break;

			if (left || key4) {
				key4 = false;
				left = false;
				--i;
				if (i < 0)
					i = n - 1;
			} else if (ok || right || key6) {
				key6 = false;
				right = false;
				ok = false;
				++i;
				i %= n;
			} else if (up || key2) {
				off -= 2;
				if (off < 0)
					off = 0;
			} else if (down || key8) {
				off += 2;
				// Scrolling stops at pageHeight - 57, so the page's end lines up with the bottom
				// of the 57-pixel text area. A page of 100 pixels can scroll 43, and one shorter
				// than 57 cannot scroll.
				if (off > pageHeight - 65 + 8) {
					off = pageHeight - 65 + 8;
					if (off < 0)
						off = 0;
				}
			}

			// The page is rendered into a fresh buffer only when the page changes, and the scroll
			// offset resets to 0.
			if (i != shownPage) {
				image = createBuffer(96, 128);
				go = image.getGraphics();
				go.setClip(0, 0, 96, 128);
				go.setColor(0xCCFF66);
				go.fillRect(0, 0, 96, 128);
				char[] text = textTable.getString(index + i).toCharArray();
				for (int j = 0; j < text.length; j++)
					if ('&' == text[j]) {
						byte b = (byte) (text[j + 1] - '0');
						if (numericLayout) {
							text[j + 1] = (char) ('0' + digitMap[b]);
						}
						int k;
						for (k = j; k < text.length - 1; k++)
							text[k] = text[k + 1];
						text[k] = ' ';
					}
				pageHeight = Renderer.drawMessage(go, String.valueOf(text), 0, false);
				title = String.valueOf(i + 1) + "/" + n;
				off = 0;
				shownPage = i;
			}

			synchronized (lock) {
				// Draws the 8-pixel bottom bar at row 57: the page count near the middle, string
				// 148 on the left and the back label right-aligned at 5 pixels per character.
				Renderer.translate(0, 57);
				Renderer.setClip(0, 0, 96, 8);
				Renderer.setColor(0);
				Renderer.fillRect(0, 0, 96, 8);

				Renderer.drawLargeString(title, 41, 0, 0);

				Renderer.setClip(0, 0, 96, 8);

				Renderer.drawLargeString(textTable.getString(148), 1, 0, 0);
				String back = textTable.getString(19);
				Renderer.drawLargeString(back, 96 - 5 * back.length(), 0, 0);

				// With the offsets 57 and -65 the net shift is -8, so the area clipped at 8 to 65
				// lands on screen rows 0 to 57 above the bar. The final translate by 8 returns the
				// net shift to zero.
				Renderer.translate(0, -65);
				Renderer.setClip(0, 8, 96, 57);
				Renderer.setColor(0xFFFFFF);
				Renderer.fillRect(0, 8, 96, 57);
				Renderer.drawImage(image, 0, 8 - off, Graphics.TOP | Graphics.LEFT);

				Renderer.setClip(0, 0, 96, 65);

				if (off > 0)
					Renderer.drawArrow(2, 86, 10, false);

				if (off < pageHeight - 65 + 8)
					Renderer.drawArrow(3, 86, 59, false);

				Renderer.translate(0, 8);
			}

			repaintNow();
			waitFrame(1000 / 15 - (System.currentTimeMillis() - t));
		}

		image = null;
		go = null;

		collectGarbage();

		loadMenuImage();

		resetKeys();
	}

	/**
	 * Opening without create fails when no store exists, and any failure counts as no save game.
	 */
	private boolean hasSaveGame() {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("savegame", false);
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * The oversized request is expected to fail. The error is swallowed, and gc then runs on the
	 * reclaimed heap.
	 */
	private void collectGarbage() {
		Runtime r = Runtime.getRuntime();
		// asking for more than the free memory pushes the VM to reclaim what it can
		long free = r.freeMemory();
		try {
			byte[] b = new byte[16 + (int) free];
		} catch (OutOfMemoryError e) {
		}
		r.gc();
	}

	/**
	 * Retries until allocation succeeds. Returns null if running is cleared first.
	 */
	private Image createBuffer(final int width, final int height) {
		Image image = null;
		while (running) {
			collectGarbage();
			try {
				image = Image.createImage(width, height);
				break; // success
			} catch (Throwable e) {
			}
		}
		return image;
	}

	/**
	 * Uses non-short-circuit ors over every flag.
	 */
	private boolean anyKeyHeld() {
		return key0 | key1 | key2 | key3 | key4 | key5 | key6 | key7 | key8 | key9 | ok | fire | cancel
				| left | up | right | down | star | hash;
	}

	/**
	 * The resource holds a 2-byte length, low byte first, followed by that many bytes of sound
	 * data. Any failure, including a missing resource, turns sound off and saves that setting.
	 */
	private void loadMusic(final String resource) {
		try {
			InputStream in = getClass().getResourceAsStream(resource);
			// little-endian length prefix
			short size = (short) (in.read() | (in.read() & 0xff) << 8);
			byte[] data = new byte[size];
			new DataInputStream(in).readFully(data, 0, size);
			music = new Sound(data, 1);
			music.init(data, 1);
			music.setGain(255);
			in.close();
			// Waits for the sound to leave state 3 before init returns.
			while (3 == music.getState())
				Thread.yield();
		} catch (Exception e) {
			disableSound();
		}
	}

	private void disableSound() {
		settings.soundEnabled = false;
		settings.save();
	}

	/**
	 * Plays only when sound is enabled, music loaded, and its state is 1. A failure to play turns
	 * sound off permanently through the saved settings.
	 */
	private void playMusic() {
		if (!settings.soundEnabled || null == music)
			return;
		if (1 != music.getState())
			return;
		try {
			music.play(1);
		} catch (Exception e) {
			disableSound();
		}
	}

	/**
	 * Stops only when the state is 0.
	 */
	private void stopMusic() {
		if (null == music)
			return;
		if (0 != music.getState())
			return;
		music.stop();
	}

	/**
	 * Orders all six slots from highest to lowest score, keeping names paired with scores. Because
	 * the test is strict, an equal score never moves above an earlier one, and the lowest score
	 * ends in slot 5.
	 */
	private void sortScores() {
		String s;
		int i, j;
		int sc;
		for (j = 0; j < 5; j++) {
			for (i = j + 1; i < 6; i++)
				if (highScores[i] > highScores[j]) {
					s = highScoreNames[j];
					highScoreNames[j] = highScoreNames[i];
					highScoreNames[i] = s;
					sc = highScores[j];
					highScores[j] = highScores[i];
					highScores[i] = sc;
				}
		}
	}

	/**
	 * The score must beat the fifth place strictly, for example 501 qualifies against 500 but 500
	 * does not. A qualifying score is placed in slot 5.
	 */
	private boolean qualifiesForScore(int score) {
		if (score <= highScores[4])
			return false;
		highScores[5] = score;
		return true;
	}

	/**
	 * The cursor i moves over 28 cells laid out 7 per row: letters 0 to 25, delete at 26 and done
	 * at 27. Up and down move by 7, and all moves wrap modulo 28.
	 */
	private void enterHighScoreName(final int score) {
		int j = 0;
		int i = 0;
		int n = 0;
		final char[] name = "--------".toCharArray();
		int l = 8;

		for (resetKeys(); running;) {
			long t = System.currentTimeMillis();

			if (down || key8) {
				key8 = false;
				down = false;
				i += 7;
			} else if (up || key2) {
				key2 = false;
				up = false;
				i -= 7;
			} else if (left || key4) {
				key4 = false;
				left = false;
				--i;
			} else if (right || key6) {
				key6 = false;
				right = false;
				++i;
			} else if (ok || fire || key5 || star) {
				star = false;
				key5 = false;
				fire = false;
				ok = false;
				if (i == 27)
					break;
				else if (i == 26) {
					// Delete removes the last letter and restores its dash. It does nothing on an
					// empty name.
					if (n > 0) {
						--n;
						name[n] = '-';
					}
				} else {
					if (n < l)
						name[n++] = (char) ('A' + i);
					// After the eighth letter the cursor jumps to done, so one more select
					// finishes.
					if (n > 8 - 1)
						i = 27;
				}
			}

			// Wraps the cursor, for example 25 plus 7 is 32, which becomes 4, and 3 minus 7 is -4,
			// which becomes 24.
			if (i > 27)
				i -= 28;
			else if (i < 0)
				i += 28;

			synchronized (lock) {
				Renderer.setColor(0xCCFF66);
				Renderer.setClip(0, 0, 96, 65);
				Renderer.fillRect(0, 0, 96, 65);

				Renderer.drawText(new StringBuffer().append(textTable.getString(22)).append(" ").append(
						formatScore(score, 5)).toString(), 14, 5, true, 0);

				boolean flash = Blink.on[frame % Blink.on.length];

				for (j = 0; j < 27; j++) {
					Renderer.drawChar((char) ('A' + j), 22 + 8 * (j % 7), 18 + 8 * (j / 7), i == j ? flash
							: true, i == j ? 2 : 0);
				}
				Renderer.drawText(textTable.getString(18), 22 + 8 * (j % 7), 18 + 8 * (j / 7), i == j ? flash
						: true, i == j ? 2 : 0);

				Renderer.drawText(String.valueOf(name), 32, 6 * 9 + 1, true, 0);
			}

			repaintNow();
			waitFrame(1000 / 15 - (System.currentTimeMillis() - t));
		}

		// Unused dashes become spaces, so the stored name is always eight characters.
		for (j = 0; j < 8; j++)
			if (name[j] == '-')
				name[j] = ' ';

		highScores[5] = score;
		highScoreNames[5] = new String(name);

		sortScores();
		settings.saveHighScores(highScoreNames, highScores);

		collectGarbage();

		resetKeys();
	}

	/**
	 * The title and the five rows are drawn once before the loop. Each frame redraws only the
	 * blinking hint, and any held key leaves.
	 */
	private void showHighScores() {
		synchronized (lock) {
			Renderer.setColor(0xCCFF66);
			Renderer.setClip(0, 0, 96, 65);
			Renderer.fillRect(0, 0, 96, 65);

			String s = textTable.getString(10);
			Renderer.drawText(s, 48 - 4 * s.length() / 2, 5, true, 0);

			for (int i = 0; i < 5; i++) {
				Renderer.drawText(new StringBuffer().append(String.valueOf(i + 1)).append(". ").append(
						formatScore(highScores[i], 5)).append(" ").append(highScoreNames[i]).toString(), 8,
						16 + i * 6, true, 0);
			}
		}

		for (resetKeys(); running;) {
			long t = System.currentTimeMillis();

			if (anyKeyHeld())
				break;

			synchronized (lock) {
				boolean flash = Blink.on[frame % Blink.on.length];
				String hint = textTable.getString(23);
				Renderer.drawText(hint, 48 - 4 * hint.length() / 2, 6 * 9, flash, 2);
			}

			repaintNow();
			waitFrame(1000 / 15 - (System.currentTimeMillis() - t));
		}

		collectGarbage();

		resetKeys();
	}

	/**
	 * Returns 0 when the first option, string 146, is selected and 1 for the second or on cancel.
	 * Up or down toggles between them.
	 */
	private int runConfirmScreen() {
		Renderer.setClip(0, 0, 96, 65);
		int n = 0;
		resetKeys();
		while (running) {
			long t = System.currentTimeMillis();

			if (ok || fire || key5 || star)
				break;

			if (cancel) {
				n = 1;
				break;
			}

			if (up || key2 || down || key8) {
				key8 = false;
				down = false;
				key2 = false;
				up = false;
				n = 1 - n;
			}

			synchronized (lock) {
				Renderer.drawBox(20, 12, 56, 40, 0xCCFF66, 0);

				String s = new StringBuffer().append(textTable.getString(6)).append("?").toString();
				Renderer.drawText(s, 48 - 4 * s.length() / 2, 2 * 8, true, 0);

				int y = 3 * 8 - 2;

				for (int i = 0; i < 2; i++) {
					s = 0 == i ? textTable.getString(146) : textTable.getString(147);
					boolean flash = Blink.on[frame % Blink.on.length];
					flash |= i != n;
					int color = i == n ? 2 : 0;
					y += 6;
					Renderer.drawText(s, 48 - 4 * s.length() / 2, y, flash, color);
				}
			}

			repaintNow();
			waitFrame(1000 / 15 - (System.currentTimeMillis() - t));
		}
		resetKeys();
		return n;
	}

	/**
	 * Menu loop. It leaves by clearing running, and state then carries the result. The low
	 * byte holds the action. Bits 8-15 hold the level index plus 1. Bit 16 marks a pick from the
	 * full level list. For example, level 3 from the full list gives (1 << 16) | (4 << 8) =
	 * 0x10400.
	 */
	public void run() {
		running = true;

		// Name entry and the score table come before the music starts.
		if (pendingScore > 0 && qualifiesForScore(pendingScore)) {
			enterHighScoreName(pendingScore);
			showHighScores();
		}

		pendingScore = -1;

		playMusic();

		for (;;) {
			if (!running)
				break;
			state = runMenu(visibleMenuItems());
			// The low byte picks the action. Plain menu indices arrive unchanged, and a cheat
			// result arrives with 0x80.
			switch (state & 0xFF) {
				case 0 :
					for (;;) {
						if (!running)
							break;
						state = runMenu(newGameMenu);
						if (-1 == state)
							break;
						switch (state) {
							case 0 :
								if (!running)
									continue;
								// Only unlocked levels among the first 16. For example level index
								// 0 gives (1 + 0) << 8 = 0x100.
								state = runMenu(buildLevelMenu(false, 16));
								if (-1 == state)
									continue;
								state = (1 + state) << 8;
								state |= 0;
								// Clearing running stops the submenu loop at its next check, and
								// the outer loop then ends as well.
								running = false;
								break;
							case 1 :
								if (!running)
									continue;
								state = runMenu(buildLevelMenu(true, 10));
								if (-1 == state)
									continue;
								state = (1 + state) << 8;
								state = 1 << 16 | state;
								state |= 0;
								running = false;
								break;
						}
					}
					continue;
				case 1 :
					// Sets the continue action: 1 in the low byte and bit 24 set, giving
					// 0x1000001.
					state = 1 << 24;
					state |= 1;
					running = false;
					continue;
				case 2 :
					showHighScores();
					continue;
				case 3 : // help screen
					for (;;) {
						if (!running)
							break;
						state = runMenu(helpMenu);
						if (-1 == state)
							break;
						switch (state) {
							case 0 :
								// The two help sections are strings 57 to 64 and 65 to 70.
								showHelpPages(57, 8);
								break;
							case 1 :
								showHelpPages(65, 6);
								break;
							// Picking a level here starts the game the same way as the full list
							// in the new-game menu.
							case 2 :
								if (!running)
									continue;
								state = runMenu(buildLevelMenu(true, 10));
								if (-1 == state)
									continue;
								state = (1 + state) << 8;
								state = 1 << 16 | state;
								state |= 0;
								running = false;
						}
					}
					continue;
				case 4 :
					runOptionsMenu(optionsMenu);
					continue;
				case 5 :
					showCredits();
					continue;
				case 6 :
					// Only confirming, result 0, exits with state 6. Otherwise the main menu
					// returns.
					if (0 == runConfirmScreen()) {
						state = 6;
						running = false;
					}
					continue;
				case 0x80 :
					// Keeps only bits 8 to 15 of the cheat result, so 0xF080 becomes 0xF000.
					state &= 0xFF00;
					state |= 0;
					running = false;
					continue;
			}
		}

		// Reached only after running is cleared. Once finished is set, the repaint shows the title
		// screen while the MIDlet moves on.
		stopMusic();

		menuImage = null;
		finished = true;
		repaintNow();

		collectGarbage();

		((BoulderDashMIDlet) midlet).advanceState();
	}

	static {
		textTable = Strings.getInstance();
		lock = new Object();
	}
}
