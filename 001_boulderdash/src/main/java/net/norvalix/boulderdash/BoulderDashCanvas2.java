/*
 * Runs a tile-based cave game on a 128 by 128 full-screen canvas. startThread launches run, which
 * for each cave attempt loads or resumes a cave, plays an entrance animation, then loops at about
 * 66 ms per frame through updateTick. updateTick advances stepPhysics on even ticks, moves the
 * player and draws through Painter. The cave is a byte grid and a flag grid with a row stride of
 * 48, and stepPhysics visits only cells whose bit is set in dirtyMask. Key callbacks set volatile
 * flags that the game thread reads and clears, and frame drawing holds drawLock, which paint also
 * takes.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class BoulderDashCanvas2 extends FullCanvas
		implements Lifecycle, Runnable {

	// number of animation frames per tile
	private static final byte[] animOffsets = {
		1, 1, 1, 1,  4, 1, 1, 1, 
		1, 1, 1, 1,  1, 4, 1, 1, 
		1, 1, 1, 1,  1, 1, 4, 1, 
		1, 1, 4, 1,  1, 1, 1, 1, 
		1, 1, 1, 1,  1, 1, 1, 1, 
		1, 1, 1
	};

	/**
	 * frameStart marks when the current frame began, for the 66 ms pacing; frameTime holds the
	 * length of the last timed frame, which the exit tally loops sleep for on alternate frames.
	 */
	private long frameStart;
	private long frameTime;

	private static Strings strings = Strings.getInstance();

	/**
	 * pauseMenu acts on the row index: 0 resumes, 1 leaves the cave, 2 opens the map view, 3 opens
	 * options, 4 saves and stops, 5 asks before quitting. Reordering these strings changes what
	 * each row does.
	 */
	private static final String[] menuItems = {
		strings.getString(1),
		strings.getString(2),
		strings.getString(3),
		strings.getString(4),
		strings.getString(5),
		strings.getString(6)
	};

	/**
	 * The last entry is the row that closes optionsMenu; each entry before it is a toggle whose
	 * state sits in optionOn at the same index.
	 */
	private static final String[] optionItems = {
		strings.getString(24),
		strings.getString(19),
	};

	/**
	 * Four lines per bonus cave, indexed by levelNumber - 1; run shows them before each bonus
	 * cave, and bonus caves run from 1 to 10, one row each.
	 */
	private static final String[][] levelHints = {
		{
			strings.getString(83),
			strings.getString(84),
			strings.getString(85),
			strings.getString(86)
		},
		{
			strings.getString(87),
			strings.getString(88),
			strings.getString(89),
			strings.getString(90)
		},
		{
			strings.getString(91),
			strings.getString(92),
			strings.getString(93),
			strings.getString(94)
		},
		{
			strings.getString(95),
			strings.getString(96),
			strings.getString(97),
			strings.getString(98)
		},
		{
			strings.getString(99),
			strings.getString(100),
			strings.getString(101),
			strings.getString(102),
		},
		{
			strings.getString(103),
			strings.getString(104),
			strings.getString(105),
			strings.getString(106)
		},
		{
			strings.getString(107),
			strings.getString(108),
			strings.getString(109),
			strings.getString(110),
		},
		{
			strings.getString(111),
			strings.getString(112),
			strings.getString(113),
			strings.getString(114)
		},
		{
			strings.getString(115),
			strings.getString(116),
			strings.getString(117),
			strings.getString(118)
		},
		{
			strings.getString(119),
			strings.getString(120),
			strings.getString(121),
			strings.getString(122)
		}
	};

	// frames of the entrance animation
	private final byte[] entranceFrames = {
		17, 17, 17, 17,  17, 17, 17, 17, 
		17, 17, 17, 17,  17, 17, 17, 17, 
		9, 10, 11, 12,  42
	};

	/**
	 * Offsets added to tile 18 in drawScene, indexed by tick >> 1 modulo the length; with 18
	 * entries the cycle repeats every 36 ticks.
	 */
	private final byte[] wobbleOffsets = {
		0, 0, 0, 0,  0, 0, 0, 0, 
		0, 0, 0, 0,  0, 0, 0, 1, 
		2, 3
	};
	
	/**
	 * While the exit is open, tile 34 is drawn as these frames in turn, switching every two ticks;
	 * while closed it is drawn as 34.
	 */
	private final byte[] flickerTiles = {
		35, 36
	};

	/**
	 * Set when no lives remain or when levelNumber has passed the last cave of its set; run leaves
	 * its outer loop on it.
	 */
	private boolean gameOver;
	/**
	 * Set when lifeLostDelay runs out; ends the play loop without advancing levelNumber, so the
	 * same cave starts again.
	 */
	private boolean levelDone;
	/**
	 * Cleared by stop, by the quit confirmation and at the end of run; the frame loops and
	 * sleepMillis test it so the game thread winds down.
	 */
	private volatile boolean running = false;
	private boolean alive;
	private MIDlet midlet;
	private Display display;
	/**
	 * run keeps going only while the thread running it is still this one, so setting it to null or
	 * starting a new thread retires an old loop.
	 */
	private volatile Thread gameThread = null;
	/**
	 * Incremented once per refresh; its low bit separates physics frames (even) from in-between
	 * frames (odd), and higher bits drive the blinking.
	 */
	private int tick;
	/**
	 * Pixel position of the screen's top-left corner within the cave; negative values mean the
	 * cave is drawn shifted right or down with a border around it.
	 */
	private int viewPxX;
	private int viewPxY;
	private boolean allCavesDone;
	/**
	 * 240 selects the secret cave file; above 240, odd numbers end the game.
	 */
	private int levelNumber;
	private boolean isBonus;
	private int playerX;
	private int playerY;
	/**
	 * 0 when standing, otherwise 1 up, 2 right, 3 down, 4 left, the coding shared with
	 * directionBetween and neighborOffsets.
	 */
	private short playerDir;
	private boolean playerMoved;
	private boolean pushing;
	/**
	 * Counted down at the start of every tick in updateTick, before movePlayer checks it. A 2 set
	 * on a physics tick is 0 again by the next physics tick, so it only changes the sprite for the
	 * frame between. A 4 makes the player skip one physics tick.
	 */
	private int moveDelay;
	/**
	 * Idle pose rolled at random by wander; drawScene shows frame 4 when wanderOn and frame 2 when
	 * wanderLeft while the player stands still.
	 */
	private boolean wanderLeft;
	private boolean wanderOn;
	/**
	 * Cycles 0 to 3 once per physics tick; its low bit alternates the moving frames, and wander
	 * rerolls only when it is 0.
	 */
	private int animPhase;
	/**
	 * -1 for none, otherwise an index into itemCounts: movePlayer uses 0 to push sideways, 1 to
	 * place tile 30, 2 to grab or push, 3 to blast tile 1 and 4 to rotate the cave.
	 */
	private int selectedTool;
	/**
	 * True when tool 2 was chosen on purpose; then the player acts on the adjacent cell without
	 * stepping, while tool 2 set by a blocked step still lets the player follow a push.
	 */
	private boolean grabSelected;
	private int score;
	private int lives;
	/**
	 * Set to 32 when the player is gone or time ran out; when it counts down to zero the cave
	 * restarts.
	 */
	private int lifeLostDelay;
	/**
	 * mapViewRequested becomes mapView in updateViewport on the next tick divisible by 4; while
	 * mapView is on, physics pauses and the direction keys scroll the view.
	 */
	private boolean mapView;
	private boolean mapViewRequested;
	private boolean exitRequested;
	/**
	 * Set by hideNotify; the play loop opens the pause menu while it is set, and resetPlayState or
	 * choosing the map view clears it.
	 */
	private boolean hidden;
	/**
	 * Last remaining-time value that got a countdown tone, so each value below 10 sounds once.
	 */
	private int lastCountdown;
	/**
	 * Background color computed by drawVignette on every frame.
	 */
	private int fadeShade;
	/**
	 * When true, run's first pass restores the saved game instead of loading a fresh cave; it is
	 * cleared as soon as it is used.
	 */
	private boolean resumeSaved;

	/**
	 * HUD positions in screen pixels, fixed in start: time at the bottom left, score at the top
	 * right, lives at the top left, and diamondsNeeded minus diamondsCollected at the bottom
	 * right.
	 */
	private int hudX;
	private int hudY;
	private int timeTextX;
	private int timeTextY;
	private int scoreX;
	private int scoreY;
	private int livesIconX;
	private int livesIconY;
	private int livesX;
	private int livesY;
	private int diamondsIconX;
	private int diamondsIconY;
	private int diamondsTextX;
	private int diamondsTextY;

	private Settings settings = Settings.getInstance();
	private SoundManager sound;

	/**
	 * Written by the key callbacks on the platform's event thread and read and cleared by the game
	 * thread, hence volatile; any key release clears all of them through resetInput.
	 */
	private volatile boolean upHeld;
	private volatile boolean downHeld;
	private volatile boolean leftHeld;
	private volatile boolean rightHeld;
	private volatile boolean fireHeld;
	private volatile boolean cancelHeld;
	private volatile boolean selectHeld;
	private volatile boolean key0Held;
	private volatile boolean key1Held;
	private volatile boolean key2Held;
	private volatile boolean key3Held;
	private volatile boolean key4Held;
	private volatile boolean key5Held;
	private volatile boolean key6Held;
	private volatile boolean key7Held;
	private volatile boolean key8Held;
	private volatile boolean key9Held;
	private volatile boolean starHeld;
	private volatile boolean hashHeld;
	
	/**
	 * Whether the last direction input was down; together with fastPulse it lets a falling tile
	 * land on tile 42 without exploding.
	 */
	private boolean movedDown;
	/**
	 * True on a physics tick when left or right, or keys 4 or 6, are held.
	 */
	private boolean fastPulse;
	/**
	 * 128 entries loaded from /misc/sinlut.dat by start and read only through sinOf and cosOf.
	 */
	private static final int[] sinTable = new int[128];
	/**
	 * Static, so every instance and paint share one lock; game-thread drawing and paint cannot
	 * interleave their Painter calls.
	 */
	private static final Object drawLock = new Object();
	/**
	 * Chosen once per drawScene call for tiles 18, 26 and 34, so every such cell on screen shows
	 * the same frame.
	 */
	private byte diamondTile;
	private byte magicWallTile;
	private byte exitTile;
	/**
	 * Row 0 is the no-tool entry; row i names the tool counted in itemCounts[i - 1].
	 */
	private final String[] itemLabels = {
		strings.getString(77),
		strings.getString(79),
		strings.getString(80),
		strings.getString(78),
		strings.getString(81),
		strings.getString(82),
	};
	/**
	 * Maps a tool menu row minus one to its itemCounts index, so the cursor can skip rows whose
	 * tool has no charges.
	 */
	private final int[] menuRows = { 0, 1, 2, 3, 4	};
	/**
	 * Digit printed beside tool menu row i, matching the digit keys movePlayer and toolMenu react
	 * to.
	 */
	private final char[] toolKeys = { 0, 1, 3, 5, 7, 9 };
	/**
	 * Working copy of the option toggles; written back to settings only when optionsMenu closes.
	 */
	private final boolean[] optionOn = new boolean[2];
	/**
	 * Single-bit masks selecting one cell inside a 16-cell dirtyMask word.
	 */
	private static final short[] bitMask = {
		0x1, 0x2, 0x4, 0x8,  0x10, 0x20, 0x40, 0x80, 
		0x100, 0x200, 0x400, 0x800,  0x1000, 0x2000, 0x4000, (short) 0x8000
	};

	private final Random random = new Random();
	private int width;            // width of the cave in tiles
	private int height;           // height of the cave in tiles
	/**
	 * 48 * (height - 1) - 1 is the cell just before the bottom row begins, so scans that stop
	 * there leave out the bottom row; 22 rows give 1007.
	 */
	private int lastCell;                 // points to the last map cell
	/**
	 * 2304 cells are 48 by 48, so caves of up to 48 columns and 48 rows fit, with neighbors above
	 * and below at -48 and +48.
	 */
	private byte[] tiles = new byte[2304];   // cave data
	/**
	 * rotateLevel writes into this array and then swaps it with tiles, so a rotation allocates
	 * nothing.
	 */
	private byte[] tilesBuffer = new byte[2304];  // extra buffer for level rotation
	/**
	 * Bits: low four hold the last move direction, 0x10 means handled in this physics step, 0x20
	 * falling, 0x40 and 0x80 change how an explosion ends, 0x100 moved this step (drawn half a
	 * cell back), 0x200 sliding sideways.
	 */
	private short[] tileFlags = new short[2304];   // cave data properties
	private short[] flagsBuffer = new short[2304]; // extra buffer for level rotation
	/**
	 * One bit per cell and 16 cells per word: cell i is word i >> 4, bit i & 15; stepPhysics skips
	 * a zero word in one go.
	 */
	private short[] dirtyMask = new short[2320]; // activity tracking bitmask
	/**
	 * Indexed by direction: 1 up, 2 right, 3 down, 4 left; index 0 means no move.
	 */
	private final int[] neighborOffsets = { 0, -48, 1, 48, -1 };
	private int timeLimit;                  // time available for the level
	private int timeUsed;             // time used up
	private int diamondsNeeded;              // number of diamonds needed to open the exit
	private int diamondValue;                 // points per diamond before the exit opens
	private int extraDiamondValue;                        // points per diamond after the exit opens
	private int magicWallTime;                      // how long the magic wall works
	private int amoebaSlowTime;                 // time after which the amoeba grows faster
	private int amoebaCount;                    // current number of amoeba cells
	private int amoebaLimit;                   // maximum number of amoeba cells on the map
	/**
	 * The first amoebaCount entries are cells holding tile 22; growth appends to the list and
	 * scanAmoebas rebuilds it from the grid.
	 */
	private final short[] amoebaCells   // locations of amoeba cells on the map
		= new short[529];
	private int amoebaIndex;                  // current amoeba cell
	/**
	 * Set when an explosion or a rotation may have removed or moved tile 22 cells; updateAmoeba
	 * then rebuilds the list before growing.
	 */
	private boolean needsRescan;
	private int frameCounter;                      // physics iteration counter
	/**
	 * Counted down once per drawn frame by tickTimers; an extra life sets it to 24 so the lives
	 * counter blinks.
	 */
	private int flashTicks;                     // HUD flash activity
	private int diamondsCollected;              // collected diamonds
	/**
	 * 0 means not yet scheduled, so checkExtraLife schedules instead of granting.
	 */
	private int nextExtraAt;                   // points needed for free life
	private boolean magicWallActive;                      // magic wall activity
	private boolean exitOpen;                       // exit opened
	private boolean exitReached;                     // exit reached
	/**
	 * Set to 4 when the exit opens and lowered once per drawn frame; drawVignette turns it into a
	 * gray background that fades out.
	 */
	private int glowLevel;                       // exit highlight
	/**
	 * Charges per tool: tools 0 and 2 start with one and are never used up, while 1, 3 and 4 are
	 * spent by placeBomb, blastBoulder and rotateLevel, and only those three are saved.
	 */
	private final int[] itemCounts = new int[5];    // number of tools in inventory
	/**
	 * tryGrowAmoeba moves it through 1 to 4, so successive calls try all four directions.
	 */
	private int amoebaDir;                        // last direction the amoeba tried to grow
	/**
	 * fillCell, seed, randomCells and randomThresholds are read from cave files of version 2 or
	 * later and drive generateMap.
	 */
	private byte fillCell = 0;        // generation params
	private int seed = 0;
	private final byte[] randomCells = new byte[4];
	private final int[] randomThresholds = new int[4];
	private final byte[] generatedCells = new byte[2304];

	private byte rngHi;
	private byte rngLo;
	/**
	 * decodeTile maps a stored id through frameMaps and then tileTypeTable and takes starting
	 * flags from tileFlagTable; each holds 43 entries, so stored ids must be 0 to 42 or -1.
	 */
	private static final byte[] frameMaps = {
		0, 1, 2, 3,  4, 5, 6, 7, 
		8, 9, 10, 11,  12, 13, 14, 15, 
		16, 17, 18, 19,  20, 21, 22, 23, 
		24, 25, 26, 27,  28, 29, 30, 31, 
		32, 33, 34, 35,  36, 37, 38, 39, 
		40, 41, 42
	};
	private static final byte[] tileFlagTable = {
		0, 0, 0, 0,  0, 0, 0, 0, 
		0, 0, 0, 0,  0, 0, 0, 0, 
		0, 0, 0, 0,  0, 0, 0, 0, 
		0, 0, 0, 0,  0, 0, 0, 0, 
		0, 0, 0, 0,  0, 0, 0, 0, 
		0, 0, 0
	};
	private final byte[] tileTypeTable = {
		0, 1, 2, 3,  4, 5, 6, 7, 
		8, 9, 10, 11,  12, 13, 14, 15, 
		16, 17, 18, 19,  20, 21, 22, 23, 
		24, 25, 26, 27,  28, 29, 30, 31, 
		32, 33, 34, 35,  36, 37, 38, 39, 
		40, 41, 42
	};

	/**
	 * Must run before startThread: it stores the cave to play, loads the sine table, fixes HUD
	 * positions and resets score to 0 and lives to 3. Each refresh paints once, and paint is where
	 * Painter.setGraphics receives the Graphics that the draw methods check for null.
	 */
	public void start(final MIDlet midlet, final Display display, int levelNumber, boolean isBonus, boolean resumeSaved) {
		this.midlet = midlet;
		this.display = display;
		this.levelNumber = levelNumber;
		this.isBonus = isBonus;
		this.resumeSaved = resumeSaved;
		
		refresh();
		refresh();

		this.sound = SoundManager.getInstance();
		
		// load the sine table
		try {
			// A missing or short resource is only printed; the entries not read stay 0.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/misc/sinlut.dat"));
			for (int i = 0; i < sinTable.length; i++) {
				sinTable[i] = dis.readInt();
			}
			dis.close();
		} catch (Exception e) { e.printStackTrace(); }

		// Initialize UI positions
		hudX = 0;
		// The bottom HUD row sits at y = 119 of the 128-pixel screen.
		hudY = 119;
		timeTextX = 10 + hudX - 1;
		timeTextY = 1 + hudY;
		// Right-aligns a four-digit score against the right screen edge.
		scoreX = 128 - Painter.textWidth("0000");
		scoreY = 1;
		livesIconX = 0;
		livesIconY = 0;
		livesX = 10 + livesIconX;
		livesY = 1 + livesIconY;
		diamondsIconX = 118;
		diamondsIconY = 119;
		// Puts the two-digit counter just left of its icon at x = 118.
		diamondsTextX = diamondsIconX - Painter.textWidth("00");
		diamondsTextY = 1 + diamondsIconY;
		score = 0;
		lives = 3;
	}

	/**
	 * Called on every key release and before each wait, so a key held earlier is not taken as a
	 * new press.
	 */
	private void resetInput() {
		selectHeld = cancelHeld = fireHeld = starHeld = rightHeld = leftHeld = downHeld = upHeld = false;
		key9Held = key8Held = key7Held = key6Held = key5Held = key4Held = key3Held = key2Held = key1Held = key0Held = hashHeld = fireHeld = false;
	}

	/**
	 * For normal caves below 240 it marks settings.unlocked[levelNumber - 1] and saves first.
	 * checkExtraLife then only schedules, because loadLevel has just set nextExtraAt to 0.
	 */
	private void playLevel() {
		if(!isBonus && levelNumber < 240) {
			settings.unlocked[levelNumber - 1] = 1;
			settings.save();
		}
		loadLevel(levelNumber, isBonus);
		checkExtraLife();
	}

	/**
	 * start must have run; an older thread still inside run stops because gameThread no longer
	 * names it.
	 */
	public void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void stop() {
		gameThread = null;
		running = false;
	}

	public void keyPressed(int keyCode) { setKeyState(keyCode, true); }
	public void keyRepeated(int keyCode) { setKeyState(keyCode, true); }
	/**
	 * Any release clears the flags of every key, not only the released one.
	 */
	public void keyReleased(int keyCode) { resetInput(); }

	/**
	 * The digit, '*' and '#' cases rely on MIDP key codes equal to the characters' codes. Other
	 * codes fall back to game actions, where 8 is FIRE and 9 to 12 are GAME_A to GAME_D in MIDP's
	 * Canvas constants.
	 */
	private void setKeyState(int keyCode, boolean isDown) {
		switch (keyCode) {
		case -11: case -7: selectHeld = isDown; break;
		case -10: case -5: fireHeld = isDown; break;
		case -6: cancelHeld = isDown; break;
		case -4: rightHeld = isDown; break;
		case -3: leftHeld = isDown; break;
		case -2: downHeld = isDown; break;
		case -1: upHeld = isDown; break;
		case '0': key0Held = isDown; break;
		case '1': key1Held = isDown; break;
		case '2': key2Held = isDown; break;
		case '3': key3Held = isDown; break;
		case '4': key4Held = isDown; break;
		case '5': key5Held = isDown; break;
		case '6': key6Held = isDown; break;
		case '7': key7Held = isDown; break;
		case '8': key8Held = isDown; break;
		case '9': key9Held = isDown; break;
		case '*': starHeld = isDown; break;
		case '#': hashHeld = isDown; break;
		default:
			switch (getGameAction(keyCode)) {
			case 8: fireHeld = true; break;
			case 10: selectHeld = isDown; break;
			case 9: cancelHeld = isDown; break;
			case 11: case 12: fireHeld = isDown; break;
			}
		}
	}

	/**
	 * Each outer pass is one cave attempt: a death repeats the cave, reaching the exit advances
	 * levelNumber, and gameOver or stop ends the loop. After an exit it tallies time and, after
	 * the last cave, lives. At the end it notifies BoulderDashMIDlet.lock so a thread waiting on
	 * it learns the game has ended.
	 */
	public void run() {
		running = true;
		allCavesDone = false;
		exitReached = false;
		Thread theGameThread = Thread.currentThread();
		gameOver = false;

		while (running && theGameThread == gameThread) {
			if (gameOver)
				break;
			// Advancing at the top of the next pass leaves levelNumber unchanged after a death.
			if (exitReached)
				// level finished
				levelNumber++;
			alive = true;
			lastCountdown = -1;
			selectedTool = -1;
			grabSelected = false;
			if(!resumeSaved) {
				// Past the end of a set: more than 10 bonus caves, more than 16 normal caves, or
				// an odd number above 240.
				if((isBonus && levelNumber > 10) || (!isBonus && levelNumber > 16 && levelNumber < 240) || (levelNumber > 240 && 0 != (levelNumber & 0x1))) {
					gameOver = true;
					break;
				} else {
					resetInput();
					synchronized(drawLock) {
						Painter.setClip(0, 0, 128, 128);
						Painter.setColor(0xCCFF66);
						Painter.fillRect(0, 0, 128, 128);
						String line1 = isBonus ? strings.getString(74) : null;
						String line2 = strings.getString(72) + ' ' + levelNumber;

						// Cave 240 and above show a fixed title and no number.
						if(levelNumber >= 240) {
							line1 = strings.getString(144);
							line2 = "";
						}

						Painter.drawDialog(line1, line2);
					}

					refresh();
					long t = System.currentTimeMillis();
					
					playLevel();
					findPlayer();

					collectGarbage();

					// Keeps the title up for at least 1500 ms including load time; a negative
					// remainder makes sleepMillis return at once.
					t = 1500 - (System.currentTimeMillis() - t);

					sleepMillis(t);
					
					if(isBonus) {
						resetInput();
						updateViewport();
						
						final String l1 = strings.getString(76);
						// Bonus caves are numbered from 1 while levelHints starts at 0.
						final String l2 = levelHints[levelNumber - 1][0];
						final String l3 = levelHints[levelNumber - 1][1];
						final String l4 = levelHints[levelNumber - 1][2];
						final String l5 = levelHints[levelNumber - 1][3];
						
						final int w0 = Painter.textWidth(l1);
						final int w1 = Painter.textWidth(l2);
						final int w2 = Painter.textWidth(l3);
						final int w3 = Painter.textWidth(l4);
						final int w4 = Painter.textWidth(l5);
						
						// The panel grows 7 pixels per extra line; with all four lines panelH is
						// 14 + 21 + 8 = 43, so the text starts at 64 - 36 / 2 = 46.
						int maxW = w1;
						int panelH = 14;
						
						if(null != l3) {
							maxW = maxW > w2 ? maxW : w2;
							panelH += 7;
							
							if(null != l4) {
								maxW = maxW > w3 ? maxW : w3;
								panelH += 7;
								
								if(null != l5) {
									maxW = maxW > w4 ? maxW : w4;
									panelH += 7;
								}
							}
						}
						
						final int panelW = maxW + 8;
						panelH += 8;

						// drawScene with false draws tile 17 where the player will appear instead
						// of the player sprite.
						synchronized(drawLock) {
							// draw cave preview behind the text
							drawScene(false, (byte) 17);
							drawHud();

							int top = 64 - (panelH - 7) / 2;

							// draw the title
							Painter.drawText(l1, 64 - w0 / 2, top, 2);
							top += 10;

							Painter.drawText(l2, 64 - w1 / 2, top, 0);
							top += 7;
							if(null != l3) {
								Painter.drawText(l3, 64 - w2 / 2, top, 0);
								top += 7;
								if(null != l4) {
									Painter.drawText(l4, 64 - w3 / 2, top, 0);
									top += 7;
									if(null != l5) {
										Painter.drawText(l5, 64 - w4 / 2, top, 0);
									}
								}
							}
						}

						resetInput();
						collectGarbage();

						// wait for any key to be pressed.
						while (!anyKeyHeld()) {
							refresh();
							sleepMillis(10);
						}
					}
				}

				// Level loaded, reset game state
				tick = 0;
				exitRequested = false;
				mapViewRequested = false;
				mapView = false;
				exitReached = false;
				resetInput();

				// play the entrance animation until the player appears
				int entrance = playerY * 48 + playerX;
				// The player's cell shows tile 17 until the entrance reaches its 42 entry, which
				// places the player through setTileByte so physics marks the cell.
				tiles[entrance] = 17;
				while (running && theGameThread == gameThread) {
					frameStart = System.currentTimeMillis();
					// One entranceFrames entry per tick; the loop ends only at the 42 entry, so
					// the array must contain one.
					byte frame = entranceFrames[tick];
					if (9 == frame) {
						sound.queueEffect(7);
					}
					if (42 == frame) {
						setTileByte(entrance, (byte) 42);
						// Every entrance costs a life and reaching the exit gives it back, so only
						// a death lowers the count.
						lives--;
						break;
					}
					// Physics already runs on even ticks during the entrance, as in updateTick.
					if (0 == (tick & 1) && !mapView) {
						stepPhysics(false);
					}
					updateViewport();
					synchronized (drawLock) {
						drawScene(false, frame);
						drawHud();
					}
					refresh();
					// Pads the frame to 66 ms; a frame that took longer gives a negative wait and
					// no sleep.
					sleepMillis(66L - (System.currentTimeMillis() - frameStart));
				}

			} else {
				// Consumes the resume request once; loadGame restores the cave and counters, and
				// the cave is shown with a prompt until any key is pressed.
				resumeSaved = false;
				loadGame();

				refresh();
				refresh();

				findPlayer();
				updateViewport();

				synchronized (drawLock) {
					drawScene(true, (byte) 42);
					drawHud();
					Painter.drawCentered(strings.getString(23), 61, 0);
				}

				refresh();

				resetInput();
				while (!anyKeyHeld()) {
					refresh();
					sleepMillis(10);
				}
			}

			if(amoebaCount > 0) {
				sound.queueEffect(5);
			}
			
			// The save is removed once a cave is in play, so a save resumes only the game it was
			// made in.
			deleteSave();
			resetInput();
			levelDone = false;
			lastCountdown = -1;
			lifeLostDelay = 0;
			tick = 0;               // game tick

			while (running && theGameThread == gameThread
					&& !exitReached && !levelDone  ) {
				frameStart = System.currentTimeMillis();

				// updateTick sets lifeLostDelay to 32 on a loss, so the cave restarts about 32
				// frames after the player disappears.
				if(lifeLostDelay > 0) {
					// delay level restart until the delay has elapsed
					if(--lifeLostDelay == 0) {
						levelDone = true;
					}
				}

				// Cancel or '#' opens the tool menu; otherwise select opens the pause menu while
				// alive, and a pending hide notification opens it as well.
				if (!cancelHeld && !hashHeld) {
					if (selectHeld) {
						selectHeld = false;
						if(alive) {
							pauseMenu();
						}
					} else if(hidden) {
						pauseMenu();
					}
				} else {
					hashHeld = false;
					cancelHeld = false;
					toolMenu();
				}

				// one cycle of logic update
				updateTick();
				// Collection is forced on odd ticks, the frames without physics.
				if( 0 != (tick & 1)) {
					collectGarbage();
				}

				refresh();
				sleepMillis(66L - (System.currentTimeMillis() - frameStart));
			}

			if(exitReached) {

				resetInput();

				// count the remaining time into the score
				while(timeRemaining() > 0) {
					// refresh advances tick once per pass, so even ticks are timed and odd ticks
					// sleep as long as the previous even frame took.
					boolean update = 0 != (tick & 1);
					if(!update) {
						frameStart = System.currentTimeMillis();
					}

					for(int i = 0; i < 5 && timeRemaining() > 0; i++) {
						score++;
						checkExtraLife();
						setTimeRemaining(timeRemaining() - 1);
					}

					synchronized(drawLock) {
						drawScene(true, (byte) 42);
						drawHud();
					}

					refresh();

					if(!update) {
						frameTime = System.currentTimeMillis() - frameStart;
					} else {
						sleepMillis(frameTime);
					}
				}

				// Ends only because drawScene calls tickTimers, which lowers flashTicks once per
				// frame.
				while(flashTicks > 0) {
					boolean update = 0 != (tick & 1);
					if(!update) {
						frameStart = System.currentTimeMillis();
					}

					synchronized(drawLock) {
						drawScene(true, (byte) 42);
						drawHud();
					}

					refresh();

					if(!update) {
						frameTime = System.currentTimeMillis() - frameStart;
					} else {
						sleepMillis(frameTime);
					}
				}

				sleepMillis(1200);

				// Turn lives into score after the last level
				if(
						(!isBonus && levelNumber >= 16 && levelNumber < 240)
								|| (isBonus && levelNumber >= 10)
								|| (levelNumber >= 240)
				) {
					// After a set's last cave the life the entrance took is returned and each life
					// is turned into 200 points, one every 500 ms.
					allCavesDone = true;
					lives++;

					while(lives > 0) {
						score += 200;
						lives--;

						synchronized(drawLock) {
							drawScene(true, (byte) 42);
							drawHud();
						}
						refresh();
						sleepMillis(500);
					}

					sleepMillis(1000);
				} else {
					// Returns the life the entrance took for this cave.
					lives++;
				}
			}
		}

		running = false;

		// signal game leave
		synchronized (BoulderDashMIDlet.lock) {
			BoulderDashMIDlet.lock.notifyAll();
		}
	}

	/**
	 * Game frames are drawn straight through Painter on the game thread; paint hands Painter its
	 * Graphics, shows a dialog once running is false and sets the backlight.
	 */
	public void paint(Graphics g) {
		synchronized(drawLock) {
			Painter.setGraphics(g);

			if (!running) {
				Painter.drawDialog(strings.getString(20), null);
			}

			Painter.setBacklight();
		}
	}

	public void hideNotify() {
		hidden = true;
	}

	/**
	 * Paints synchronously, then advances tick, so tick counts shown frames; the frame loops call
	 * it once per frame.
	 */
	private void refresh() {
		repaint();
		serviceRepaints();
		tick++;
	}

	/**
	 * On even ticks it runs physics, updates alive and moves the player or idles; on every tick it
	 * positions the view, draws the scene and HUD, and plays a tone for each new remaining-time
	 * value below 10.
	 */
	private void updateTick() {
		if (moveDelay > 0) {
			moveDelay--;
		}
		
		boolean gameTick = 0 == (tick & 1);

		if(gameTick) {
			if (leftHeld || key4Held ||
					rightHeld || key6Held) {
				fastPulse = true;
			} else {
				fastPulse = false;
			}

			animPhase += 1;
			animPhase &= 0x3;
			
			boolean wasAlive;
			if (!mapView) {
				wasAlive = alive;
				// Level time passes only while the player is alive and time is left.
				stepPhysics(alive && timeRemaining() > 0);
				alive = isPlayerPresent();

				// Sound 2 plays once, on the frame where tile 42 vanishes from the player's cell.
				if(!alive && wasAlive) {
					sound.queueEffect(2);
				}
			}

			if (alive && timeRemaining() > 0) {
				if (!exitReached) {
					if (!mapView)
						movePlayer();
					else
						wander();
				} else {
					playerMoved = false;
				}
			} else {
				playerMoved = false;

				// Started only once per loss, so later frames don't restart the countdown.
				if(lifeLostDelay == 0) {
					lifeLostDelay = 32;
				}
			}
		}

		if(exitReached) {
			playerMoved = false;
		}
		
		updateViewport();

		if(running) {
			synchronized(drawLock) {
				drawScene(true, (byte) 42);
				drawHud();
			}
		}

		int remaining = timeRemaining();
		if(remaining < 10 && remaining != lastCountdown) {
			lastCountdown = remaining;
			if(settings.soundEnabled) {
				sound.playTone(remaining);
			}
		}
	}

	/**
	 * Looks only at the stored position, so it sees tile 42 only where movePlayer or findPlayer
	 * last placed it.
	 */
	private boolean isPlayerPresent() {
		if (42 == tiles[playerY * 48 + playerX])
			return true;
		playerDir = 0;
		playerMoved = false;
		if (0 == lives) {
			gameOver = true;
		}
		return false;
	}

	/**
	 * Runs on physics ticks: tool keys toggle the selection, a tool without charges is dropped,
	 * then one direction key is applied. Tools act on the adjacent cell and, for pushes, on the
	 * cell beyond it; otherwise the player steps into a passable cell, or picks up or pushes, with
	 * tool 2 standing in when a plain step is blocked.
	 */
	private void movePlayer() {
		// wait a few steps after a push before moving again
		if (moveDelay > 0) {
			return;
		}

		int playerIndex = playerY * 48 + playerX;
		int moveTileIndex = playerIndex;
		int newX = playerX;
		int newY = playerY;

		// select or deselect tools
		if ((fireHeld || key5Held || fireHeld)) {
			fireHeld = key5Held = fireHeld = false;

			if (2 == selectedTool) {
				selectedTool = -1;
				grabSelected = false;
			} else {
				selectedTool = 2;
				grabSelected = true;
			}
		} else if (key1Held) {
			key1Held = false;
			if (0 == selectedTool) {
				selectedTool = -1;
			} else {
				selectedTool = 0;
			}
		} else if (key3Held) {
			key3Held = false;
			if (1 == selectedTool) {
				selectedTool = -1;
			} else {
				selectedTool = 1;
			}
		} else if (key7Held) {
			key7Held = false;
			if (3 == selectedTool) {
				selectedTool = -1;
			} else {
				selectedTool = 3;
			}
		} else if (key9Held) {
			key9Held = false;
			if (4 == selectedTool) {
				selectedTool = -1;
			} else {
				selectedTool = 4;
			}
		}

		// if item not available use no tool
		if (selectedTool >= 0 && 0 == itemCounts[selectedTool]) {
			selectedTool = -1;
			grabSelected = false;
		}

		// One direction per move, preferring left, then right, up and down.
		if (leftHeld || key4Held) {
			moveTileIndex--;
			newX--;
			movedDown = false;
		} else if (rightHeld || key6Held) {
			moveTileIndex++;
			newX++;
			movedDown = false;
		} else if (upHeld || key2Held) {
			moveTileIndex -= 48;
			newY--;
			movedDown = false;
		} else if (downHeld || key8Held) {
			moveTileIndex += 48;
			newY++;
			movedDown = true;
		}

		short dirBefore = playerDir;
		// directionBetween returns 0 when no direction key changed the target, so standing still
		// gives direction 0.
		playerDir = directionBetween(playerIndex, moveTileIndex);

		// if direction has changed cancel the tool
		if (dirBefore != 0 && dirBefore != playerDir) {
			selectedTool = -1;
			grabSelected = false;
		}

		playerMoved = false;
		pushing = false;

		if (0 != playerDir) {

			if (0 == selectedTool && (4 == playerDir || 2 == playerDir)) {

				// The second argument is the cell beyond the target, moveTileIndex +
				// (moveTileIndex - playerIndex): a player at 100 facing right pushes cell 101 into
				// 102.
				tryPushSideways(moveTileIndex, moveTileIndex + moveTileIndex - playerIndex);
				moveDelay = 2;
			} else if (1 == selectedTool && playerDir != 0) {

				// The selection is dropped even if the cell was occupied; placeBomb spends the
				// charge only when it places the tile.
				placeBomb(moveTileIndex);
				selectedTool = -1;

			} else if (3 == selectedTool && playerDir != 0) {

				// moveDelay 4 holds the player for one physics tick after a blast attempt.
				blastBoulder(moveTileIndex);
				moveDelay = 4;
			} else if (4 == selectedTool && (
					4 == playerDir || 2 == playerDir)) {

				// The wipe animates first, around the old grid; after rotateLevel, findPlayer
				// locates tile 42 in the rotated grid.
				playWipe(2 == playerDir);

				// rotate level
				rotateLevel(2 == playerDir);
				findPlayer();

				selectedTool = -1;
			} else {
				// In grab mode the player never steps; otherwise a blocked step switches to tool 2
				// so the same press tries to collect or push.
				boolean canMove = grabSelected && selectedTool >= 0 ? false : true;

				if (canMove) {
					if (isPassable(moveTileIndex)) {
						// move
						selectedTool = -1;
						wanderLeft = false;
						wanderOn = false;
						moveTile(playerIndex, moveTileIndex);
						playerX = newX;
						playerY = newY;
						playerMoved = true;
					} else {
						selectedTool = 2;
						canMove = true;
					}
				}

				if (2 == selectedTool) {

					// Reached in grab mode or after a blocked step; collectAt takes the item while
					// the player stays put.
					byte mvTileType = tiles[moveTileIndex];

					if (18 == mvTileType
							|| 8 == mvTileType
							|| 31 == mvTileType
							|| 32 == mvTileType
							|| 33 == mvTileType
							|| 34 == mvTileType) {
						collectAt(moveTileIndex);

					} else {
						// Pushes work only to the left or right.
						if (4 == playerDir || 2 == playerDir) {
							moveDelay = 2;

							// tryPush succeeds only on odd frameCounter values, so a held key
							// pushes on every second physics step.
							if (tryPush(moveTileIndex, moveTileIndex + moveTileIndex - playerIndex)) {

								// only move if possible
								if(canMove && isPassable(moveTileIndex)) {
									moveTile(playerIndex, moveTileIndex);
									playerX = newX;
									playerY = newY;
									playerMoved = true;
									pushing = true;
									selectedTool = -1;
								}
							}
						}
					}
				}
			}
		} else {
			wander();
		}
	}

	/**
	 * Rerolls the idle pose on one physics tick in four, or on every call in map view: wanderOn
	 * flips with chance 1/4, and while it is off wanderLeft is true with chance 1/4.
	 */
	private void wander() {
		if (0 == animPhase || mapView) {
			if (0 == (random.nextInt() & 0x3)) {
				wanderOn = !wanderOn;
			}
			if (!wanderOn) {
				wanderLeft = 0 == (random.nextInt() & 0x3);
			}
		}
	}

	/**
	 * Assumes to is from itself or a direct neighbor: -1 and +1 give left and right, and any other
	 * lower or higher index counts as up or down.
	 */
	private short directionBetween(final int from, final int to) {
		if (to == from - 1) {
			return 4;
		}
		if (to == from + 1) {
			return 2;
		}
		if (to < from) {
			return 1;
		}
		if (to > from) {
			return 3;
		}
		return 0;
	}

	/**
	 * Draws the cave, the player or the given tile in the player's place, and the selected tool.
	 */
	private void drawScene(
			final boolean dirtyViewport,
			final byte overlayTile
	) {
		// Returns early until paint has handed Painter a Graphics.
		if (null == Painter.graphics) {
			return;
		}

		// Physics runs on even ticks, so tiles that just moved are drawn half a cell back on that
		// frame and in place on the next, making each step two frames.
		boolean blink = 0 == (tick & 0x1);
		if (exitReached) {
			blink = false;
		}

		int startTileX = 0;
		int startTileY = 0;
		int pixelOffsetX = 0;
		int pixelOffsetY = 0;

		// With viewPxX = -24 (player in column 2) the cave starts 24 pixels in from the left edge;
		// with 104 (column 10) drawing starts at column 6, shifted 8 pixels left.
		if (viewPxX < 0) {
			pixelOffsetX = -viewPxX;
			startTileX = 0;
		} else {
			pixelOffsetX = -(viewPxX % 16);
			startTileX = viewPxX / 16;
		}
		if (viewPxY < 0) {
			pixelOffsetY = -viewPxY;
			startTileY = 0;
		} else {
			pixelOffsetY = -(viewPxY % 16);
			startTileY = viewPxY / 16;
		}

		drawVignette(-viewPxX, -viewPxY);

		int animStep = tick >> 0x1;

		diamondTile = (byte) (18 + wobbleOffsets[animStep % wobbleOffsets.length]);
		// While inactive, cells of tile 26 are drawn as tile 2.
		magicWallTile = magicWallActive ? (byte) (26 + animStep % animOffsets[26]) : (byte) 2;
		exitTile = exitOpen ? flickerTiles[animStep % flickerTiles.length] : (byte) 34;

		int currentY = pixelOffsetY;
		int viewportTileY = startTileY;

		// Stops at the screen bottom or the cave height; cells of tile 0 are not drawn, so
		// drawVignette's background shows there.
		while (currentY < 128 && viewportTileY < height) {

			int mapIndex = viewportTileY * 48 + startTileX;

			int viewportTileX = startTileX;
			int currentX = pixelOffsetX;

			while (currentX < 128 && viewportTileX < width) {
				byte tile = tiles[mapIndex];

				if (0 != tile) {
					int txo = 0;
					int tyo = 0;
					final short flags = tileFlags[mapIndex];
					final boolean drawShift = 0 != (flags & 0x100)
							&& !mapView;

					// tiles that just moved are drawn half way back on even ticks
					if (drawShift && blink) {
						// The offsets point back toward where the tile came from: moved up (1)
						// draws 8 pixels lower, moved right (2) 8 pixels to the left.
						switch (flags & 0xF) {
							case 1: tyo = 8; break;
							case 2: txo = -8; break;
							case 3: tyo = -8; break;
							case 4: txo = 8; break;
						}
					}

					switch (tile) {
						case 18:
							tile = diamondTile;
							break;
						case 26:
							tile = magicWallTile;
							break;
						case 34:
							tile = exitTile;
							break;
						case 42:
							// The player's cell is drawn as tile 41; the player sprite is drawn on
							// top afterwards.
							tile = 41;
							break;
						default:
							final int animIndex = tick >> 1;
							final byte frames = animOffsets[tile];
							if(frames > 0) {
								tile += animIndex % frames;
							}
					}
					
					Painter.drawTile(tile, currentX + txo, currentY + tyo);
				}

				currentX += 16;
				viewportTileX++;
				mapIndex++;
			}

			currentY += 16;
			viewportTileY++;
		}

		int sx = 0;
		int sy = 0;

		// Outside map view the sprite sits at x = 56, matching updateViewport's 16 * playerX - 56;
		// in map view it follows the player's cell on screen.
		if (mapView) {
			sx = -viewPxX + (playerX * 16);
			sy = 1 + -viewPxY + (playerY * 16) - 3;
		} else if (dirtyViewport) {
			sx = 56;
			sy = 54;
		} else {
			sx = 56;
			sy = 56;
		}

		if (dirtyViewport) {
			if (alive) {
				sy -= 1;

				// draw player
				int frame = 0;

				// Moving frames apply only when moveDelay has run out and no push happened; during
				// a delay tools 0 and 3 show their own pose, and tool 2 or a push shows frames 14
				// and 16.
				if(moveDelay <= 0 && !pushing) {
					if (4 == playerDir) {
						frame = 6;
					} else if (2 == playerDir) {
						frame = 8;
					} else if (1 == playerDir) {
						frame = 10;
					} else if (3 == playerDir) {
						frame = 12;
					} else if (wanderOn) {
						frame = 4;
					} else if (wanderLeft) {
						frame = 2;
					}
				} else if (2 != selectedTool && !pushing) {
					if (0 == selectedTool) {
						if (4 == playerDir) {
							frame = 18;
						} else if (2 == playerDir) {
							frame = 20;
						}
					} else if (3 == selectedTool) {
						if (4 == playerDir) {
							frame = 22;
						} else if (2 == playerDir) {
							frame = 24;
						} else if (1 == playerDir) {
							frame = 28;
						} else if (3 == playerDir) {
							frame = 26;
						}
					}
				} else if (4 == playerDir) {
					frame = 14;
				} else if (2 == playerDir) {
					frame = 16;
				}

				// The standing frame alternates every 16 ticks; the others alternate with
				// animPhase on each physics tick.
				if(0 == frame) {
					Painter.drawRockford(frame + ((tick >> 0x4) & 0x1), sx, sy);
				} else {
					Painter.drawRockford(frame + (animPhase & 0x1), sx, sy);
				}

				// show the selected tool with its direction hints
				if (selectedTool >= 0 && selectedTool != 2
						|| selectedTool == 2 && grabSelected) {
					// The tool box sits in the bottom-right corner, raised 9 pixels and shifted
					// back afterwards.
					Painter.translate(0, -9);

					Painter.drawButton(97, 97, 30, 30, 0x606060, 0);
					Painter.drawItem(selectedTool, 105, 105);

					Painter.setClip(96, 96, 32, 32);

					Painter.drawArrow(1, 121, 109, false);
					Painter.drawArrow(0, 99, 109, false);

					// Up and down arrows appear only for tools 1, 2 and 3; movePlayer applies
					// tools 0 and 4 only to the left or right.
					if (2 == selectedTool || 1 == selectedTool || 3 == selectedTool) {
						Painter.drawArrow(2, 108, 99, false);
						Painter.drawArrow(3, 108, 121, false);
					}

					Painter.translate(0, 9);
				}
			}

		} else {
			// When the player sprite is not drawn, overlayTile takes its place, as in the
			// entrance; a negative value draws nothing.
			if (overlayTile >= 0) {
				Painter.drawTile(overlayTile, sx, sy);
			}
		}

		// Timers and queued sounds advance once per drawn scene, so every loop that draws also
		// drives flashTicks and glowLevel.
		tickTimers();
	}

	/**
	 * Paints the screen outside the cave rectangle black and the inside in the background color.
	 * While glowLevel is above 0, both use a gray of glowLevel * 64 capped at 255: 4 gives 255 and
	 * 2 gives 128, fading as tickTimers lowers it.
	 */
	private void drawVignette(int offsetX, int offsetY) {
		if (null == Painter.graphics) {
			return;
		}

		Painter.setClip(0, 0, 128, 128);

		final int cavePxWidth = 16 * width;
		final int caveRight = offsetX + cavePxWidth;
		final int caveTop = offsetY;
		final int caveLeft = offsetX;
		final int cavePxHeight = 16 * height;
		final int caveBottom = offsetY + cavePxHeight;

		final int glow = this.glowLevel;
		fadeShade = 0xDDDD99;
		if (0 == glow) {
			Painter.setColor(0x000000);
		} else {
			int shade = glow * 64;
			if (shade > 0xff) {
				shade = 0xff;
			}
			fadeShade = shade << 16 | shade << 8 | shade;
			Painter.setColor(fadeShade);
		}

		if (offsetX > 0 && offsetX < 128) {
// draw left border
			Painter.fillRect(0, 0, caveLeft, caveBottom < 128 ? caveBottom : 128);
		}

		if (caveRight > 0 && caveRight < 128) {
// draw right border
			Painter.fillRect(caveRight, 0, 128 - caveRight, caveBottom < 128 ? caveBottom : 128);
		}

		if (offsetY > 0 && offsetY < 128) {
// draw top border
			Painter.fillRect(0, 0, 128, caveTop);
		}

		if (caveBottom > 0 && caveBottom < 128) {
// draw bottom border
			Painter.fillRect(0, caveBottom, 128, 128 - caveBottom);
		}

		// draw main rect
		final int mainTop = caveTop >= 0 && caveTop < 128 ? caveTop : 0;
		// Edges outside the screen are clamped to it, so the main fill stays within 128 by 128.
		final int mainLeft = caveLeft >= 0 && caveLeft < 128 ? caveLeft : 0;
		final int mainRight = caveRight > 0 && caveRight < 128 ? caveRight : 128;
		final int mainBottom = caveBottom > 0 && caveBottom < 128 ? caveBottom : 128;

		Painter.setColor(fadeShade);
		Painter.fillRect(mainLeft, mainTop,
				mainRight - mainLeft,
				mainBottom - mainTop
		);
	}

	/**
	 * Draws time, score, lives and the count still needed, then a centered status message; it also
	 * sets gameOver when time is out with no lives left and the exit not reached.
	 */
	private void drawHud() {
		if (null == Painter.graphics) {
			return;
		}

		int hudFlash = flashTicks;
		int remaining = timeRemaining();

		if (!exitReached && 0 == remaining && 0 == lives) {
			gameOver = true;
		}

		// Below 10 the time blinks, hidden on the 8 ticks of every 16 where bit 3 of tick is set.
		if (exitReached || remaining >= 10 || 0 == (tick & 0x8)) {
			// remaining time, blinks when running out
			Painter.drawIcon(1, hudX, hudY);
			final int align = exitReached ? 0 : (remaining > 10 ? 0 : 2);
			Painter.drawNumber(remaining, timeTextX, timeTextY, 3, align);
		}

		// score
		Painter.drawNumber(score, scoreX, scoreY, 4, 0);

		// While flashTicks counts down from 24, the lives counter is hidden for 4 frames in every
		// 8, when bit 2 is set.
		if (0 == (hudFlash & 0x4) || allCavesDone) {
			// lives, blink after an extra life was granted
			Painter.drawIcon(2, livesIconX, livesIconY);
			Painter.drawNumber(lives, livesX, livesY, 1, 0);
		}

		// diamonds still needed
		Painter.drawIcon(0, diamondsIconX, diamondsIconY);

		// Collecting more than required would go negative, so the count stops at 0.
		int diamondsLeft = diamondsNeeded - diamondsCollected;
		if (diamondsLeft < 0) {
			diamondsLeft = 0;
		}
		Painter.drawNumber(diamondsLeft, diamondsTextX, diamondsTextY,
				2, 0);

		if (allCavesDone) {
			final String line2 = levelNumber >= 240
					? strings.getString(127)
					: (isBonus
							? strings.getString(126)
							: strings.getString(125));

			Painter.drawCentered(strings.getString(124), 56,
					2);
			Painter.drawCentered(line2, 64, 2);
		} else if (exitReached) {
			Painter.drawCentered(strings.getString(128), 64, 2);
		} else if (gameOver) {
			Painter.drawCentered(strings.getString(129), 64, 2);
		} else if (0 >= remaining) {
			Painter.drawCentered(strings.getString(130), 64, 2);
		}

		Painter.setColor(0x000000);
		Painter.setClip(0, 128, 128, 0);
		Painter.fillRect(0, 128, 128, 0);
	}

	/**
	 * Scans only the interior and stops at the first tile 42 by pushing y to height; if none is
	 * found, the old position stays.
	 */
	private void findPlayer() {
		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				final byte c = tiles[(y * 48) + x];
				if (42 == c) {
					playerX = x;
					playerY = y;
					y = height;
					break;
				}
			}
		}
	}

	/**
	 * Outside map view it centers the player (16 * playerX - 56), lagging half a cell on the
	 * physics frame after a step. In map view each tick moves it 8 pixels along one held
	 * direction, clamped between -64 and 16 * width - 65, and fire returns to normal play.
	 */
	private void updateViewport() {
		// A map view request waits for a tick divisible by 4.
		if (0 == (tick & 0x3) && mapViewRequested) {
			mapView = true;
			mapViewRequested = false;
			selectedTool = -1;
		}

		if (!mapView) {
			// center the view on the player
			viewPxX = 16 * playerX - 64 + 8;
			viewPxY = 16 * playerY - 64 + 8;

			if (0 != (tick & 1) || !playerMoved) {
				return;
			}

			// while the player is half way through a step the view lags half a cell behind
			int deltaX = 0;
			int deltaY = 0;

			switch (playerDir) {
				case 1:
					deltaY = 8;
					break;
				case 2:
					deltaX = -8;
					break;
				case 3:
					deltaY = -8;
					break;
				case 4:
					deltaX = 8;
					break;
			}

			viewPxX += deltaX;
			viewPxY += deltaY;
		} else {
			// free scrolling of the view
			if (leftHeld || key4Held) {
				viewPxX -= 8;
				if (viewPxX < -64) {
					viewPxX = -64;
				}
			} else if (rightHeld || key6Held) {
				viewPxX += 8;
				// For a 40-column cave the limit is 40 * 16 - 64 - 1 = 575.
				if (viewPxX >= width * 16 - 64) {
					viewPxX = width * 16 - 64 - 1;
				}
			} else if (upHeld || key2Held) {

				viewPxY -= 8;

				if (viewPxY < -64) {
					viewPxY = -64;
				}
			} else if (downHeld || key8Held) {

				viewPxY += 8;
				if (viewPxY >= height * 16 - 64) {
					viewPxY = height * 16 - 64 - 1;
				}
			} else if (fireHeld || key5Held || fireHeld) {
				resetPlayState();
			}
		}
	}

	/**
	 * Busy-waits with Thread.yield until the time has passed; zero or negative durations return at
	 * once, and nothing waits once running is false.
	 */
	private void sleepMillis(long ms) {
		if (!running) {
			return;
		}

		long destinationTime = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < destinationTime) {
			Thread.yield();
		}
	}
	
	/**
	 * Blasts the 3 by 3 block around the player with tag 0, so the player's cell ends empty;
	 * lifeLostDelay then restarts the cave as after any death.
	 */
	private void leaveCave() {
		if (alive && !gameOver && !levelDone) {
			explodeAround(playerY * 48 + playerX, (short) 0);     // simulate player death
			alive = false;
			resetPlayState();
		}
	}

	/**
	 * Animates a quarter turn in 8 frames of 8 angle units, redrawing the 13 by 13 cells around
	 * the player at rotated positions about the screen center. reverse sweeps the angle up from 0
	 * to 56; otherwise 64 - step falls from 56 to 0 with the sine negated, turning the other way.
	 */
	private void playWipe(boolean reverse) {
		int from;
		int to;
		int dir;
		if(reverse) {
			from = 0; to = 0x40; dir = 0x8;
		} else {			
			from = 0x40; to = 0; dir = -0x8;
		}
		int radius = (128 >> 1) / 16 * 16;
		radius += 16 * 2;

		for(int step = from; step != to; step += dir) {

			long startOfFrames = System.currentTimeMillis();

			synchronized(drawLock) {
				Painter.setColor(0xDDDD99);

				Painter.setClip(0, 0, 128, 128);
				Painter.fillRect(0, 0, 128, 128);

				// Shifting by -8 makes 64 + rx the middle of each 16-pixel tile.
				Painter.translate(-8, -8);

				int sin, cos;
				if (reverse) {
					sin = sinOf(step);
					cos = cosOf(step);
				} else {
					sin = -sinOf(64 - step);
					cos = cosOf(64 - step);
				}

				for (int dy = -radius; dy <= radius; dy += 16) {
					int y = dy / 16 + playerY;
					if (y < 0 || y >= height) continue;

					for (int dx = -radius; dx <= radius; dx += 16) {
						int x = dx / 16 + playerX;
						if (x < 0 || x >= width) continue;

						byte tile = tiles[y * 48 + x];
						// Empty cells, tile 41 and tile 42 are skipped; the player is drawn fixed
						// at the center.
						if (42 == tile || 0 == tile || 41 == tile)
							continue;

						// Rotate the coordinate
						int rx = fixedToInt(dx * cos - dy * sin);
						int ry = fixedToInt(dx * sin + dy * cos);

						Painter.drawTile(tile, 64 + rx, 64 + ry);
					}
				}

				Painter.translate(8, 8);
				// Draw player in the middle
				Painter.drawRockford(0, 56, 53);
				drawHud();
			}

			refresh();

			sleepMillis(66L - (System.currentTimeMillis() - startOfFrames));
		}
	}

	/**
	 * Rounds a 16.16 fixed-point value to the nearest integer by adding half of 65536 before the
	 * shift.
	 */
	private int fixedToInt(int value) { return value + 32768 >> 16; }
	private int sinOf(final int angle) { return sinTable[angle & 0xFF]; }
	/**
	 * cos reads the table 64 units later, so 64 units make a quarter turn; the wipe's angles stay
	 * within 0 to 56, so cos reads at most entry 120.
	 */
	private int cosOf(final int angle) { return sinTable[(angle + 64) & 0xFF]; }
	
	private void requestMapView() {
		if(alive && !gameOver && !levelDone) {
			mapViewRequested = true;
		}
	}

	/**
	 * Draws the fixed panel once, then loops until a choice. Keys 1, 3, 7 and 9 pick their tool
	 * directly if it has charges, up and down move over rows with charges, fire, 5 or cancel take
	 * the highlighted row, and '#' or select pick none. Row r becomes selectedTool r - 1, so row 0
	 * means no tool.
	 */
	private void toolMenu() {
		int x = 20;
		int y = 30;

		synchronized(drawLock) {
			Painter.setClip(0, 0, 128, 128);
			Painter.drawButton(16, 10, 96, 102, 0xCCFF66, 0);

			Painter.drawItem(5, x + 11, 13);

			// draw items
			for(int i = 1; i < itemLabels.length; i++) {
				Painter.drawNumber(toolKeys[i], x + 1, y, 1,
						itemCounts[i - 1] > 0 ? 0 : 1);
				Painter.drawItem(i - 1, x + 11, y - 3);
				y += 17;
			}
		}

		int selectItem = 0;

		while (running) {
			long t = System.currentTimeMillis();

			if (cancelHeld || fireHeld || key5Held || hashHeld || selectHeld) {
				if(hashHeld || selectHeld) selectItem = 0;
				
				selectHeld = hashHeld = key5Held = fireHeld = cancelHeld = false;
				break;
			} else if (key1Held && itemCounts[0] > 0) {
				key1Held = false;
				selectItem = 1;
				break;
			} else if (key3Held && itemCounts[1] > 0) {
				key3Held = false;
				selectItem = 2;
				break;
			} else if (key7Held && itemCounts[3] > 0) {
				key7Held = false;
				selectItem = 4;
				break;
			} else if (key9Held && itemCounts[4] > 0) {
				key9Held = false;
				selectItem = 5;
				break;
			} else if (upHeld || key2Held) {
				key2Held = upHeld = false;

				// From row 1 the cursor can always reach row 0; otherwise it climbs to the nearest
				// row above whose tool has charges, staying put if there is none.
				if(selectItem == 1) {
					selectItem -= 1;
				} else {
					for (int i = selectItem - 1; i > 0; --i) {
						if (itemCounts[menuRows[i - 1]] > 0) {
							selectItem = i;
							break;
						}
					}
				}
			} else if (downHeld || key8Held) {
				key8Held = downHeld = false;

				for (int i = selectItem + 1; i < itemLabels.length; ++i) {
					if (itemCounts[menuRows[i - 1]] > 0) {
						selectItem = i;
						break;
					}
				}
			}

			resetInput();

			// The highlighted row blinks with Blink.on indexed by tick; other rows stay drawn.
			boolean enabled = Blink.on[tick % Blink.on.length];

			enabled |= 0 != selectItem;

			int symbol = 0 == selectItem ? 2 : 0;

			synchronized(drawLock) {
				x = 50;
				y = 14;

				Painter.drawLabel(itemLabels[0], x, y, enabled, symbol );

				y += 16;

				for(int i = 1; i < itemLabels.length; i++) {
					int item = i - 1;
					int num = itemCounts[item];

					String text = itemLabels[i];
					
					// tools that get used up show their count
					if(1 == item || 3 == item || 4 == item) {
						StringBuffer b = new StringBuffer(text);
						b.append(" (").append(num).append(')');
						text = b.toString();
					}
					
					Painter.drawLabel(text, x, y, Blink.on[tick % Blink.on.length] | i != selectItem,
							i == selectItem ? 2 : num > 0 ? 0 : 1 );
					y += 17;
				}
			}

			// redraw view
			refresh();

			sleepMillis(66L - (System.currentTimeMillis() - t));
		}

		// Set selected item
		if(selectItem >= 0) {
			selectedTool = selectItem - 1;
		}
		// grabSelected follows the menu choice; resetPlayState then leaves map view and clears the
		// keys used in the menu.
		grabSelected = 2 == selectedTool;

		resetPlayState();
	}

	/**
	 * Runs its own frame loop until a row is confirmed: the options row opens optionsMenu and
	 * returns here, the quit row asks first and on yes stops the game, select resumes, and any
	 * other confirmed row closes the menu and then takes effect through the switch below.
	 */
	private void pauseMenu() {
		Painter.setClip(0, 0, 128, 128);

		int selectedItem = 0;

		resetInput();

		while (running) {
			long t = System.currentTimeMillis();

			if (cancelHeld || key5Held || fireHeld) {
				fireHeld = key5Held = cancelHeld = false;

				if (3 == selectedItem) {
					optionsMenu();
				} else if (5 == selectedItem) {
					// Row 0 of confirmYesNo quits: BoulderDashMIDlet.discardScore is set and the
					// game thread is released.
					if(0 == confirmYesNo()) {
						BoulderDashMIDlet.discardScore = true;
						gameThread = null;
						running = false;
						break;
					}
				} else {
					break;
				}
			} else if (selectHeld) {
				selectedItem = 0;
				break;
			} else if (upHeld || key2Held) {
				key2Held = upHeld = false;

				selectedItem--;
				if (selectedItem < 0) {
					// The cursor wraps around at both ends.
					selectedItem = menuItems.length - 1;
				}
			} else if (downHeld || key8Held) {
				key8Held = downHeld = false;

				selectedItem++;
				selectedItem %= menuItems.length;
			}

			synchronized(drawLock) {
				Painter.drawButton(19, 32, 89, 68, 0xCCFF66, 0);

				Painter.drawCentered(strings.getString(0), 36,
						2);
				int y = 50;
				for (int i = 0; i < menuItems.length; i++) {
					final boolean enabled = Blink.on[tick % Blink.on.length] | (i != selectedItem);
					final int symbol = i == selectedItem ? 2 : 0;

					final String label = menuItems[i];
					Painter.drawLabel(label, 64 - Painter.textWidth(label) / 2, y, enabled, symbol);
					y += 8;
				}
			}

			// show new menu selection
			refresh();

			sleepMillis(66L - (System.currentTimeMillis() - t));
		}

		// reset input
		resetInput();

		switch (selectedItem) {
			case 0:
				resetPlayState();
				break;

			case 1:
				// quit the level by killing the player
				leaveCave();
				break;

			case 2:
				hidden = false;
				// The map view starts on a later tick, see updateViewport.
				requestMapView();
				break;

			case 4:
				BoulderDashMIDlet.discardScore = true;
				// saveGame draws a dialog and writes the record before stop ends the play loop; it
				// writes nothing once the player is dead or the game is over.
				saveGame();
				stop();
				break;

			default:
		}
	}

	/**
	 * Edits a copy of the toggles. Only the last row closes the menu via fire, 5, cancel or '*',
	 * while select closes it from any row. On close the sound setting is saved, and when it is off
	 * the sound manager is disabled.
	 */
	private void optionsMenu() {
		Painter.setClip(0, 0, 128, 128);

		optionOn[0] = settings.soundEnabled;
		int itemCount = optionItems.length;
		int selectedItem = 0;

		resetInput();

		while (running) {
			long t = System.currentTimeMillis();

			if ((cancelHeld || fireHeld || key5Held || starHeld) && itemCount - 1 == selectedItem) {
				break;
			}
			if (selectHeld) {
				selectedItem = itemCount - 1;
				break;
			}
			if (upHeld || key2Held) {
				key2Held = upHeld = false;

				selectedItem--;
				if (selectedItem < 0) {
					selectedItem = itemCount - 1;
				}
			} else if (downHeld || key8Held) {
				key8Held = downHeld = false;

				selectedItem++;
				selectedItem %= itemCount;
			} else if (selectedItem < itemCount - 1) {
				if(cancelHeld || leftHeld || key4Held || rightHeld || key6Held || fireHeld || key5Held || starHeld) {
					starHeld = key5Held = fireHeld = key6Held = rightHeld = key4Held = leftHeld = cancelHeld = false;
					optionOn[selectedItem] = !optionOn[selectedItem];
				}
			}
			
			synchronized(drawLock) {
				Painter.drawButton(19, 32, 89, 68, 0xCCFF66, 0);
				Painter.drawCentered(strings.getString(4), 36,
						2);

				int y = 50;
				for (int i = 0; i < itemCount; i++) {
					String opt = optionItems[i];
					final boolean enabled = Blink.on[tick % Blink.on.length] | (i != selectedItem);
					final int symbol = i == selectedItem ? 2 : 0;

					// Toggle rows get an on or off suffix appended; the closing row is drawn as it
					// is.
					if(i < itemCount - 1) {
						if(optionOn[i]) {
							StringBuffer b = new StringBuffer(opt);
							b.append(strings.getString(26));
							opt = b.toString();
						} else {
							StringBuffer b = new StringBuffer(opt);
							b.append(strings.getString(27));
							opt = b.toString();
						}
					}

					y += 8;
					Painter.drawLabel(opt, 64 - Painter.textWidth(opt) / 2, y, enabled, symbol);
				}
			}

			// show new menu selection
			refresh();
			sleepMillis(66L - (System.currentTimeMillis() - t));
		}

		// update options
		settings.soundEnabled = optionOn[0];
		settings.save();

		if(!settings.soundEnabled) {
			sound.disable();
		}

		collectGarbage();
		resetInput();
	}

	/**
	 * Returns the highlighted row: the confirm keys keep it, select returns 1, and up or down flip
	 * between 0 and 1.
	 */
	private int confirmYesNo() {
		Painter.setClip(0, 0, 128, 128);

		int selectedItem = 0;

		resetInput();

		while (running) {
			long t = System.currentTimeMillis();

			if (cancelHeld || fireHeld || key5Held || starHeld) {
				break;
			} else if (selectHeld) {
				selectedItem = 1;
				break;
			} else if (upHeld || key2Held || downHeld || key8Held) {
				key8Held = downHeld = key2Held = upHeld = false;
				selectedItem = 1 - selectedItem;
			}
			
			synchronized(drawLock) {
				Painter.drawButton(19, 32, 89, 68, 0xCCFF66, 0);

				StringBuffer b = new StringBuffer(strings.getString(6));
				b.append('?');

				Painter.drawCentered(b.toString(), 36, 2);

				int y = 50;
				for (int i = 0; i < 2; i++) {
					final String opt = (i == 0 ? "YES" : "");
					final boolean enabled = Blink.on[tick % Blink.on.length] | (i != selectedItem);
					final int symbol = i == selectedItem ? 2 : 0;

					y += 8;
					Painter.drawLabel(opt, 64 - Painter.textWidth(opt) / 2, y, enabled, symbol);
				}
			}

			// show new menu selection
			refresh();
			sleepMillis(66L - (System.currentTimeMillis() - t));
		}

		resetInput();

		return selectedItem;
	}

	/**
	 * Returns to normal play after a menu or the map view: clears hidden and the view flags,
	 * re-centers the view, clears the keys and restarts frame timing.
	 */
	private void resetPlayState() {
		hidden = false;
		exitRequested = false;
		mapViewRequested = false;
		mapView = false;
		updateViewport();

		collectGarbage();

		resetInput();

		frameStart = System.currentTimeMillis();
		frameTime = 0;
	}

	public int getScore() { return score; }

	private boolean anyKeyHeld() {
		return upHeld | downHeld | leftHeld | rightHeld | fireHeld | cancelHeld
				| selectHeld | key0Held | key1Held | key2Held | key3Held | key4Held
				| key5Held | key6Held | key7Held | key8Held | key9Held | starHeld | hashHeld ;
	}
	
	/**
	 * Exceptions, such as a missing store, are ignored, so callers use it unconditionally.
	 */
	private void deleteSave() {
		try {
			RecordStore.deleteRecordStore("savegame");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Writes one record into a fresh savegame store, and loadGame must read the fields in this
	 * same order. Tool counts 0 and 2 are left out because loadLevel always sets them to 1. On
	 * failure the store is closed and deleted, and a message waits for any key.
	 */
	private void saveGame() {
		if(!running || gameOver || !alive) {
			return;
		}

		synchronized(drawLock) {
			Painter.drawDialog(strings.getString(21), null);
		}
		refresh();
		deleteSave();
		RecordStore mrs = null;
		
		try {
			mrs = RecordStore.openRecordStore("savegame", true);
			ByteArrayOutputStream bOut = new ByteArrayOutputStream(6944);
			DataOutputStream out = new DataOutputStream(bOut);

			out.writeShort(levelNumber);
			out.writeBoolean(isBonus);
			out.writeByte(width);
			out.writeByte(height);

			// All 2304 cells are written, not only the cave area, so a rotated grid comes back
			// byte for byte.
			for (int i = 0; i < tiles.length; i++) {
				out.writeByte(tiles[i]);
			}

			for (int i = 0; i < tileFlags.length; i++) {
				out.writeShort(tileFlags[i]);
			}

			out.writeInt(score);
			out.writeByte(lives);
			// The remaining time is stored; loadGame restores it against the timeLimit of the
			// freshly loaded cave.
			out.writeShort(timeRemaining());
			out.writeShort(magicWallTime);
			out.writeInt(frameCounter);
			out.writeByte(flashTicks);
			out.writeShort(diamondsCollected);
			out.writeBoolean(magicWallActive);
			out.writeBoolean(exitOpen);
			out.writeBoolean(exitReached);
			out.writeByte(glowLevel);
			out.writeInt(tick);
			out.writeByte(animPhase);

			out.writeByte(itemCounts[1]);
			out.writeByte(itemCounts[3]);
			out.writeByte(itemCounts[4]);

			byte[] buffer = bOut.toByteArray();
			
			mrs.addRecord(buffer, 0, buffer.length);
			
			out.close();
			mrs.closeRecordStore();
		} catch (Throwable e) {
			e.printStackTrace();

			try {
				mrs.closeRecordStore();
			} catch (Throwable e2) {
			}
		    deleteSave();

		    Painter.drawDialog(strings.getString(145), strings.getString(146));
			Painter.drawCentered(strings.getString(23), 114, 2);
			refresh();

			resetInput();
			 // wait for any key to be pressed.
			while (!anyKeyHeld()) {
		         Thread.yield();
		    }
		}
	}
	
	/**
	 * Reads the single record in saveGame's order. loadLevel runs first so cave parameters such as
	 * timeLimit, diamondsNeeded and amoebaLimit come from the cave file, and the saved grid then
	 * overwrites its cells.
	 */
	private void loadGame() {
		try {
			RecordStore mrs = RecordStore.openRecordStore("savegame", false);

			byte[] buffer = mrs.getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
			
			levelNumber = in.readShort();
			isBonus = in.readBoolean();
			BoulderDashMIDlet.discardScore = isBonus | levelNumber > 16;
			loadLevel(levelNumber, isBonus);
			width = in.readByte();
			height = in.readByte();
			// Recomputed from the saved height, which differs from the file's after an odd number
			// of rotations.
			lastCell = 48 * (height - 1) -1;
			
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = in.readByte();
			}
			
			for (int i = 0; i < tileFlags.length; i++) {
				tileFlags[i] = in.readShort();
			}
			
			score = in.readInt();
			// With nextExtraAt cleared, checkExtraLife schedules the next extra life from the
			// restored score instead of granting one.
			nextExtraAt = 0;
			checkExtraLife(); // schedule free life
			lives = in.readByte();
			setTimeRemaining(in.readShort());
			magicWallTime = in.readShort();
			frameCounter = in.readInt();
			flashTicks = in.readByte();

			diamondsCollected = in.readShort();
			magicWallActive = in.readBoolean();
			exitOpen = in.readBoolean();
			exitReached = in.readBoolean();
			glowLevel = in.readByte();
			tick = in.readInt();
			animPhase = in.readByte();
			
			itemCounts[1] = in.readByte();
			itemCounts[3] = in.readByte();
			itemCounts[4] = in.readByte();

			// prepare variables needed to restart the game
			scanAmoebas();
			// Movement and tool state are not saved, so the player resumes standing with no tool,
			// and the amoeba list is rebuilt from the grid.
			alive = true;
			wanderOn = false;
			pushing = false;
			playerMoved = false;
			wanderLeft = false;
			playerDir = 0;
			selectedTool = -1;
			grabSelected = false;
			
			in.close();
			
		    mrs.closeRecordStore();
		    // A save is used up by loading it.
		    deleteSave();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tries to allocate 16 bytes more than the reported free memory, ignores the OutOfMemoryError
	 * that follows, then requests a collection.
	 */
	private void collectGarbage() {
		Runtime runtime = Runtime.getRuntime();
		long freeSpace = runtime.freeMemory();
		try {
			byte[] block = new byte[16 + (int) freeSpace];
		}  catch (OutOfMemoryError ignored) {}
		runtime.gc();
	}

	// load new level and do some initialization
	private void loadLevel(int levelNumber, boolean isBonus) {
		// Loads /caves/secret.bdl for cave 240 and /caves/ followed by the number otherwise, bonus
		// or not, then resets per-cave state; score and lives stay. Failures are only printed.
		try {
			String caveFile;
			
			if(levelNumber == 240) {
				caveFile = "/caves/secret.bdl";
			} else {
				StringBuffer b = new StringBuffer("/caves/");
				b.append(isBonus ? "" : "");
				b.append(levelNumber);
				b.append("");
				caveFile = b.toString();
			}
			
			loadCave(caveFile);
			
			// Reset activity marks
			for (int i = 0; i < dirtyMask.length; i++) {
				// With every bit set, the first physics step examines every cell.
				dirtyMask[i] = -1;
			}
			
			// 22 percent of the cave area, rounded down: a 40 by 22 cave gives 22 * 880 / 100 =
			// 193 cells.
			amoebaLimit = 22 * (width * height) / 100;
			scanAmoebas();
			nextExtraAt = 0;
			frameCounter = 0;
			timeUsed = 0;
			diamondsCollected = 0;
			flashTicks = 0;
			exitReached = false;
			exitOpen = false;
			magicWallActive = false;
			
			// the first and third tool are available from the start
			for(int i = 0; i < 5; i++) {
				itemCounts[i] = i != 0 && i != 2 ? 0 : 1;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private int timeRemaining() {
		return timeLimit - timeUsed;
	}

	/**
	 * Sets timeUsed so that timeRemaining returns i; timeLimit must already hold the cave's value.
	 */
	private void setTimeRemaining(int i) {
		timeUsed = timeLimit - i;
	}
	
	private void checkExtraLife() {
		if(0 == nextExtraAt) {
			scheduleExtraLife();
		} else {
			grantExtraLife();
			scheduleExtraLife();
		}
	}

	/**
	 * Next multiple of 200 above the score: 450 gives 200 + 400 = 600, and exactly 600 gives 800.
	 */
	private void scheduleExtraLife() {
		// recalculate next free life
		nextExtraAt = 200 + (score / 200) * 200;
	}

	/**
	 * At 9 lives it gives 200 points instead: a score of 600 becomes 800 and the next threshold
	 * 1000.
	 */
	private void grantExtraLife() {
		// give free life
		if(score >= nextExtraAt) {
			if(lives < 9) {
				lives++;
				flashTicks = 24;
			} else {
				score += 200;
			}
			
			scheduleExtraLife();
		}
	}
	
	/**
	 * Rebuilds amoebaCells from cells 49 up to lastCell and starts growth at a random list
	 * position.
	 */
	private void scanAmoebas() {
		amoebaCount = 0;

		for(int cell = 49; cell < lastCell; cell++) {
			if(22 == tiles[cell]) {
				amoebaCells[amoebaCount++] = (short)cell;
			}
		}
		
		if(amoebaCount > 0) {
			// pick a random amoeba cell to grow next
			amoebaIndex = Math.abs(random.nextInt() % amoebaCount);
		} else {
			amoebaIndex = 0;
		}
	}
	
	/**
	 * One simulation step: optionally advances level time, clears the per-step bits, visits marked
	 * cells in index order (top to bottom, left to right) applying each tile's rule, then grows
	 * the amoeba. Because the scan runs forward, a tile moved to a later cell carries 0x10 so it
	 * is not handled twice in one step.
	 */
	private void stepPhysics(boolean timeRuns) {
		if(timeRuns) {
			frameCounter++;

			// one unit of level time passes every eighth step
			if(0 == (frameCounter & 0x7)) {
				timeUsed++;
				if(timeUsed > timeLimit) {
					timeUsed = timeLimit;
				}

				if(magicWallActive) {
					magicWallTime--;
					if(magicWallTime <= 0) {
						magicWallActive = false;
					}
				}
			}
		}

		// Clears the handled and moved bits, 0x10 and 0x100, before the scan.
		for(int i = 49; i < lastCell; i++) {
			tileFlags[i]  &= ~0x110;
		}

		short cell = 0;

		// 48 is a multiple of 16, so a word is loaded at each word boundary; a zero word skips 16
		// cells through index += 15 plus the loop increment.
		for(int index = 48; index < lastCell; index++) {
			if (0 == (index & 0xF)) {
				cell = dirtyMask[index >> 4];
				if (0 == cell) {
					index += 0xF;
					continue;
				}
			}

			if ((cell & bitMask[index & 0xF]) == 0) {
				continue;
			}

			final short oldFlags = tileFlags[index];

			// Cells a rule already handled in this step are skipped.
			if ((oldFlags & 0x10) != 0) {
				continue;
			}
			short flags = (short) (oldFlags | 0x10);
			int dir = flags & 0xF;
			byte tileNumber = tiles[index];

			switch (tileNumber) {
			case 0:
			case 2:
			case 8:
			case 17:
			case 22:
			case 26:
			case 34:
			case 42:
				// Static tiles lose their mark, so later steps skip them until a change nearby
				// marks them again.
				clearActive(index);
				break;

			case 1:
			case 18: {
				// A tile sliding sideways moves one cell per step in its direction until blocked;
				// hitting tile 4 explodes there with tag 80, tile 13 or 30 with tag 16, and
				// anything else just stops it.
				if (0 != (flags & 0x200)) {
					// pushed sideways
					final int tryCell;
					if (4 == dir) {
						tryCell = index - 1;
					} else {
						tryCell = index + 1;
					}

					final byte sideCell = tiles[tryCell];
					if (0 != sideCell) {
						tileFlags[index] = (short) ((flags & ~0x200 & ~0xF) | 0x10);
						switch (sideCell) {
						case 4:
							explodeAround(tryCell, (short) 80);
							continue;
						case 13:
						case 30:
							explodeAround(tryCell, (short) 16);
							continue;
						default:
							continue;
						}
					}
					moveTile(index, tryCell);
					break;
				}

				final int tryCell = index + 48;
				final byte subCell = tiles[tryCell];
				final short subCellFlags = tileFlags[tryCell];

				// A resting tile starts falling when the cell below is empty. On a round tile that
				// is not falling (1, 18, 2 or 30) it rolls left, else right, when both that side
				// and the cell below it are empty, and the rolled tile is marked falling.
				if (0 == (flags & 0x20)) {
					if (subCell != 0) {
						// roll off round objects that are not falling
						if (0 == (subCellFlags & 0x20) && (subCell == 1 || subCell == 18 || subCell == 2 || subCell == 30)) {
							if (0 == tiles[index - 1] && 0 == tiles[tryCell - 1]) {
								tileFlags[index] |= 0x20;
								moveTile(index, index - 1);
								break;
							}
							if (0 == tiles[index + 1] && 0 == tiles[tryCell + 1]) {
								tileFlags[index] |= 0x20;
								moveTile(index, index + 1);
								break;
							}
							clearActive(index);
							break;
						}
						// Anything else below makes it rest, with flags reset to just the handled
						// bit.
						tileFlags[index] = 16;
						clearActive(index);
						break;
					}
					flags |= 0x20;
					tileFlags[index] = flags;
				}

				if (0 != (flags & 0x20)) {
					if (subCell == 0) {
						// fall
						moveTile(index, tryCell);
						break;
					}
					// Landing on a round tile (1, 18 or 2) rolls it off to a side with room,
					// otherwise it stops; a sound plays either way.
					if (0 == (subCellFlags & 0x20) && (subCell == 1 || subCell == 18 || subCell == 2)) {
						if (0 == tiles[index - 1] && 0 == tiles[tryCell - 1]) {
							tileFlags[index] = 16;
							moveTile(index, index - 1);
						} else if (0 == tiles[index + 1] && 0 == tiles[tryCell + 1]) {
							tileFlags[index] = 16;
							moveTile(index, index + 1);
						} else {
							tileFlags[index] = 16;
							clearActive(index);
						}
						sound.queueEffect(1 == tileNumber ? 10 : 9);
						break;
					}
					// Passing tile 26 turns 1 into 18 and 18 into 1 and moves the tile to the cell
					// below the wall. If that cell is occupied, or the wall's time has run out,
					// the tile vanishes. The first tile to reach an inactive wall with time left
					// switches it on.
					if (subCell == 26) {
						// falling through the magic wall
						final int underCell = tryCell + 48;
						final byte underTile = tiles[underCell];
						if (!magicWallActive) {
							if (magicWallTime <= 0) {
								tiles[index] = 0;
								tileFlags[index] = 16;
								break;
							}
							magicWallActive = true;
							sound.queueEffect(6);
						}
						if (magicWallActive) {
							if (0 == underTile) {
								if (1 == tileNumber) {
									tileNumber = 18;
								} else if (18 == tileNumber) {
									tileNumber = 1;
								}
								setTileByte(index, tileNumber);
								moveTile(index, underCell);
								break;
							}
							tiles[index] = 0;
							tileFlags[index] = 16;
						}
						break;
					}
					// Any other landing stops the fall: tile 4 below explodes with tag 80, tiles
					// 13, 30 and 42 with tag 16, and 42 is spared while movedDown and fastPulse
					// are both set.
					tileFlags[index] = 16;
					clearActive(index);
					switch (subCell) {
					case 4:
						explodeAround(tryCell, (short) 80);
						continue;
					case 13:
					case 30:
						break;
					case 42:
						if (movedDown && fastPulse) {
							continue;
						}
						break;
					default:
						sound.queueEffect(1 == tileNumber ? 10 : 9);
						continue;
					}
					explodeAround(tryCell, (short) 16);
				}
				break;
			}

			// Tiles 4 and 13 move unless a side neighbor is 22 or 42, in which case they explode,
			// 13 with tag 16 and 4 with tag 80.
			case 4:
			case 13: {
				final byte up = tiles[index - 48];
				final byte lf = tiles[index - 1];
				final byte ri = tiles[index + 1];
				final byte dn = tiles[index + 48];

				if (up != 22 && lf != 22 && ri != 22 && dn != 22 && up != 42 && lf != 42 && ri != 42
						&& dn != 42) {
					// Tile 4 first tries to turn clockwise (dir + 1) and tile 13 counter-clockwise
					// (dir - 1), then straight on; if both are blocked it turns the other way in
					// place. With dir 0, tile 4 tries up first and 13 tries left, and the straight
					// test looks at the tile's own cell, which is never empty.
					int enemyDir;
					if (13 == tileNumber) {
						enemyDir = dir - 1;
						if (enemyDir < 1) {
							enemyDir = 4;
						}
					} else {
						enemyDir = dir + 1;
						if (enemyDir > 4) {
							enemyDir = 1;
						}
					}

					final int nextCell = index + neighborOffsets[enemyDir];
					if (isEmpty(nextCell)) {
						// Change direction
						tileFlags[index] = (short) (enemyDir | 0x10);
						moveTile(index, nextCell);
						break;
					}
					final int sameCell = index + neighborOffsets[dir];
					if (isEmpty(sameCell)) {
						moveTile(index, sameCell);
						break;
					}
					if (13 == tileNumber) {
						// For 13, (dir & 3) + 1 turns clockwise, with 4 wrapping to 1.
						dir &= 3;
						dir++;
					} else if (--dir < 1) {
						dir = 4;
					}
					tileFlags[index] = (short) (dir | 0x10);
					break;
				}

				// touching an amoeba or the player
				if (13 == tileNumber) {
					explodeAround(index, (short) 16);
					break;
				}
				explodeAround(index, (short) 80);
				break;
			}

			// Frames 9 to 11 advance one tile per step; with 0x80 set, the frame re-explodes its
			// block with 0x80 cleared, so blasts chain through tile 30 cells.
			case 9:
			case 10:
			case 11:
				// explosion frames
				if (0 == (flags & 0x80)) {
					tiles[index]++;
					break;
				}
				explodeAround(index, (short) (flags & ~0x80 | 0x10));
				break;

			// Last frame: with 0x40 set the cell becomes tile 18, otherwise empty; 0x40 comes from
			// tag 80 or from a tile 4 caught in a blast.
			case 12:
				if (flags != (flags & ~0x40)) {
					setTileByte(index, (byte) 18);
				} else {
					tiles[index] = 0;
				}
				tileFlags[index] = 16;
				markNeighbors(index);
				break;

			// Tile 30 slides like a pushed tile but explodes when blocked, rolls off round tiles
			// like 1 and 18, and explodes wherever a fall ends.
			case 30: {
				if (0 != (flags & 0x200)) {
					final int tryCell;
					if (4 == dir) {
						tryCell = index - 1;
					} else {
						tryCell = index + 1;
					}
					if (0 != tiles[tryCell]) {
						explodeAround(index, (short) 16);
						break;
					}
					moveTile(index, tryCell);
					break;
				}

				final int tryCell = index + 48;
				final byte subCell = tiles[tryCell];
				final short subCellFlags = tileFlags[tryCell];
				boolean falling = 0 != (flags & 0x20);

				if (!falling) {
					if (subCell == 0) {
						falling = true;
						tileFlags[index] = (short) (flags | 0x20);
					} else if (0 == (subCellFlags & 0x20) && (subCell == 1 || subCell == 18 || subCell == 2 || subCell == 30)) {
						if (0 == tiles[index - 1] && 0 == tiles[tryCell - 1]) {
							tileFlags[index] |= 0x20;
							moveTile(index, index - 1);
							break;
						}
						if (0 == tiles[index + 1] && 0 == tiles[tryCell + 1]) {
							tileFlags[index] |= 0x20;
							moveTile(index, index + 1);
							break;
						}
						clearActive(index);
						break;
					}
				}

				if (falling) {
					if (subCell == 0) {
						moveTile(index, tryCell);
						break;
					}
					// explodes when landing
					explodeAround(index, (short) 16);
				}
				break;
			}

			// Tiles 31 to 33 fall straight down, never roll and stop on anything.
			case 31:
			case 32:
			case 33: {
				final int tryCell = index + 48;
				final byte subCell = tiles[tryCell];
				boolean falling = 0 != (flags & 0x20);

				if (!falling) {
					if (subCell == 0) {
						falling = true;
						tileFlags[index] = (short) (flags | 0x20);
					} else {
						clearActive(index);
					}
				}

				if (falling) {
					if (subCell == 0) {
						moveTile(index, tryCell);
						break;
					}
					tileFlags[index] = 16;
					clearActive(index);
				}
				break;
			}

			// Fills empty cells to the left and right each step and goes idle once both neighbors
			// are 37; the new right cell is marked handled so it doesn't extend again in the same
			// forward scan.
			case 37: {
				// grows horizontally
				final int lf = index - 1;
				final byte lfc = tiles[lf];
				final int ri = index + 1;
				final byte rfc = tiles[ri];

				if (37 == lfc && lfc == rfc) {
					clearActive(index);
					break;
				}

				if (0 == lfc) setTileByte(lf, (byte) 37);
				if (0 == rfc) {
					setTileByte(ri, (byte) 37);
					tileFlags[ri] |= 0x10;
				}
				break;
			}

			// Like 37 but vertical; the cell below comes later in the scan, so that is the one
			// marked handled.
			case 39: {
				// grows vertically
				final int up = index - 48;
				final byte uc = tiles[up];
				final int dn = index + 48;
				final byte dc = tiles[dn];

				if (39 == uc && uc == dc) {
					clearActive(index);
					break;
				}

				if (0 == uc) setTileByte(up, (byte) 39);
				if (0 == dc) {
					setTileByte(dn, (byte) 39);
					tileFlags[dn] |= 0x10;
				}
				break;
			}

			default:
				break;
			}
		}

		// let the amoeba grow after all updates are complete
		updateAmoeba();
	}

	/**
	 * When no tile 22 cell has an empty or tile 8 neighbor, or the count has reached amoebaLimit,
	 * every cell becomes tile 1 at the limit or tile 18 otherwise, and growth ends. Otherwise it
	 * grows one cell with chance 4 in 128 per step before amoebaSlowTime and 6 in 8 from then on.
	 */
	private void updateAmoeba() {
		if(0 == amoebaCount ) {
			return;
		}

		// update the amoeba cell list
		if(needsRescan) {
			scanAmoebas();
		}

		if(!hasAmoebaSpace()) {
			byte id = 18;
			if(amoebaCount >= amoebaLimit) {
				// grown too large
				id = 1;
			}

			for(int i = 0; i < amoebaCount; i++) {
				setTileByte(amoebaCells[i], id);
			}

			amoebaCount = 0;
			return;
		}

		int rndNo = Math.abs(random.nextInt());

		// grow slowly at first and faster after the threshold
		if((timeUsed < amoebaSlowTime && (rndNo & 0x7F) < 4)
				|| (timeUsed >= amoebaSlowTime && (rndNo & 0x7) < 6)) {
			// Each pass moves to the next cell and tries all four directions; hasAmoebaSpace found
			// a free neighbor, so the loop ends within one round of the list.
			do {
				if(!running) {
					return;
				}

				amoebaIndex++;
				if(amoebaIndex >= amoebaCount) {
					amoebaIndex = 0;
				}
			} while(!tryGrowAmoeba() && !tryGrowAmoeba() && !tryGrowAmoeba() && !tryGrowAmoeba());
		}
	}

	/**
	 * Claims the next direction's neighbor of the current cell when it is empty or tile 8,
	 * appending it to the list.
	 */
	private boolean tryGrowAmoeba() {
		amoebaDir &= 3;
		amoebaDir++;

		final int cell = amoebaCells[amoebaIndex] + neighborOffsets[amoebaDir];

		final byte tile = tiles[cell];
		if(0 != tile && 8 != tile) {
			return false;
		}

		amoebaCells[amoebaCount++] = (short)cell;
		setTileByte(cell, (byte) 22);
		return true;
	}

	/**
	 * Moves amoebaIndex along while checking and stops at the first cell with room.
	 */
	private boolean hasAmoebaSpace() {
		if(amoebaCount >= amoebaLimit) {
			return false;
		}

		// walk through all amoeba cells and check neighboring tiles.
		for(int i = 0; i < amoebaCount; i++) {
			amoebaIndex++;
			if(amoebaIndex >= amoebaCount) {
				amoebaIndex = 0;
			}

			final short amoebaCell = amoebaCells[amoebaIndex];

			// check if at least one space is free around this amoeba cell
			for(int d = 1; d <= 4; d++) {
				final byte result = tiles[amoebaCell + neighborOffsets[d]];
				if(0 == result || 8 == result)  {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isEmpty(final int index) {
		if(0 == tiles[index]) {
			return true;
		}
		return false;
	}

	/**
	 * Cells the player may step into: empty, 8, 18, 31 to 33, and 34 only once exitOpen is set.
	 */
	private boolean isPassable(final int index) {
		final byte tileNumber = tiles[index];
		if(0 != tileNumber &&
				8 != tileNumber &&
				18 != tileNumber &&
				31 != tileNumber &&
				32 != tileNumber &&
				33 != tileNumber &&
				(34 != tileNumber || !exitOpen)) {
			return false;
		}
		return true;
	}

	/**
	 * Turns a cell into explosion frame 9 with the given flags unless it holds 17 or 34, which
	 * resist. Tile 30 adds 0x80 to re-explode, tile 4 adds 0x40 to end as tile 18, and tile 22
	 * requests an amoeba rescan.
	 */
	private void explodeCell(final int index, short flags) {
		final byte tileNumber = tiles[index];

		if (17 != tileNumber && 34 != tileNumber) {
			if (22 == tileNumber) {
				needsRescan = true;
			} else if (30 == tileNumber) {
				flags |= 0x80;
			} else if (4 == tileNumber) {
				flags |= 0x40;
			}

			tiles[index] = 9;
			tileFlags[index] = flags;
			markNeighbors(index);
		}
	}

	/**
	 * Explodes the 3 by 3 block around index, starting with the row above. The center is handled
	 * inline: a player there triggers sound 2, and the cell is marked with markActive only. The
	 * lower cells are skipped once index reaches lastCell.
	 */
	private void explodeAround( final int index,
								final short tag) {
		sound.queueEffect(7);

		int i2 = index - 48 - 1;

		explodeCell(i2, tag);

		++i2;

		explodeCell(i2, tag);

		++i2;

		explodeCell(i2, tag);

		if (index >= lastCell) {
			return;
		}

		explodeCell(index - 1, tag);

		final byte tileFrame = tiles[index];
		if (17 != tileFrame && 34 != tileFrame) {
			if (22 == tileFrame) {
				needsRescan = true;
			} else if (42 == tileFrame) {
				sound.queueEffect(2);
			}
			tiles[index] = 9;
			tileFlags[index] = tag;
			markActive(index);
		}

		explodeCell(index + 1, tag);

		int i3 = index + 48 - 1;
		if (i3 >= lastCell) {
			return;
		}

		explodeCell(i3, tag);

		++i3;
		explodeCell(i3, tag);

		++i3;
		explodeCell(i3, tag);
	}

	/**
	 * Moves tile 1 or 30 into an empty destination, only on odd frameCounter values and only if it
	 * is neither falling nor moved this step; returns whether it moved.
	 */
	private boolean tryPush(int sourceIndex, int destinationIndex) {
		if (0 == (frameCounter & 1)) {
			return false;
		}
		if (0 != tiles[destinationIndex]) {
			return false;
		}
		byte srcTile = tiles[sourceIndex];
		if (1 != srcTile && 30 != srcTile) {
			return false;
		}

		short srcFlags = tileFlags[sourceIndex];
		if (0 == (srcFlags & 0x20) &&
				0 == (srcFlags & 0x100)) {
			moveTile(sourceIndex, destinationIndex);
			return true;
		}

		return false;
	}

	/**
	 * Takes the item at index while the player stays put. Collectable tiles are cleared, except
	 * 34, which stays and ends the cave; falling tiles cannot be taken.
	 */
	private boolean collectAt(final int index) {
		byte tile = tiles[index];

		if(18 != tile &&
				8 != tile &&
				31 != tile &&
				32 != tile &&
				33 != tile &&
				(34 != tile || !exitOpen)) {
			return false;
		}

		if(0 != (tileFlags[index] & 0x20)) {
			// can't pick up falling stuff
			return false;
		}
		if (34 != tile) {
			tiles[index] = 0;
		}
		markNeighbors(index);

		// handle item pick up
		if (18 == tile) {
			collectDiamond();
		} else if (31 == tile) {
			++itemCounts[1];
		} else if (32 == tile) {
			++itemCounts[3];
		} else if (33 == tile) {
			++itemCounts[4];
		} else if (34 == tile && exitOpen) {
			exitReached = true;
			sound.queueEffect(3);
		}

		return true;
	}

	/**
	 * Starts a slide: marks the tile with 0x200 and direction 2 or 4 and moves it one cell now,
	 * and stepPhysics keeps it moving until it hits something.
	 */
	private boolean tryPushSideways(final int source, final int destination) {
		// Only push into empty space
		if (0 != tiles[destination]) {
			return false;
		}

		final byte srcTileType = tiles[source];
		if (1 != srcTileType && 30 != srcTileType) {
			return false;
		}

		final short srcTileFlags = tileFlags[source];
		if (0 != (srcTileFlags & 0x20)) {
			return false;
		}

		// Clear direction bits and mark as pushed
		short newFlags = (short) ((srcTileFlags | 0x200) & ~0xF);
		if (source < destination) {
			newFlags = (short) (newFlags | 2);
		} else {
			newFlags = (short) (newFlags | 4);
		}
		tileFlags[source] = newFlags;

		// Perform the move
		moveTile(source, destination);
		sound.queueEffect(10);

		return true;
	}

	/**
	 * Affects only tile 1: that single cell explodes with tag 16, so it ends empty, and one charge
	 * of tool 3 is used.
	 */
	private boolean blastBoulder(int pos) {
		if (1 != tiles[pos]) {
			return false;
		}
		explodeCell(pos, (short) 16);
		--itemCounts[3];
		return true;
	}

	/**
	 * Puts tile 30 into an empty cell with cleared flags and marks it, so the next scan applies
	 * tile 30's falling and exploding rules; uses one charge of tool 1.
	 */
	private boolean placeBomb(int pos) {
		if (0 != tiles[pos]) {
			return false;
		}
		tiles[pos] = 30;
		tileFlags[pos] = 0;
		markActive(pos);
		--itemCounts[1];
		return true;
	}

	/**
	 * Rotates the grid a quarter turn into tilesBuffer and swaps the arrays. New cell (row i,
	 * column j) takes old cell (oldHeight - j - 1, i) clockwise or (j, oldWidth - i - 1)
	 * counter-clockwise, so a 40 by 22 cave becomes 22 by 40. Directions turn the same way,
	 * falling bits are cleared, and every cell is marked for the next step.
	 */
	public void rotateLevel(boolean clockwise) {
		final int oldHeight = height;
		final int oldWidth = width;
		final byte[] oldTiles = tiles;
		final byte[] newTiles = tilesBuffer;

		final short[] oldFlags = tileFlags;
		final short[] newFlags = flagsBuffer;

		// Clear buffers
		final int bufferSize = newTiles.length;

		// Cells outside the rotated cave hold tile 17.
		for(int i = 0; i < bufferSize; i++) {
			newTiles[i] = 17;
			newFlags[i] = 0;
		}

		for(int i = 0; i < oldWidth; i++) {
			int newTileIndex = i * 48;
			for(int j = 0; j < oldHeight; j++) {
				int oldTileIndex;
				int newDir;

				if(clockwise) {
					oldTileIndex = (oldHeight - j - 1) * 48 + i;
					newDir = oldFlags[oldTileIndex] & 0xF;
					if(0 != newDir) {
						// Clockwise maps 1 to 2 and so on, with 4 wrapping to 1; 0 stays 0 for
						// tiles that have not moved.
						newDir &= 3;
						newDir++;
					}
				} else { // counter-clockwise
					oldTileIndex = j * 48 + oldWidth - i - 1;
					newDir = oldFlags[oldTileIndex] & 0xF;
					if(0 != newDir && --newDir < 1) {
						newDir = 4;
					}
				}

				short flags = (short) ((oldFlags[oldTileIndex] & ~0x20 & ~0xF) | newDir);

				newTiles[newTileIndex] = oldTiles[oldTileIndex];
				newFlags[newTileIndex] = flags;
				newTileIndex++;
			}
		}

		width = oldHeight;
		height = oldWidth;
		lastCell = 48 * (height - 1) -1;

		tiles = newTiles;
		tilesBuffer = oldTiles;

		tileFlags = newFlags;
		flagsBuffer = oldFlags;

		needsRescan = true;

		// Update every tile after level rotation
		for(int i = 0; i < dirtyMask.length; i++) {
			dirtyMask[i] = -1;
		}

		// Use up a rotation
		itemCounts[4]--;
	}

	/**
	 * Counts one tile 18: diamondValue points until diamondsNeeded is reached, extraDiamondValue
	 * after. Reaching exactly the requirement opens the exit and starts the glow, and an extra
	 * life may follow.
	 */
	private void collectDiamond() {
		if(diamondsCollected < diamondsNeeded) {
			score += diamondValue;
		} else {
			score += extraDiamondValue;
		}

		diamondsCollected++;

		if(diamondsCollected == diamondsNeeded) {
			exitOpen = true;
			
			glowLevel = 4;
			sound.queueEffect(4);
		} else {
			sound.queueEffect(8);
		}
		
		grantExtraLife();
	}

	/**
	 * Moves a tile and its flags, adding 0x10 and 0x100 and the direction of the move for
	 * half-step drawing, then clears the old cell to empty with only 0x10. When the mover is tile
	 * 42, whatever was in the target is collected first. Both cells' surroundings are marked so
	 * nearby tiles react on the next step.
	 */
	private void moveTile(final int oldIndex, final int newIndex) {
		short newFlags = (short) ((0x110 | tileFlags[oldIndex]) & ~0xF);

		// remember the direction of the move for drawing
		if(newIndex == oldIndex - 1) {
			newFlags |= 4;
		} else if(newIndex == oldIndex + 1) {
			newFlags |= 2;
		} else if(newIndex < oldIndex) {
			newFlags |= 1;
		} else if(newIndex > oldIndex) {
			newFlags |= 3;
		}

		if(42 == tiles[oldIndex]) {
			switch(tiles[newIndex]) {
			case 18:
				collectDiamond();
				break;
			case 31:
				++itemCounts[1];
				break;
			case 32:
				++itemCounts[3];
				break;
			case 33:
				++itemCounts[4];
				break;
			case 34:
				exitReached = true;
				sound.queueEffect(3);
				break;
			default:
				break;
			}
		}

		tiles[newIndex] = tiles[oldIndex];
		tileFlags[newIndex] = newFlags;
		markNeighbors(newIndex);

		tiles[oldIndex] = 0;
		tileFlags[oldIndex] = 16;
		markNeighbors(oldIndex);
	}
	
	/**
	 * Called once per drawn scene, so both timers count frames.
	 */
	private void tickTimers() {
		if(0 < flashTicks) {
			flashTicks--;
		}

		if(0 < glowLevel) {
			glowLevel--;
		}

		sound.playQueued();
	}

	/**
	 * Cell 100 is in word 6 at bit 4, mask 0x10.
	 */
	private void clearActive(final int index) {
		short mask = dirtyMask[index >> 0x4];
		int cell = index & 0xF;

		mask &= ~bitMask[cell];
		dirtyMask[index >> 0x4] = mask;
	}

	private void markActive(final int index) {
		dirtyMask[index >> 0x4] |= bitMask[index & 0xF];
	}
	
	/**
	 * Marks the 3 by 3 block: index - 1 to index + 1, then index - 49 to index - 47 after stepping
	 * back 50, then index + 47 to index + 49 after stepping forward 94.
	 */
	private void markNeighbors(final int index) {
		int i2 = index - 1;

		dirtyMask[i2 >> 0x4] |= bitMask[i2 & 0xF];
		++i2;

		dirtyMask[i2 >> 0x4] |= bitMask[i2 & 0xF];
		++i2;

		dirtyMask[i2 >> 0x4] |= bitMask[i2 & 0xF];
		i2 -= 50;

		dirtyMask[i2 >> 0x4] |= bitMask[i2 & 0xF];
		++i2;

		dirtyMask[i2 >> 0x4] |= bitMask[i2 & 0xF];
		++i2;

		dirtyMask[i2 >> 0x4] |= bitMask[i2 & 0xF];
		i2 += 94;

		dirtyMask[i2 >> 0x4] |= bitMask[i2 & 0xF];
		++i2;

		dirtyMask[i2 >> 0x4] |= bitMask[i2 & 0xF];
		++i2;
		dirtyMask[i2 >> 0x4] |= bitMask[i2 & 0xF];
	}
	
	/**
	 * Marks only the cell itself, not its neighbors.
	 */
	private void setTileByte(int index, byte byteValue) {
		tiles[index] = byteValue;
		markActive(index);
	}

	/**
	 * Advances the pseudo random generator used for cave generation.
	 */
	private void stepRandom() {
		// Two 8-bit halves: rngLo becomes its shifted copy plus itself with the carry folded back
		// in, plus 19, and rngHi absorbs that carry, its own low bit moved to the top and half of
		// the old rngLo, all kept to 8 bits.
		final int hiShift = rngHi << 7 & 0xFF;
		final int loHalf = (rngLo & 0xFF) >> 1 & 0xFF;
		final int sum = (rngLo << 7 & 0xFF) + (rngLo & 0xFF);
		final int lowPlus = (sum & 0xFF) + ((sum & 0xFF00) != 0 ? 1 : 0) + 19;
		this.rngLo = (byte) (lowPlus & 0xFF);
		final int high = (rngHi & 0xFF) + ((lowPlus & 0xFF00) != 0 ? 1 : 0) + hiShift;
		this.rngHi = (byte) ((high & 0xFF) + ((high & 0xFF00) != 0 ? 1 : 0) + loHalf & 0xFF);
	}
	
	/**
	 * Fills generatedCells over the cave area: each cell starts as fillCell, and one RNG step
	 * picks randomCells[i] for each threshold the value falls below, the last such i winning. The
	 * border then becomes tile 2. Files of version 1 leave all thresholds at 0, so every cell is
	 * fillCell.
	 */
	private void generateMap() {
		int index = 0;
		this.rngHi = 0;
		// Reseeding on every call makes the same seed give the same cave.
		this.rngLo = (byte)seed;
		for(int y = 0; y < this.height; y++) {
			for(int x = 0; x < this.width; x++) {
				index = y * 48 + x;
				byte gfxDataByte = fillCell;
				stepRandom();
				int n = this.rngHi & 0xFF;
				for(int i = 0; i < 4; i++) {
					if(n < randomThresholds[i])
						gfxDataByte = randomCells[i];
				}

				generatedCells[index] = gfxDataByte;
			}
		}

		// surround the map with a solid wall
		for(int x = 0; x < this.width; x++) {
			generatedCells[x] = 2;
			generatedCells[(this.height - 1) * 48 + x] = 2;
		}

		for(int y = 0; y < this.height; y++) {
			generatedCells[y * 48] = 2;
			generatedCells[(y * 48) + this.width - 1] = 2;
		}
	}

	/**
	 * Reads a version byte, width, height, width * height tile ids placed with row stride 48, six
	 * cave parameters and, from version 2, the generation parameters. Cells stored as -1 are then
	 * filled from generateMap's output. Width and height must each fit within 48.
	 */
	private void loadCave(String caveFile) throws IOException  {
		for(int i = 0; i < 2304; i++) {
			tiles[i] = 0;
			tileFlags[i] = 0;
		}

		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(caveFile));

		byte version = in.readByte();

		final byte caveWidth = in.readByte();
		final byte caveHeight = in.readByte();

		int offset = 0;
		// read tiles
		for(int y = 0; y < caveHeight; y++) {
			offset = y * 48;
			for(int x = 0; x < caveWidth; x++) {
				tiles[offset + x] = in.readByte();
			}
		}

		final short timeLimitIn = in.readShort();
		final short diamondsNeededIn = in.readShort();
		final short diamondValueIn = in.readShort();
		final short extraDiamondValueIn = in.readShort();
		final short magicWallTimeIn = in.readShort();
		final short amoebaSlowTimeIn = in.readShort();

		if(version > 1) {
			fillCell = (byte)(in.readByte() & 0xFF);
			seed = in.readByte() & 0xFF;
			for(int i = 0; i < 4; i++)
				randomCells[i] = (byte)(in.readByte() & 0xFF);
			for(int i = 0; i < 4; i++)
				randomThresholds[i] = in.readByte() & 0xFF;
		} else {
			// set map generation params to avoid using previous values
			fillCell = 0;
			seed = 0;
			for(int i = 0; i < 4; i++)
				randomCells[i] = 0;
			for(int i = 0; i < 4; i++)
				randomThresholds[i] = 0;
		}

		in.close();

		// cave loaded, switch to it
		width = caveWidth;
		height = caveHeight;
		lastCell = 48 * (height - 1) -1;

		timeLimit = timeLimitIn;
		diamondsNeeded = diamondsNeededIn;
		diamondValue = diamondValueIn;
		extraDiamondValue = extraDiamondValueIn;
		magicWallTime = magicWallTimeIn;
		amoebaSlowTime = amoebaSlowTimeIn;
		
		// Decode real maps
		int index = 0;							
		for (int y = 0; y < caveHeight; y++) {
			for (int x = 0; x < caveWidth; x++) {
				index = y * 48 + x;
				// Decoding happens in place, with -1 kept so the procedural pass can find those
				// cells.
				decodeTile(tiles[index], index, false);
			}
		}

		// Decode procedural map. Only fills cells left undefined.
		generateMap();
		for(int y = 0; y < caveHeight; y++) {
			for(int x = 0; x < caveWidth; x++) {
				index = y * 48 + x;
				decodeTile(generatedCells[index], index, true);
			}
		}
	}

	/**
	 * In the procedural pass only cells still holding -1 are written.
	 */
	private void decodeTile(byte tileId, int index, boolean procedural) {
		short flags = 0;
		byte type;
		
		if(procedural && tiles[index] != -1) {
			return;
		}

		if(-1 == tileId) {
			type = -1;
		} else {
			// Convert from visual frame number to tile type
			type = tileTypeTable[frameMaps[tileId]];
			flags = tileFlagTable[tileId];
		}

		tiles[index] = type;
		tileFlags[index] = flags;
	}
}
