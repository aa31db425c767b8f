/*
 * Runs the menu screens of a game on a Nokia full-screen canvas: main menu, new-game and level
 * pickers, story pages, scrolling help, sound and vibration options, quit confirmation, high-score
 * name entry and the score table. run executes on the thread made by startThread and calls
 * blocking screen methods in turn. Each screen polls volatile key flags set by the key callbacks,
 * draws through Renderer inside the shared static lock, asks host for a repaint and sleeps to a
 * fixed frame length. paint sets Renderer's target, adds the overlay, flushes and counts frames,
 * and that count drives blinking and the cheat check. When running goes false, run leaves a packed
 * choice in state, stops music and wakes waiters on BoulderDashMIDlet.lock. initGame must run
 * before startThread, since it loads settings, scores, arrow images and music.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runs in its own thread (startThread) and draws through host, which owns repaint and serviceRepaints;
 * paint and the menu loops share the static lock so a frame is never flushed half drawn.
 */
public final class BoulderDashCanvas extends FullCanvas implements Screen, Runnable {

	// runtime properties
	private volatile boolean running;
	/**
	 * Kept from initGame so playMusic can show an error Alert on this MIDlet's display.
	 */
	private MIDlet midlet;
	private Display display;

	// current state
	private int state = 6;

	/**
	 * Shared string table; every label and page below is fetched by numeric index, so menu
	 * contents depend on those indexes.
	 */
	private static final LanguageStrings strings = LanguageStrings.getInstance();

	//--- String constants ---------------------------------------------------

	// main menu
	private final MenuItem[] mainMenu = new MenuItem[] {
		new MenuItem(0, strings.getString(8)),
		new MenuItem(1, strings.getString(9)),
		new MenuItem(2, strings.getString(10)),
		new MenuItem(3, strings.getString(11)),
		new MenuItem(4, strings.getString(4)),
		new MenuItem(5, strings.getString(12)),
		new MenuItem(6, strings.getString(6))
	};

	// new game menu
	private final MenuItem[] newGameMenu = new MenuItem[] {
		new MenuItem(0, strings.getString(16)),
		new MenuItem(1, strings.getString(15)),
		new MenuItem(-1, strings.getString(19))
	};

	// options menu
	private final MenuItem[] optionsMenu = new MenuItem[] {
		new MenuItem(0, strings.getString(24)),
		new MenuItem(-1, strings.getString(19))
	};

	// story menu
	private final MenuItem[] storyMenu = new MenuItem[] {
		new MenuItem(0, strings.getString(13)),
		new MenuItem(1, strings.getString(14)),
		new MenuItem(2, strings.getString(15)),
		new MenuItem(-1, strings.getString(19))
	};

	//--- Help text ----------------------------------------------------------

	// help text
	private final String HELP_TEXT[] = new String[] {
		strings.getString(28), strings.getString(29),
		strings.getString(30), strings.getString(31),
		strings.getString(32), strings.getString(33),
		strings.getString(34), strings.getString(35),
		strings.getString(36), strings.getString(37),
		strings.getString(38), strings.getString(39),
		strings.getString(40), strings.getString(41),
		strings.getString(42), strings.getString(43),
		strings.getString(44), strings.getString(45),
		strings.getString(46), strings.getString(47),
		strings.getString(48), strings.getString(49),
		strings.getString(50), strings.getString(51),
		strings.getString(52), strings.getString(53),
		strings.getString(54), strings.getString(55),
		strings.getString(56), strings.getString(57)
	};

	//--- Attributes ---------------------------------------------------------

	// KEY STATES
	private volatile boolean upPressed, downPressed, leftPressed, rightPressed;
	/**
	 * Set true by onKeyPressed and onKeyRepeated and cleared by onKeyReleased and clearKeys;
	 * volatile because the key callbacks write them while the menu thread reads and clears them.
	 */
	private volatile boolean firePressed, confirmPressed, backPressed;
	private volatile boolean digit0Pressed, digit1Pressed, digit2Pressed, digit3Pressed;
	private volatile boolean digit4Pressed, digit5Pressed, digit6Pressed, digit7Pressed;
	private volatile boolean digit8Pressed, digit9Pressed;
	private volatile boolean starPressed;
	private volatile boolean hashPressed;

	// recent key presses (cheat code)
	private int[] keyHistory = new int[8];

	// current score for name entry
	public static int pendingScore = -1;

	// images
	private Image upImage, downImage, leftImage, rightImage;

	// high score table
	private String[] highScoreNames;
	/**
	 * Both arrays have eleven slots: 0 to 9 are the table in descending order, and slot 10 is
	 * scratch for a candidate score before sorting.
	 */
	private int[] highScores;

	// complete settings data
	private Settings settings = Settings.getInstance();

	/**
	 * Set only on run's exit path when state is not 6, after which every paint draws string 20 as
	 * a title before flushing.
	 */
	private boolean overlayVisible;

	/**
	 * Advanced only in paint, so blink phases and the every-eighth-frame cheat check move with
	 * real repaints, not with loop iterations.
	 */
	private int frameCounter = 0;
	/**
	 * Static, so paint and every draw block share one monitor; drawing a frame and flushing it
	 * cannot interleave.
	 */
	private static final Object lock = new Object();

	// music player
	private Sound music;
	/**
	 * True once playMusic succeeds; onHide and onShow use it to pause and resume, and it is
	 * cleared when sound is turned off or the menu thread exits.
	 */
	private boolean musicStarted = false;

	/**
	 * Owner of the repaint queue; this screen never repaints itself directly.
	 */
	private MainCanvas host;

	public BoulderDashCanvas(MainCanvas host){
		this.host = host;
	}

	/**
	 * Delegates to paint, so drawing through this entry takes the same lock and overlay path.
	 */
	public void render(Graphics g){
		paint(g);
	}

	private void repaintScreen(){
		host.repaint();
	}

	private void flushRepaints(){
		host.serviceRepaints();
	}

	/**
	 * Stops playback but leaves musicStarted set, so onShow can restart it.
	 */
	public void onHide(){
		if(musicStarted) stopMusic();
	}
	
