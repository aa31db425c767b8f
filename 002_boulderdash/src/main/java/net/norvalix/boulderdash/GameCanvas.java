/*
 * Runs one player's game of a grid-based falling-object cave game on a fixed 176 by 208 pixel
 * screen. A game thread loops over caves: it shows a title, loads the cave (or restores a saved
 * game), plays an entrance animation, then runs a frame loop that moves objects, reads the
 * player's input and draws through the static Renderer under a shared lock. Key events from the
 * host only set volatile flags, which the game thread reads and clears. Each cave is held in flat
 * arrays indexed y * 48 + x. Each cell has state bits: direction in the low four bits, 0x10
 * updated this step, 0x20 falling, 0x100 moved and 0x200 pushed sideways. A bitmask of active
 * cells limits which cells each update visits. startGame must run before startThread, and pause
 * saves the game before stopping the loop.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * startGame installs this class as the host's screen. render and paint draw the Renderer's
 * buffered output, and the onKey methods only set flags. All game logic runs on the thread that
 * startThread creates.
 */
public final class GameCanvas extends FullCanvas implements Screen, Runnable {
    /* number of animation frames per tile */
    private final static byte ANIM_FRAMES[] = {
        1, 1, 1, 1, 4, 1, 1, 1, 1, 1, 1, 1, 1, 4, 1, 1,
        1, 1, 1, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };

    /**
     * frameStartTime and lastFrameTime pace the end-of-cave countdown. Even frames record how long
     * drawing took, and odd frames sleep that long. resumePlay resets both.
     */
    private long frameStartTime;
    private long lastFrameTime;

    /**
     * Shared text table. The static label arrays below read from it once, when the class
     * initialises, so they keep the language that is active at that moment.
     */
    private static LanguageStrings texts = LanguageStrings.getInstance();

    /**
     * Entries of the pause menu. showMainMenu acts on the index: 0 resumes, 1 gives up the life, 2
     * opens the map view, 3 opens options, 4 saves and stops, and 5 asks to confirm quitting.
     */
    private final static String MENU_ITEMS[] = {
        texts.getString(1), texts.getString(2),
        texts.getString(3), texts.getString(4),
        texts.getString(5), texts.getString(6)
    };
    /**
     * Entries before the last one are on/off settings that showOptionsMenu toggles and shows with
     * an on or off suffix. The last entry closes the menu.
     */
    private final static String OPTIONS_ITEMS[] = {
        texts.getString(24), texts.getString(19)
    };
    /**
     * four title lines per bonus level
     */
    private final static String BONUS_LEVEL_TITLE[][] = {
        {
            texts.getString(77),
            texts.getString(78),
            texts.getString(79),
            texts.getString(80)
        },
        {
            texts.getString(81),
            texts.getString(82),
            texts.getString(83),
            texts.getString(84)
        },
        {
            texts.getString(85),
            texts.getString(86),
            texts.getString(87),
            texts.getString(88)
        },
        {
            texts.getString(89),
            texts.getString(90),
            texts.getString(91),
            texts.getString(92)
        },
        {
            texts.getString(93),
            texts.getString(94),
            texts.getString(95),
            texts.getString(96)
        },
        {
            texts.getString(97),
            texts.getString(98),
            texts.getString(99),
            texts.getString(100)
        },
        {
            texts.getString(101),
            texts.getString(102),
            texts.getString(103),
            texts.getString(104)
        },
        {
            texts.getString(105),
            texts.getString(106),
            texts.getString(107),
            texts.getString(108)
        },
        {
            texts.getString(109),
            texts.getString(110),
            texts.getString(111),
            texts.getString(112)
        },
        {
            texts.getString(113),
            texts.getString(114),
            texts.getString(115),
            texts.getString(116)
        }
    };

    /**
     * Screen size in pixels. Half of each (88 and 104) is the centre used to place the player and
     * to bound the map view.
     */
    private final static int VIEW_W_PX = 176;
    private final static int VIEW_H_PX = 208;
    /**
     * Row stride of every cell array: index = y * 48 + x, so the 2304-element arrays hold caves of
     * at most 48 by 48 cells. Moving one row up or down is a step of 48.
     */
    private final static int GRID_W = 48;
    /**
     * Pixel size of one cell. Drawing half a move offsets a cell by 8.
     */
    private final static int GRID_TILE_SIZE = 16;
    /**
     * Fills the entrance cell until the entrance sequence places the player. rotateLevel also uses
     * it as filler outside the turned cave.
     */
    private final static int TILE_START = 17;
    private final static int TILE_DIAMOND = 18;
    private final static int TILE_EXIT = 34;
    private final static int TILE_ROCKFORD = 42;
    /**
     * Set in cellState once a cell has been handled in the current update pass, so a cell moved
     * further along in scan order is not handled twice in one step.
     */
    private final static int STATE_UPDATED = 0x10;
    /**
     * Direction codes kept in the low four bits of cellState. They index offsets, so 1 adds -48, 2
     * adds 1, 3 adds 48 and 4 adds -1.
     */
    private final static int DIR_UP = 1;
    private final static int DIR_RIGHT = 2;
    private final static int DIR_DOWN = 3;
    private final static int DIR_LEFT = 4;