	/**
	 * playMusic itself returns early when sound is off or the tune is not stopped.
	 */
	public void onShow(){
		if(musicStarted) playMusic();
	}

	public void initGame(MIDlet midlet){
		this.midlet = midlet;
		// get display
		display = Display.getDisplay(midlet);
		// hide overlay
		overlayVisible = false;
		// create and initialize high score data
		highScoreNames = new String[11];
		highScores = new int[11];
		// Only slots 0 to 9 get eight-space names and zero scores here; slot 10 is scratch used by
		// isHighScore and runNameEntry.
		for(int i=0; i<10; i++) {
			highScoreNames[i] = padString(" ", 8);
			highScores[i] = 0;
		}
		// load settings
		settings.load();
		// load hiscores
		settings.loadHiscores(highScoreNames, highScores);
		// load images
		loadImages();
		// load music
		loadMusic("/music/music.ott");
	}

	/**
	 * Called again after the help and story screens, which null these four images to free memory;
	 * a failure is only printed, and any image not yet created keeps its old value.
	 */
	private void loadImages(){
		try{
			upImage = Image.createImage("/images/up.png");
			downImage = Image.createImage("/images/down.png");
			leftImage = Image.createImage("/images/left.png");
			rightImage = Image.createImage("/images/right.png");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Starts run on a new thread; initGame has to have run first.
	 */
	public void startThread(){
		new Thread(this).start();
	}

	/**
	 * Clearing running makes every screen loop exit at its next check and sends run down its exit
	 * path.
	 */
	public void pause(){
		running = false;
	}

	//--- Key handling ----------------------------------------------------------------------------

	private void clearKeys() {
		// Called before and after each screen loop so a press that ended one screen is not read as
		// input by the next.
		backPressed = firePressed = confirmPressed = rightPressed = leftPressed = downPressed = upPressed = digit9Pressed = digit8Pressed = digit7Pressed = digit6Pressed = digit5Pressed = digit4Pressed = digit3Pressed = digit2Pressed = digit1Pressed = digit0Pressed = hashPressed = starPressed = false;
	}

	/**
	 * A negative duration means the frame overran and no sleep is needed; once running is false
	 * the sleep is skipped so shutdown is not delayed, and interrupts are ignored.
	 */
	private void sleepFrame(long duration){
		if(!running) return;
		if(duration<0) return;
		try {
			Thread.sleep(duration);
		} catch(Exception e) {
		}
	}

	//--- Render screen ---------------------------------------------------------------------------

	public void paint(Graphics g){
		// Held for the whole paint so a menu loop cannot be midway through drawing when Renderer
		// flushes.
		synchronized(lock){
			// set target graphics
			Renderer.setTarget(g);
			// overlay?
			if(overlayVisible)
				Renderer.drawTitle(strings.getString(20), null);
			Renderer.flush();
			// frame counter
			frameCounter++;
		}
	}

	/**
	 * Queues a repaint and blocks until host services it, so each loop iteration shows its frame
	 * before sleeping.
	 */
	private void refreshScreen(){
		repaintScreen();
		flushRepaints();
	}

	//--- Handle events ---------------------------------------------------------------------------

	public void onKeyPressed(int keyCode){
		// cheking for cheat code
		recordKey(keyCode);
		// swallow 5 while it is typed as part of the cheat code
		if(keyCode == Canvas.KEY_NUM5){
			// recordKey has already put this 5 into slot 7, so slots 4 to 6 hold the three keys
			// before it; if they are 7, 6, 2, this press is the fourth key of the code and is not
			// turned into a select press that would leave the menu.
			int codeLength = cheatCode.length;
			if(keyHistory[codeLength - 2] == cheatCode[2] && keyHistory[codeLength - 3] == cheatCode[1] && keyHistory[codeLength - 4] == cheatCode[0]){
				return;
			}
		}
		setKeyState(keyCode, true);
	}

	/**
	 * A repeat sets the flag again after a loop has consumed and cleared it, so a held direction
	 * keeps stepping through menus.
	 */
	public void onKeyRepeated(int keyCode){
		setKeyState(keyCode, true);
	}

	/**
	 * Clears every flag whatever key was released, so releasing one of two held keys drops both.
	 */
	public void onKeyReleased(int keyCode){
		clearKeys();
	}

	/**
	 * Digits, star and pound map through the standard constants, fixed negative codes map to
	 * directions, fire, confirm and back, and any other code falls back to getGameAction.
	 */
	private void setKeyState(int keyCode, boolean status){

		switch (keyCode) {

		// standard key codes
		case Canvas.KEY_NUM0:
			digit0Pressed = status;
			break;
		case Canvas.KEY_NUM1:
			digit1Pressed = status;
			break;
		case Canvas.KEY_NUM2:
			digit2Pressed = status;
			break;
		case Canvas.KEY_NUM3:
			digit3Pressed = status;
			break;
		case Canvas.KEY_NUM4:
			digit4Pressed = status;
			break;
		case Canvas.KEY_NUM5:
			digit5Pressed = status;
			break;
		case Canvas.KEY_NUM6:
			digit6Pressed = status;
			break;
		case Canvas.KEY_NUM7:
			digit7Pressed = status;
			break;
		case Canvas.KEY_NUM8:
			digit8Pressed = status;
			break;
		case Canvas.KEY_NUM9:
			digit9Pressed = status;
			break;
		case Canvas.KEY_POUND:
			hashPressed = status;
			break;
		case Canvas.KEY_STAR:
			starPressed = status;
			break;

		// nokia keys
		case -1:
			upPressed = status;
			break;
		case -2:
			downPressed = status;
			break;
		case -3:
			leftPressed = status;
			break;
		case -4:
			rightPressed = status;
			break;
		case -5:
		case -10:
			firePressed = status;
			break;
		case -6:
			confirmPressed = status;	
			break;
		case -7:
		case -11:
			backPressed = status;
			break;

		default:
			// Fallback for codes not in the fixed list; FIRE always sets true, while the other
			// actions take status.
			int action = getGameAction(keyCode);
			switch (action) {
			case Canvas.FIRE:
				firePressed = true;
				break;
			case Canvas.GAME_A:
				confirmPressed = status;
				break;
			case Canvas.GAME_B:
				backPressed = status;
				break;
			case Canvas.GAME_C:
			case Canvas.GAME_D:
				firePressed = status;
				break;
			}
			break;
		}
	}

	/**
	 * Shifts the eight-entry history left and stores the new code at index 7, so after the keys 7
	 * 6 2 5 3 6 7 3 the array equals cheatCode.
	 */
	private void recordKey(int keyCode){
		int historyLength = keyHistory.length;
		for(int i=0; i < historyLength - 1; i++) {
			keyHistory[i] = keyHistory[i + 1];
		}
		keyHistory[historyLength - 1] = keyCode;
	}

	//--- Cheat code ----------------------------------------------------------------------------------

	private final int cheatCode[] = new int[]{
			Canvas.KEY_NUM7, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM3
	};

	/**
	 * Working copy edited by runOptionsMenu and written back to settings only when that menu
	 * exits.
	 */
	private final boolean optionValues[] = new boolean[2];

	/**
	 * Returns 0 only when all eight history entries equal cheatCode in order, otherwise -1;
	 * runMenu uses the 0 as a level offset.
	 */
	private int matchCheatCode(){
		for(int i=0; i<cheatCode.length; i++) {
			if(keyHistory[i] != cheatCode[i])
				return -1;
		}
		return 0;
	}

	/**
	 * Holds the packed value run leaves behind; for example a level pick stores (level index + 1)
	 * << 8, with bit 16 added when it came from the all-levels list.
	 */
	public int getState() {
		return state;
	}

	//--- Menu style screens ----------------------------------------------------------------------

	// draw background and arrows
	private void drawBackground(){
		// Fills the fixed 176 by 208 area and places arrow images at its edges; the side arrows
		// are placed just below the up arrow, so upImage has to be loaded.
		Renderer.setColor(0xCCFF66);
		Renderer.setClip(0,0,176,208);
		Renderer.fillRect(0,0,176,208);
		Renderer.drawImage(upImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		Renderer.drawImage(leftImage, 0, upImage.getHeight(), Graphics.TOP|Graphics.LEFT);
		Renderer.drawImage(rightImage, 176, upImage.getHeight(), Graphics.TOP|Graphics.RIGHT);
		// Anchored by its bottom at y 207, so the image's last row lands on the screen's last
		// pixel row.
		Renderer.drawImage(downImage, 0, 207, Graphics.BOTTOM|Graphics.LEFT);
	}

	// run a menu
	private int runMenu(MenuItem menuItems[]){
		// t is the first visible row and s the selected row; both index menuItems.
		int t = 0, s = 0;
		int itemCount = menuItems.length;
		// At most nine 10-pixel rows fit between y 70 and the lower scroll arrow at y 160.
		int maxVisibleItems = (itemCount > 9 ? 9 : itemCount);
		// !!!
		clearKeys();
		// ---
		while(running) {
			// save current time - frame capping
			long timeStart = System.currentTimeMillis();
			// ---
			if(confirmPressed || firePressed || digit5Pressed || starPressed) {
				digit5Pressed = firePressed = confirmPressed = starPressed = false;
				break;
			}
			if(backPressed) {
				// Back selects the last row, which is the -1 back entry in the sub-menus and the
				// quit item in the main menu.
				s = itemCount - 1;
				break;
			}
			if(upPressed || digit2Pressed) {
				digit2Pressed = upPressed = false;
				// Steps until it lands on an enabled row, skipping locked levels, so the list
				// needs at least one enabled row for this to end.
				do {
					// Wrapping past the top jumps to the last row and scrolls to the final page;
					// 17 items with 9 visible give t = 8.
					if(--s < 0) {
						s = itemCount - 1;
						// scroll
						t = itemCount - maxVisibleItems;
						if(t < 0) t = 0;
					}
				} while(!menuItems[s].enabled);
			}else if(downPressed || digit8Pressed) {
				digit8Pressed = downPressed = false;
				do {
					if(++s >= itemCount) {
						s = 0;
						// scroll
						t = 0;
					}
				} while(!menuItems[s].enabled);
			}
			// secret code activation (main menu only)
			if(0 == (frameCounter&7) && mainMenu[0].equals(menuItems[0])) {
				// Checked every eighth painted frame, and only when row 0 is mainMenu's own first
				// item, which buildMainMenu reuses unchanged.
				int secretLevel = matchCheatCode();
				if(secretLevel>=0){
					// With offset 0 this gives (240 << 8) | 0x80 = 0xF080; the 0x80 low byte makes
					// the method return s itself rather than an item id.
					s = (240 + 2*secretLevel)<<8|0x80;
			    	break;
				}
			}
			synchronized(lock){
				// draw background
				drawBackground();
				boolean blink = Blink.on[frameCounter%Blink.on.length]; // animation flag
				int itemHeight = 10;
				// common place for menu position in panel
				int menuY = 70;
				// check if scrolling up or down
				if(s-t>=maxVisibleItems) t++;
				// t follows s by at most one row per frame; moving to row 9 of a 17-item list
				// shifts t from 0 to 1, which shows rows 1 to 9.
				if(s-t<0) t--;
				// display scrolling hints
				int topI = t;
				// Scroll arrows appear only when rows exist above t or below t + maxVisibleItems.
				if(topI>0) Renderer.drawArrow(2, 46, 62, false);
				if(topI+maxVisibleItems<itemCount) Renderer.drawArrow(3, 46, 160, false);
				// draw items, selection
				for(int i=0; i<maxVisibleItems; i++, topI++, menuY += itemHeight) {
					String itemText = menuItems[topI].label;
					boolean itemEnabled = menuItems[topI].enabled;
					// Rows other than the selection always pass true, so only the selected row
					// follows the blink pattern.
					blink = (Blink.on[frameCounter%Blink.on.length]|(topI!=s));
					// draw
					int color = (topI==s ? 2 : (itemEnabled?0:1));
					Renderer.drawText(itemText, 50-Renderer.stringWidth(itemText)/2, menuY, blink, color);
				}
			}
			// refresh display at the end of each frame
			refreshScreen();
			// sleep before executing another frame
			long timeInFrame = System.currentTimeMillis() - timeStart;
			// Each frame is padded to 66 ms; a frame that took longer runs on without sleeping.
			int expectedFrameLength = 66;
			sleepFrame(expectedFrameLength - timeInFrame);
		}
		// free memory
		collectGarbage();
		// !!!
		clearKeys();
		// Ordinary selections return the item id; only the cheat value has 0x80 in its low byte,
		// because the ids used here are small or -1.
		if(0x80==(s&0xff)) return s;
		//!!!
		// return selection
		return menuItems[s].id;
	}

	// run options menu
	private void runOptionsMenu(MenuItem menuItems[]){
		int t = 0, s = 0;
		int itemCount = menuItems.length;
		int maxVisibleItems = (itemCount > 9 ? 9 : itemCount);
		// Reloaded on every entry, so edits start from the saved settings.
		optionValues[0] = settings.soundEnabled;
		optionValues[1] = settings.vibrationEnabled;
		// !!!
		clearKeys();
		// ---
		while(running) {
			// save current time - frame capping
			long timeStart = System.currentTimeMillis();
			// ---
			if((confirmPressed || firePressed || digit5Pressed || starPressed) && (itemCount-1)==s) {
				// Select leaves only on the last row; on the other rows the same keys toggle the
				// value.
				break;
			}
			// Back also leaves, and the values edited so far are still saved after the loop.
			if(backPressed) {
				break;
			}
			if(upPressed || digit2Pressed) {
				digit2Pressed = upPressed = false;
				do {
					if(--s < 0) {
						s = itemCount - 1;
						// scroll
						t = itemCount - maxVisibleItems;
						if(t < 0) t = 0;
					}
				} while(!menuItems[s].enabled);
			}else if(downPressed || digit8Pressed) {
				digit8Pressed = downPressed = false;
				do {
					if(++s >= itemCount) {
						s = 0;
						// scroll
						t = 0;
					}
				} while(!menuItems[s].enabled);
			}else if((itemCount-1)!=s && (confirmPressed || leftPressed || digit4Pressed || rightPressed || digit6Pressed || firePressed || digit5Pressed || starPressed)) {
				// Cleared so one press toggles once; a held key toggles again through
				// onKeyRepeated.
				digit5Pressed = firePressed = digit6Pressed = rightPressed = digit4Pressed = leftPressed = confirmPressed = starPressed = false;
				// Row index doubles as the optionValues index: 0 is sound, 1 is vibration.
				optionValues[s] = !optionValues[s];
			}
			//--- draw menu structure ---
			synchronized(lock){
				// draw background
				drawBackground();
				int itemHeight = 10;
				// common place for menu position in panel
				int menuY = 70;
				// check if scrolling up or down
				if(s-t>=maxVisibleItems) t++;
				if(s-t<0) t--;
				// display items
				int topI = t;
				for(int i=0; i<maxVisibleItems; i++, topI++, menuY += itemHeight) {
					// Option rows get string 26 or 27 appended according to their value; the back
					// row is recognised by a label starting with string 19 and is left unchanged.
					String itemText = menuItems[topI].label;
					boolean itemEnabled = menuItems[topI].enabled;
					// "back"?
					if(!itemText.startsWith(strings.getString(19)))
						itemText += (optionValues[topI]?strings.getString(26):strings.getString(27));
					boolean blink = (Blink.on[frameCounter%Blink.on.length]|(topI!=s));
					// draw
					int color = (topI==s ? 2 : (itemEnabled?0:1));
					Renderer.drawText(itemText, 50-Renderer.stringWidth(itemText)/2, menuY, blink, color);
				}
			}
			// refresh display at the end of each frame
			refreshScreen();
			// sleep before executing another frame
			long timeInFrame = System.currentTimeMillis() - timeStart;
			int expectedFrameLength = 66;
			sleepFrame(expectedFrameLength - timeInFrame);
		}
		// serve result
		settings.soundEnabled = optionValues[0];
		// Written back and saved on every exit, whether through the back row or the back key.
		settings.vibrationEnabled = optionValues[1];
		settings.save();
		// Turning sound off stops playback at once and clears musicStarted so onShow will not
		// restart it.
		if(!settings.soundEnabled){
			musicStarted = false;
			stopMusic();
		}
		// free memory
		collectGarbage();
		// !!!
		clearKeys();
	}

	// run confirm screen
	private int runConfirm(){

		// 0 is YES and 1 is NO; starting at 0 means an immediate select confirms.
		int s = 0;

		// set clip rectangle
		Renderer.setClip(0, 0, 176, 208);

		// !!!
		clearKeys();

		// ---
		while(running) {

			// save current time - frame capping
			long timeStart = System.currentTimeMillis();

			// ---
			if(confirmPressed || firePressed || digit5Pressed || starPressed) {
				break;
			}
			if(backPressed) {
				// Back answers NO.
				s = 1;
				break;
			}
			if(upPressed || digit2Pressed || downPressed || digit8Pressed) {
				digit8Pressed = downPressed = digit2Pressed = upPressed = false;
				// With only two rows, any vertical key flips between them.
				s = 1 - s;
			}

			//--- draw confirm structure ---
			synchronized(lock){
				// draw box
				Renderer.drawBox(43, 72, 89, 68, 0xCCFF66, 0x000000);
				//  question
				Renderer.drawCentered(strings.getString(6) + "?", 76, 2);
				// draw yes/no
				boolean blink;
				int itemHeight = 8;
				// common place for menu position in panel
				int menuY = 90;
				//
				for(int i=0; i<2; i++) {
					String itemText = (i==0?"YES":"NO");
					blink = (Blink.on[frameCounter%Blink.on.length]|(i!=s));
					// draw
					int color = (i==s ? 2 : 0);
					// menuY grows before each draw, so YES is drawn at y 98 and NO at y 106.
					menuY += itemHeight;
					// Centred on x 88, the middle of the 176-pixel width.
					Renderer.drawText(itemText, 88-Renderer.stringWidth(itemText)/2, menuY, blink, color);
				}
			}
			// refresh display at the end of each frame
			refreshScreen();
			// sleep before executing another frame
			long timeInFrame = System.currentTimeMillis() - timeStart;
			int expectedFrameLength = 66;
			sleepFrame(expectedFrameLength - timeInFrame);
		}

		// !!!
		clearKeys();

		// s is 0 only when YES was chosen.
		return s;
	}

	// run name entry screen
	private void runNameEntry(int score){
		// selected indexes a 28-cell grid seven cells wide: 0 to 25 are letters, 26 deletes and 27
		// is OK.
		int selected = 0;
		int nameLength = 0;
		// Dashes mark unfilled positions on screen and become spaces when the name is stored.
		char[] name = "--------".toCharArray();

		// !!!
		clearKeys();

		// ---
		while(running) {

			// save current time - frame capping
			long timeStart = System.currentTimeMillis();

			// ---
			if(downPressed || digit8Pressed) {
				digit8Pressed = downPressed = false;
				// A step of 7 keeps the column, and since 28 cells make four full rows the wrap
				// after the key handling keeps it too; up from cell 3 gives -4 + 28 = 24, the same
				// column in the last row.
				selected += 7;
			}else if(upPressed || digit2Pressed) {
				digit2Pressed = upPressed = false;
				selected -= 7;
			}else if(leftPressed || digit4Pressed) {
				digit4Pressed = leftPressed = false;
				selected -= 1;
			}else if(rightPressed || digit6Pressed) {
				digit6Pressed = rightPressed = false;
				// Right from 27 gives 28, which wraps to 0; one adjustment is enough because no
				// step exceeds 7.
				selected += 1;
			}else if(confirmPressed || firePressed || digit5Pressed || starPressed) {
				// storing letters
				digit5Pressed = firePressed = confirmPressed = starPressed = false;
				// OK - leave (accept name)
				if(selected == 27) break;
				// delete letter
				if(selected == 26) {
					// Deleting from an empty name does nothing.
					if(nameLength>0) name[--nameLength] = '-';
				}else{
					// storing letters
					if(nameLength<8) name[nameLength++] = (char)('A' + selected);
					// if all characters are set, jump to "OK"
					if(nameLength>7) selected = 27;
				}
			}
			// wrap around the keyboard
			if(selected > 27) selected -= 28;
			else if(selected < 0) selected += 28;

			//--- draw name entry structure ---
			synchronized(lock){
				// draw background
				Renderer.setClip(0, 0, 176, 208);
				// cup image
				Renderer.drawImage(Renderer.hiscoreImage, 88, 104, Graphics.HCENTER|Graphics.VCENTER);
				// prompt
				Renderer.drawCentered(strings.getString(22) + " " + formatNumber(score, 5), 65, 0);
				// keyboard (rows)
				boolean blink = Blink.on[frameCounter%Blink.on.length];
				// Cells are 12 pixels wide and 11 tall, starting at x 48 and y 86.
				int itemHeight = 11;
				int itemWidth = 12;
				// common place for menu position in panel
				int menuY = 86;
				// char by char
				int column = 0;
				int i = 0;
				// Draws cells 0 to 26 as characters counted from 'A', so cell 26 is the character
				// after 'Z'; on exit i is 27 and column is 6, so the OK label lands in the last
				// cell of the fourth row.
				for(i=0; i<27; i++, column++) {
					if(column>=7) {
						column = 0;
						menuY += itemHeight;
					}
					int color = (i==selected ? 2 : 0);
					// Only the selected cell takes the blink phase; the others pass true.
					Renderer.drawText(String.valueOf((char)(i+'A')), 48 + column*itemWidth, menuY, (i==selected?blink:true), color);
				}
				// OK
				Renderer.drawText(strings.getString(18), 48 + column*itemWidth, menuY, (i==selected?blink:true), (i==selected?2:0));
				// draw name
				Renderer.drawCentered(String.valueOf(name), 146, 0);
			}

			// refresh display at the end of each frame
			refreshScreen();

			// sleep before executing another frame
			long timeInFrame = System.currentTimeMillis() - timeStart;
			int expectedFrameLength = 66;
			sleepFrame(expectedFrameLength - timeInFrame);
		}

		// finish up name
		for(int i=0; i<name.length; i++){
			if(name[i] == '-') name[i] = ' ';
		}
		// append current score
		highScores[10] = score;
		// Slot 10 takes the new entry, and the sort moves it into place and leaves the lowest of
		// the eleven in slot 10; this also runs when the loop ended because running was cleared.
		highScoreNames[10] = new String(name);
		// sort again
		sortHighScores();
		// save hiscores
		settings.saveHiscores(highScoreNames, highScores);
		// free memory
		collectGarbage();
		// !!!
		clearKeys();
	}

	// shows hiscore table
	private void showHighScores() {
		// draw scores screen
		synchronized(lock){
			// draw background
			Renderer.setClip(0, 0, 176, 208);
			// cup image
			Renderer.drawImage(Renderer.hiscoreImage, 88, 104, Graphics.HCENTER|Graphics.VCENTER);
			// hiscores
			Renderer.drawCentered(strings.getString(10), 65, 0);
			// board
			for(int i=0; i<10; i++) {
				// Ranks 1 to 9 start at x 26 and rank 10 at x 20, so the extra digit keeps the
				// columns aligned; scores show four digits.
				Renderer.drawText((1+i) + ".  " + formatNumber(highScores[i], 4) + "  " + highScoreNames[i],i<9?26:20, 86 + i*8, true, 0);
			}
		}
		// !!!
		clearKeys();

		// ---
		while(running) {
			// save current time - frame capping
			long timeStart = System.currentTimeMillis();

			// ---
			if(anyKeyPressed()) {
				// Any set key flag ends the screen.
				break;
			}

			// prompt
			synchronized(lock){
				// Each frame redraws only the prompt line; the table itself was drawn once before
				// the loop.
				boolean blink = Blink.on[frameCounter%Blink.on.length];
				String itemText = strings.getString(23);
				Renderer.drawText(itemText, 88 - Renderer.stringWidth(itemText)/2, 176, blink, 2);
			}

			// refresh screen
			refreshScreen();

			// sleep before executing another frame
			long timeInFrame = System.currentTimeMillis() - timeStart;
			int expectedFrameLength = 66;
			sleepFrame(expectedFrameLength - timeInFrame);
		}

		// free memory
		collectGarbage();

		// !!!
		clearKeys();
	}

	//--- High score handling ---------------------------------------------------------------------

	// check if given score is on hi score board
	private boolean isHighScore(int score){
		// A score has to beat the tenth entry strictly, so a tie with tenth place does not
		// qualify; on success the score is also placed in scratch slot 10.
		if(score <= highScores[9]) return false;
		// temporary storage
		highScores[10] = score;
		return true;
	}

	// sort hi score table
	private void sortHighScores(){
		// Exchange sort into descending order across all eleven slots, moving each name with its
		// score; afterwards slot 10 holds the lowest, so a new 70 against a tenth-place 50 leaves
		// 50 in slot 10.
		for(int i=0; i<10; i++) {
			for(int j=i+1; j<11; j++) {
				if(highScores[j] > highScores[i]) {
					String name = highScoreNames[i];
					highScoreNames[i] = highScoreNames[j];
					highScoreNames[j] = name;
					int score = highScores[i];
					highScores[i] = highScores[j];
					highScores[j] = score;
				}
			}
		}
	}

	//--- Menu run ----------------------------------------------------------------------------

	// main menu loop
	public void run(){
		running = true;
		// pendingScore is static and is set outside this method; a positive qualifying value opens
		// name entry and then the table before the main menu, and the reset to -1 below stops the
		// next run from repeating it.
		if(pendingScore>0 && isHighScore(pendingScore)){
			runNameEntry(pendingScore);
			showHighScores();
		}
		// reset pending score
		pendingScore= -1;
		
		// play music
		playMusic();
		// start menu loop
		while(true) {
			//--- running? ---
			if(!running) {
				// Exit path, reached once a choice or pause clears running: music stops, the arrow
				// images are dropped, and a final refresh lets paint draw the overlay unless state
				// is 6.
				musicStarted = false;
				stopMusic();
				rightImage = leftImage = downImage = upImage = null;
				if(state != 6) overlayVisible = true; // show overlay
				refreshScreen();
				collectGarbage();
				// reactivate main game thread
				synchronized(BoulderDashMIDlet.lock){
					// Wakes any thread waiting on BoulderDashMIDlet.lock; notifyAll needs that
					// monitor held.
					BoulderDashMIDlet.lock.notifyAll();
				}
				// exit
				break;
			}
			//--- main menu ---
			state = runMenu(buildMainMenu());
			// Only the low byte picks the branch, so the cheat value 0xF080 reaches case 0x80.
			switch(state&0xff) {
			case 0: // NEW GAME
				// game mode
				mainLoop:
					while(running) {
						// This inner loop brings back the new-game menu after a back from a level
						// list; -1 from the new-game menu itself returns to the main menu.
						state = runMenu(newGameMenu);
						if(-1 == state) break;
						switch(state) {
						case 0:
							if(!running) continue;
							// Sixteen levels, with only those unlocked in settings enabled.
							state = runMenu(buildLevelMenu(false, 16));
							// A back from the level list breaks only the inner switch, so the
							// new-game menu appears again.
							if(-1 == state) break;
							// Packs the level: index 2 gives (2 + 1) << 8 = 0x300; clearing
							// running then ends this loop and run's outer loop.
							state = (1+state)<<8|0;
							running = false;
							// continue rechecks running, now false, so control drops out to the
							// exit path.
							continue mainLoop;
						case 1:
							if(!running) continue;
							state = runMenu(buildLevelMenu(true, 10));
							if(-1 == state) break;
							// Ten levels, all enabled; bit 16 marks this list, so index 0 gives
							// 0x10100.
							state = 1<<16|(1+state)<<8|0;
							running = false;
							continue mainLoop;
						}
					}
				break;
				//--- continue game ---
			case 1:
				// Continue carries no level; the value is (1 << 24) | 1.
				state = 0x01000001;
				running = false;
				break;
				//--- high scores ---
			case 2:
				showHighScores();
				break;
				//--- story ---
			case 3:
				// story menu
				mainLoop:
					while(running) {
						state = runMenu(storyMenu);
						if(-1 == state) break;
						switch(state) {
						case 0: // INTROS
							// Pages are consecutive strings: 58 to 62 here and 63 to 65 for the
							// next choice.
							showScrollingText(58, 5);
							break;
						case 1: // OUTROS
							showScrollingText(63, 3);
							break;
						case 2: // LEVELS
							if(!running) continue;
							state = runMenu(buildLevelMenu(true, 10));
							if(-1 == state) break;
							state = 1<<16|(1+state)<<8|0;
							running = false;
							continue mainLoop;
						}
					}
				break;
				//--- help ---
			case 5:
				showHelp();
				break;
				//--- options ---
			case 4:
				// options
				runOptionsMenu(optionsMenu);
				break;
				//--- quit ---
			case 6:
				// Leaves only on YES; on NO state is still 6 from the menu, but running stays
				// true, so the main menu shows again.
				if(0 == runConfirm()) {
					state = 6;
					running = false;
				}
				break;
			// The cheat value keeps only bits 8 to 15, so 0xF080 becomes 0xF000.
			case 0x80:
				state &= 0xff00; // discard all data except level number
				running = false;
				break;
			}
		}
	}

	//--- Help --------------------------------------------------------------------------------

	// help screen
	private void showHelp(){
		// attempt to free old images
		rightImage = leftImage = downImage = upImage = null;

		// ---
		Image lines = createImageSafely(176, (HELP_TEXT.length + 1)*8);
		// A pre-rendered strip 176 pixels wide with one 8-pixel row per help entry plus one; 30
		// entries give 248 pixels.
		Graphics g = lines.getGraphics();

		// background
		g.setClip(0, 0, lines.getWidth(), lines.getHeight());
		g.setColor(0xCCFF66);
		g.fillRect(0, 0, lines.getWidth(), lines.getHeight());

		int y = 0;
		boolean bold = true;
		for(int i = 0; i<HELP_TEXT.length; i++) {
			String line = HELP_TEXT[i];
			if(null != line){
				Renderer.drawTextBlockAt(g, line, bold?0:2, true, y);
			}
			// A null entry leaves a blank row. The flag chosen for the next row is set after entry
			// 3, cleared from entry 26 on, and elsewhere set only after a blank, so a heading
			// follows each gap.
			if(3==i){
				bold = true;
			}else{
				if(i>=HELP_TEXT.length-4){
					bold = false;
				}else{
					bold = (null == line);
				}
			}
			y += 8;
		}

		// The strip starts just below the 208-pixel screen and rises one pixel per 22 ms frame.
		int yLine =  208;

		// ---
		while(running) {
			// save current time - frame capping
			long timestamp = System.currentTimeMillis();

			// ---
			synchronized(lock){
				// clip entire screen
				Renderer.setClip(0, 0, 176, 208);
				// background
				Renderer.setColor(0xCCFF66);
				Renderer.fillRect(0, 0, 176, 208);
				// help text
				Renderer.drawImage(lines, 0, yLine, Graphics.TOP|Graphics.LEFT);
			}

			// refresh screen
			refreshScreen();

			// sleep before executing another frame
			long length = System.currentTimeMillis() - timestamp;
			int frameLength = 22;
			sleepFrame(frameLength - length);
			// Ends when the strip has fully left the top, after 456 steps for a 248-pixel strip
			// (about ten seconds), or on any key.
			if (0 >= (yLine + lines.getHeight()) || anyKeyPressed()) {
				break;
			}
			yLine--;
		}

		// free memory
		lines = null;
		// Both references are dropped so the strip is unreachable when collectGarbage runs, before
		// loadImages allocates the arrows again.
		g = null;
		collectGarbage();

		// reload main images
		loadImages();

		// !!!
		clearKeys();
	}

	//--- Drawing helpers ---------------------------------------------------------------------

	// build main menu items
	private MenuItem[] buildMainMenu(){
		// Copied on each call so the continue entry is rebuilt with its enabled flag from
		// hasSavedGame; every other entry, including row 0 that runMenu compares for the cheat, is
		// the original object.
		int itemCount = mainMenu.length;
		MenuItem items[] = new MenuItem[itemCount];
		for(int i=0, j=0; i<itemCount; i++) {
			if(i==1){
				items[j++] = new MenuItem(mainMenu[i].id, mainMenu[i].label, hasSavedGame());
			}else{
				items[j++] = mainMenu[i];
			}
		}
		return items;
	}

	// builds level selection menu
	private MenuItem[] buildLevelMenu(boolean allUnlocked, int itemCount){
		// One row per level plus a trailing back row with id -1; row ids are zero-based level
		// indexes, and labels are string 66 followed by the one-based number.
		MenuItem items[] = new MenuItem[1 + itemCount];
		int j = 0;
		for(int i=0; i<itemCount; i++) {
			String itemText = strings.getString(66) + " " + String.valueOf(1+i);
			// With allUnlocked set every level is offered; otherwise only those marked in
			// unlockedLevels.
			boolean itemAvailable = (allUnlocked || settings.unlockedLevels[i]!=0);
			items[j++] = new MenuItem(i, itemText, itemAvailable);
		}
		items[j] = new MenuItem(-1, strings.getString(19));
		return items;
	}

	/**
	 * Emits the ten-thousands down to the tens digit for each position not above length, then the
	 * units digit; 1234 gives 01234 with length 5 and 1234 with length 4, and higher digits drop,
	 * so 123456 with length 5 gives 23456.
	 */
	private String formatNumber(int number, int length){
		String digits = "";
		int div = 10000;
		for(int i=5; div > 1; i--, div /= 10) {
			if(length>=i){
				digits += (char)('0' + ((number/div)%10));
			}
		}
		return digits + (number%10);
	}

	/**
	 * Appends spaces up to len; null is treated as a single space, and a longer string is returned
	 * unchanged.
	 */
	private String padString(String str, int len){
		if(null == str) return padString(" ", len);
		String padded = str;
		while(padded.length() < len){
			padded += " ";
		}
		return padded;
	}

	//--- Scrolling text ----------------------------------------------------------------------

	// scrolling text
	private void showScrollingText(int strBaseIndex, int pageCount){
		// Height of the fixed header strip; the text area starts at y 8.
		final int HEADER_HEIGHT = 8;
		// attempt to free old images
		rightImage = leftImage = downImage = upImage = null;

		// -------------- PREPARE --------------
		int index = 0, lastIndex = -1;
		String lineInfo = (index+1) + "/" + pageCount;
		// The page is rendered once into a 176 by 210 offscreen image and redrawn only when the
		// page index changes.
		Image textImage = createImageSafely(176, 210);
		Graphics g = textImage.getGraphics();
		int yOffset = 0;
		// Height Renderer reports for the current page; it bounds downward scrolling.
		int textHeight = 0;

		// ---
		while(running) {
			// save current time - frame capping
			long timestamp = System.currentTimeMillis();

			// ---
			if(firePressed || digit5Pressed || starPressed || backPressed) {
				// Fire, 5, star or back leave the screen; confirm turns the page instead.
				break;
			}
			if(leftPressed || digit4Pressed) {
				digit4Pressed = leftPressed = false;
				index--;
				// Left from the first page wraps to the last, and right from the last wraps to the
				// first through the modulo.
				if(index<0) index = pageCount - 1;
			}else if(confirmPressed || rightPressed || digit6Pressed) {
				digit6Pressed = rightPressed = confirmPressed = false;
				index++;
				index%=pageCount;
			}else if(upPressed || digit2Pressed) {
				// Up and down flags are not cleared here, so scrolling continues at 2 pixels per
				// frame while the key is held.
				yOffset -= 2;
				if(yOffset<0) yOffset = 0;
			}else if(downPressed || digit8Pressed) {
				yOffset += 2;
				// Maximum offset is textHeight - 208 + 8, so a 300-pixel page allows 100; a page
				// shorter than the area clamps to 0.
				if(yOffset>(textHeight-208+HEADER_HEIGHT)) {
					yOffset = textHeight-208+HEADER_HEIGHT;
					if(yOffset<0) yOffset = 0;
				}
			}

			//---
			if(index!=lastIndex) {
				// reset clip
				g.setClip(0, 0, 176, 210);
				// background
				g.setColor(0xCCFF66);
				g.fillRect(0, 0, 176, 210);
				// text
				textHeight = Renderer.drawTextBlock(g, strings.getString(strBaseIndex+index), 0, false);
				lineInfo = (index+1) + "/" + pageCount;
				// reset offset
				yOffset = 0;
				// update last
				lastIndex = index;
			}

			int textColor = (Blink.on[frameCounter%Blink.on.length]?0x000000:0xFFFFFF);

			synchronized(lock){

				//--- draw navigation screen and run menu loop ---
				// header does not scroll
				Renderer.setClip(0, 0, 176, HEADER_HEIGHT);
				// empty to fill
				Renderer.setColor(0x000000);
				Renderer.fillRect(0, 0, 176, HEADER_HEIGHT);
				// line info
				Renderer.drawCentered(lineInfo, 0, 0);
				// prev and next flags
				Renderer.setClip(0, 0, 176, HEADER_HEIGHT);
				Renderer.drawArrow(0, 1, 0, false);
				Renderer.drawArrow(1, 170, 0, false);
				// text area
				Renderer.setClip(0, HEADER_HEIGHT, 176, 200);
				// background
				Renderer.setColor(0xCCFF66);
				Renderer.fillRect(0, HEADER_HEIGHT, 176, 200);
				// The image moves up by yOffset inside a clip that starts below the header, so the
				// header never scrolls.
				Renderer.drawImage(textImage, 2, HEADER_HEIGHT - yOffset, Graphics.TOP|Graphics.LEFT);
				// arrows
				Renderer.setClip(0, 0, 176, 208);
				if(yOffset>0) Renderer.drawArrow(2, 166, 10, false);
				// Each scroll hint shows only when more text lies in that direction.
				if(yOffset<(textHeight-208+HEADER_HEIGHT)) Renderer.drawArrow(3, 166, 202, false);
			}

			// refresh screen
			refreshScreen();

			// sleep before executing another frame
			long length = System.currentTimeMillis() - timestamp;
			int frameLength = 66;
			sleepFrame(frameLength - length);
		}

		// --- CLEAN UP ---
		g = null;
		textImage = null;
		collectGarbage();

		// reload main images
		loadImages();

		// !!!
		clearKeys();
	}

	/**
	 * Opens the record store with create set to false, so a missing store throws and gives false;
	 * the store's existence alone marks a saved game.
	 */
	private boolean hasSavedGame(){
		try{
			RecordStore store = RecordStore.openRecordStore("saveOK", false);
			store.closeRecordStore();
			return true;
		}catch(Exception e){
			return false;
		}
	}

	//--- Helpers --------------------------------------------------------------------------

	private void collectGarbage(){
		// Requests an array 16 bytes larger than the reported free memory, ignores the
		// OutOfMemoryError that follows, then requests a collection.
		Runtime r = Runtime.getRuntime();
		long freeMemory = r.freeMemory();
		try{
			byte dummy1[] = new byte[16 + (int)freeMemory];
		}catch(OutOfMemoryError e){
		}
		r.gc();
	}

	/**
	 * Retries, collecting garbage before each attempt, until the image is created; returns null
	 * only if running is cleared first.
	 */
	private Image createImageSafely(int w, int h){
		Image image = null;
		while(running){
			collectGarbage();
			try{
				image = Image.createImage(w, h);
				break;
			}catch(Throwable e){
			}
		}
		return image;
	}
	//--- Machine dependent key handling ----------------------------------------------------------

	// perform OR on all pressed flags
	private boolean anyKeyPressed() {
		// Non-short-circuit OR over every key flag; true while any of them is set.
		return digit0Pressed | digit1Pressed | digit2Pressed | digit3Pressed | digit4Pressed | digit5Pressed | digit6Pressed | digit7Pressed | digit8Pressed | digit9Pressed | confirmPressed | firePressed | backPressed | leftPressed | upPressed | rightPressed | downPressed | starPressed | hashPressed;
	}

	//--- Music ------------------------------------------------------------------------------

	private void loadMusic(String path){
		// A missing resource, short file or bad data throws inside the try, and the catch turns
		// sound off in the saved settings.
		try{
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));
			// little-endian data length
			byte lo = is.readByte();
			byte hi = is.readByte();
			// Two-byte little-endian length, so bytes 0x34 then 0x01 give 0x134 = 308; a high byte
			// of 0x80 or more gives a negative size, and the array creation throws into the same
			// catch.
			short len = (short)((lo & 0xff)|(hi<<8));
			byte data[] = new byte[len];
			is.readFully(data, 0, data.length);
			is.close();
			this.music = new Sound(data, Sound.FORMAT_TONE);
			// Spins with yield until the tone sequence leaves the uninitialised state.
			while(Sound.SOUND_UNINITIALIZED == this.music.getState()){
				Thread.yield();
			}
		}catch(Exception e){
			disableSound();
		}
	}

	/**
	 * Saves the change, so sound stays off on later starts until the options menu turns it back
	 * on.
	 */
	private void disableSound(){
		settings.soundEnabled = false;
		settings.save();
	}

	private void playMusic(){
		if(settings.soundEnabled && null!=this.music){
			// Any state other than stopped, such as already playing, leaves playback alone.
			if(Sound.SOUND_STOPPED != music.getState()) return;
			try{
				// Passes a loop count of 1.
				music.play(1);
				musicStarted = true;
			}catch(Exception e){
				disableSound();
				// On failure sound is turned off and saved, and an error Alert with the exception
				// text is shown.
				Display.getDisplay(midlet).setCurrent(new Alert("ERROR", e.toString(), null, AlertType.ERROR));
			}
		}
	}

	/**
	 * Does nothing unless a tune is loaded and currently playing.
	 */
	private void stopMusic(){
		if(null==music) return;
		if(Sound.SOUND_PLAYING != music.getState()) return;
		music.stop();
	}
}