    /* entrance animation sequence */
    private final byte moveQueue[] =
            {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17,
             9, 10, 11, 12, 42};
    /**
     * Offsets added to TILE_DIAMOND while drawing, one step per two frames. There are fifteen
     * steps of the plain tile, then codes 19, 20 and 21, so the sequence repeats every 36 frames.
     */
    private final byte ANIM_CYCLE[] =
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3};
    /**
     * Tiles alternated every two frames for the exit once exitOpen is set.
     */
    private final byte CYCLE_EXIT[] = {35, 36};

    /**
     * Ends the outer loop of run. It is set when the player dies with no lives left, when drawHud
     * finds no time and no lives, or when the level number passes the last cave.
     */
    private boolean gameOver;
    /**
     * Set when the 32-frame countdown after a death runs out. It ends the frame loop without
     * advancing the level, so the same cave restarts.
     */
    private boolean levelDone;
    /**
     * Cleared from pause and the quit path to stop the game. Every wait loop and frame loop tests
     * it.
     */
    private volatile boolean running = false;
    private boolean playerAlive;
    /* from a new cave's start until the entrance places the player */
    private boolean entering;
    public static MIDlet midlet;
    private Display display;
    /**
     * run keeps going only while this still refers to its own thread, so setting it to null lets
     * that thread finish its loop.
     */
    private volatile Thread gameThread = null;
    /**
     * Advanced once per shown frame by advanceFrame. Even values are simulation frames, and the
     * parity also selects the half-step drawing in drawBoard and updateScroll.
     */
    private int frameCounter;
    /**
     * Pixel position, in cave space, of the screen's top-left corner. Negative values leave a
     * margin to the left of or above the cave.
     */
    private int viewOffsetX;
    private int viewOffsetY;
    private boolean allCavesDone;
    private int level;
    private boolean bonusMode;
    private int playerX; /* current player location */
    private int playerY;
    /**
     * Direction code of the key held at the last movePlayer call, or 0 when no key was held. It
     * picks the player's sprite and the scroll half-step.
     */
    private short lastMoveCode;
    private boolean playerMoving; /* slide movement in progress */
    private boolean pushing;
    /**
     * Frames to wait before movePlayer reads input again. It is set to 2 after a push attempt and
     * to 4 after using tool 3.
     */
    private int moveDelay;
    /**
     * idleFacing and idleToggle choose the standing sprite, and updateIdleAnim flips them at
     * random.
     */
    private boolean idleFacing;
    private boolean idleToggle;
    private int animPhase;
    /**
     * movePlayer maps each index to an action: 0 to startSlide, 1 to tryPlaceMarker, 2 to grabbing
     * or pushing, 3 to tryCollectBonusA and 4 to rotateLevel. The same index selects the tool's
     * entry in itemCounts.
     */
    private int selectedTool; /* selected item, -1 for none */
    /**
     * When a tool is selected, true stops the player from walking, so a direction key only applies
     * the tool. It is set when tool 2 is chosen by fire, key 5 or the item menu.
     */
    private boolean directionQueued;
    private int score;
    private int lives;
    /**
     * Frames left before levelDone after a death. updateGameState starts it at 32, and run counts
     * it down once per frame.
     */
    private int lifeLostDelay;
    private boolean mapView; /* free scroll view active */
    private boolean mapViewRequested; /* scroll view request flag */
    private boolean bonusPending;
    /**
     * Set by onHide. The frame loop then opens the pause menu, and resumePlay clears the flag.
     */
    private boolean menuRequested;
    /**
     * Time value for which a warning tone last played. The value -1 makes sure the first value
     * below 10 plays.
     */
    private int lastTimeLeft;
    /**
     * Colour that drawBackdrop uses inside the cave rectangle. It is recomputed every frame.
     */
    private int fogColor;
    /**
     * When true, the next cave iteration restores the saved game instead of loading the level
     * fresh. It is cleared on first use.
     */
    private boolean resumeSaved;

    /**
     * HUD anchor points, set in startGame: time at the bottom left, score at the top right, lives
     * at the top left and the count of diamonds still needed at the bottom right.
     */
    private int hudX0;
    private int hudY0;
    private int timeX;
    private int timeY;
    private int scoreX;
    private int scoreY;
    private int livesX0;
    private int livesY0;
    private int livesX;
    private int livesY;
    private int bonusX;
    private int bonusY;
    private int bonusCountX;
    private int bonusCountY;

    private Settings settings = Settings.getInstance();
    private SoundManager sound;

    /**
     * Key flags written by the event thread through setKeyState and read, then cleared, by the
     * game thread. They are volatile so each thread sees the other's writes. key48 to key57 stand
     * for the digits 0 to 9.
     */
    private volatile boolean keyUp;
    private volatile boolean keyDown;
    private volatile boolean keyLeft;
    private volatile boolean keyRight;
    private volatile boolean keyFire;
    private volatile boolean keyBack;
    private volatile boolean keySoft;
    private volatile boolean key48;
    private volatile boolean key49;
    private volatile boolean key50;
    private volatile boolean key51;
    private volatile boolean key52;
    private volatile boolean key53;
    private volatile boolean key54;
    private volatile boolean key55;
    private volatile boolean key56;
    private volatile boolean key57;
    private volatile boolean keyStar;
    private volatile boolean keyHash;

    /**
     * Set when the last movement key was down. Together with sideKeyHeld, it lets an object
     * landing on the player stay falling instead of exploding.
     */
    private boolean movingDown;
    /**
     * True when left, right, 4 or 6 was held at the start of the current simulation frame.
     */
    private boolean sideKeyHeld;

    /**
     * 16.16 fixed-point values loaded from /misc/sinlut.dat. cosValue reads 64 entries further on,
     * so 64 entries make a quarter turn. If loading fails, the unread entries stay zero.
     */
    private final static int SIN_LUT[] = new int[128];
    /**
     * Guards all Renderer use, so drawing on the game thread and paint on the event thread never
     * interleave.
     */
    private final static Object drawLock = new Object();

    /**
     * Tiles substituted for diamonds, tile 26 and the exit. They are recomputed at the start of
     * each drawBoard.
     */
    private byte diamondTile; /* current animated tiles */
    private byte magicWallTile;
    private byte exitTile;
    /**
     * Makes paint draw the title prompt until run starts.
     */
    private boolean showPrompt = true;
    private MainCanvas host;
    /**
     * Rows of the item menu. Row 0 selects no tool, and rows 1 to 5 select tools 0 to 4.
     */
    private final String[] menuLabels = {
        texts.getString(71), texts.getString(73),
        texts.getString(74), texts.getString(72),
        texts.getString(75), texts.getString(76)
    };
    /**
     * Maps a menu row minus one to its itemCounts index. Every row maps to itself.
     */
    private final int[] menuIndexes = {0, 1, 2, 3, 4};
    /**
     * Digit drawn beside each item row, so rows 1 to 5 show 1, 3, 5, 7 and 9. Entry 0 is never
     * drawn.
     */
    private final char[] toolKeys = {0, 1, 3, 5, 7, 9};
    /**
     * Working copy of the on/off settings while the options menu is open.
     */
    private final boolean[] optionValues = new boolean[2];
    /**
     * Mask for bit n of a 16-cell block in dirtyRows. The last entry needs a cast because 0x8000
     * does not fit a positive short.
     */
    private final static short bitMasks[] = {
        0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80,
        0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, (short) 0x8000
    };
    /**
     * Used only for the idle animation and amoeba growth. Cave generation uses its own generator
     * in stepRandom.
     */
    private final Random random = new Random();

    private int width; /* level dimensions */
    private int height;
    /**
     * Equals 48 * (height - 1) - 1, the cell just before the bottom row. Update scans stop before
     * it, so reading the row below a cell stays inside the cave. For example, height 22 gives
     * 1007.
     */
    private int lastIndex; /* last valid index of cell array */
    private byte[] cells = new byte[2304]; /* cell contents */
    /**
     * Spare buffers for rotateLevel, which fills them and then swaps them with cells and
     * cellState.
     */
    private byte[] cellsSwap = new byte[2304];
    private short[] cellState = new short[2304]; /* cell state bits */
    private short[] stateSwap = new short[2304];
    /**
     * One short per 16 consecutive cell indices, with bit n for cell 16 * k + n. updateBoulders
     * visits only cells whose bit is set.
     */
    private short[] dirtyRows = new short[2320]; /* rough dirty mask */
    /**
     * Index step for each direction code. Entry 0 means no move.
     */
    private final int offsets[] = {0, -GRID_W, 1, GRID_W, -1};

    /**
     * Time left is derived as timeLimit - timeUsed, and setTimeLeft writes it back through
     * timeUsed.
     */
    private int timeLimit;
    private int timeUsed;
    private int diamondsNeeded;
    /**
     * Points per diamond until diamondsNeeded is reached (diamondValue), and per diamond after
     * that (extraDiamondValue).
     */
    private int diamondValue;
    private int extraDiamondValue;
    /**
     * Time units that tile 26 stays active after it first activates. Once it reaches 0, the tile
     * never activates again in this cave.
     */
    private int magicWallTime;
    /**
     * Once timeUsed reaches this value, the amoeba grows far more often.
     */
    private int amoebaSlowTime;
    private int amoebaCount;
    /**
     * Amoeba size at which growth stops and the amoeba turns into tile 1 instead of diamonds.
     * loadLevel sets it to 22 percent of the cave area.
     */
    private int amoebaLimit;
    /**
     * Indices of tile 22 cells. collectAmoebaCells rebuilds the list and growth appends to it.
     * amoebaIndex walks it round-robin.
     */
    private final short amoebaCells[] = new short[529]; /* amoeba cells */
    private int amoebaIndex;
    /**
     * Set when an explosion or a rotation may have changed amoeba cells, so growAmoeba rebuilds
     * the list first.
     */
    private boolean amoebaDirty;
    /**
     * Counts simulation steps while time runs. Every eighth step uses one unit of time, and the
     * parity gates tryDropStone.
     */
    private int tickCount;
    /**
     * Frames during which the lives count blinks after an extra life. It also holds back the
     * end-of-cave sequence until it reaches 0.
     */
    private int lifeTimer;
    private int diamondsCollected;
    /**
     * Score at which the next life is awarded, always a multiple of 200. It is 0 until
     * checkLifeGoal first sets it.
     */
    private int nextLifeGoal;
    private boolean magicWallActive;
    private boolean exitOpen;
    private boolean exitReached;
    /**
     * Frames of the grey backdrop flash after the exit opens. tickTimers counts it down.
     */
    private int exitFlashTimer;
    /**
     * Item count for each tool index 0 to 4. loadLevel starts tools 0 and 2 at 1 and the others at
     * 0. Only tools 1, 3 and 4 are saved.
     */
    private final int itemCounts[] = new int[5];
    /**
     * Set by explodeArea. tickTimers turns it into one vibration per shown frame.
     */
    private boolean pendingSound;
    /**
     * Last direction tried by tryGrowAmoeba. It cycles through 1 to 4 across calls and is never
     * reset.
     */
    private int amoebaDirection;
    /**
     * Cave generation inputs from loadCave: fill tile, seed, four candidate tiles and their
     * thresholds. generatedCells holds the result.
     */
    private byte fillCell = 0;
    private int seed = 0;
    private final byte[] randomCells = new byte[4];
    private final int[] randomThresholds = new int[4];
    private final byte[] generatedCells = new byte[2304];
    /**
     * State of the 8-bit generator in stepRandom.
     */
    private byte rngLow;
    private byte rngHigh;
    /**
     * Together with glyphMap and cellFlagValues, these are the tables decodeCell uses to turn a
     * resource byte into a tile and an initial state. Both tile tables map each value from 0 to 42
     * to itself, and the state table is all zero.
     */
    private final static byte[] emptyBytesA = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
        32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42
    };
    private final static byte cellFlagValues[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private final byte glyphMap[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
        32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42
    };

    public GameCanvas(MainCanvas host) {
        this.host = host;
    }

    public void render(Graphics g) {
        paint(g);
    }

    /**
     * serviceRepaints blocks until pending paint calls return, so advanceFrame continues only
     * after the frame has been shown.
     */
    private void repaintCanvas() {
        ((Canvas) this.host).repaint();
    }

    private void flushRepaints() {
        ((Canvas) this.host).serviceRepaints();
    }

    public void onShow() {
    }

    /**
     * Prepares a game and must run before startThread. It installs this class as the host's
     * screen, flushes two frames, loads the sine table, lays out the HUD, and sets score 0 and 3
     * lives. startLevel and isBonus pick the cave, and resumeSaved makes the first cave restore
     * the saved game.
     */
    public void startGame(MIDlet midlet, Display display, int startLevel,
            boolean isBonus, boolean resumeSaved) {
        GameCanvas.midlet = midlet;
        this.display = display;
        level = startLevel;
        bonusMode = isBonus;
        this.resumeSaved = resumeSaved;
        host.screen = this;
        advanceFrame();
        advanceFrame();
        sound = SoundManager.getInstance();
        // init sin/cos LUT
        try {
            // A missing or short resource throws. The exception is only printed, and the entries
            // not yet read stay zero.
            DataInputStream dis = new DataInputStream(
                    getClass().getResourceAsStream("/misc/sinlut.dat"));
            for (int i = 0; i < SIN_LUT.length; i++) {
                SIN_LUT[i] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // calc hud positions:
        hudX0 = 0;
        hudY0 = 199;
        timeX = 10 + hudX0 - 1;
        timeY = 1 + hudY0;
        // Right-aligns a four-digit score at the screen edge.
        scoreX = VIEW_W_PX - Renderer.stringWidth("0000");
        scoreY = 1;
        livesX0 = 0;
        livesY0 = 0;
        livesX = 10 + livesX0;
        livesY = 1 + livesY0;
        bonusX = 166;
        bonusY = 199;
        // The two-digit count sits just left of its icon at x 166.
        bonusCountX = bonusX - Renderer.stringWidth("00");
        bonusCountY = 1 + bonusY;

        score = 0;
        lives = 3;
    }

    /**
     * Resets every key flag. onKeyReleased calls it, so releasing any key drops all held keys.
     */
    private void clearInput() {
        /* reset key flags */
        keySoft = keyBack = keyFire = keyStar = keyRight = keyLeft
                = keyDown = keyUp = key57 = key56 = key55 = key54
                = key53 = key52 = key51 = key50 = key49 = key48 =
                keyHash = keyFire = false;
    }

    /**
     * For normal caves below 240, records the level as unlocked at index level - 1 and saves the
     * settings, then loads the cave. loadLevel zeroes nextLifeGoal, so checkLifeGoal here only
     * sets the first goal from the carried score.
     */
    private void initLevel() {
        if (!bonusMode && level < 240) {
            settings.unlockedLevels[level - 1] = 1;
            settings.save();
        }
        loadLevel(level, bonusMode);
        checkLifeGoal();
    }

    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Saves before clearing running, because saveGame does nothing once running is false.
     */
    public void pause() {
        saveGame();
        gameThread = null;
        running = false;
    }

    public void onKeyPressed(int keyCode) {
        setKeyState(keyCode, true);
    }

    public void onKeyRepeated(int keyCode) {
        setKeyState(keyCode, true);
    }

    /**
     * Any release clears all flags, not only the released key's.
     */
    public void onKeyReleased(int keyCode) {
        clearInput();
    }

    /**
     * Maps a key code to its flag. Fixed negative codes are checked first, then the digit, star
     * and pound keys, and anything else goes through getGameAction.
     */
    private void setKeyState(int keyCode, boolean pressed) {
        switch (keyCode) {
            case -11:
            case -7:
                keySoft = pressed;
                break;
            case -10:
            case -5:
                keyFire = pressed;
                break;
            case -6:
                keyBack = pressed;
                break;
            case -4:
                keyRight = pressed;
                break;
            case -3:
                keyLeft = pressed;
                break;
            case -2:
                keyDown = pressed;
                break;
            case -1:
                keyUp = pressed;
                break;
            case Canvas.KEY_POUND:
                keyHash = pressed;
                break;
            case Canvas.KEY_STAR:
                keyStar = pressed;
                break;
            case Canvas.KEY_NUM0:
                key48 = pressed;
                break;
            case Canvas.KEY_NUM1:
                key49 = pressed;
                break;
            case Canvas.KEY_NUM2:
                key50 = pressed;
                break;
            case Canvas.KEY_NUM3:
                key51 = pressed;
                break;
            case Canvas.KEY_NUM4:
                key52 = pressed;
                break;
            case Canvas.KEY_NUM5:
                key53 = pressed;
                break;
            case Canvas.KEY_NUM6:
                key54 = pressed;
                break;
            case Canvas.KEY_NUM7:
                key55 = pressed;
                break;
            case Canvas.KEY_NUM8:
                key56 = pressed;
                break;
            case Canvas.KEY_NUM9:
                key57 = pressed;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case FIRE:
                        keyFire = true;
                        break;
                    case GAME_A:
                        keyBack = pressed;
                        break;
                    case GAME_B:
                        keySoft = pressed;
                        break;
                    case GAME_C:
                    case GAME_D:
                        keyFire = pressed;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Game loop with one iteration per cave. Each iteration shows the title and loads the cave (or
     * restores a save), plays the entrance, runs frames at about 66 ms each and, when the exit is
     * reached, tallies the remaining time into the score. The loop ends on gameOver, when running
     * is cleared, or when gameThread changes. It then wakes the threads waiting on
     * BoulderDashMIDlet.lock.
     */
    public void run() {
        running = true;
        showPrompt = false;
        allCavesDone = false;
        exitReached = false;
        Thread me = Thread.currentThread();
        gameOver = false;
        while (running && me == gameThread && !gameOver) {
            // The previous cave was finished, so move on. After a death exitReached is false, and
            // the same level repeats.
            if (exitReached) {
                level++;
            }
            playerAlive = true;
            lastTimeLeft = -1;
            selectedTool = -1;
            directionQueued = false;
            if (!resumeSaved) {
                // Stops past the last cave: bonus levels above 10, normal levels 17 to 239, or odd
                // levels above 240. For example, a normal game that finishes level 16 reaches 17
                // and ends here, while 240 still loads the secret cave.
                if (bonusMode && level > 10 || !bonusMode && level > 16
                        && level < 240
                        || level > 240 && 0 != (level & 1)) {
                    gameOver = true;
                    break;
                }
                clearInput();
                synchronized (drawLock) {
                    Renderer.setClip(0, 0, VIEW_W_PX, VIEW_H_PX);
                    Renderer.setColor(0xccff66);
                    Renderer.fillRect(0, 0, VIEW_W_PX, VIEW_H_PX);

                    String title = bonusMode ? texts.getString(68) : null;
                    String levelStr = texts.getString(66)
                            + " "
                            + String.valueOf(level);
                    // From level 240 on, the title is a fixed text without a level number.
                    if (level >= 240) {
                        title = texts.getString(138);
                        levelStr = "";
                    }

                    Renderer.drawTitle(title, levelStr);
                }
                advanceFrame();
                // The title stays up for at least 1.5 s, counting load time. If loading took
                // longer, sleepFrame skips the negative wait.
                long st = System.currentTimeMillis();
                initLevel();
                findPlayer();
                // Marks the entrance phase, so saveGame writes the cave as if the player had
                // already entered.
                entering = true;
                collectGarbage();
                sleepFrame(1500L - (System.currentTimeMillis() - st));
                if (bonusMode) {
                    /* show level title */
                    clearInput();
                    // Centres the view on the player before drawing the cave under the text.
                    updateScroll();
                    String heading = texts.getString(70);
                    String line1 = BONUS_LEVEL_TITLE[level - 1][0];
                    String line2 = BONUS_LEVEL_TITLE[level - 1][1];
                    String line3 = BONUS_LEVEL_TITLE[level - 1][2];
                    String line4 = BONUS_LEVEL_TITLE[level - 1][3];
                    int lblWidth = Renderer.stringWidth(heading);
                    int w1 = Renderer.stringWidth(line1);
                    int w2 = Renderer.stringWidth(line2);
                    int w3 = Renderer.stringWidth(line3);
                    int w4 = Renderer.stringWidth(line4);
                    int bw = w1;
                    // Text block height is 14 for the heading and first line, 7 per further line,
                    // plus 8. With four lines that is 14 + 21 + 8 = 43, so boxY0 = 104 - 18 = 86.
                    // With one line boxY0 is 97.
                    int bh = 14;
                    if (null != line2) {
                        bw = bw > w2 ? bw : w2;
                        bh += 7;
                        if (null != line3) {
                            bw = bw > w3 ? bw : w3;
                            bh += 7;
                            if (null != line4) {
                                bw = bw > w4 ? bw : w4;
                                bh += 7;
                            }
                        }
                    }
                    bw += 8;
                    bh += 8;
                    synchronized (drawLock) {
                        drawBoard(false, (byte) TILE_START);
                        drawHud();
                        int boxY0 = (VIEW_H_PX >> 1) - (bh - 7) / 2;
                        Renderer.drawString(heading,
                                (VIEW_W_PX >> 1) - lblWidth / 2,
                                boxY0, 2);
                        boxY0 += 10;
                        Renderer.drawString(line1,
                                (VIEW_W_PX >> 1) - w1 / 2,
                                boxY0, 0);
                        boxY0 += 7;
                        if (null != line2) {
                            Renderer.drawString(line2,
                                    (VIEW_W_PX >> 1) - w2 / 2,
                                    boxY0, 0);
                            boxY0 += 7;
                            if (null != line3) {
                                Renderer.drawString(line3,
                                        (VIEW_W_PX >> 1) - w3 / 2,
                                        boxY0, 0);
                                boxY0 += 7;
                                if (null != line4) {
                                    Renderer.drawString(line4,
                                            (VIEW_W_PX >> 1) - w4 / 2,
                                            boxY0, 0);
                                }
                            }
                        }
                    }
                    clearInput();
                    collectGarbage();
                    // Waits for any key before the entrance starts.
                    while (running && !anyInputPending()) {
                        advanceFrame();
                        sleepFrame(10L);
                    }
                }
                // frameCounter restarts at 0 because it indexes moveQueue during the entrance.
                frameCounter = 0;
                bonusPending = false;
                mapViewRequested = false;
                mapView = false;
                exitReached = false;
                clearInput();
                /* play entrance animation */
                int s = (playerY * GRID_W) + playerX;
                // The player's cell shows TILE_START until the queue reaches TILE_ROCKFORD.
                // Meanwhile the queue value is drawn at the player's screen position.
                cells[s] = TILE_START;
                while (running && me == gameThread) {
                    // One queue entry per frame: 16 frames of the start tile, then codes 9 to 12,
                    // then the player appears on the 21st frame.
                    byte v = moveQueue[frameCounter];
                    if (9 == v) {
                        sound.queue(7);
                    }
                    if (TILE_ROCKFORD == v) {
                        setCell(s, (byte) TILE_ROCKFORD);
                        // Entering takes a life, and reaching the exit gives it back, so a
                        // completed cave costs no life.
                        lives--;
                        entering = false;
                        break;
                    }

                    // During the entrance, objects move on every other frame, as they do in play.
                    if (0 == (frameCounter & 1) && !mapView) {
                        updateBoulders(false);
                    }

                    updateScroll();

                    synchronized (drawLock) {
                        drawBoard(false, v);
                        drawHud();
                    }
                    advanceFrame();
                }
            } else {
                /* resume saved game */
                resumeSaved = false;
                // Restores the saved cave, then shows it with a prompt until a key is pressed.
                loadGame();
                advanceFrame();
                advanceFrame();
                findPlayer();
                updateScroll();
                synchronized (drawLock) {
                    drawBoard(true, (byte) TILE_ROCKFORD);
                    drawHud();
                    Renderer.drawCentered(texts.getString(23), 101, 0);
                }
                advanceFrame();
                clearInput();
                while (running && !anyInputPending()) {
                    advanceFrame();
                    sleepFrame(10L);
                }
            }

            if (amoebaCount > 0) {
                sound.queue(5);
            }

            /* a cave stopped before play keeps the save it has just made */
            if (running) {
                // Once play starts, the save made earlier is removed.
                deleteSaves();
            }

            /* process game frames */
            clearInput();
            levelDone = false;
            lastTimeLeft = -1;
            lifeLostDelay = 0;
            frameCounter = 0;
            // Runs until the exit is reached or the death countdown ends. Each pass handles menu
            // keys, updates the game, then sleeps for the rest of 66 ms.
            while (running && me == gameThread && !exitReached && !levelDone) {
                final long t = System.currentTimeMillis();
                if (lifeLostDelay > 0) {
                    /* count down to level end */
                    lifeLostDelay--;
                    if (0 == lifeLostDelay) {
                        levelDone = true;
                    }
                }
                // Back or # opens the item menu. The soft key opens the pause menu while the
                // player lives, and a request from onHide opens it as well.
                if (keyBack || keyHash) {
                    keyHash = false;
                    keyBack = false;
                    runLevelMenu();
                } else if (keySoft) {
                    keySoft = false;
                    if (playerAlive) {
                        showMainMenu();
                    }
                } else if (menuRequested) {
                    showMainMenu();
                }
                updateGameState();
                sleepFrame(66L - (System.currentTimeMillis() - t));
                // Collects garbage on odd frames, after the frame's sleep.
                if (0 != (frameCounter & 1)) {
                    collectGarbage();
                }
                advanceFrame();
            }

            if (exitReached) {
                clearInput();
                int swap;
                // Moves up to 5 time units per frame into the score, one point each. checkLifeGoal
                // runs for every point, so crossing a multiple of 200 awards a life. For example,
                // 23 units left take five frames and give 23 points.
                while (getTimeLeft() > 0) {
                    /* count down remaining time to score */
                    swap = 0 != (frameCounter & 1) ? 1 : 0;
                    // Even frames time the draw and odd frames sleep for that same time, so the
                    // tally runs at about half the drawing speed.
                    if (0 == swap) {
                        frameStartTime = System.currentTimeMillis();
                    }

                    for (int step = 0; step < 5 && getTimeLeft() > 0; step++) {
                        score++;
                        checkLifeGoal();
                        setTimeLeft(getTimeLeft() - 1);
                    }

                    synchronized (drawLock) {
                        drawBoard(true, (byte) TILE_ROCKFORD);
                        drawHud();
                    }
                    advanceFrame();
                    if (swap == 0) {
                        lastFrameTime = System.currentTimeMillis() - frameStartTime;
                    } else {
                        sleepFrame(lastFrameTime);
                    }
                }
                // Keeps drawing until an extra life's blink ends. tickTimers, called from
                // drawBoard, counts lifeTimer down.
                while (lifeTimer > 0) {
                    swap = 0 != (frameCounter & 1) ? 1 : 0;
                    if (0 == swap) {
                        frameStartTime = System.currentTimeMillis();
                    }
                    synchronized (drawLock) {
                        drawBoard(true, (byte) TILE_ROCKFORD);
                        drawHud();
                    }
                    advanceFrame();
                    if (swap == 0) {
                        lastFrameTime = System.currentTimeMillis() - frameStartTime;
                    } else {
                        sleepFrame(lastFrameTime);
                    }
                }
                sleepFrame(1200L);
                // After the last cave of a series, gives back the entrance life, then turns each
                // life into 200 points with a pause between them. For example, 2 lives become 3,
                // adding 600 points.
                if (!bonusMode && level >= 16 && level < 240
                        || bonusMode && level >= 10
                        || level >= 240) {
                    /* convert remaining lives to points */
                    allCavesDone = true;
                    lives++;
                    while (lives > 0) {
                        score += 200;
                        lives--;
                        synchronized (drawLock) {
                            drawBoard(true, (byte) TILE_ROCKFORD);
                            drawHud();
                        }
                        advanceFrame();
                        sleepFrame(500L);
                    }
                    sleepFrame(1000L);
                } else {
                    // Gives back the life taken at the entrance.
                    lives++;
                }
            }
        }
        running = false;
        BoulderDashMIDlet midlet_ = ((BoulderDashMIDlet) midlet);
        Object lock = BoulderDashMIDlet.lock;
        // Wakes the threads waiting on the shared lock now that running is false.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Draws whatever the Renderer has buffered onto the canvas, plus the title prompt before the
     * game starts. Holding drawLock keeps it from running while a frame is being built.
     */
    public void paint(Graphics g) {
        synchronized (drawLock) {
            Renderer.setTarget(g);
            if (showPrompt) {
                Renderer.drawTitle(texts.getString(20), null);
            }
            Renderer.flush();
        }
    }

    /**
     * Called when the screen is hidden. It asks the frame loop to open the pause menu.
     */
    public void onHide() {
        menuRequested = true;
    }

    /**
     * Shows the frame synchronously, then counts it.
     */
    private void advanceFrame() {
        repaintCanvas();
        flushRepaints();
        frameCounter++;
    }

    /**
     * Runs the simulation and player input on even frames and draws on every frame. Each move is
     * therefore shown over two frames: first halfway, then in place.
     */
    private void updateGameState() {
        // moveDelay counts down on every frame, including frames that read no input.
        if (moveDelay > 0) {
            moveDelay--;
        }

        if (0 == (frameCounter & 1)) {
            if (keyLeft || key52 || keyRight || key54) {
                sideKeyHeld = true;
            } else {
                sideKeyHeld = false;
            }

            // animPhase cycles 0 to 3, one step per simulation frame.
            animPhase++;
            animPhase &= 3;
            if (!mapView) {
                boolean lastAlive = playerAlive;
                // Time runs only while the player lives and time remains. Objects keep moving
                // either way.
                updateBoulders(playerAlive && getTimeLeft() > 0);
                // Compares the state before and after this step, so the death sound plays only
                // once.
                playerAlive = isPlayerAlive();
                if (!playerAlive && lastAlive) {
                    sound.queue(2);
                }
            }

            // Once the exit is reached, the player stays still until the loop ends.
            if (playerAlive && getTimeLeft() > 0) {
                if (!exitReached) {
                    if (!mapView) {
                        movePlayer();
                    } else {
                        updateIdleAnim();
                    }
                } else {
                    playerMoving = false;
                }
            } else {
                playerMoving = false;
                // Starts the 32-frame countdown once. A countdown already running is not
                // restarted.
                if (lifeLostDelay == 0) {
                    lifeLostDelay = 32;
                }
            }
        }

        if (exitReached) {
            playerMoving = false;
        }

        updateScroll();

        if (running) {
            synchronized (drawLock) {
                drawBoard(true, (byte) TILE_ROCKFORD);
                drawHud();
            }
        }

        int timeLeft = getTimeLeft();
        // Plays a tone for each new value below 10, including 0.
        if (timeLeft < 10 && timeLeft != lastTimeLeft) {
            lastTimeLeft = timeLeft;
            if (settings.soundEnabled) {
                sound.playTone(timeLeft); // play sounds for time remaining
            }
        }
    }

    /**
     * The player is alive only while its tile still sits at playerX, playerY, since explosions and
     * objects replace that tile. On death the move state is cleared, and with no lives left the
     * game ends, because the entrance already took a life.
     */
    private boolean isPlayerAlive() {
        int playerPos = playerY * GRID_W + playerX;
        if (TILE_ROCKFORD == cells[playerPos]) {
            return true;
        }
        lastMoveCode = 0;
        playerMoving = false;
        if (0 == lives) {
            gameOver = true;
        }
        return false;
    }

    /**
     * Reads one player action per simulation frame. Tool keys are checked first, then at most one
     * direction in the order left, right, up, down. Finally the selected tool is applied or the
     * player walks.
     */
    private void movePlayer() {
        if (moveDelay > 0) {
            return;
        }

        int playerPos = playerY * GRID_W + playerX;

        int cell = playerPos;
        int px = playerX;
        int py = playerY;
        // Fire or 5 toggles tool 2. Selecting it also queues the direction, so the next direction
        // key only grabs or pushes.
        if (keyFire || key53) {
            keyFire = false;
            key53 = false;
            /* toggle dig mode */
            if (2 == selectedTool) {
                selectedTool = -1;
                directionQueued = false;
            } else {
                selectedTool = 2;
                directionQueued = true;
            }
        } else if (key49) {
            key49 = false;
            if (0 == selectedTool) {
                selectedTool = -1;
            } else {
                selectedTool = 0;
            }
        } else if (key51) {
            key51 = false;
            if (1 == selectedTool) {
                selectedTool = -1;
            } else {
                selectedTool = 1;
            }
        } else if (key55) {
            key55 = false;
            if (3 == selectedTool) {
                selectedTool = -1;
            } else {
                selectedTool = 3;
            }
        } else if (key57) {
            key57 = false;
            if (4 == selectedTool) {
                selectedTool = -1;
            } else {
                selectedTool = 4;
            }
        }

        // A tool with no items left is dropped.
        if (selectedTool >= 0 && 0 == itemCounts[selectedTool]) {
            selectedTool = -1;
            directionQueued = false;
        }

        if (keyLeft || key52) {
            cell--;
            px--;
            movingDown = false;
        } else if (keyRight || key54) {
            cell++;
            px++;
            movingDown = false;
        } else if (keyUp || key50) {
            cell -= GRID_W;
            py--;
            movingDown = false;
        } else if (keyDown || key56) {
            cell += GRID_W;
            py++;
            movingDown = true;
        }

        // Changing direction between calls cancels the tool. Releasing all keys does not, because
        // a previous code of 0 is ignored.
        short lastCode = lastMoveCode;
        lastMoveCode = getMoveDirection(playerPos, cell);
        if (0 != lastCode && lastCode != lastMoveCode) {
            selectedTool = -1;
            directionQueued = false;
        }

        playerMoving = false;
        pushing = false;
        if (0 != lastMoveCode) {
            // Tool 0 slides the object next to the player one more cell the same way. cell + cell
            // - playerPos is the cell beyond it; for example, a player at 100 moving right slides
            // from 101 to 102.
            if (0 == selectedTool
                    && (DIR_LEFT == lastMoveCode || DIR_RIGHT == lastMoveCode)) {
                /* try to slide boulder */
                startSlide(cell, cell + cell - playerPos);
                moveDelay = 2;
            } else if (1 == selectedTool && 0 != lastMoveCode) {
                /* place wall */
                tryPlaceMarker(cell);
                // Tool 1 is deselected after one attempt, whether or not tryPlaceMarker succeeded.
                selectedTool = -1;
            } else if (3 == selectedTool && 0 != lastMoveCode) {
                /* blow up boulder */
                tryCollectBonusA(cell);
                moveDelay = 4;
            } else if (4 == selectedTool
                    && (DIR_LEFT == lastMoveCode || DIR_RIGHT == lastMoveCode)) {
                /* rotate cave */
                transitionFade(DIR_RIGHT == lastMoveCode);
                // A right move turns the cave clockwise. The animation plays first, then the cells
                // rotate and findPlayer relocates the player.
                rotateLevel(DIR_RIGHT == lastMoveCode);
                findPlayer();
                selectedTool = -1;
            } else {
                // Walks unless a tool is queued. A queued tool turns the key press into a tool use
                // only.
                boolean ok = !(directionQueued && selectedTool >= 0);

                if (ok) {
                    if (isPassable(cell)) {
                        selectedTool = -1;
                        idleFacing = false;
                        idleToggle = false;
                        moveCell(playerPos, cell);
                        playerX = px;
                        playerY = py;
                        playerMoving = true;
                    } else {
                        // A blocked step falls through to tool 2 handling, so walking into an
                        // object tries to grab or push it.
                        selectedTool = 2;
                        ok = true;
                    }
                }

                // Items and the exit are taken from the adjacent cell without stepping in.
                // Otherwise a horizontal push succeeds only if tryDropStone moves the object,
                // after which the player steps into the freed cell.
                if (2 == selectedTool) {
                    byte c = cells[cell];
                    if (TILE_DIAMOND == c || 8 == c
                            || 31 == c || 32 == c || 33 == c
                            || TILE_EXIT == c) {
                        /* item */
                        tryCollect(cell);
                    } else if (DIR_LEFT == lastMoveCode
                            || DIR_RIGHT == lastMoveCode) {
                        moveDelay = 2;
                        if (tryDropStone(cell, (cell + cell) - playerPos)
                                && ok && isPassable(cell)) {
                            moveCell(playerPos, cell);
                            playerX = px;
                            playerY = py;
                            playerMoving = true;
                            pushing = true;
                            selectedTool = -1;
                        }
                    }
                }
            }
        } else {
            /* player not moving */
            updateIdleAnim();
        }
    }

    /**
     * Changes the standing sprite when animPhase is 0 (every fourth simulation frame) or in map
     * view. A 1-in-4 chance flips idleToggle, and while idleToggle is off, idleFacing is set with
     * a 1-in-4 chance.
     */
    private void updateIdleAnim() {
        if (0 == animPhase || mapView) {
            if (0 == (random.nextInt() & 3)) {
                idleToggle = !idleToggle;
            }
            if (!idleToggle) {
                idleFacing = 0 == (random.nextInt() & 3);
            }
        }
    }

    /**
     * The left and right neighbours are tested first, so any other lower index counts as up and
     * any higher index as down. Equal indices give 0.
     */
    private short getMoveDirection(int from, int to) {
        /* translate cell indices to direction codes */
        if (to == from - 1) {
            return DIR_LEFT;
        } else if (to == from + 1) {
            return DIR_RIGHT;
        } else if (to < from) {
            return DIR_UP;
        } else if (to > from) {
            return DIR_DOWN;
        }
        return 0;
    }

    /**
     * Draws the visible cells, then the player sprite at a fixed screen position (or pc while the
     * player is hidden) and the tool overlay, then runs tickTimers. For the first column,
     * viewOffsetX 40 gives cx0 2 and dx0 -8, while viewOffsetX -24 gives cx0 0 and dx0 24.
     */
    private void drawBoard(boolean playerVisible, byte pc) {
        if (null == Renderer.graphics) {
            return;
        }

        // On even frames, moved cells are drawn halfway back toward where they came from. This
        // stops once the exit is reached.
        boolean halfStep = 0 == (frameCounter & 1);
        if (exitReached) {
            halfStep = false;
        }
        int dx0;
        int cx0;
        if (viewOffsetX < 0) {
            dx0 = -viewOffsetX;
            cx0 = 0;
        } else {
            dx0 = -(viewOffsetX % GRID_TILE_SIZE);
            cx0 = viewOffsetX / GRID_TILE_SIZE;
        }
        int dy0;
        int cy0;
        if (viewOffsetY < 0) {
            dy0 = -viewOffsetY;
            cy0 = 0;
        } else {
            dy0 = -(viewOffsetY % GRID_TILE_SIZE);
            cy0 = viewOffsetY / GRID_TILE_SIZE;
        }
        int startDx = dx0;
        int startCx = cx0;
        drawBackdrop(-viewOffsetX, -viewOffsetY);

        // Animations advance once every two frames.
        int animFrm = frameCounter >> 1;
        diamondTile = (byte) (TILE_DIAMOND + ANIM_CYCLE[animFrm % ANIM_CYCLE.length]);
        magicWallTile = magicWallActive ? (byte) (26 + animFrm % ANIM_FRAMES[26]) : (byte) 2;
        exitTile = exitOpen ? CYCLE_EXIT[animFrm % CYCLE_EXIT.length] : (byte) TILE_EXIT;

        // Stops at the screen edge or at the cave's last row or column, whichever comes first. dx0
        // and cx0 are reset for each row.
        for (; dy0 < VIEW_H_PX && cy0 < height; dy0 += GRID_TILE_SIZE, cy0++) {
            int pos = cy0 * GRID_W + cx0;
            for (; dx0 < VIEW_W_PX && cx0 < width; dx0 += GRID_TILE_SIZE, cx0++) {
                byte t = cells[pos];
                // Empty cells show the backdrop, and the player is drawn separately after the
                // loop.
                if (0 != t && TILE_ROCKFORD != t) {
                    short st = cellState[pos];
                    boolean moving = 0 != (st & 0x100) && !mapView;
                    int dX = 0;
                    int dY = 0;
                    // The offset is opposite to the move direction: a cell that moved right is
                    // drawn 8 pixels left of its new cell.
                    if (moving && halfStep) {
                        /* draw half way between cells */
                        switch (st & 0xf) {
                            case DIR_UP:
                                dY = 8;
                                break;
                            case DIR_RIGHT:
                                dX = -8;
                                break;
                            case DIR_DOWN:
                                dY = -8;
                                break;
                            case DIR_LEFT:
                                dX = 8;
                                break;
                            default:
                                break;
                        }
                    }

                    switch (t) {
                        case TILE_DIAMOND:
                            t = diamondTile;
                            break;
                        case 26:
                            t = magicWallTile;
                            break;
                        case TILE_EXIT:
                            t = exitTile;
                            break;
                        default: {
                            byte animTimes = ANIM_FRAMES[t];
                            if (animTimes > 0) {
                                t += animFrm % animTimes;
                            }
                            break;
                        }
                    }
                    Renderer.drawTile(t, dx0 + dX, dy0 + dY);
                }
                pos++;
            }
            dx0 = startDx;
            cx0 = startCx;
        }

        int px;
        int py;
        // In map view the player is drawn at its cave position. Otherwise the view places the
        // player's cell at 80, 96, and the visible sprite is drawn a few pixels higher.
        if (mapView) {
            px = -viewOffsetX + playerX * GRID_TILE_SIZE;
            py = 1 + -viewOffsetY + playerY * GRID_TILE_SIZE - 3;
        } else if (playerVisible) {
            px = 80;
            py = 94;
        } else {
            px = 80;
            py = 96;
        }

        if (playerVisible) {
            if (playerAlive) {
                /* select player tile according to direction state */
                py--;
                // Sprites come in pairs: the base frame picks direction and action, and 1 is added
                // on alternating steps. With no delay and no push, it shows walking frames 6 to 12
                // or the idle frames. During a delay, tools 0 and 3 show their own frames;
                // otherwise left and right show frames 14 and 16.
                int frame = 0;
                if (moveDelay <= 0 && !pushing) {
                    if (lastMoveCode == DIR_LEFT) {
                        frame = 6;
                    } else if (lastMoveCode == DIR_RIGHT) {
                        frame = 8;
                    } else if (lastMoveCode == DIR_UP) {
                        frame = 10;
                    } else if (lastMoveCode == DIR_DOWN) {
                        frame = 12;
                    } else if (idleToggle) {
                        frame = 4;
                    } else if (idleFacing) {
                        frame = 2;
                    }
                } else if (2 != selectedTool && !pushing) {
                    if (0 == selectedTool) {
                        if (lastMoveCode == DIR_LEFT) {
                            frame = 18;
                        } else if (lastMoveCode == DIR_RIGHT) {
                            frame = 20;
                        }
                    } else if (3 == selectedTool) {
                        if (lastMoveCode == DIR_LEFT) {
                            frame = 22;
                        } else if (lastMoveCode == DIR_RIGHT) {
                            frame = 24;
                        } else if (lastMoveCode == DIR_UP) {
                            frame = 28;
                        } else if (lastMoveCode == DIR_DOWN) {
                            frame = 26;
                        }
                    }
                } else if (lastMoveCode == DIR_LEFT) {
                    frame = 14;
                } else if (lastMoveCode == DIR_RIGHT) {
                    frame = 16;
                }

                // The plain standing frame alternates every 16 frames. Other sprites step with
                // animPhase.
                if (0 == frame) {
                    Renderer.drawRockford(frame + (frameCounter >> 4 & 1), px, py);
                } else {
                    Renderer.drawRockford(frame + (animPhase & 1), px, py);
                }

                /* draw selected item and active directions */
                if (selectedTool >= 0 && selectedTool != 2
                        || selectedTool == 2 && directionQueued) {
                    // Tool overlay in the bottom-right corner, shifted up 9 pixels. It shows the
                    // item with left and right arrows, plus up and down arrows for tools 1, 2 and
                    // 3.
                    Renderer.translate(0, -9);
                    Renderer.drawBox(145, 177, 30, 30, 0x606060, 0);
                    Renderer.drawItem(selectedTool, 153, 185);
                    Renderer.setClip(144, 176, 32, 32);
                    Renderer.drawArrow(1, 169, 189, false);
                    Renderer.drawArrow(0, 147, 189, false);
                    if (2 == selectedTool || 1 == selectedTool
                            || 3 == selectedTool) {
                        Renderer.drawArrow(2, 156, 179, false);
                        Renderer.drawArrow(3, 156, 201, false);
                    }
                    Renderer.translate(0, 9);
                }
            }
        } else if (pc >= 0) {
            Renderer.drawTile(pc, px, py);
        }

        // Timers advance once per drawn board, so lifeTimer and exitFlashTimer count frames.
        tickTimers();
    }

    /**
     * x0, y0 is the cave's top-left corner on screen. Areas outside the cave are filled black, or
     * grey during an exit flash. The cave rectangle, clipped to the screen, is filled with
     * fogColor.
     */
    private void drawBackdrop(int x0, int y0) {
        if (null == Renderer.graphics) {
            return;
        }

        Renderer.setClip(0, 0, VIEW_W_PX, VIEW_H_PX);

        int x1 = x0 + GRID_TILE_SIZE * width;
        int y1 = y0;
        int x2 = x0;
        int y2 = y0 + GRID_TILE_SIZE * height;
        int x3 = x1;
        int y3 = y2;

        final int flash = exitFlashTimer;
        fogColor = 0xd0d090;
        if (0 == flash) {
            Renderer.setColor(0);
        } else {
            // Flash brightness is 64 per remaining frame, capped at 255: a timer of 4 gives 255, 3
            // gives 192, and 1 gives 64.
            int c = flash * 64;
            if (c > 0xff) {
                c = 0xff;
            }
            fogColor = c << 16 | c << 8 | c;
            Renderer.setColor(fogColor);
        }

        if (x0 > 0 && x0 < VIEW_W_PX) {
            Renderer.fillRect(0, 0, x2, y2 < VIEW_H_PX ? y2 : VIEW_H_PX);
        }

        if (x1 > 0 && x1 < VIEW_W_PX) {
            Renderer.fillRect(x1, 0, VIEW_W_PX - x1, y3 < VIEW_H_PX ? y3 : VIEW_H_PX);
        }

        if (y0 > 0 && y0 < VIEW_H_PX) {
            Renderer.fillRect(0, 0, VIEW_W_PX, y1);
        }

        if (y2 > 0 && y2 < VIEW_H_PX) {
            Renderer.fillRect(0, y2, VIEW_W_PX, VIEW_H_PX - y2);
        }

        // Clamps the cave rectangle to the screen before filling it.
        int left = x0 >= 0 && x0 < VIEW_W_PX ? x0 : 0;
        int top = y0 >= 0 && y0 < VIEW_H_PX ? y0 : 0;
        int right = x3 > 0 && x3 < VIEW_W_PX ? x3 : VIEW_W_PX;
        int bottom = y3 > 0 && y3 < VIEW_H_PX ? y3 : VIEW_H_PX;
        Renderer.setColor(fogColor);
        Renderer.fillRect(left, top, right - left, bottom - top);
    }

    private void drawHud() {
        /* draw time, diamonds, score and lives */
        if (null == Renderer.graphics) {
            return;
        }
        int lifeBlink = lifeTimer;
        int dia = getTimeLeft();

        // With no time and no lives left outside the exit sequence, the game is over.
        if (!exitReached && 0 == dia && 0 == lives) {
            gameOver = true;
        }

        // Below 10 time units the time blinks, 8 frames on and 8 off. At 10 or less it is drawn
        // with style 2.
        if (exitReached || dia >= 10 || 0 == (frameCounter & 8)) {
            /* draw time */
            Renderer.drawIcon(1, hudX0, hudY0);
            int c = exitReached ? 0 : dia > 10 ? 0 : 2;
            Renderer.drawNumber(dia, timeX, timeY, 3, c);
        }

        Renderer.drawNumber(score, scoreX, scoreY, 4, 0);

        // Lives blink every 4 frames while lifeTimer runs, except during the final tally.
        if (0 == (lifeBlink & 4) || allCavesDone) {
            /* draw lives */
            Renderer.drawIcon(2, livesX0, livesY0);
            Renderer.drawNumber(lives, livesX, livesY, 1, 0);
        }

        /* draw diamonds still needed */
        Renderer.drawIcon(0, bonusX, bonusY);
        // Diamonds still needed, clamped at 0 once extra diamonds are collected.
        int cba = diamondsNeeded - diamondsCollected;
        if (cba < 0) {
            cba = 0;
        }
        Renderer.drawNumber(cba, bonusCountX, bonusCountY, 2, 0);

        // Shows one message at a time, by priority: series complete, exit reached, game over, then
        // time up.
        if (allCavesDone) {
            String l;
            if (level >= 240) {
                l = texts.getString(121);
            } else {
                l = bonusMode ? texts.getString(120) : texts.getString(119);
            }
            Renderer.drawCentered(texts.getString(118), 56, 2);
            Renderer.drawCentered(l, 64, 2);
        } else if (exitReached) {
            Renderer.drawCentered(texts.getString(122), 64, 2);
        } else if (gameOver) {
            Renderer.drawCentered(texts.getString(123), 64, 2);
        } else if (0 >= dia) {
            Renderer.drawCentered(texts.getString(124), 64, 2);
        }
        Renderer.setColor(0);
        Renderer.setClip(0, VIEW_H_PX, VIEW_W_PX, 0);
        Renderer.fillRect(0, VIEW_H_PX, VIEW_W_PX, 0);
    }

    /**
     * Scans the interior cells row by row and takes the first player tile. If none is found,
     * playerX and playerY keep their old values.
     */
    private void findPlayer() {
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                if (TILE_ROCKFORD == cells[(y * GRID_W) + x]) {
                    playerX = x;
                    playerY = y;
                    return;
                }
            }
        }
    }

    /**
     * Positions the view. Map view starts only on frames divisible by 4 after a request. The
     * normal view centres the player's cell, and on even frames of a move shifts half a cell back
     * toward the start, matching the halfway drawing of cells. Map view scrolls 8 pixels per frame
     * by key and is left with fire.
     */
    private void updateScroll() {
        if (0 == (frameCounter & 3) && mapViewRequested) {
            mapView = true;
            mapViewRequested = false;
            selectedTool = -1;
        }
        if (!mapView) {
            // 16 * playerX - 80 puts the player's cell at screen x 80 on the 176-pixel width. The
            // same calculation puts it at y 96 on the 208-pixel height.
            viewOffsetX = GRID_TILE_SIZE * playerX - 88 + 8;
            viewOffsetY = GRID_TILE_SIZE * playerY - 104 + 8;
            if (0 != (frameCounter & 1) || !playerMoving) {
                return;
            }
            int px0 = 0;
            int py0 = 0;
            switch (lastMoveCode) {
                case DIR_UP:
                    py0 = 8;
                    break;
                case DIR_RIGHT:
                    px0 = -8;
                    break;
                case DIR_DOWN:
                    py0 = -8;
                    break;
                case DIR_LEFT:
                    px0 = 8;
                    break;
                default:
                    break;
            }

            viewOffsetX += px0;
            viewOffsetY += py0;
        } else if (keyLeft || key52) {
            viewOffsetX -= 8;
            // The cave's left edge may scroll to the screen centre but not beyond.
            if (viewOffsetX < -88) {
                viewOffsetX = -88;
            }
        } else if (keyRight || key54) {
            viewOffsetX += 8;
            // Keeps the cave's right edge just right of the screen centre. For example, width 40
            // gives a limit of 640 - 88 = 552, so the offset stops at 551.
            if (viewOffsetX >= width * GRID_TILE_SIZE - 88) {
                viewOffsetX = width * GRID_TILE_SIZE - 88 - 1;
            }
        } else if (keyUp || key50) {
            viewOffsetY -= 8;
            if (viewOffsetY < -104) {
                viewOffsetY = -104;
            }
        } else if (keyDown || key56) {
            viewOffsetY += 8;
            if (viewOffsetY >= height * GRID_TILE_SIZE - 104) {
                viewOffsetY = height * GRID_TILE_SIZE - 104 - 1;
            }
        } else if (keyFire || key53 || keyFire) {
            /* leave scroll view */
            resumePlay();
        }
    }

    /**
     * Sleeps only while running and only for a non-negative time. A frame that overran continues
     * at once, and a stopped game never waits.
     */
    private void sleepFrame(long waitTime) {
        if (running && waitTime >= 0L) {
            try {
                Thread.sleep(waitTime);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Gives up the current life by exploding the player's 3x3 area with plain state. The normal
     * death path then follows.
     */
    private void giveUp() {
        if (playerAlive && !gameOver && !levelDone) {
            explodeArea(playerY * GRID_W + playerX, (short) 0);
            playerAlive = false;
            resumePlay();
        }
    }

    /**
     * Animates the rotation for 8 frames before rotateLevel runs. Cells within 8 of the player are
     * drawn turned about the screen centre through angles of 0 to 56 table steps: one sense when
     * fadeIn is true, the opposite sense otherwise. The player, empty cells and tile 41 are not
     * drawn.
     */
    private void transitionFade(boolean fadeIn) {
        int start;
        int stop;
        int step;
        /* rotating transition */
        if (fadeIn) {
            start = 0;
            stop = 64;
            step = 8;
        } else {
            start = 64;
            stop = 0;
            step = -8;
        }

        // 104 / 16 = 6, and 6 * 16 = 96. Adding 32 gives 128 pixels, which is 8 cells each way.
        int range = ((VIEW_H_PX >> 1) / GRID_TILE_SIZE) * GRID_TILE_SIZE;
        range += 32;
        for (int ani = start; ani != stop; ani += step) {
            final long t2 = System.currentTimeMillis();
            synchronized (drawLock) {
                Renderer.setColor(0xd0d090);
                Renderer.setClip(0, 0, VIEW_W_PX, VIEW_H_PX);
                Renderer.fillRect(0, 0, VIEW_W_PX, VIEW_H_PX);
                Renderer.translate(-8, -8);
                int st;
                int ct;
                if (fadeIn) {
                    st = sinValue(ani);
                    ct = cosValue(ani);
                } else {
                    st = -sinValue(64 - ani);
                    ct = cosValue(64 - ani);
                }
                for (int ty = -range; ty <= range; ty += GRID_TILE_SIZE) {
                    int ly = ty / GRID_TILE_SIZE + playerY;
                    if (ly >= 0 && ly < height) {
                        for (int tx = -range; tx <= range; tx += GRID_TILE_SIZE) {
                            int lx = tx / GRID_TILE_SIZE + playerX;
                            if (lx >= 0 && lx < width) {
                                byte t = cells[ly * GRID_W + lx];
                                // Rotated position: x' = tx cos - ty sin and y' = tx sin + ty cos,
                                // in 16.16 fixed point, rounded by fixedToInt.
                                if (TILE_ROCKFORD != t && 0 != t && 41 != t) {
                                    Renderer.drawTile(t,
                                            88 + fixedToInt(tx * ct - ty * st),
                                            104 + fixedToInt(tx * st + ty * ct));
                                }
                            }
                        }
                    }
                }
                Renderer.translate(8, 8);
                Renderer.drawRockford(0, 80, 93);
                drawHud();
            }
            advanceFrame();
            sleepFrame(66L - (System.currentTimeMillis() - t2));
        }
    }

    /**
     * For example, 98304 (1.5) becomes 131072 >> 16 = 2, and 32767 (just under 0.5) becomes 0.
     */
    private int fixedToInt(int x) {
        /* round 16.16 fixed point to int */
        return x + 32768 >> 16;
    }

    /**
     * Angles are table indices, and the mask wraps them at 256. The callers here pass 0 to 120.
     */
    private int sinValue(int p) {
        return SIN_LUT[p & 0xff];
    }

    private int cosValue(int p) {
        return SIN_LUT[p + 64 & 0xff];
    }

    /**
     * Only records a request. updateScroll enters map view on the next frame divisible by 4.
     */
    private void requestMapView() {
        if (playerAlive && !gameOver && !levelDone) {
            mapViewRequested = true;
        }
    }

    /**
     * Item menu, which blocks the frame loop. It draws the box and the digits once, then loops at
     * 66 ms, redrawing the labels with the highlight. On confirm, selectedTool becomes the row
     * minus one, so row 0 selects no tool.
     */
    private void runLevelMenu() {
        int x0 = 38;
        int py = 75;
        int pidx;
        synchronized (drawLock) {
            Renderer.setClip(0, 0, VIEW_W_PX, VIEW_H_PX);
            Renderer.drawBox(34, 56, 113, 102, 0xccff66, 0);
            Renderer.drawItem(5, x0 + 11, 59);
            // Rows 1 to 5 show their digit, drawn with style 1 when the tool has no items.
            for (int i = 1; i < menuLabels.length; i++) {
                Renderer.drawNumber(
                        toolKeys[i],
                        x0 + 1, py, 1,
                        itemCounts[i - 1] > 0 ? 0 : 1);
                Renderer.drawItem(i - 1, x0 + 11, py - 4);
                py += 17;
            }
            pidx = 0;
        }

        while (running) {
            final long t = System.currentTimeMillis();
            // Back, fire and 5 confirm the highlighted row. # and soft select row 0.
            if (keyBack || keyFire || key53 || keyHash || keySoft) {
                if (keyHash || keySoft) {
                    pidx = 0;
                }
                keySoft = false;
                keyHash = false;
                key53 = false;
                keyFire = false;
                keyBack = false;
                break;
            }
            // Digits 1, 3, 7 and 9 pick their row directly when the tool has items. Row 3 (tool 2)
            // can only be reached by moving the highlight.
            if (key49 && itemCounts[0] > 0) {
                key49 = false;
                pidx = 1;
                break;
            }
            if (key51 && itemCounts[1] > 0) {
                key51 = false;
                pidx = 2;
                break;
            }
            if (key55 && itemCounts[3] > 0) {
                key55 = false;
                pidx = 4;
                break;
            }
            if (key57 && itemCounts[4] > 0) {
                key57 = false;
                pidx = 5;
                break;
            }
            // Up from row 1 goes to row 0. Otherwise up and down skip rows whose tool has no
            // items, and stay put when no such row is left in that direction.
            if (keyUp || key50) {
                key50 = false;
                keyUp = false;
                if (pidx == 1) {
                    pidx--;
                } else {
                    for (int i = pidx - 1; i > 0; i--) {
                        if (itemCounts[menuIndexes[i - 1]] > 0) {
                            pidx = i;
                            break;
                        }
                    }
                }
            } else if (keyDown || key56) {
                key56 = false;
                keyDown = false;
                for (int i = pidx + 1; i < menuLabels.length; i++) {
                    if (itemCounts[menuIndexes[i - 1]] > 0) {
                        pidx = i;
                        break;
                    }
                }
            }
            // Clears all keys every frame, so a held key acts again only on a repeat event.
            clearInput();

            boolean blink = Blink.on[frameCounter % Blink.on.length] | pidx != 0;
            int mst = 0 == pidx ? 2 : 0;
            synchronized (drawLock) {
                int mx = 68;
                int my = 60;
                Renderer.drawText(menuLabels[0], mx, my, blink, mst);
                my += 15;
                for (int i = 1; i < menuLabels.length; i++) {
                    int idx = i - 1;
                    int count = itemCounts[idx];
                    String lbl = menuLabels[i];
                    // Only tools 1, 3 and 4 show their count.
                    if (idx == 1 || idx == 3 || idx == 4) {
                        lbl = lbl + " (" + count + ")";
                    }
                    Renderer.drawText(lbl, mx, my,
                            Blink.on[frameCounter % Blink.on.length] | pidx != i,
                            i == pidx ? 2 : count > 0 ? 0 : 1);
                    my += 17;
                }
            }
            advanceFrame();
            sleepFrame(66L - (System.currentTimeMillis() - t));
        }
        if (pidx >= 0) {
            selectedTool = pidx - 1;
        }

        // Choosing tool 2 also queues its direction, as the fire key does.
        directionQueued = 2 == selectedTool;

        resumePlay();
    }

    /**
     * Pause menu. It loops at 66 ms until a choice is made, then acts on it after the loop.
     * Options returns to this menu, quitting needs confirmation, and soft means continue.
     */
    private void showMainMenu() {
        Renderer.setClip(0, 0, VIEW_W_PX, VIEW_H_PX);

        int mitm = 0;
        clearInput();
        while (running) {
            final long t = System.currentTimeMillis();
            if (keyBack || key53 || keyFire) {
                keyFire = false;
                key53 = false;
                keyBack = false;
                /* selected menu item */
                if (3 == mitm) {
                    showOptionsMenu();
                } else if (5 == mitm) {
                    // 0 is the first answer. It sets BoulderDashMIDlet.discardScore and stops the
                    // game without saving.
                    if (0 == runConfirmMenu()) {
                        BoulderDashMIDlet midlet_ = ((BoulderDashMIDlet) midlet);
                        BoulderDashMIDlet.discardScore = true;
                        gameThread = null;
                        running = false;
                        break;
                    }
                } else {
                    break;
                }
            } else if (keySoft) {
                mitm = 0; // continue
                break;
            } else if (keyUp || key50) {
                key50 = false;
                keyUp = false;
                mitm--;
                if (mitm < 0) {
                    mitm = MENU_ITEMS.length - 1;
                }
            } else if (keyDown || key56) {
                key56 = false;
                keyDown = false;
                mitm++;
                mitm %= MENU_ITEMS.length;
            }

            synchronized (drawLock) {
                Renderer.drawBox(37, 72, 101, 68, 0xccff66, 0);
                Renderer.drawCentered(texts.getString(0), 76, 2);
                int py = 90;
                for (int i = 0; i < MENU_ITEMS.length; i++) {
                    boolean m = Blink.on[frameCounter % Blink.on.length] | i != mitm;
                    int clr = i == mitm ? 2 : 0;
                    String lbl = MENU_ITEMS[i];
                    Renderer.drawText(lbl,
                            88 - Renderer.stringWidth(lbl) / 2,
                            py, m, clr);
                    py += 8;
                }
            }
            advanceFrame();
            sleepFrame(66L - (System.currentTimeMillis() - t));
        }
        clearInput();
        // Acts after the loop, once input has been cleared. Choice 4 saves through pause and
        // stops.
        switch (mitm) {
            case 0:
                resumePlay();
                break;
            case 1:
                giveUp();
                break;
            case 2:
                requestMapView();
                break;
            case 4: {
                BoulderDashMIDlet midlet_ = ((BoulderDashMIDlet) midlet);
                BoulderDashMIDlet.discardScore = true;
                pause();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Options menu. The settings are copied in, edited, then always written back and saved on
     * exit.
     */
    private void showOptionsMenu() {
        Renderer.setClip(0, 0, VIEW_W_PX, VIEW_H_PX);

        optionValues[0] = settings.soundEnabled;
        optionValues[1] = settings.vibrationEnabled;
        final int l = OPTIONS_ITEMS.length;
        int m = 0;

        clearInput();
        while (running) {
            final long t = System.currentTimeMillis();
            // On the last entry, fire, back, 5 or star close the menu. Soft closes it from any
            // entry.
            if ((keyBack || keyFire || key53 || keyStar) && l - 1 == m) {
                break;
            }
            if (keySoft) {
                break;
            }
            if (keyUp || key50) {
                key50 = false;
                keyUp = false;
                m--;
                if (m < 0) {
                    m = l - 1;
                }
            } else if (keyDown || key56) {
                key56 = false;
                keyDown = false;
                m++;
                m %= l;
            } else if (m < l - 1 && (keyBack || keyLeft || key52
                    || keyRight || key54
                    || keyFire || key53 || keyStar)) {
                keyStar = false;
                key53 = false;
                keyFire = false;
                key54 = false;
                keyRight = false;
                key52 = false;
                keyLeft = false;
                keyBack = false;
                /* toggle state */
                optionValues[m] = !optionValues[m];
            }

            synchronized (drawLock) {
                Renderer.drawBox(37, 72, 101, 68, 0xccff66, 0);
                Renderer.drawCentered(texts.getString(4), 76, 2);
                int py = 90;
                for (int i = 0; i < l; i++) {
                    String lbl = OPTIONS_ITEMS[i];
                    boolean mz = Blink.on[frameCounter % Blink.on.length] | i != m;
                    int clr = i == m ? 2 : 0;
                    // Adds the on or off text to toggle entries.
                    if (i < l - 1) {
                        if (optionValues[i]) {
                            lbl += texts.getString(26);
                        } else {
                            lbl += texts.getString(27);
                        }
                    }
                    py += 8;
                    Renderer.drawText(lbl,
                            88 - Renderer.stringWidth(lbl) / 2,
                            py, mz, clr);
                }
            }

            advanceFrame();
            sleepFrame(66L - (System.currentTimeMillis() - t));
        }

        // store settings
        settings.soundEnabled = optionValues[0];
        settings.vibrationEnabled = optionValues[1];
        settings.save();
        // Stops sound output once sound is switched off.
        if (!settings.soundEnabled) {
            sound.shutdown();
        }
        collectGarbage();
        clearInput();
    }

    /**
     * Two-choice confirmation. It returns the highlighted index, starting at 0, or 1 when soft is
     * pressed. Up or down switches between the two.
     */
    private int runConfirmMenu() {
        Renderer.setClip(0, 0, VIEW_W_PX, VIEW_H_PX);
        int mitm = 0;
        clearInput();
        while (running) {
            final long t = System.currentTimeMillis();
            if (keyBack || keyFire || key53 || keyStar) {
                break;
            }
            if (keySoft) {
                mitm = 1;
                break;
            }
            if (keyUp || key50 || keyDown || key56) {
                key56 = false;
                keyDown = false;
                key50 = false;
                keyUp = false;
                mitm = 1 - mitm;
            }

            synchronized (drawLock) {
                Renderer.drawBox(37, 72, 101, 68, 0xccff66, 0);
                Renderer.drawCentered(texts.getString(6) + "?", 76, 2);

                int py = 90;
                for (int i = 0; i < 2; i++) {
                    String lbl = i == 0 ? texts.getString(141) : texts.getString(142);
                    boolean m = Blink.on[frameCounter % Blink.on.length] | i != mitm;
                    int clr = i == mitm ? 2 : 0;
                    py += 8;
                    Renderer.drawText(lbl,
                            88 - Renderer.stringWidth(lbl) / 2,
                            py, m, clr);
                }
            }
            advanceFrame();
            sleepFrame(66L - (System.currentTimeMillis() - t));
        }
        clearInput();
        return mitm;
    }

    /**
     * Leaves menus and map view: clears pending requests and keys, recentres the view and restarts
     * the countdown pacing.
     */
    private void resumePlay() {
        /* leave menus and scroll view and resume play */
        menuRequested = false;
        bonusPending = false;
        mapViewRequested = false;
        mapView = false;
        updateScroll();
        collectGarbage();
        clearInput();
        frameStartTime = System.currentTimeMillis();
        lastFrameTime = 0L;
    }

    public int getScore() {
        return score;
    }

    /**
     * Uses non-short-circuit OR, so every flag is read.
     */
    private boolean anyInputPending() {
        return keyUp | keyDown | keyLeft | keyRight | keyFire | keyBack
                | keySoft | key48 | key49 | key50 | key51 | key52 | key53
                | key54 | key55 | key56 | key57 | keyStar | keyHash;
    }

    /**
     * Removes the marker store and the game store. A missing store throws, and the exception is
     * ignored.
     */
    private void deleteSaves() {
        try {
            RecordStore.deleteRecordStore("saveOK");
        } catch (Exception e) {
        }

        try {
            RecordStore.deleteRecordStore("savegame");
        } catch (Exception e) {
        }
    }

    /**
     * Writes the game to the "savegame" record store, then writes a one-byte "saveOK" store once
     * the game record is stored. It saves only while running, with a live player and no game over.
     * The record is 5 header bytes, 2304 cell bytes, 2304 state shorts and 28 trailing bytes, 6945
     * bytes in all. loadGame reads it back in the same order.
     */
    private void saveGame() {
        if (!running || gameOver || !playerAlive) {
            return;
        }

        synchronized (drawLock) {
            Renderer.drawTitle(texts.getString(21), null);
        }
        advanceFrame();

        deleteSaves();

        RecordStore rs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(6944);
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeShort((short) level);
            dos.writeBoolean(bonusMode);
            dos.writeByte(width);
            dos.writeByte(height);

            /* before the entrance ends, save the cave as play begins: the player in it, a life taken */
            int start = entering ? playerY * GRID_W + playerX : -1;
            // During the entrance, the player's cell is written as the player and a life is taken,
            // matching the state in which play would begin.
            for (int i = 0; i < cells.length; i++) {
                dos.writeByte(i == start ? TILE_ROCKFORD : cells[i]);
            }
            for (int i = 0; i < cellState.length; i++) {
                dos.writeShort(cellState[i]);
            }
            dos.writeInt(score);
            dos.writeByte((byte) (entering ? lives - 1 : lives));
            dos.writeShort((short) getTimeLeft());
            dos.writeShort((short) magicWallTime);
            dos.writeInt(tickCount);
            dos.writeByte((byte) lifeTimer);
            dos.writeShort((short) diamondsCollected);
            dos.writeBoolean(magicWallActive);
            dos.writeBoolean(exitOpen);
            dos.writeBoolean(exitReached);
            dos.writeByte((byte) exitFlashTimer);
            dos.writeInt(frameCounter);
            dos.writeByte((byte) animPhase);
            dos.writeByte((byte) itemCounts[1]);
            dos.writeByte((byte) itemCounts[3]);
            dos.writeByte((byte) itemCounts[4]);

            final byte[] record = baos.toByteArray();
            dos.close();

            rs = RecordStore.openRecordStore("savegame", true);
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();

            final byte[] record2 = {1};

            rs = RecordStore.openRecordStore("saveOK", true);
            rs.addRecord(record2, 0, record2.length);
            rs.closeRecordStore();
        } catch (Throwable t) {
            // On any failure both stores are removed, an error message is shown, and the thread
            // waits for a key.
            t.printStackTrace();
            try {
                rs.closeRecordStore();
            } catch (Throwable any) {
            }

            deleteSaves();

            Renderer.drawTitle(
                    texts.getString(139),
                    texts.getString(140));
            Renderer.drawCentered(texts.getString(23), 194, 2);
            advanceFrame();
            clearInput();
            while (!anyInputPending()) {
                Thread.yield();
            }
        }
    }

    /**
     * Restores the saved game. loadLevel runs first to load the cave's constants and reset the
     * counters, then the saved fields overwrite them in the order saveGame wrote them. Tools 0 and
     * 2 keep loadLevel's starting counts. The save is deleted afterwards, so it can be restored
     * only once.
     */
    private void loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("savegame", false);
            byte[] record = rs.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
            level = dis.readShort();
            bonusMode = dis.readBoolean();
            // The score is discarded for bonus caves and for levels above 16.
            BoulderDashMIDlet.discardScore = bonusMode | level > 16;
            loadLevel(level, bonusMode);

            width = dis.readByte();
            height = dis.readByte();

            // lastIndex must match the saved height before collectAmoebaCells scans the cells.
            lastIndex = GRID_W * (height - 1) - 1;
            for (int i = 0; i < cells.length; i++) {
                cells[i] = dis.readByte();
            }

            for (int i = 0; i < cellState.length; i++) {
                cellState[i] = dis.readShort();
            }

            score = dis.readInt();
            // Zeroing the goal makes checkLifeGoal only recompute it from the saved score, without
            // awarding a life.
            nextLifeGoal = 0;
            checkLifeGoal();
            lives = dis.readByte();
            // Written through timeUsed, so it relies on the timeLimit that loadLevel loaded.
            setTimeLeft(dis.readShort());
            magicWallTime = dis.readShort();
            tickCount = dis.readInt();
            lifeTimer = dis.readByte();
            diamondsCollected = dis.readShort();
            magicWallActive = dis.readBoolean();
            exitOpen = dis.readBoolean();
            exitReached = dis.readBoolean();
            exitFlashTimer = dis.readByte();
            frameCounter = dis.readInt();
            animPhase = dis.readByte();
            itemCounts[1] = dis.readByte();
            itemCounts[3] = dis.readByte();
            itemCounts[4] = dis.readByte();

            collectAmoebaCells();
            playerAlive = true;
            idleToggle = false;
            pushing = false;
            playerMoving = false;
            idleFacing = false;
            lastMoveCode = 0;
            selectedTool = -1;
            directionQueued = false;

            dis.close();
            rs.closeRecordStore();
            deleteSaves();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void collectGarbage() {
        Runtime.getRuntime().gc();
    }

    /**
     * Loads cave idx. Level 240 uses the secret resource, and other numbers use the resource under
     * /caves/ named by the number. It then marks all cells active, sets the amoeba limit and list,
     * and resets the per-cave counters and starting items. Errors are printed and leave whatever
     * state had been reached.
     */
    private void loadLevel(int idx, boolean isBonus) {
        try {
            String fn;
            if (idx == 240) {
                fn = "/caves/secret.bdl";
            } else {
                fn = "/caves/" + (isBonus ? "" : "") + String.valueOf(idx)
                        + "";
            }
            loadCave(fn);
            for (int i = 0; i < dirtyRows.length; i++) {
                dirtyRows[i] = -1; /* mark all cells dirty */
            }
            // For example, a 40 by 22 cave has 880 cells, giving a limit of 193.
            amoebaLimit = 22 * (width * height) / 100;
            collectAmoebaCells();
            nextLifeGoal = 0;
            tickCount = 0;
            timeUsed = 0;
            diamondsCollected = 0;
            lifeTimer = 0;
            exitReached = false;
            exitOpen = false;
            magicWallActive = false;
            /* starting items */
            for (int i = 0; i < 5; i++) {
                itemCounts[i] = i != 0 && i != 2 ? 0 : 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getTimeLeft() {
        return timeLimit - timeUsed;
    }

    private void setTimeLeft(int left) {
        timeUsed = timeLimit - left;
    }

    /**
     * The first call after nextLifeGoal is zeroed only sets the goal. Later calls award a life if
     * the score has reached it.
     */
    private void checkLifeGoal() {
        if (0 == nextLifeGoal) {
            resetLifeGoal();
        } else {
            awardLife();
            resetLifeGoal();
        }
    }

    private void resetLifeGoal() {
        // The next multiple of 200 strictly above the score: 450 gives 600, and 400 also gives
        // 600.
        nextLifeGoal = 200 + score / 200 * 200;
    }

    /**
     * When the score is at or past the goal, adds a life and 24 blink frames, or 200 points when
     * already at 9 lives. The goal then moves past the new score.
     */
    private void awardLife() {
        if (score < nextLifeGoal) {
            return;
        }
        if (lives < 9) {
            lives++;
            lifeTimer = 24;
        } else {
            score += 200;
        }
        resetLifeGoal();
    }

    /**
     * Rebuilds the list of tile 22 cells between the top row and lastIndex, and starts growth at a
     * random one.
     */
    private void collectAmoebaCells() {
        amoebaCount = 0;
        for (int i = GRID_W + 1; i < lastIndex; i++) {
            if (22 == cells[i]) {
                amoebaCells[amoebaCount++] = (short) i;
            }
        }
        if (amoebaCount > 0) {
            amoebaIndex = Math.abs(random.nextInt() % amoebaCount);
        } else {
            amoebaIndex = 0;
        }
    }

    /**
     * One simulation step. When updateTime is set, time and the tile 26 timer advance every 8
     * steps. Cells flagged in dirtyRows are then scanned in index order, top to bottom and left to
     * right, each handled at most once. growAmoeba runs last.
     */
    private void updateBoulders(boolean updateTime) {
        if (updateTime) {
            tickCount++;
            if (0 == (tickCount & 7)) {
                /* count once per 8 ticks */
                timeUsed++;
                if (timeUsed > timeLimit) {
                    timeUsed = timeLimit;
                }

                if (magicWallActive) {
                    magicWallTime--;
                    if (magicWallTime <= 0) {
                        magicWallActive = false;
                    }
                }
            }
        }

        /* clear moved and updated flags */
        for (int i = GRID_W + 1; i < lastIndex; i++) {
            // Clears the moved and updated bits, so this pass can set them again.
            cellState[i] &= ~0x110;
        }

        pendingSound = false;
        short rm = 0;
        // 48 is a multiple of 16, so the scan starts on a block boundary and rm is loaded before
        // its first use. A zero block skips 16 cells at once.
        for (int i = GRID_W; i < lastIndex; i++) {
            if (0 == (i & 0xf)) {
                /* skip clean blocks of 16 cells */
                rm = dirtyRows[i >> 4];
                if (0 == rm) {
                    i += 15;
                    continue;
                }
            }

            if (0 == (rm & bitMasks[i & 0xf])) {
                continue;
            }
            short prev = cellState[i];
            // Cells moved into place earlier in this pass already carry the updated bit from
            // moveCell, so they are skipped.
            if (0 != (prev & STATE_UPDATED)) {
                continue;
            }
            short state = (short) (prev | STATE_UPDATED);
            int dp = state & 0xf;
            byte t = cells[i];
            switch (t) {
                // These tiles never act on their own. They leave the active set until a change
                // next to them marks them again.
                case 0:
                case 2:
                case 8:
                case TILE_START:
                case 22:
                case 26:
                case TILE_EXIT:
                case TILE_ROCKFORD:
                    clearActive(i);
                    break;
                case 1:
                case TILE_DIAMOND: {
                    // A pushed object keeps moving one cell per step in its stored direction until
                    // blocked. When blocked it loses the push and direction bits. Tile 4 in its
                    // way explodes with state 80 (0x40 | 0x10); tiles 13 and 30 explode with 16.
                    if (0 != (state & 0x200)) {
                        /* pushed sideways */
                        int side;
                        if (DIR_LEFT == dp) {
                            side = i - 1;
                        } else {
                            side = i + 1;
                        }
                        byte sc = cells[side];
                        if (0 != sc) {
                            cellState[i] = (short) ((state & ~0x200 & ~0xf) | STATE_UPDATED);
                            switch (sc) {
                                case 4:
                                    explodeArea(side, (short) 80);
                                    continue;
                                case 13:
                                case 30:
                                    explodeArea(side, (short) 16);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        moveCell(i, side);
                        break;
                    }
                    // A resting object on tile 1, a diamond, tile 2 or tile 30 that is not itself
                    // falling rolls left if both left and lower-left are empty, otherwise right
                    // under the same test. If neither side is free, it stops and goes inactive.
                    // The falling bit is set before moving, so moveCell carries it along.
                    int below = i + GRID_W;
                    byte cc = cells[below];
                    short bs = cellState[below];
                    if (0 == (state & 0x20)) {
                        if (cc != 0) {
                            if (0 == (bs & 0x20) && (cc == 1 || cc == TILE_DIAMOND || cc == 2 || cc == 30)) {
                                /* roll off to the left or right */
                                if (0 == cells[i - 1] && 0 == cells[below - 1]) {
                                    cellState[i] |= 0x20;
                                    moveCell(i, i - 1);
                                    break;
                                }
                                if (0 == cells[i + 1] && 0 == cells[below + 1]) {
                                    cellState[i] |= 0x20;
                                    moveCell(i, i + 1);
                                    break;
                                }
                                clearActive(i);
                                break;
                            }
                            cellState[i] = STATE_UPDATED;
                            clearActive(i);
                            break;
                        }
                        // Nothing below: the object starts falling and moves down in this same
                        // step.
                        state |= 0x20;
                        cellState[i] = state;
                    }
                    if (0 != (state & 0x20)) {
                        if (cc == 0) {
                            moveCell(i, below);
                            break;
                        }
                        // Landing on a round tile rolls the object off left or right when free,
                        // otherwise it stops, and the landing sound plays (10 for tile 1, 9 for a
                        // diamond). Rolling clears the falling bit.
                        if (0 == (bs & 0x20) && (cc == 1 || cc == TILE_DIAMOND || cc == 2)) {
                            if (0 == cells[i - 1] && 0 == cells[below - 1]) {
                                cellState[i] = STATE_UPDATED;
                                moveCell(i, i - 1);
                            } else if (0 == cells[i + 1] && 0 == cells[below + 1]) {
                                cellState[i] = STATE_UPDATED;
                                moveCell(i, i + 1);
                            } else {
                                cellState[i] = STATE_UPDATED;
                                clearActive(i);
                            }
                            sound.queue(1 == t ? 10 : 9);
                            break;
                        }
                        // Falling onto tile 26: if the wall's time has run out, it swallows the
                        // object. Otherwise it activates once; if the cell below the wall is
                        // empty, the object passes through changed (tile 1 to diamond, diamond to
                        // tile 1), else it vanishes.
                        if (cc == 26) {
                            /* fall through the converting wall */
                            int below2 = below + GRID_W;
                            byte b2 = cells[below2];
                            if (!magicWallActive) {
                                if (magicWallTime <= 0) {
                                    cells[i] = 0;
                                    cellState[i] = STATE_UPDATED;
                                    break;
                                }
                                magicWallActive = true;
                                sound.queue(6);
                            }
                            if (magicWallActive) {
                                if (0 == b2) {
                                    if (1 == t) {
                                        t = TILE_DIAMOND;
                                    } else if (TILE_DIAMOND == t) {
                                        t = 1;
                                    }
                                    setCell(i, t);
                                    moveCell(i, below2);
                                    break;
                                }
                                cells[i] = 0;
                                cellState[i] = STATE_UPDATED;
                            }
                            break;
                        }
                        // Any other landing stops the object. Tile 4 below explodes leaving
                        // diamonds, and 13 and 30 explode plainly. The player explodes unless
                        // moving down with a side key held; in that case the object stays falling
                        // (state 48, 0x20 | 0x10) and active.
                        cellState[i] = STATE_UPDATED;
                        clearActive(i);
                        switch (cc) {
                            case 4:
                                explodeArea(below, (short) 80);
                                continue;
                            case 13:
                            case 30:
                                break;
                            case TILE_ROCKFORD:
                                if (movingDown && sideKeyHeld) {
                                    cellState[i] = 48;
                                    markActive(i);
                                    continue;
                                }
                                break;
                            default:
                                sound.queue(1 == t ? 10 : 9);
                                continue;
                        }
                        explodeArea(below, (short) 16);
                    }
                    break;
                }
                // Tiles 4 and 13 move along walls. Next to tile 22 or the player they explode: 13
                // with state 16, and 4 with 80 so diamonds remain. Otherwise 13 tries the
                // direction one below its own and 4 the one above, wrapping between 1 and 4, then
                // tries straight ahead, else turns in place the other way. For example, tile 4
                // facing right (2) tries down (3), then right, else faces up (1).
                case 4:
                case 13: {
                    byte up = cells[i - GRID_W];
                    byte left = cells[i - 1];
                    byte right = cells[i + 1];
                    byte down = cells[i + GRID_W];
                    if (up != 22 && left != 22 && right != 22 && down != 22
                            && up != TILE_ROCKFORD && left != TILE_ROCKFORD
                            && right != TILE_ROCKFORD && down != TILE_ROCKFORD) {
                        /* try to turn, else move forward, else rotate */
                        int nd;
                        if (13 == t) {
                            nd = dp - 1;
                            if (nd < 1) {
                                nd = 4;
                            }
                        } else {
                            nd = dp + 1;
                            if (nd > 4) {
                                nd = 1;
                            }
                        }
                        int turnCell = i + offsets[nd];
                        if (isEmptyCell(turnCell)) {
                            cellState[i] = (short) (nd | STATE_UPDATED);
                            moveCell(i, turnCell);
                            break;
                        }
                        int ahead = i + offsets[dp];
                        if (isEmptyCell(ahead)) {
                            moveCell(i, ahead);
                            break;
                        }
                        if (13 == t) {
                            dp &= 3;
                            dp++;
                        } else if (--dp < 1) {
                            dp = 4;
                        }
                        cellState[i] = (short) (dp | STATE_UPDATED);
                        break;
                    }
                    if (13 == t) {
                        explodeArea(i, (short) 16);
                        break;
                    }
                    explodeArea(i, (short) 80);
                    break;
                }
                // Explosion stages 9 to 11 advance one code per step. With 0x80 set (from tile
                // 30), the cell instead explodes its own 3x3 area, passing the state on without
                // that bit.
                case 9:
                case 10:
                case 11:
                    /* explosion stages */
                    if (0 == (state & 0x80)) {
                        cells[i]++;
                        break;
                    }
                    explodeArea(i, (short) (state & ~0x80 | STATE_UPDATED));
                    break;
                // Last stage: with 0x40 set (from tile 4) the cell becomes a diamond, otherwise it
                // becomes empty. Its neighbours are woken either way.
                case 12:
                    /* end of explosion */
                    if (state != (state & ~0x40)) {
                        setCell(i, (byte) TILE_DIAMOND);
                    } else {
                        cells[i] = 0;
                    }
                    cellState[i] = STATE_UPDATED;
                    markNeighbours(i);
                    break;
                // Tile 30 moves like tile 1 when pushed or falling, and rolls off round tiles
                // while resting. Unlike tile 1, it explodes itself when a push is blocked or when
                // a fall lands on anything.
                case 30: {
                    if (0 != (state & 0x200)) {
                        int side;
                        if (DIR_LEFT == dp) {
                            side = i - 1;
                        } else {
                            side = i + 1;
                        }
                        if (0 != cells[side]) {
                            explodeArea(i, (short) 16);
                            break;
                        }
                        moveCell(i, side);
                        break;
                    }
                    int below = i + GRID_W;
                    byte cc = cells[below];
                    short bs = cellState[below];
                    boolean falling = 0 != (state & 0x20);
                    if (!falling) {
                        if (cc == 0) {
                            falling = true;
                            cellState[i] = (short) (state | 0x20);
                        } else if (0 == (bs & 0x20) && (cc == 1 || cc == TILE_DIAMOND || cc == 2 || cc == 30)) {
                            if (0 == cells[i - 1] && 0 == cells[below - 1]) {
                                cellState[i] |= 0x20;
                                moveCell(i, i - 1);
                                break;
                            }
                            if (0 == cells[i + 1] && 0 == cells[below + 1]) {
                                cellState[i] |= 0x20;
                                moveCell(i, i + 1);
                                break;
                            }
                            clearActive(i);
                            break;
                        }
                    }
                    if (falling) {
                        if (cc == 0) {
                            moveCell(i, below);
                            break;
                        }
                        explodeArea(i, (short) 16);
                    }
                    break;
                }
                // Tiles 31 to 33 fall straight down and stop on anything, without ever rolling.
                case 31:
                case 32:
                case 33: {
                    /* items fall down */
                    int below = i + GRID_W;
                    byte cb = cells[below];
                    boolean falling = 0 != (state & 0x20);
                    if (!falling) {
                        if (cb == 0) {
                            falling = true;
                            cellState[i] = (short) (state | 0x20);
                        } else {
                            clearActive(i);
                        }
                    }
                    if (falling) {
                        if (cb == 0) {
                            moveCell(i, below);
                            break;
                        }
                        cellState[i] = STATE_UPDATED;
                        clearActive(i);
                    }
                    break;
                }
                // Tile 37 grows into empty cells to its left and right each step. It goes inactive
                // only when both neighbours are 37. The new right cell is marked updated so it
                // does not grow again later in this pass; the left one has already been passed.
                case 37: {
                    /* horizontally growing wall */
                    int left = i - 1;
                    byte lc = cells[left];
                    int right = i + 1;
                    byte rc = cells[right];
                    if (37 == lc && lc == rc) {
                        clearActive(i);
                        break;
                    }
                    if (lc == 0) {
                        setCell(left, (byte) 37);
                    }
                    if (rc == 0) {
                        setCell(right, (byte) 37);
                        cellState[right] |= STATE_UPDATED;
                    }
                    break;
                }
                // Tile 39 grows up and down in the same way. The lower new cell is marked updated
                // because the scan reaches it later.
                case 39: {
                    /* vertically growing wall */
                    int up = i - GRID_W;
                    byte uc = cells[up];
                    int down = i + GRID_W;
                    byte dc = cells[down];
                    if (39 == uc && uc == dc) {
                        clearActive(i);
                        break;
                    }
                    if (uc == 0) {
                        setCell(up, (byte) 39);
                    }
                    if (dc == 0) {
                        setCell(down, (byte) 39);
                        cellState[down] |= STATE_UPDATED;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        growAmoeba();
    }

    /**
     * Grows the amoeba by at most one cell per step. When it can no longer grow, every cell
     * becomes a diamond, or tile 1 if it reached amoebaLimit, and the amoeba count drops to 0.
     */
    private void growAmoeba() {
        if (0 == amoebaCount) {
            return;
        }

        if (amoebaDirty) {
            collectAmoebaCells();
        }
        if (!amoebaCanGrow()) {
            /* growth ended: turn into diamonds, or boulders when too large */
            int tile = TILE_DIAMOND;
            if (amoebaCount >= amoebaLimit) {
                tile = 1;
            }
            for (int i = 0; i < amoebaCount; i++) {
                setCell(amoebaCells[i], (byte) tile);
            }
            amoebaCount = 0;
            return;
        }

        int rnd = Math.abs(random.nextInt());
        // Growth chance per step is 4 in 128 before amoebaSlowTime and 6 in 8 after.
        if (timeUsed < amoebaSlowTime && (rnd & 0x7f) < 4
                || timeUsed >= amoebaSlowTime && (rnd & 7) < 6) {
            // Steps round-robin to the next cell and tries its four directions. Since
            // amoebaCanGrow found a free neighbour, some cell eventually succeeds.
            do {
                if (!running) {
                    return;
                }
                amoebaIndex++;
                if (amoebaIndex >= amoebaCount) {
                    amoebaIndex = 0;
                }
            } while (!tryGrowAmoeba() && !tryGrowAmoeba()
                    && !tryGrowAmoeba() && !tryGrowAmoeba());
        }
    }

    /**
     * Grows into the neighbour in the next direction, cycling 1 to 4 across calls. Only empty
     * cells and tile 8 can be taken.
     */
    private boolean tryGrowAmoeba() {
        amoebaDirection &= 3;
        amoebaDirection++;
        int cc = amoebaCells[amoebaIndex] + offsets[amoebaDirection];
        byte dp = cells[cc];
        if (0 != dp && 8 != dp) {
            return false;
        }
        amoebaCells[amoebaCount++] = (short) cc;
        setCell(cc, (byte) 22);
        return true;
    }

    /**
     * Returns false at the size limit. Otherwise it walks the list for a cell with an empty or
     * tile 8 neighbour and leaves amoebaIndex on that cell.
     */
    private boolean amoebaCanGrow() {
        if (amoebaCount >= amoebaLimit) {
            return false;
        }

        for (int i = 0; i < amoebaCount; i++) {
            amoebaIndex++;
            if (amoebaIndex >= amoebaCount) {
                amoebaIndex = 0;
            }
            short c = amoebaCells[amoebaIndex];

            for (int j = 1; j <= 4; j++) {
                byte dp = cells[c + offsets[j]];
                if (0 == dp || 8 == dp) {
                    // free neighbour found: continue spawning
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isEmptyCell(int index) {
        if (0 == cells[index]) {
            return true;
        }
        return false;
    }

    /**
     * The player may enter empty cells, tile 8, diamonds, tiles 31 to 33, and the exit once it is
     * open.
     */
    private boolean isPassable(int index) {
        byte dp = cells[index];
        if (0 != dp && 8 != dp && TILE_DIAMOND != dp
                && 31 != dp && 32 != dp && 33 != dp
                && (TILE_EXIT != dp || !exitOpen)) {
            return false;
        }
        return true;
    }

    /**
     * Turns one cell into the first explosion stage, except TILE_START and the exit. Tile 22 makes
     * the amoeba list stale, tile 30 adds 0x80 so it explodes again, and tile 4 adds 0x40 so it
     * leaves a diamond.
     */
    private void igniteCell(int i, short state) {
        byte p1 = cells[i];
        if (TILE_START != p1 && TILE_EXIT != p1) {
            if (22 == p1) {
                amoebaDirty = true;
            } else if (30 == p1) {
                state |= 0x80;
            } else if (4 == p1) {
                state |= 0x40;
            }

            cells[i] = 9;
            cellState[i] = state;
            markNeighbours(i);
        }
    }

    /**
     * Explodes the 3x3 area around center: top row, middle row, then bottom row. The centre is set
     * directly, so it gets no 0x40 or 0x80 bit of its own, and it plays the death sound if it held
     * the player. Rows at or past lastIndex are skipped.
     */
    private void explodeArea(int center, short state) {
        pendingSound = true;
        sound.queue(7);

        int i = center - GRID_W - 1;
        igniteCell(i, state);
        i++;
        igniteCell(i, state);
        i++;
        igniteCell(i, state);
        if (center >= lastIndex) {
            return;
        }

        igniteCell(center - 1, state);
        byte p1 = cells[center];
        if (TILE_START != p1 && TILE_EXIT != p1) {
            if (22 == p1) {
                amoebaDirty = true;
            } else if (TILE_ROCKFORD == p1) {
                sound.queue(2);
            }

            cells[center] = 9;
            cellState[center] = state;
            markActive(center);
        }
        igniteCell(center + 1, state);

        int j = center + GRID_W - 1;
        if (j >= lastIndex) {
            return;
        }
        igniteCell(j, state);
        j++;
        igniteCell(j, state);
        j++;
        igniteCell(j, state);
    }

    /**
     * Pushes tile 1 or 30 from 'from' to an empty 'to'. This happens only on odd tickCount and
     * only when the object is neither falling nor moved this step, so a push succeeds at most
     * every other simulation frame.
     */
    private boolean tryDropStone(int from, int to) {
        if (0 == (tickCount & 1)) {
            return false;
        }
        if (0 != cells[to]) {
            return false;
        }
        byte p1 = cells[from];
        if (1 != p1 && 30 != p1) {
            return false;
        }
        short s = cellState[from];
        if (0 == (s & 0x20) && 0 == (s & 0x100)) {
            /* stone may be pushed */
            moveCell(from, to);
            sound.queue(13);
            return true;
        }
        return false;
    }

    /**
     * Takes a diamond, tile 8 or tiles 31 to 33 from an adjacent cell without stepping in, or
     * enters the exit if it is open. A falling item cannot be taken, and the exit tile stays in
     * place.
     */
    private boolean tryCollect(int dest) {
        byte p1 = cells[dest];
        if (TILE_DIAMOND != p1 && 8 != p1
                && 31 != p1 && 32 != p1 && 33 != p1
                && (TILE_EXIT != p1 || !exitOpen)) {
            return false;
        }
        if (0 != (cellState[dest] & 0x20)) {
            return false;
        }

        if (TILE_EXIT != p1) {
            cells[dest] = 0;
        }

        markNeighbours(dest);
        if (TILE_DIAMOND == p1) {
            onGemCollected();
        } else if (31 == p1) {
            itemCounts[1]++;
        } else if (32 == p1) {
            itemCounts[3]++;
        } else if (33 == p1) {
            itemCounts[4]++;
        } else if (TILE_EXIT == p1 && exitOpen) {
            exitReached = true;
            sound.queue(3);
        }
        return true;
    }

    /**
     * Starts a slide: sets the push bit and the direction toward 'to', then moves one cell.
     * updateBoulders continues the slide every step until it is blocked. A falling object or an
     * occupied target refuses the slide.
     */
    private boolean startSlide(int from, int to) {
        if (0 != cells[to]) {
            return false;
        }

        byte p1 = cells[from];
        if (1 != p1 && 30 != p1) {
            return false;
        }

        short s = cellState[from];
        if (0 != (s & 0x20)) {
            /* already falling */
            return false;
        }

        /* make boulder slide in player's direction */
        short pushed = (short) ((s | 0x200) & ~0xf);
        if (from < to) {
            pushed = (short) (pushed | DIR_RIGHT);
        } else {
            pushed = (short) (pushed | DIR_LEFT);
        }
        cellState[from] = pushed;
        moveCell(from, to);
        sound.queue(10);
        return true;
    }

    /**
     * Explodes a single tile 1 with plain state, so it ends as an empty cell, and uses one tool 3
     * item.
     */
    private boolean tryCollectBonusA(int dest) {
        if (1 != cells[dest]) {
            return false;
        }
        igniteCell(dest, (short) 16);
        itemCounts[3]--;
        return true;
    }

    /**
     * Places tile 30 in an empty cell as a resting, active object that may start falling on the
     * next step, and uses one tool 1 item.
     */
    private boolean tryPlaceMarker(int dest) {
        if (0 != cells[dest]) {
            return false;
        }

        cells[dest] = 30;
        cellState[dest] = 0;
        markActive(dest);
        itemCounts[1]--;
        return true;
    }

    /**
     * Turns the cave a quarter turn into the swap buffers, then swaps the buffers. Width and
     * height swap, each direction code turns with the cave, falling bits are cleared, all cells
     * become active and the amoeba list is rebuilt. It uses one tool 4 item. For example, turning
     * a 40 by 22 cave clockwise takes the new top-left cell from row 21, column 0 of the old cave.
     */
    public void rotateLevel(boolean clockwise) {
        int rh1 = height;
        int rw1 = width;
        byte[] src = this.cells;
        byte[] dst = this.cellsSwap;
        short[] srcState = cellState;
        short[] dstState = this.stateSwap;

        int l2 = dst.length;
        // Cells outside the new extent hold TILE_START.
        for (int c = 0; c < l2; c++) {
            dst[c] = TILE_START;
            dstState[c] = 0;
        }

        for (int y = 0; y < rw1; y++) {
            int dstIdx = y * GRID_W;
            for (int x = 0; x < rh1; x++) {
                byte ct;
                short st;
                int dp;
                if (clockwise) {
                    int srcIdx = (rh1 - x - 1) * GRID_W + y;
                    ct = src[srcIdx];
                    st = srcState[srcIdx];
                    dp = st & 0xf;
                    if (0 != dp) {
                        dp &= 3;
                        dp++;
                    }
                } else {
                    int srcIdx = x * GRID_W + rw1 - y - 1;
                    ct = src[srcIdx];
                    st = srcState[srcIdx];
                    dp = st & 0xf;
                    if (0 != dp && --dp < 1) {
                        dp = 4;
                    }
                }
                // Keeps every flag except the falling bit and the old direction.
                short ns = (short) ((st & ~0x20 & ~0xf) | dp);
                dst[dstIdx] = ct;
                dstState[dstIdx] = ns;
                dstIdx++;
            }
        }

        width = rh1;
        height = rw1;

        lastIndex = GRID_W * (height - 1) - 1;
        this.cells = dst;
        this.cellsSwap = src;
        cellState = dstState;
        this.stateSwap = srcState;

        // mark all dirty
        amoebaDirty = true;
        for (int i = 0; i < dirtyRows.length; i++) {
            dirtyRows[i] = -1;
        }

        itemCounts[4]--;
    }

    /**
     * Collect one diamond and handle side effects.
     */
    private void onGemCollected() {
        // Diamonds up to diamondsNeeded earn diamondValue, and later ones earn extraDiamondValue.
        // For example, with 10 needed, the tenth earns diamondValue and opens the exit, and the
        // eleventh earns extraDiamondValue.
        if (diamondsCollected < diamondsNeeded) {
            score += diamondValue;
        } else {
            score += extraDiamondValue;
        }

        diamondsCollected++;
        if (diamondsCollected == diamondsNeeded) {
            /* open exit */
            exitOpen = true;
            exitFlashTimer = 4;
            sound.queue(4);
        } else {
            sound.queue(8);
        }

        awardLife();
    }

    /**
     * Moves a cell's contents. The new state keeps the source flags, sets the moved and updated
     * bits, and stores the direction taken from the index difference. When the player moves,
     * whatever it enters is collected first. Both ends wake their 3x3 neighbourhoods.
     */
    private void moveCell(int from, int to) {
        short state = (short) ((0x110 | cellState[from]) & ~0xf);
        if (to == from - 1) {
            state |= DIR_LEFT;
        } else if (to == from + 1) {
            state |= DIR_RIGHT;
        } else if (to < from) {
            state |= DIR_UP;
        } else if (to > from) {
            state |= DIR_DOWN;
        }

        if (TILE_ROCKFORD == cells[from]) {
            switch (cells[to]) {
                case TILE_DIAMOND:
                    onGemCollected();
                    break;
                case 31:
                    itemCounts[1]++;
                    break;
                case 32:
                    itemCounts[3]++;
                    break;
                case 33:
                    itemCounts[4]++;
                    break;
                case TILE_EXIT:
                    exitReached = true;
                    sound.queue(3);
                    break;
                default:
                    break;
            }
        }

        /* copy cell to destination */
        cells[to] = cells[from];
        cellState[to] = state;
        markNeighbours(to);

        /* clear source */
        cells[from] = 0;
        cellState[from] = STATE_UPDATED;
        markNeighbours(from);
    }

    /**
     * Called once per drawn board. It counts the blink and flash timers down, vibrates once for
     * explosions in this step, and plays queued sounds.
     */
    private void tickTimers() {
        if (0 < lifeTimer) {
            lifeTimer--;
        }

        if (0 < exitFlashTimer) {
            exitFlashTimer--;
        }

        if (pendingSound) { /* explosion requested vibration */
            pendingSound = false;
            vibrate(50, 100L);
        }

        sound.playPending();
    }

    /* cells dirty flags */
    private void clearActive(int cellIndex) {
        // Cell n lives in block n >> 4 at bit n & 15. For example, cell 100 is bit 4 of block 6.
        dirtyRows[cellIndex >> 4] &= ~bitMasks[cellIndex & 0xf];
    }

    private void markActive(int cellIndex) {
        dirtyRows[cellIndex >> 4] |= bitMasks[cellIndex & 0xf];
    }

    /**
     * For example, cell 100 marks 99, 100 and 101, then 51 to 53, then 147 to 149. After the first
     * three marks n is c + 1, so subtracting 50 reaches c - 49 and adding 94 reaches c + 47.
     */
    private void markNeighbours(int cellIndex) {
        /* mark rectangle of 3x3 cells dirty */
        int n = cellIndex - 1;
        dirtyRows[n >> 4] |= bitMasks[n & 0xf];
        n++;
        dirtyRows[n >> 4] |= bitMasks[n & 0xf];
        n++;
        dirtyRows[n >> 4] |= bitMasks[n & 0xf];
        n -= 50;
        dirtyRows[n >> 4] |= bitMasks[n & 0xf];
        n++;
        dirtyRows[n >> 4] |= bitMasks[n & 0xf];
        n++;
        dirtyRows[n >> 4] |= bitMasks[n & 0xf];
        n += 94;
        dirtyRows[n >> 4] |= bitMasks[n & 0xf];
        n++;
        dirtyRows[n >> 4] |= bitMasks[n & 0xf];
        n++;
        dirtyRows[n >> 4] |= bitMasks[n & 0xf];
    }

    /**
     * Marks only the cell itself as active.
     */
    private void setCell(int index, byte type) {
        cells[index] = type;
        markActive(index);
    }

    /**
     * One 8-bit pseudo-random step over rngLow and rngHigh, built from shifted copies and
     * add-with-carry. The same seed always gives the same sequence, so generated caves repeat
     * exactly.
     */
    private void stepRandom() {
        int v1 = rngLow << 7 & 0xFF;
        int v2 = (rngHigh & 0xFF) >> 1 & 0xFF;
        int sum = (rngHigh << 7 & 0xFF) + (rngHigh & 0xFF);
        int low = (sum & 0xFF) + ((sum & 0xFF00) != 0 ? 1 : 0) + 19;
        rngHigh = (byte) (low & 0xFF);
        int high = (rngLow & 0xFF) + ((low & 0xFF00) != 0 ? 1 : 0) + v1;
        rngLow = (byte) ((high & 0xFF) + ((high & 0xFF00) != 0 ? 1 : 0) + v2 & 0xFF);
    }

    /**
     * Fills generatedCells. Each cell starts as fillCell; then, for each of the four thresholds in
     * order, a random byte below it picks that candidate, so the last matching one wins. For
     * example, with thresholds 10 and 50, byte 30 picks the second candidate, and byte 5 also ends
     * on the second. The outer rows and columns become tile 2.
     */
    private void generateCells() {
        rngLow = 0;
        rngHigh = (byte) seed;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * GRID_W + x;
                byte tile = fillCell;
                stepRandom();
                int rnd = rngLow & 0xFF;
                for (int p = 0; p < 4; p++) {
                    if (rnd < randomThresholds[p]) {
                        tile = randomCells[p];
                    }
                }
                generatedCells[i] = tile;
            }
        }

        /* border walls */
        for (int x = 0; x < width; x++) {
            generatedCells[x] = 2;
            generatedCells[(height - 1) * GRID_W + x] = 2;
        }
        for (int y = 0; y < height; y++) {
            generatedCells[y * GRID_W] = 2;
            generatedCells[y * GRID_W + width - 1] = 2;
        }
    }

    /**
     * Reads a cave resource: version, width and height bytes, then width * height cell bytes by
     * rows, six shorts, and for versions above 1 the generation inputs. Cells are decoded in
     * place, and cells given as -1 stay -1. After generateCells, only those -1 cells are filled
     * from the generated pattern.
     */
    private void loadCave(String resName) throws IOException {
        /* clear data */
        for (int i = 0; i < cells.length; i++) {
            cells[i] = 0;
            cellState[i] = 0;
        }
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resName));
        byte version = dis.readByte();
        byte levelWidth = dis.readByte();
        byte levelHeight = dis.readByte();

        for (int y = 0; y < levelHeight; y++) {
            for (int x = 0; x < levelWidth; x++) {
                cells[y * GRID_W + x] = dis.readByte();
            }
        }
        short timeLimit = dis.readShort();
        short diamondsNeeded = dis.readShort();
        short diamondValue = dis.readShort();
        short extraDiamondValue = dis.readShort();
        short magicWallTime = dis.readShort();
        short amoebaSlowTime = dis.readShort();

        if (version > 1) {
            fillCell = (byte) (dis.readByte() & 0xFF);
            seed = dis.readByte() & 0xFF;
            for (int i = 0; i < 4; i++) {
                randomCells[i] = (byte) (dis.readByte() & 0xFF);
            }
            for (int i = 0; i < 4; i++) {
                randomThresholds[i] = dis.readByte() & 0xFF;
            }
        } else {
            fillCell = 0;
            seed = 0;
            for (int i = 0; i < 4; i++) {
                randomCells[i] = 0;
            }
            for (int i = 0; i < 4; i++) {
                randomThresholds[i] = 0;
            }
        }

        dis.close();

        // The dimensions are set before generateCells, which reads them.
        width = levelWidth;
        height = levelHeight;
        lastIndex = GRID_W * (height - 1) - 1;
        this.timeLimit = timeLimit;
        this.diamondsNeeded = diamondsNeeded;
        this.diamondValue = diamondValue;
        this.extraDiamondValue = extraDiamondValue;
        this.magicWallTime = magicWallTime;
        this.amoebaSlowTime = amoebaSlowTime;

        for (int y = 0; y < levelHeight; y++) {
            for (int x = 0; x < levelWidth; x++) {
                int idx = y * GRID_W + x;
                decodeCell(cells[idx], idx, false);
            }
        }

        generateCells();

        /* fill undefined cells from the generated pattern */
        for (int y = 0; y < levelHeight; y++) {
            for (int x = 0; x < levelWidth; x++) {
                int idx = y * GRID_W + x;
                decodeCell(generatedCells[idx], idx, true);
            }
        }
    }

    /**
     * In the fill pass, only cells still at -1 change. The value -1 stays undefined, and other
     * values go through the tables, which cover only 0 to 42.
     */
    private void decodeCell(byte value, int index, boolean fillEmpty) {
        short offs = 0;
        if (fillEmpty && cells[index] != -1) {
            return;
        }
        byte idx;
        if (value == -1) {
            idx = -1;
        } else {
            idx = glyphMap[emptyBytesA[value]];
            offs = (short) cellFlagValues[value];
        }

        cells[index] = idx;
        cellState[index] = offs;
    }

    /**
     * Does nothing when vibration is off. An IllegalStateException from DeviceControl is ignored.
     */
    private void vibrate(int duration, long period) {
        if (!settings.vibrationEnabled) {
            return;
        }

        try {
            DeviceControl.startVibra(duration, period);
        } catch (IllegalStateException e) {
        }
    }
}
