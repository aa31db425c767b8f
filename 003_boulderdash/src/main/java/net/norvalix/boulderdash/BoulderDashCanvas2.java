/*
 * Runs a cave game on a full-screen canvas. startGame stores the display, settings and starting
 * cave, then startThread starts run on its own thread. Each pass of run plays one cave: a title,
 * an optional hint screen, a scripted intro replay, then 66 ms gameplay frames until the exit is
 * reached or a life is lost. The cave is a 48-column byte grid with a parallel short array of
 * per-cell flags; stepSimulation visits only cells whose bit is set in dirtyMask, and moveCell,
 * setCell and the explosion helpers set those bits again. The UI thread only writes volatile key
 * flags, and every drawing block takes screenLock.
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
 * The game thread in run owns almost all state. The UI thread only touches the key flags through
 * the key callbacks and hidden through hideNotify, and paint takes screenLock like every drawing
 * block of the game thread.
 */
public final class BoulderDashCanvas2 extends FullCanvas implements Lifecycle, Runnable {

    /**
     * Declared before the static arrays below, which call it while the class initializes, so it is
     * already set when they are built.
     */
    private static Strings strings = Strings.getInstance();

    /**
     * Pause menu entries. pauseMenu's final switch acts on the selected index 0..5, so this order
     * fixes which row resumes, loses a life, opens the map view, shows options, saves and leaves,
     * or asks to quit.
     */
    private static final String[] menuItems = {
        strings.getString(1), strings.getString(2), strings.getString(3), strings.getString(4), strings.getString(5), strings.getString(6)
    };
    /**
     * Options rows: the first two toggle optionStates[0] (sound) and optionStates[1] (vibration),
     * and the last row only leaves the menu.
     */
    private static final String[] optionLabels = {
        strings.getString(24), strings.getString(25), strings.getString(19)
    };

    /**
     * Hint text for the ten bonus caves, four lines each, read as levelHints[level - 1]. run ends
     * the bonus set before cave 11, so the index stays within the ten rows.
     */
    private static final String[][] levelHints = {
        {
            strings.getString(82), strings.getString(83), strings.getString(84), strings.getString(85)
        },
        {
            strings.getString(86), strings.getString(87), strings.getString(88), strings.getString(89)
        },
        {
            strings.getString(90), strings.getString(91), strings.getString(92), strings.getString(93)
        },
        {
            strings.getString(94), strings.getString(95), strings.getString(96), strings.getString(97)
        },
        {
            strings.getString(98), strings.getString(99), strings.getString(100), strings.getString(101)
        },
        {
            strings.getString(102), strings.getString(103), strings.getString(104), strings.getString(105)
        },
        {
            strings.getString(106), strings.getString(107), strings.getString(108), strings.getString(109)
        },
        {
            strings.getString(110), strings.getString(111), strings.getString(112), strings.getString(113)
        },
        {
            strings.getString(114), strings.getString(115), strings.getString(116), strings.getString(117)
        },
        {
            strings.getString(118), strings.getString(119), strings.getString(120), strings.getString(121)
        }
    };

    // Intro replay data
    private final byte[] replayKeys = {
        17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 9, 10, 11, 12, 42
    };

    // Animation frame tables
    private final byte[] animPhases = {0, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Two tiles that alternate while the exit is open, switching every second frame through
     * altTileIds[(tick >> 1) % 2]; a closed exit is drawn as tile 34.
     */
    private final byte[] altTileIds = {35, 36};

    // Game state
    private long frameStartTime;
    /**
     * Used by the level-end count-up loops. An even frame stores its start time and its duration
     * here, and the following odd frame sleeps that long, so both frames of a pair take about the
     * same time.
     */
    private long frameElapsed;
    /**
     * Set when the last life is gone (isPlayerPresent or drawHud) or when run passes the last cave
     * of the set. It ends the outer loop in run and stops saveGame from writing.
     */
    private boolean gameOver;
    /**
     * Ends the gameplay loop without advancing the level. It is set 32 gameplay frames after the
     * player vanished or the time ran out (see lifeLostDelay).
     */
    private boolean lifeLost;
    /**
     * Cleared by stop and by the quit path of pauseMenu. Every loop and every sleep checks it, so
     * the thread leaves its loops within about one frame.
     */
    private volatile boolean running = false;
    /**
     * Refreshed from isPlayerPresent after each simulation step. While false there is no movement
     * and no save, and the back key does not open the pause menu.
     */
    private boolean playerAlive;
    // From a new cave's start until the intro replay places the player
    private boolean entering;
    // Animation frame count per tile (0 = not animated)
    private static final byte[] animFrameCounts = {
        1, 1, 1, 1, 4, 1, 1, 1, 1, 1, 1, 1, 1, 4, 1, 1, 1, 1, 1, 1, 1,
        1, 4, 1, 1, 1, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * Only used at the end of run, cast to BoulderDashMIDlet, to tell the MIDlet to advance its
     * state.
     */
    private MIDlet midlet;
    private Display display;
    /**
     * run compares its own thread with this field. Setting it to null, or starting a new thread,
     * makes an older run leave its loops.
     */
    private volatile Thread gameThread = null;
    /**
     * Frame counter that refresh increments once per shown frame. Even frames run the simulation
     * and the player step. Bits of it drive blinking (tick & 8) and animation (tick >> 1). It is
     * reset to 0 before the intro replay and before gameplay, and it is saved with the game.
     */
    private int tick;
    /**
     * Pixel offset of the screen's top-left corner into the cave, at 12 px per column and 10 px
     * per row. Negative values leave blank space to the left of or above the cave.
     */
    private int viewX;
    private int viewY;
    /**
     * Set once the last cave of the set is finished. drawHud then shows the final texts and keeps
     * the lives counter visible while the lives are turned into points.
     */
    private boolean caveSetDone;
    /**
     * Cave number: 1..16 for the normal set, 1..10 for bonus caves, and 240 for the cave read from
     * /caves/secret.bdl. run increments it after each completed cave.
     */
    private int level;
    private boolean bonusCaves;
    /**
     * Player column and row. findPlayer sets them after loading or rotating, and movePlayer
     * updates them on each step. The cell at playerY * 48 + playerX holds 42 while the player
     * lives.
     */
    private int playerX;
    private int playerY;
    /**
     * Direction of the last step attempt (1 up, 2 right, 3 down, 4 left, 0 none), as computed by
     * directionBetween. It selects the sprite and the camera lag.
     */
    private short moveDir;
    /**
     * True only for a step in which the player actually changed cell. updateCamera uses it to draw
     * the view half a tile behind on that frame.
     */
    private boolean moved;
    /**
     * True after a push in which the player followed the boulder; drawWorld then shows the push
     * sprite instead of the walk sprite.
     */
    private boolean pushedBoulder;
    /**
     * Frames during which movePlayer does nothing. It is decremented at the start of each
     * updateFrame. A value of 4 set on a simulation frame skips the next simulation frame's step:
     * 3, 2 (blocked), 1, 0. A value of 2 skips no step but keeps the tool sprite for those frames.
     */
    private int moveCooldown;
    /**
     * Idle sprite choice: frame 2 when set, as chosen at random by idleWander.
     */
    private boolean idleFacing;
    /**
     * Idle turn sprite (frame 4). While it is set, idleWander leaves idleFacing as it is.
     */
    private boolean idleTurn;
    /**
     * Step counter modulo 4, advanced on every simulation frame. idleWander only draws random
     * numbers when it is 0, and its low bit alternates the two frames of each moving sprite.
     */
    private int animPhase;
    /**
     * Tool for the next step, or -1 for none; values 0..4 index itemCounts. A direction change or
     * a plain successful step resets it to -1, so most tools act on one step only.
     */
    private int selectedTool;
    /**
     * True when tool 2 was chosen on purpose (fire, key 5 or the menu). Steps then take
     * collectables or push boulders without moving the player. movePlayer also sets selectedTool
     * to 2 on its own when a step is blocked, but without setting this flag.
     */
    private boolean grabSelected;
    /**
     * Points so far; checked against nextLifeAt after each change to grant extra lives.
     */
    private int score;
    /**
     * Spare lives. The intro replay takes one when the player appears, and a completed cave gives
     * it back. A death with 0 left ends the game in isPlayerPresent.
     */
    private int lives;
    /**
     * Counts down from 32 once the player is gone or the time is out, and sets lifeLost when it
     * reaches 0. Until then play frames continue, so the explosion keeps animating.
     */
    private int lifeLostDelay;
    /**
     * Free-scrolling camera mode. While it is true the simulation pauses, the arrow keys move the
     * view, and fire returns to play through beginLevel.
     */
    private boolean mapView;
    /**
     * Set from the pause menu. updateCamera turns it into mapView only on frames where tick is a
     * multiple of 4.
     */
    private boolean mapViewRequested;
    /**
     * paint returns early while this or hidden is set; beginLevel and the gameplay setup clear it.
     */
    private boolean skipPaint;
    /**
     * Set by hideNotify when the canvas is covered, and by pauseMenu. The gameplay loop opens the
     * pause menu while it is set, and beginLevel clears it.
     */
    private boolean hidden;
    /**
     * Last remaining-time value a tone was played for. It is -1 at the start of a cave so the
     * first value below 10 always sounds, and each value sounds once.
     */
    private int lastBeepTime;
    /**
     * Colour used for the cave rectangle in clearViewport: 0xFFFF00 normally, grey during the exit
     * flash.
     */
    private int fillColor;
    /**
     * When true, the next cave comes from the savegame record instead of the title and intro; run
     * clears it after one use.
     */
    private boolean loadSaved;
    /**
     * HUD positions in screen pixels, set once in startGame: the timer at bottom-left, lives at
     * top-left and the diamond counter at bottom-right. Each text starts 8 px right of its icon.
     */
    private int timeIconX;
    private int timeIconY;
    private int timeTextX;
    private int timeTextY;
    private int livesIconX;
    private int livesIconY;
    private int livesTextX;
    private int livesTextY;
    private int exitIconX;
    private int exitIconY;
    private int exitTextX;
    private int exitTextY;
    /**
     * Shared settings: the unlocked caves and the sound and vibration switches, written back with
     * save().
     */
    private Settings saveData = Settings.getInstance();
    /**
     * Queues effects during the step; tickCounters plays them once per drawn frame.
     */
    private SoundManager sound;

    // Input state flags (volatile for thread safety)
    private volatile boolean upKey;
    /**
     * Key flags written by the UI thread in keyPressed and keyRepeated, and read or cleared by the
     * game thread; volatile so each thread sees the other's writes. Handlers clear a flag after
     * acting on it, so one press acts once.
     */
    private volatile boolean downKey;
    private volatile boolean leftKey;
    private volatile boolean rightKey;
    private volatile boolean fireKey;
    private volatile boolean selectKey;
    private volatile boolean backKey;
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
    private volatile boolean starKey;
    private volatile boolean hashKey;
    /**
     * True when the last direction read by movePlayer was down. Together with dirHeld it keeps a
     * boulder landing on the player's cell in that step from exploding.
     */
    private boolean lastMoveDown;
    /**
     * Whether a left or right key (or key 4 or 6) is held, sampled on each simulation frame.
     */
    private boolean dirHeld;
    /**
     * Chosen in startGame when getGameAction maps key 1 to Canvas.LEFT (value 2). Such devices get
     * the remapped number keys of setKeyStateAlt.
     */
    private boolean gameActionMode;

    // Sine lookup table (128 entries, 16.16 fixed point)
    private static final int[] sinTable = new int[128];

    // Synchronization lock for screen updates
    private static final Object screenLock = new Object();

    // Animation cell values for special tiles
    private byte diamondTile;
    /**
     * Tiles computed once per frame at the start of drawWorld. The diamond cycles 18..21 through
     * animPhases and then rests on 18 for eight frames. An active magic wall steps through kind
     * 26's four frames and an inactive one is drawn as tile 2. The exit uses altTileIds when open.
     */
    private byte magicWallTile;
    private byte exitTile;

    /**
     * Tool menu rows: row 0 means no tool, and rows 1..5 stand for tools 0..4. toolMenu appends
     * the stock count to rows 2, 4 and 5 (tools 1, 3 and 4).
     */
    private final String[] menuEntries = {
        strings.getString(76), strings.getString(78), strings.getString(79),
        strings.getString(77), strings.getString(80), strings.getString(81)
    };

    /**
     * Maps a tool menu row minus one to an itemCounts index. toolMenu's up and down search uses it
     * to skip tools with a count of 0.
     */
    private final int[] menuIndexMap = {
        0, 1, 2, 3, 4
    };
    /**
     * Key digits printed beside tool rows 1..5. Tools 0, 1, 2, 3, 4 sit on keys 1, 3, 5, 7, 9,
     * which matches movePlayer's tool keys and fire on key 5; entry 0 is not drawn.
     */
    private final char[] menuGlyphs = {
        '0', '1', '3', '5', '7', '9'
    };
    /**
     * Working copy of the sound and vibration switches while optionsMenu is open; it is written
     * back to settings when the menu closes.
     */
    private final boolean[] optionStates = new boolean[2];
    /**
     * bitMasks[i] is bit i of a 16-bit mask word. Cell idx lives in dirtyMask[idx >> 4] at bit idx
     * & 15; for example, cell 100 is word 6 with mask 0x10.
     */
    private static final short[] bitMasks = {
        0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80,
        0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, (short) 0x8000
    };
    /**
     * Drives the idle animation, the amoeba growth chance and the amoeba round-robin start. The
     * cave filler uses its own byte generator (stepRandom), so generated cave content depends only
     * on the file's seed.
     */
    private final Random random = new Random();

    // ---- Level/map data ----
    private int mapWidth;
    /**
     * Cave size in cells, at most 48 in each direction because the grid stride is 48; rotateMap
     * swaps the two.
     */
    private int mapHeight;
    /**
     * Equals 48 * (mapHeight - 1) - 1, the last slot of the second-to-bottom row. Scans stop
     * before it, so the +48 neighbour of a scanned cell is still inside the cave rows. For a
     * 22-row cave it is 1007.
     */
    private int lastCellIndex;

    // ---- Cell grid (main + backup buffer, 48 stride) ----
    private byte[] cells = new byte[2304];
    /**
     * Spare buffer for rotateMap, which writes the turned cave into it and then swaps it with
     * cells.
     */
    private byte[] cellsBackup = new byte[2304];
    /**
     * Per-cell flags. Bits 0..3 hold the direction (1 up, 2 right, 3 down, 4 left). Bit 16 means
     * handled this step, 32 falling, 64 explosion leaves a diamond, 128 explosion spreads again,
     * 256 moved this step (drawn half a tile back), and 512 rolling after a push.
     */
    private short[] cellFlags = new short[2304];
    /**
     * Flag buffer swapped with cellFlags by rotateMap.
     */
    private short[] cellFlagsBackup = new short[2304];

    // ---- Dirty/active cell bitmask (2320 shorts, 16 bits each) ----
    private short[] dirtyMask = new short[2320];

    // ---- Direction delta table, indexed by direction 1..4 (up, right, down, left) ----
    private final int[] neighborOffsets = {
        0, -48, 1, 48, -1
    };

    // ---- Cave parameters (loaded from the cave file) ----
    private int timeLimit;
    /**
     * Time units used out of timeLimit. timeRemaining and setTimeRemaining work through the
     * difference. stepSimulation adds one unit every 8 steps, capped at timeLimit.
     */
    private int timeUsed;
    /**
     * Diamonds that open the exit; collectGem opens it when diamondsCollected reaches exactly this
     * count.
     */
    private int diamondsNeeded;
    /**
     * Points per diamond up to diamondsNeeded; extraDiamondValue applies to each diamond after
     * that.
     */
    private int diamondValue;
    private int extraDiamondValue;
    /**
     * Time units the magic wall stays active after it is first touched. It is counted down only
     * while the wall is active; once it is 0, the wall swallows falling objects.
     */
    private int magicWallTime;
    /**
     * While timeUsed is below this value, the amoeba grows with a 4/128 chance per step;
     * afterwards the chance is 6/8.
     */
    private int amoebaSlowTime;

    // ---- Amoeba simulation ----
    private int amoebaCount;
    /**
     * 22 percent of the cave's cells. An amoeba that reaches this size turns into boulders instead
     * of diamonds.
     */
    private int amoebaLimit;
    /**
     * Grid indices of the amoeba cells, of which the first amoebaCount are used. tryGrowAmoeba
     * appends to it and scanAmoebas rebuilds it.
     */
    private final short[] amoebaCells = new short[529];
    /**
     * Amoeba that the round-robin growth and hasAmoebaSpace look at next.
     */
    private int amoebaIndex;
    /**
     * Set when an explosion hits amoeba or the map turns, because amoebaCells is then stale;
     * updateAmoeba rescans before using the list.
     */
    private boolean amoebaChanged;

    // ---- Game timing ----
    private int stepCount;
    /**
     * Frames the lives counter blinks after an extra life (24). drawHud hides the counter while
     * bit 2 is set, and the level-end loop waits for this to reach 0.
     */
    private int flashTicks;
    /**
     * Diamonds taken in this cave; it keeps counting past diamondsNeeded.
     */
    private int diamondsCollected;
    /**
     * Score at which the next extra life is given, always the next multiple of 200 above the score
     * at the last reset. A value of 0 means not yet computed.
     */
    private int nextLifeAt;
    /**
     * Whether the magic wall converts falling objects now; magicWallTime runs down only while this
     * is set.
     */
    private boolean magicWallActive;
    /**
     * Set by collectGem when the needed diamonds are reached. It makes the exit walkable and
     * animated.
     */
    private boolean exitOpen;
    /**
     * Set when the player enters or grabs the open exit. It ends the gameplay loop, and run then
     * advances the level.
     */
    private boolean exitReached;
    /**
     * Frames of the flash when the exit opens, set to 4. clearViewport fills the cave area with
     * grey of brightness 64 per remaining frame, capped at 255.
     */
    private int exitFlashTicks;

    // ---- Player item inventory (0-4) ----
    private final int[] itemCounts = new int[5];

    /**
     * Set by each explosion and consumed by tickCounters, so several explosions in one step give a
     * single vibration.
     */
    private boolean vibrateRequested;
    /**
     * Direction tryGrowAmoeba tries next, cycling 1..4 across calls and across amoebas.
     */
    private int dirIndex;

    /**
     * Cave-file generator settings, read from version 2 files on. fillCell is the default code and
     * seed starts the byte generator. randomCells[i] replaces the default wherever the generated
     * byte is below randomThresholds[i].
     */
    private byte fillCell = 0;
    private int seed = 0;
    private final byte[] randomCells = new byte[4];
    private final int[] randomThresholds = new int[4];
    /**
     * Candidate cave built by fillRandomCells; loadLevelFile copies from it only into cells the
     * file left as -1.
     */
    private final byte[] generatedCells = new byte[2304];

    /**
     * State of stepRandom, reset to 0 and seed at the start of each fillRandomCells. Only rngHigh
     * is used as the random value.
     */
    private byte rngHigh;
    private byte rngLow;

    // ---- Level code → index into cellKindTable ----
    private static final byte[] cellTypeTable = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
        21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42
    };

    // ---- Level code → initial cell flags ----
    private static final byte[] cellFlagTable = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // ---- Index → gameplay cell type ----
    private final byte[] cellKindTable = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
        21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42
    };

    /**
     * Stores the context and sets score to 0 and lives to 3. startThread must follow, because run
     * reads the level, bonusCaves and loadSaved set here.
     */
    public void startGame(MIDlet midlet, Display display, int level, boolean bonus, boolean loaded) {
        this.midlet = midlet;
        this.display = display;
        this.level = level;
        this.bonusCaves = bonus;
        this.loadSaved = loaded;

        sound = SoundManager.getInstance();
        gameActionMode = (2 == getGameAction(KEY_NUM1));

        // setCurrent shows this canvas before the table loads, and the two refresh calls paint it.
        // While running is still false, paint shows text 20.
        display.setCurrent(this);
        refresh();
        refresh();
        // Reads 128 ints into sinTable. If the resource fails, the stack trace is printed and the
        // table stays zero, so the rotation animation would draw every tile at the centre.
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/misc/sinlut.dat"));
            for (int i = 0; i < sinTable.length; i++) {
                sinTable[i] = stream.readInt();
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // HUD Offsets
        timeIconX = 0;
        timeIconY = 58;
        timeTextX = 8 + timeIconX;
        timeTextY = timeIconY;

        livesIconX = 0;
        livesIconY = 0;
        livesTextX = 8 + livesIconX;
        livesTextY = livesIconY;

        // Right-aligns the diamond counter: the 96 px screen width minus the width of two digits
        // minus the 8 px icon.
        exitIconX = 96 - Renderer.textWidth("00") - 8;
        exitIconY = 58;
        exitTextX = 8 + exitIconX;
        exitTextY = exitIconY;

        // Reset Stats
        score = 0;
        // Lives carry over from cave to cave; only a new startGame resets them.
        lives = 3;
    }

    /**
     * Starts run on a new thread and records it in gameThread, which run compares itself with.
     */
    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clears every key flag. It is called whenever the screen changes, so a key held on one screen
     * does not act on the next.
     */
    private void resetInput() {
        upKey = downKey = leftKey = rightKey = fireKey = selectKey = backKey = key0 = key1 = key2 = key3 = key4 = key5 = key6 = key7 = key8 = key9 = hashKey = starKey = false;
    }

    /**
     * Marks the cave unlocked in settings and saves them (normal caves below 240 only), then loads
     * it. The life threshold is then recomputed from the current score.
     */
    private void enterLevel() {
        // Unlock and Save
        if (!bonusCaves && level < 240) {
            saveData.unlocked[level - 1] = 1;
            saveData.save();
        }
        loadLevel(level, bonusCaves);
        updateLifeThreshold();
    }

    /**
     * Saves first, while running is still true, because saveGame writes nothing once running is
     * false. Clearing gameThread and running then lets run fall out of its loops.
     */
    public void stop() {
        saveGame();
        gameThread = null;
        running = false;
    }

    /**
     * Picks the plain or remapped digit layout chosen in startGame.
     */
    public void keyPressed(int keyCode) {
        if (gameActionMode) {
            setKeyStateAlt(keyCode, true);
        } else {
            setKeyState(keyCode, true);
        }
    }

    /**
     * A repeat marks the key as held again. This matters because any key release clears every
     * flag.
     */
    public void keyRepeated(int keyCode) {
        if (gameActionMode) {
            setKeyStateAlt(keyCode, true);
        } else {
            setKeyState(keyCode, true);
        }
    }

    /**
     * Releasing any key clears all flags, not only the released one. A key that is still held
     * counts again only on its next repeat event.
     */
    public void keyReleased(int keyCode) {
        resetInput();
    }

    /**
     * Set key state for standard keyboard keys (0-9, *, #) and special keys.
     */
    private void setKeyState(int key, boolean pressed) {
        switch (key) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                switch (key) {
                    case KEY_NUM1:
                        this.key1 = pressed;
                        return;
                    case KEY_NUM2:
                        this.key2 = pressed;
                        return;
                    case KEY_NUM3:
                        this.key3 = pressed;
                        return;
                    case KEY_NUM4:
                        this.key4 = pressed;
                        return;
                    case KEY_NUM5:
                        this.key5 = pressed;
                        return;
                    case KEY_NUM6:
                        this.key6 = pressed;
                        return;
                    case KEY_NUM7:
                        this.key7 = pressed;
                        return;
                    case KEY_NUM8:
                        this.key8 = pressed;
                        return;
                    case KEY_NUM9:
                        this.key9 = pressed;
                        return;
                    case KEY_NUM0:
                        this.key0 = pressed;
                        return;
                }
                break;
            case KEY_STAR:
                starKey = pressed;
                return;
            case KEY_POUND:
                hashKey = pressed;
                return;
            // Negative codes are device navigation and soft keys: -1..-4 are the arrows, -5 and
            // -10 both act as fire, -6 as select, and -7 and -11 as back.
            case -1:
                upKey = pressed;
                return;
            case -2:
                downKey = pressed;
                return;
            case -3:
                leftKey = pressed;
                return;
            case -4:
                rightKey = pressed;
                return;
            case -5:
            case -10:
                fireKey = pressed;
                return;
            case -6:
                selectKey = pressed;
                return;
            case -7:
            case -11:
                backKey = pressed;
                return;
            // Any other code falls back to its game action, so fire, select and back still work on
            // devices with other key codes.
            default:
                switch (getGameAction(key)) {
                    case Canvas.FIRE:
                        fireKey = true;
                        break;
                    case Canvas.GAME_A:
                        selectKey = pressed;
                        break;
                    case Canvas.GAME_B:
                        backKey = pressed;
                        break;
                    case Canvas.GAME_C:
                    case Canvas.GAME_D:
                        fireKey = pressed;
                        break;
                }
        }
    }

    /**
     * Same as setKeyState except that the digits are remapped. 1 and 3 set key4 and key6 (left,
     * right), 2 stays up, 5 sets key8 (down), and 8 sets key5 (fire). 4 and 6 set key1 and key3
     * (tools 0 and 1).
     */
    private void setKeyStateAlt(int key, boolean pressed) {
        switch (key) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                switch (key) {
                    case KEY_NUM1:
                        this.key4 = pressed;
                        return;
                    case KEY_NUM2:
                        this.key2 = pressed;
                        return;
                    case KEY_NUM3:
                        this.key6 = pressed;
                        return;
                    case KEY_NUM4:
                        this.key1 = pressed;
                        return;
                    case KEY_NUM5:
                        this.key8 = pressed;
                        return;
                    case KEY_NUM6:
                        this.key3 = pressed;
                        return;
                    case KEY_NUM7:
                        this.key7 = pressed;
                        return;
                    case KEY_NUM8:
                        this.key5 = pressed;
                        return;
                    case KEY_NUM9:
                        this.key9 = pressed;
                        return;
                    case KEY_NUM0:
                        this.key0 = pressed;
                        return;
                }
                break;
            case KEY_STAR:
                starKey = pressed;
                return;
            case KEY_POUND:
                hashKey = pressed;
                return;
            case -1:
                upKey = pressed;
                return;
            case -2:
                downKey = pressed;
                return;
            case -3:
                leftKey = pressed;
                return;
            case -4:
                rightKey = pressed;
                return;
            case -5:
            case -10:
                fireKey = pressed;
                return;
            case -6:
                selectKey = pressed;
                return;
            case -7:
            case -11:
                backKey = pressed;
                return;
            default:
                switch (getGameAction(key)) {
                    case Canvas.FIRE:
                        fireKey = true;
                        break;
                    case Canvas.GAME_A:
                        selectKey = pressed;
                        break;
                    case Canvas.GAME_B:
                        backKey = pressed;
                        break;
                    case Canvas.GAME_C:
                    case Canvas.GAME_D:
                        fireKey = pressed;
                        break;
                }
        }
    }

    // =========================================================================
    // OuterLoop
    // =========================================================================
    public void run() {
        // Each pass of the outer loop plays one cave, advancing the level first when the previous
        // pass ended at the exit. The loop ends at game over, past the last cave of the set, or
        // when stop clears running.
        running = true;
        caveSetDone = false;
        exitReached = false;

        // Kept so that replacing gameThread makes this run leave its loops.
        Thread thread = Thread.currentThread();

        gameOver = false;

        // OUTER LOOP: one iteration per level
        while (running && thread == gameThread && !gameOver) {
            if (exitReached) {
                level++;
            } // Advance after a completed level

            // Per-cave state: beep history and tool choice start fresh, even when a save is
            // loaded.
            playerAlive = true;
            lastBeepTime = -1;
            selectedTool = -1;
            grabSelected = false;

            // --- Intro / Setup ---
            if (!loadSaved) {

                // Stop past the last cave of the chosen set
                if ((bonusCaves && level > 10)
                        || (!bonusCaves && level > 16 && level < 240)
                        || (level > 240 && 0 != (level & 1))) {

                    // The normal set ends after cave 16 and the bonus set after cave 10. Above
                    // 240, odd cave numbers end the game; 240 itself passes. Leaving here still
                    // reaches the end of run, which calls advanceState.
                    gameOver = true;
                    break;
                }

                resetInput();

                // Show level title
                synchronized (screenLock) {
                    // Bonus caves show text 73 above the cave number. Caves 240 and up show text
                    // 143 instead, with an empty subtitle.
                    String title = bonusCaves ? strings.getString(73) : null;
                    String subtitle = strings.getString(71) + " " + String.valueOf(level);
                    if (level >= 240) {
                        title = strings.getString(143);
                        subtitle = "";
                    }
                    Renderer.drawTitleScreen(title, subtitle);
                }
                refresh();

                // The title stays for 1500 ms measured from before loading, so a slow load
                // shortens the wait instead of adding to it. sleep returns at once for a negative
                // time.
                long startTime = System.currentTimeMillis();
                enterLevel();
                findPlayer();
                // findPlayer must run before this line, because the replay below overwrites the
                // player's cell and saveGame uses playerX and playerY to put 42 back.
                entering = true;
                collectGarbage();
                sleep(1500L - (System.currentTimeMillis() - startTime));

                // For bonus caves: show hint overlay
                if (bonusCaves) {
                    resetInput();
                    // Sets the view on the player, so the hint is drawn over the right part of the
                    // cave.
                    updateCamera();

                    // Build hint display lines
                    String hintTitle = strings.getString(75);
                    // Bonus cave numbers 1..10 index the ten hint rows.
                    String line1 = levelHints[level - 1][0];
                    String line2 = levelHints[level - 1][1];
                    String line3 = levelHints[level - 1][2];
                    String line4 = levelHints[level - 1][3];

                    int titleW = Renderer.textWidth(hintTitle);
                    int w1 = Renderer.textWidth(line1);
                    int w2 = Renderer.textWidth(line2);
                    int w3 = Renderer.textWidth(line3);
                    int w4 = Renderer.textWidth(line4);

                    // Height starts at 14 for the title and first line, grows 7 px per extra line,
                    // and gets 8 px of margin; with four lines it is 14 + 21 + 8 = 43.
                    int boxW = w1;
                    int boxH = 14;
                    if (null != line2) {
                        boxW = (boxW > w2) ? boxW : w2;
                        boxH += 7;
                        if (null != line3) {
                            boxW = (boxW > w3) ? boxW : w3;
                            boxH += 7;
                            if (null != line4) {
                                boxW = (boxW > w4) ? boxW : w4;
                                boxH += 7;
                            }
                        }
                    }
                    boxW += 8;
                    boxH += 8;

                    // Draw hint overlay
                    synchronized (screenLock) {
                        // Draws the cave with tile 17 at the player's screen spot instead of the
                        // sprite.
                        drawWorld(false, (byte) 17);
                        drawHud();
                        // Centres the text block on screen row 32. For a box height of 43 the
                        // title sits at y 14 and the lines at 24, 31, 38 and 45.
                        int y = 32 - (boxH - 7) / 2;
                        Renderer.drawLargeString(hintTitle, 48 - titleW / 2, y, 1);
                        y += 10;
                        Renderer.drawLargeString(line1, 48 - w1 / 2, y, 0);
                        y += 7;
                        if (null != line2) {
                            Renderer.drawLargeString(line2, 48 - w2 / 2, y, 0);
                            y += 7;
                            if (null != line3) {
                                Renderer.drawLargeString(line3, 48 - w3 / 2, y, 0);
                                y += 7;
                                if (null != line4) {
                                    Renderer.drawLargeString(line4, 48 - w4 / 2, y, 0);
                                }
                            }
                        }
                    }
                    resetInput();
                    collectGarbage();

                    // Wait for any key press to start
                    while (running && !anyKeyHeld()) {
                        // Loops until a key goes down. keyReleased clears every flag, so only a
                        // press during this loop ends it.
                        refresh();
                        sleep(10L);
                    }
                }

                // Initialize for main gameplay
                tick = 0;
                skipPaint = false;
                mapViewRequested = false;
                mapView = false;
                exitReached = false;
                resetInput();

                // Hide the player cell during the intro replay
                int playerIdx = playerY * 48 + playerX;
                // Kind 17 is static in stepSimulation and skipped by explosions, so nothing falls
                // into or blows up the spot while the replay draws its frames there.
                cells[playerIdx] = 17;

                // INNER LOOP: intro replay
                while (running && thread == gameThread) {
                    long frameStart = System.currentTimeMillis();

                    // Check for scripted introReplay keys
                    byte replayKey = replayKeys[tick];

                    // 42 ends the replay: the player appears
                    if (42 == replayKey) {
                        // setCell puts 42 back and marks the cell dirty. The life taken here is
                        // given back if the cave is completed.
                        setCell(playerIdx, (byte) 42);
                        lives--;
                        entering = false;
                        break;
                    }

                    // Simulate only on even ticks
                    if (0 == (tick & 1) && !mapView) {
                        // The timer stays stopped during the replay (false), but falling objects
                        // and enemies already move on every second frame.
                        stepSimulation(false);
                    }
                    updateCamera();

                    // Draw the scene
                    synchronized (screenLock) {
                        // tick was reset to 0, so replayKeys[tick] starts at the first entry. Each
                        // entry is the tile drawn at the player's spot for that frame. The 20
                        // entries before the final 42 last about 1.3 s at 66 ms each.
                        drawWorld(false, replayKey);
                        drawHud();
                    }
                    // Frame pacing: a 66 ms frame minus the time the frame's work took; 20 ms of
                    // work leaves a 46 ms wait.
                    sleep(66L - (System.currentTimeMillis() - frameStart));
                    refresh();
                }
            } else {
                // --- Load saved game instead of running intro ---
                loadSaved = false;
                // loadGame restores the grid and counters and deletes the record itself.
                // findPlayer and updateCamera then work on the restored grid.
                loadGame();
                refresh();
                refresh();

                findPlayer();
                updateCamera();

                synchronized (screenLock) {
                    drawWorld(true, (byte) 42);
                    drawHud();
                    // Message box with text 23, centred on the assumption of 4 px per character.
                    Renderer.drawBox(12, 22, 72, 20, 13434726, 0);
                    String msg = strings.getString(23);
                    Renderer.drawText(msg, 48 - msg.length() * 4 / 2, 29, true, 0);
                }
                refresh();
                resetInput();

                // Wait for player to press any key
                while (running && !anyKeyHeld()) {
                    refresh();
                    sleep(10L);
                }
            }

            // Sound cue when the cave has amoeba
            if (amoebaCount > 0) {
                sound.queueEffect(5);
            }

            // Delete saved game (already loaded); a cave stopped before play keeps the save it has just made
            if (running) {
                // Removes the record written by an earlier stop, so a finished or lost cave cannot
                // be resumed.
                deleteSave();
            }

            // Reset player state for gameplay
            resetInput();
            // Fresh countdown state for this cave. tick restarts so the even/odd simulation rhythm
            // begins on a simulation frame.
            lifeLost = false;
            lastBeepTime = -1;
            lifeLostDelay = 0;
            tick = 0;

            // --- GAMEPLAY LOOP ---
            while (running && thread == gameThread && !exitReached && !lifeLost) {
                // Start of the 66 ms frame budget used by the sleep below.
                long frameStart = System.currentTimeMillis();

                // Once the player is gone or the time is out: 32 ticks, then the life is lost
                if (lifeLostDelay > 0) {
                    lifeLostDelay--;
                    if (0 == lifeLostDelay) {
                        lifeLost = true;
                    }
                }

                // Handle menu input
                if (selectKey || hashKey) {
                    // Flags are cleared before toolMenu opens, so the same press does not close
                    // the menu at once.
                    hashKey = false;
                    selectKey = false;
                    toolMenu(); // Show the tool menu
                } else if (!backKey) {
                    // Reached when back is not held. A hideNotify since the last beginLevel opens
                    // the pause menu on return.
                    if (hidden) {
                        pauseMenu();
                    }
                } else {
                    backKey = false;
                    // Back opens the pause menu only while the player lives; during the death
                    // countdown it is dropped.
                    if (playerAlive) {
                        pauseMenu();
                    }
                }

                // Simulation update
                updateFrame();
                // Paces gameplay to 66 ms per frame, so the simulation runs every 132 ms.
                sleep(66L - (System.currentTimeMillis() - frameStart));

                // GC on odd ticks
                if (0 != (tick & 1)) {
                    // Runs on odd frames, which do no simulation.
                    collectGarbage();
                }

                refresh();
            }

            // --- Level completed: count the remaining time into the score ---
            if (exitReached) {
                // Converts each remaining time unit into one point, at most five per frame.
                // updateLifeThreshold after each point can give an extra life in the middle of the
                // count. For example, 37 units take 8 frames.
                resetInput();
                // The loop ends because setTimeRemaining lowers the remainder by one per point
                // until it reaches 0.
                while (timeRemaining() > 0) {
                    boolean oddTick = 0 != (tick & 1);
                    if (!oddTick) {
                        frameStartTime = System.currentTimeMillis();
                    }
                    for (int bonus = 0; bonus < 5 && timeRemaining() > 0; bonus++) {
                        score++;
                        updateLifeThreshold();
                        setTimeRemaining(timeRemaining() - 1);
                    }
                    synchronized (screenLock) {
                        drawWorld(true, (byte) 42);
                        drawHud();
                    }
                    refresh();
                    if (!oddTick) {
                        frameElapsed = System.currentTimeMillis() - frameStartTime;
                    } else {
                        sleep(frameElapsed);
                    }
                }

                // tickCounters inside drawWorld counts flashTicks down, so this loop keeps drawing
                // until a bonus-life blink that started during the count has finished.
                while (flashTicks > 0) {
                    boolean oddTick = 0 != (tick & 1);
                    if (!oddTick) {
                        frameStartTime = System.currentTimeMillis();
                    }
                    synchronized (screenLock) {
                        drawWorld(true, (byte) 42);
                        drawHud();
                    }
                    refresh();
                    if (!oddTick) {
                        frameElapsed = System.currentTimeMillis() - frameStartTime;
                    } else {
                        sleep(frameElapsed);
                    }
                }

                sleep(1200L);

                // Last cave of the set: convert lives into score
                if ((!bonusCaves && level >= 16 && level < 240)
                        || (bonusCaves && level >= 10)
                        || level >= 240) {
                    // caveSetDone switches drawHud to the final texts. lives++ gives back the life
                    // the intro replay took, and then every life, counted down here, is worth 200
                    // points, one every 500 ms.
                    caveSetDone = true;
                    lives++;

                    while (lives > 0) {
                        score += 200;
                        lives--;
                        synchronized (screenLock) {
                            drawWorld(true, (byte) 42);
                            drawHud();
                        }
                        refresh();
                        sleep(500L);
                    }
                    sleep(1000L);
                } else {
                    // Gives back the life the intro replay took, so a completed cave costs no
                    // life.
                    lives++;
                }

            }

        } // end outer while loop

        // Cleared before the MIDlet is told to move on, so paint shows text 20 and any later sleep
        // returns at once.
        running = false;
        ((BoulderDashMIDlet) midlet).advanceState();
    }

    /**
     * Installs the Graphics in Renderer and turns on the backlight. While the game runs it draws
     * nothing itself and returns early when hidden or skipPaint is set. Before the thread runs it
     * shows text 20.
     */
    public void paint(Graphics g) {
        synchronized (screenLock) {
            Renderer.setGraphics(g);
            if (!running) {
                Renderer.drawTitleScreen(strings.getString(20), null);
            } else {
                if (hidden || skipPaint) {
                    return;
                }
            }

            Renderer.enableBacklight();
        }
    }

    /**
     * Only sets a flag; the gameplay loop reacts on the game thread by opening the pause menu.
     */
    public void hideNotify() {
        hidden = true;
    }

    // ---- private ----
    private void refresh() {
        // serviceRepaints waits until the repaint has been serviced, so each call is one shown
        // frame, and tick counts those frames.
        repaint();
        serviceRepaints();
        tick++;
    }

    /**
     * The simulation runs before the player step, so a boulder moves before the player can step
     * under it in the same frame, and isPlayerPresent sees the results of that step's explosions.
     */
    private void updateFrame() {
        // updateFrame(): single frame update — move cooldown, simulation, player
        // movement, camera, and HUD counters.

        // Decrement move cooldown each tick
        if (moveCooldown > 0) {
            moveCooldown--;
        }

        // Simulation update on even ticks (half-speed game logic)
        if (0 == (tick & 1)) {
            // Check if player is holding a direction
            if (!leftKey && !key4 && !rightKey && !key6) {
                // Sampled on even frames only, the same frames on which the simulation checks it.
                dirHeld = false;
            } else {
                dirHeld = true;
            }

            // Advances once per simulation frame, wrapping 3 to 0.
            animPhase++;
            animPhase &= 3;

            // No simulation while scrolling in map view
            if (!mapView) {
                // Comparing with the state before the step makes the death sound (effect 2) play
                // once, on the step in which the player's cell stops holding 42.
                boolean wasAlive = playerAlive;
                // The clock runs only while the player lives and time is left.
                boolean timerRunning = playerAlive && timeRemaining() > 0;
                stepSimulation(timerRunning);

                playerAlive = isPlayerPresent();

                if (!playerAlive && wasAlive) {
                    sound.queueEffect(2);
                }
            }
            // Player movement only if alive and time remains
            if (playerAlive && timeRemaining() > 0) {
                if (!exitReached) {
                    if (!mapView) {
                        movePlayer();
                    } else {
                        idleWander();
                    }
                } else {
                    moved = false;
                }
            } else {
                moved = false;
                // Start the end countdown (32 ticks)
                if (lifeLostDelay == 0) {
                    // Starts only once; later frames see a non-zero delay and let it keep counting
                    // down for 32 frames, about 2.1 s.
                    lifeLostDelay = 32;
                }
            }

        }

        // Once the exit is reached the player stops, so the camera no longer lags behind.
        if (exitReached) {
            moved = false;
        }

        // Update camera
        updateCamera();

        // Draw using screenLock
        if (running) {
            synchronized (screenLock) {
                drawWorld(true, (byte) 42);
                drawHud();
            }
        }

        // Alert tone when the counter drops below 10
        int count = timeRemaining();
        // Plays a tone for each new value below 10 (9, 8, ... 0), each once; playTone receives the
        // value itself.
        if (count < 10 && count != lastBeepTime) {
            lastBeepTime = count;
            if (saveData.soundEnabled) {
                sound.playTone(count);
            }
        }
    }

    /**
     * Decides life from the grid: any kind other than 42 at the stored position, such as an
     * explosion stage, means the player died this step. With no spare lives left it also ends the
     * game.
     */
    private boolean isPlayerPresent() {
        if (42 == cells[playerY * 48 + playerX]) {
            return true;
        }
        // Player missing from grid = player was killed
        moveDir = 0;
        moved = false;
        if (0 == lives) {
            gameOver = true;
        }
        return false;
    }

    /**
     * Order matters. Tool keys are read first, and the tool is dropped if its count is 0. The
     * direction is then read, with left taking priority over right, then up, then down. Only after
     * that is the tool or a plain step applied.
     */
    private void movePlayer() {
        // movePlayer(): move player one tile per input direction.
        // Handles movement, push, roll, item use.

        if (moveCooldown > 0) {
            return;
        }

        int oldIdx = playerY * 48 + playerX;
        int newIdx = oldIdx;
        int newX = playerX;
        int newY = playerY;

        // Item selection keys 1, 3, 7, 9 toggle items 0, 1, 3, 4
        if (!fireKey && !key5 && !fireKey) {
            // Each key flag is cleared on use, so a held key toggles again only on its next repeat
            // event.
            if (key1) {
                key1 = false;
                if (0 == selectedTool) {
                    selectedTool = -1; // toggle off if already holding item 0
                } else {
                    selectedTool = 0;
                }
            } else if (key3) {
                key3 = false;
                if (1 == selectedTool) {
                    selectedTool = -1; // toggle off if already holding item 1
                } else {
                    selectedTool = 1;
                }
            } else if (key7) {
                key7 = false;
                if (3 == selectedTool) {
                    selectedTool = -1; // toggle off if already holding item 3
                } else {
                    selectedTool = 3;
                }
            } else if (key9) {
                key9 = false;
                if (4 == selectedTool) {
                    selectedTool = -1; // toggle off if already holding item 4
                } else {
                    selectedTool = 4;
                }
            }
        } else { // Fire toggles item 2 (grab without moving)
            // Fire and key 5 share this branch, and the first use of either consumes both flags.
            fireKey = false;
            key5 = false;
            fireKey = false;
            if (2 == selectedTool) {
                selectedTool = -1;
                grabSelected = false;
            } else {
                selectedTool = 2;
                grabSelected = true;
            }
        }

        // Check if pending item is available (count > 0)
        if ((selectedTool >= 0) && (0 == itemCounts[selectedTool])) {
            selectedTool = -1;
            grabSelected = false;
        }

        // Compute new position from key input
        if (!leftKey && !key4) {
            if (!rightKey && !key6) {
                if (!upKey && !key2) {
                    if (downKey || key8) {
                        // Down is checked last, so it applies only when no other direction is
                        // held; lastMoveDown records it for the falling-boulder rule.
                        newIdx = oldIdx + 48; // Down +1
                        newY = playerY + 1;
                        lastMoveDown = true;
                    }
                } else {
                    newIdx = oldIdx - 48; // Up -1
                    newY = playerY - 1;
                    lastMoveDown = false;
                }
            } else {
                newIdx = oldIdx + 1; // Right +1
                newX = playerX + 1;
                lastMoveDown = false;
            }
        } else {
            newIdx = oldIdx - 1; // Left -1
            newX = playerX - 1;
            lastMoveDown = false;
        }

        // Direction change cancels pending item
        short prevDir = moveDir;
        // A frame with no key gives 0, which does not count as a change, so a tool chosen while
        // standing still survives until a direction is pressed.
        moveDir = directionBetween(oldIdx, newIdx);
        if (prevDir != 0 && prevDir != moveDir) {
            selectedTool = -1;
            grabSelected = false;
        }

        moved = false;
        pushedBoulder = false;

        // Process the movement based on the selected item
        if (0 != moveDir) {

            // Tool 0 works only left or right. It starts the neighbouring boulder or kind-30
            // object rolling, and the 2-frame cooldown keeps the tool sprite showing.
            if ((0 == selectedTool) && ((4 == moveDir) || (2 == moveDir))) {
                // Item 0: push a boulder so that it rolls
                int slideIdx = newIdx + newIdx - oldIdx;
                tryRollSlide(newIdx, slideIdx);
                moveCooldown = 2;
            } else if ((1 == selectedTool) && (moveDir != 0)) {
                // Item 1: place a cell of type 30
                consumeItem1(newIdx);
                // Tool 1 is dropped after one use, whether or not the target was empty.
                selectedTool = -1;
            } else if ((3 == selectedTool) && (moveDir != 0)) {
                // Item 3: blow up a boulder
                consumeItem3(newIdx);
                // Tool 3 stays selected, and the 4-frame cooldown skips the next step.
                moveCooldown = 4;
            } else if ((4 == selectedTool) && ((4 == moveDir) || (2 == moveDir))) {
                // Item 4: rotate the map
                boolean animCW = (moveDir == 2);
                // The animation runs first, drawing the unturned grid around the player. The grid
                // is then turned, and findPlayer finds the player's new position in it.
                animateTransition(animCW);
                rotateMap(animCW);
                findPlayer();
                selectedTool = -1;
            } else {
                // --- Walk, or grab without moving ---
                boolean skipMove = grabSelected && (selectedTool >= 0);
                if (!skipMove) {
                    // Try to walk onto the target tile
                    if (isWalkable(newIdx)) {
                        // Consume the pending direction on successful walk
                        selectedTool = -1;
                        idleFacing = false;
                        idleTurn = false;
                        // moveCell counts what is in the target (diamond, item or open exit)
                        // before overwriting it, so walking onto a collectable takes it.
                        moveCell(oldIdx, newIdx);
                        playerX = newX;
                        playerY = newY;
                        moved = true;
                    } else {
                        // Blocked: fall back to grab/push handling
                        selectedTool = 2;
                        skipMove = false;
                    }
                }
                // Taken after a blocked step or in grab mode. Kinds 18, 8 and 31..33 are walkable
                // and reach this branch only in grab mode; a closed exit is left alone by
                // collectItem.
                if (2 == selectedTool) {
                    byte tile = cells[newIdx];
                    // Collectable tile: take it without moving
                    if ((18 == tile) || (8 == tile) || (31 == tile)
                            || (32 == tile) || (33 == tile)
                            || (34 == tile)) {
                        // Takes the target in place without moving the player.
                        collectItem(newIdx);
                    } else if ((4 == moveDir) || (2 == moveDir)) {
                        // Push a boulder sideways
                        moveCooldown = 2;
                        int slideIdx = newIdx + newIdx - oldIdx;
                        // tryRollStep succeeds only on odd stepCount values, so a pushed boulder
                        // moves at most on every second step.
                        if (tryRollStep(newIdx, slideIdx)) {
                            // After the push the target is empty, so the player steps in unless in
                            // grab mode.
                            if (!skipMove && isWalkable(newIdx)) {
                                moveCell(oldIdx, newIdx);
                                playerX = newX;
                                playerY = newY;
                                moved = true;
                                pushedBoulder = true;
                                selectedTool = -1;
                            }
                        }
                    }
                }
            }
        } else {
            // No direction = idle wander
            idleWander();
        }
    }

    /**
     * Drawn while the player stands still. A random turn is considered every fourth simulation
     * frame, or every frame in map view. Each draw uses a 1/4 chance (two low bits both zero).
     */
    private void idleWander() {
        // idleWander(): idle animation — random direction flips.
        boolean periodicTurn = (0 == (animPhase)) || mapView;
        if (periodicTurn) {
            if (0 == (random.nextInt() & 3)) {
                idleTurn = !idleTurn;
            }
            if (idleTurn) {
                return;
            }
            idleFacing = (0 == (random.nextInt() & 3));
        }
    }

    /**
     * Left and right are recognised by an index difference of exactly 1. For neighbouring cells,
     * old - 48 gives 1 (up) and old + 48 gives 3 (down); equal indices give 0.
     */
    private short directionBetween(int oldIdx, int newIdx) {
        if (newIdx == oldIdx - 1) {
            return 4;
        }
        if (newIdx == oldIdx + 1) {
            return 2;
        }
        if (newIdx < oldIdx) {
            return 1;
        }
        if (newIdx > oldIdx) {
            return 3;
        } else {
            return 0;
        }
    }

    // Render the visible part of the cave, the player sprite and the item overlay
    private void drawWorld(boolean drawPlayer, byte playerAnim) {

        // Nothing is drawn until paint has given Renderer a Graphics.
        if (null == Renderer.graphics) {
            return;
        }

        // On even frames, when the simulation has just run, moved cells are drawn half a tile back
        // toward where they came from; the next odd frame shows them in place, giving a two-frame
        // slide. This is not done after the exit is reached.
        boolean flicker = (0 == (tick & 1));
        if (exitReached) {
            flicker = false;
        }

        int xPos;
        int mapTx;
        // A negative view puts the cave xPos pixels right of the screen edge. Otherwise drawing
        // starts at the first partly visible column; for example, viewX 78 draws column 6 from x =
        // -6.
        if (viewX < 0) {
            xPos = -viewX;
            mapTx = 0;
        } else {
            xPos = -(viewX % 12);
            mapTx = viewX / 12;
        }

        int yPos;
        int mapTy;
        if (viewY < 0) {
            yPos = -viewY;
            mapTy = 0;
        } else {
            yPos = -(viewY % 10);
            mapTy = viewY / 10;
        }

        int viewStartX = xPos;
        int viewStartTx = mapTx;
        int viewStartY = yPos;
        int viewStartTy = mapTy;
        // Clears around the cave and paints its background before any tile is drawn.
        clearViewport(-viewX, -viewY);

        int frameIdx = tick >> 1;
        // Uses the same frame counter as the per-tile animation below, so the special tiles stay
        // in step with the others.
        diamondTile = (byte) ((18) + animPhases[frameIdx % animPhases.length]);
        magicWallTile = magicWallActive ? ((byte) ((26) + (frameIdx % animFrameCounts[26]))) : ((byte) 2);
        exitTile = exitOpen ? altTileIds[frameIdx % altTileIds.length] : (byte) 34;

        // Rows are drawn while they start on the 65 px screen and columns while they start within
        // its 96 px width, never past the cave size.
        while (yPos < 65 && mapTy < mapHeight) {
            int cellIdx = mapTy * 48 + mapTx;
            while (xPos < 96 && mapTx < mapWidth) {
                byte tile = cells[cellIdx];
                if (0 != tile) {
                    short tileflags = cellFlags[cellIdx];
                    // Bit 256 (moved this step) triggers the offset, except in map view. The low
                    // four bits give the direction moved, so a cell that moved down (3) is drawn 5
                    // px higher.
                    boolean shake = 0 != (tileflags & 256) && !mapView;
                    int shakeX = 0;
                    int shakeY = 0;
                    if (shake && flicker) {
                        switch (tileflags & 15) {
                            case 1:
                                shakeY = 5;
                                break;
                            case 2:
                                shakeX = -6;
                                break;
                            case 3:
                                shakeY = -5;
                                break;
                            case 4:
                                shakeX = 6;
                                break;
                        }
                    }

                    switch (tile) {
                        case 0:
                            break;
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
                            // Player cell is drawn as tile 41
                            tile = 41;
                            break;
                        // Other tiles animate by adding (tick >> 1) % frame count; a count of 1
                        // leaves the tile unchanged.
                        default: // Normal cell — choose sprite with animation frame
                            {
                                int animFrame = tick >> 1;
                                byte frameCount = animFrameCounts[tile];
                                if (frameCount > 0) {
                                    tile += (animFrame % frameCount);
                                }
                                break;
                            }
                    }

                    Renderer.drawTile(tile, xPos + shakeX, yPos + shakeY);
                }
                cellIdx++;
                xPos = xPos + 12;
                mapTx++;
            }
            xPos = viewStartX;
            mapTx = viewStartTx;
            yPos = yPos + 10;
            mapTy++;
        }

        int px;
        int py;
        boolean showSprite = drawPlayer;

        // In map view the sprite is drawn where the player's cell is on screen. Otherwise it goes
        // at the screen centre (42, 26), where the follow camera keeps the player's cell.
        if (mapView) {
            // Map view: draw at the player's cell position
            px = -viewX + playerX * 12;
            py = -viewY + 1 + playerY * 10 - 2;
        } else if (drawPlayer) {
            px = 42;
            py = 26;
        } else {
            px = 42;
            py = 27;
        }

        // --- Draw player sprite (compute animation frame based on state) ---
        if (showSprite) {
            if (playerAlive) {
                // The living sprite is drawn one pixel higher than the tile position.
                py = py - 1;
                int spriteFrame = 0; // Idle default

                // With no cooldown and no push, the walk sprites follow the direction (6, 8, 10,
                // 12), falling back to the idle frames. A cooldown with tool 0 or 3 gives that
                // tool's frames. A push, or grab mode with a horizontal direction, gives 14 or 16.
                if ((moveCooldown <= 0) && !pushedBoulder) {
                    // Walking or idle
                    if (moveDir == 4) {
                        spriteFrame = 6;
                    } else if (moveDir == 2) {
                        spriteFrame = 8;
                    } else if (moveDir == 1) {
                        spriteFrame = 10;
                    } else if (moveDir == 3) {
                        spriteFrame = 12;
                    } else if (idleTurn) {
                        spriteFrame = 4; // Idle turn
                    } else if (idleFacing) {
                        spriteFrame = 2;
                    }
                } else if ((2 != selectedTool) && !pushedBoulder) {
                    if (0 == selectedTool) {
                        // Item 0 in use
                        if (moveDir == 4) {
                            spriteFrame = 18;
                        } else if (moveDir == 2) {
                            spriteFrame = 20;
                        }
                    } else if (3 == selectedTool) {
                        // Item 3 in use
                        if (moveDir == 4) {
                            spriteFrame = 22;
                        } else if (moveDir == 2) {
                            spriteFrame = 24;
                        } else if (moveDir == 1) {
                            spriteFrame = 28;
                        } else if (moveDir == 3) {
                            spriteFrame = 26;
                        }
                    }
                } else if (moveDir == 4) {
                    spriteFrame = 14; // Pushing / grabbing left
                } else if (moveDir == 2) {
                    spriteFrame = 16; // Pushing / grabbing right
                }

                // Draw the sprite frame (tick-based animation if spriteFrame == 0)
                if (0 == spriteFrame) {
                    // The idle frame 0 alternates with frame 1 every 16 frames; other sprites
                    // alternate their two frames with animPhase, once per simulation step.
                    Renderer.drawRockford(spriteFrame + ((tick >> 4) & 1), px, py);
                } else {
                    Renderer.drawRockford(spriteFrame + (animPhase & 1), px, py);
                }

                // Draw selected item indicator and arrows
                if ((selectedTool >= 0 && selectedTool != 2)
                        || ((selectedTool == 2) && grabSelected)) {
                    // The box at the bottom right shows the tool and arrows for the directions it
                    // accepts: left and right always, up and down only for tools 1, 2 and 3.
                    // Everything is drawn 7 px higher, and the translation is undone afterwards.
                    Renderer.translate(0, -7);
                    Renderer.drawBox(73, 42, 22, 22, 0x606060, 0);
                    Renderer.drawItem(selectedTool, 79, 48);

                    Renderer.setClip(64, 33, 32, 32);
                    Renderer.drawArrow(1, 89, 49, false);
                    Renderer.drawArrow(0, 74, 49, false);

                    if (selectedTool == 2 || selectedTool == 1 || selectedTool == 3) {
                        Renderer.drawArrow(2, 79, 43, false);
                        Renderer.drawArrow(3, 79, 58, false);
                    }

                    Renderer.translate(0, 7);
                }
            }
        } else if (playerAnim >= 0) {
            // Without the sprite, the given tile is drawn at the player's spot; the intro replay
            // passes its frame tiles here.
            Renderer.drawTile(playerAnim, px, py);
        }

        // Counters advance once per drawn world frame, so blinking and queued sounds continue in
        // the level-end loops that only draw.
        tickCounters();

    }

    /**
     * The arguments are the screen position of the cave's top-left corner. Areas outside the cave
     * are filled black, or grey during the exit flash, and the cave rectangle itself with
     * fillColor.
     */
    private void clearViewport(int xPos, int yPos) {
        if (null == Renderer.graphics) {
            return;
        }

        Renderer.setClip(0, 0, 96, 65);
        int right = xPos + 12 * mapWidth;
        int top = yPos;
        int left = xPos;
        int bottom = yPos + 10 * mapHeight;

        int clearRight = right;
        int clearBottom = bottom;

        // The cave background is 0xFFFF00 unless the exit flash replaces it with grey;
        // exitFlashTicks 3 gives intensity 192, which is 0xC0C0C0.
        fillColor = 0x00FFFF00;
        if (0 == exitFlashTicks) {
            Renderer.setColor(0);
        } else {
            int intensity = exitFlashTicks * 64;
            if (intensity > 255) {
                intensity = 255;
            }
            fillColor = (intensity << 16)
                    | (intensity << 8) | intensity;
            Renderer.setColor(fillColor);
        }

        // Each margin is filled only when that edge of the cave lies inside the screen.
        if ((xPos > 0) && (xPos < 96)) {
            Renderer.fillRect(0, 0, left, (bottom < 65) ? bottom : 65);
        }
        if ((right > 0) && (right < 96)) {
            Renderer.fillRect(right, 0, 96 - right, (clearBottom < 65) ? clearBottom : 65);
        }
        if ((yPos > 0) && (yPos < 65)) {
            Renderer.fillRect(0, 0, 96, top);
        }
        if ((bottom > 0) && (bottom < 65)) {
            Renderer.fillRect(0, bottom, 96, 65 - bottom);
        }

        // The cave rectangle is clipped to the screen: edges that are off screen fall back to 0,
        // 96 or 65.
        int fillX = ((xPos >= 0) && (xPos < 96)) ? xPos : 0;
        int fillY = ((yPos >= 0) && (yPos < 65)) ? yPos : 0;
        int fillW = ((clearRight > 0) && (clearRight < 96)) ? clearRight : 96;
        int fillH = ((clearBottom > 0) && (clearBottom < 65)) ? clearBottom : 65;

        Renderer.setColor(fillColor);
        Renderer.fillRect(fillX, fillY, fillW - fillX, fillH - fillY);
    }

    /**
     * Besides drawing, it sets gameOver when the time is out, no lives remain and the exit was not
     * reached, so running out of time on the last life ends the game even while the player is
     * still standing.
     */
    private void drawHud() {
        // Draw the heads-up display: time left, lives, diamonds needed, and end-of-level texts

        if (null == Renderer.graphics) {
            return;
        }

        int flash = flashTicks;

        // Get the time left
        int timeLeft = timeRemaining();

        if (!exitReached && (0 == timeLeft) && (0 == lives)) {
            gameOver = true;
        }

        // With fewer than 10 units left, the timer shows only while bit 3 of tick is clear,
        // blinking 8 frames on and 8 off.
        if (exitReached || timeLeft >= 10 || 0 == (tick & 8)) {
            Renderer.drawIcon(1, timeIconX, timeIconY);
            int mode = 0;
            if (!exitReached) {
                if (timeLeft > 10) {
                    mode = 0; // Normal
                } else {
                    mode = 1; // Low value: blinks every 8 frames
                }
            }

            Renderer.drawNumber(timeLeft, timeTextX, timeTextY, 3, mode);
        }

        // During an extra-life blink the lives counter is hidden every other 4 frames, except at
        // the end of the set.
        if ((0 == (flash & 4)) || caveSetDone) {
            Renderer.drawIcon(2, livesIconX, livesIconY);
            Renderer.drawNumber(lives, livesTextX, livesTextY, 1, 0);
        }
        Renderer.drawIcon(0, exitIconX, exitIconY);
        // Shows the diamonds still needed, held at 0 once extra diamonds have been taken.
        int gemdiff = diamondsNeeded - diamondsCollected;
        if (gemdiff < 0) {
            gemdiff = 0;
        }
        Renderer.drawNumber(gemdiff, exitTextX, exitTextY, 2, 0);

        // Only one end text is shown, in this order of priority: end of set, cave done, game over,
        // time out.
        if (caveSetDone) {
            // End of the set: lives turned into points
            String levelText;
            if (level >= 240) {
                levelText = strings.getString(126);
            } else {
                levelText = bonusCaves ? strings.getString(125) : strings.getString(124);
            }

            Renderer.drawCenteredText(strings.getString(123), 18, 1);
            Renderer.drawCenteredText(levelText, 26, 1);
            Renderer.drawLargeString(strings.getString(122), 24, 36, 0);
            Renderer.drawNumber(score, 52, 36, 5, 0);
        } else if (exitReached) {
            // Level completed
            Renderer.drawCenteredText(strings.getString(127), 26, 1);
            Renderer.drawLargeString(strings.getString(122), 24, 36, 0);
            Renderer.drawNumber(score, 52, 36, 5, 0);
        } else if (gameOver) {
            Renderer.drawCenteredText(strings.getString(128), 26, 1);
            Renderer.drawLargeString(strings.getString(122), 24, 36, 0);
            Renderer.drawNumber(score, 52, 36, 5, 0);
        } else if (0 >= timeLeft) {
            Renderer.drawCenteredText(strings.getString(129), 26, 1);
        }

    }

    /**
     * Scans the cells inside the border row by row from the top, and the first 42 found wins. If
     * none is found, playerX and playerY keep their old values.
     */
    private void findPlayer() {
        // Find the player cell (42) inside the border and store its position

        byte playerCellType = 42;

        for (int groupY = 1; groupY < mapHeight - 1; groupY++) {
            for (int group = 1; group < mapWidth - 1; group++) {

                int cellIdx = groupY * 48 + group;
                if (playerCellType == cells[cellIdx]) {
                    this.playerX = group;
                    this.playerY = groupY;
                    return;
                }
            }
        }

    }

    private void updateCamera() {
        // updateCamera(): player-following or map view camera (4-direction joystick)

        if ((0 == (tick & 3)) && mapViewRequested) {
            // The switch waits for a frame where tick is a multiple of 4, and any chosen tool is
            // dropped.
            mapView = true;
            mapViewRequested = false;
            selectedTool = -1;
        }

        if (!mapView) {
            // Player-following mode: center camera on the player
            viewX = 12 * playerX - 48 + 6;
            viewY = 10 * playerY - 32 + 5;

            // While moving, lag half a tile behind on even ticks
            if ((0 != (tick & 1)) || !moved) {
                return;
            }

            // On the even frame after a step, the view moves half a tile back (6 or 5 px against
            // the move). This matches the half-tile offset drawWorld gives moved cells, so the
            // player and the cave slide together.
            int velX = 0;
            int velY = 0;

            switch (moveDir) {
                case 1:
                    velY = 5;
                    break;
                case 2:
                    velX = -6;
                    break;
                case 3:
                    velY = -5;
                    break;
                case 4:
                    velX = 6;
                    break;
            }

            viewX += velX;
            viewY += velY;
            return;
        }

        // ---- Map view: scroll with joystick ----
        // Left arrow
        if (leftKey || key4) {
            // Map view scrolls 6 or 5 px per frame, clamped to -48..mapWidth*12-49 horizontally
            // and -32..mapHeight*10-33 vertically; only one key acts per frame.
            viewX -= 6;
            if (viewX < -48) {
                viewX = -48;
            }
            return;
        }

        // Right arrow
        if (rightKey || key6) {
            viewX += 6;
            if (viewX >= mapWidth * 12 - 48) {
                viewX = mapWidth * 12 - 48 - 1;
            }
            return;
        }

        // Up arrow
        if (upKey || key2) {
            viewY -= 5;
            if (viewY < -32) {
                viewY = -32;
            }
            return;
        }

        // Down arrow
        if (downKey || key8) {
            viewY += 5;
            if (viewY >= mapHeight * 10 - 32) {
                viewY = mapHeight * 10 - 32 - 1;
            }
            return;
        }

        // Fire leaves map view
        if (fireKey || key5 || fireKey) {
            // beginLevel clears mapView and recentres on the player.
            beginLevel();
        }

    }

    /**
     * Busy-waits with Thread.yield until the deadline instead of sleeping. Zero or negative times
     * return at once, and so does every call once running is false.
     */
    private void sleep(long ms) {
        if (!running) {
            return;
        }
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
    }

    /**
     * Used by the pause menu's lose-a-life entry. It blows up the player's 3x3 area with flags 0,
     * so no diamonds are left; the next step finds no 42 and the death countdown begins.
     */
    private void killPlayer() {
        if (!playerAlive) {
            return;
        }
        if (gameOver || lifeLost) {
            return;
        } else {
            int idx = playerY * 48 + playerX;
            explodeAround(idx, (short) 0);
            playerAlive = false;
            beginLevel();
        }
    }

    /**
     * Shows eight 66 ms frames of the cells within six rows and five columns of the player, turned
     * around the screen centre. Both directions start from the unturned view and stop one step
     * short of a quarter turn, after which rotateMap turns the grid.
     */
    private void animateTransition(boolean expand) {
        // animateTransition(): rotating view shown while the map is turned.
        int sx, sy; // Rotated offsets (fixed point)
        int step; // Step size: +8 or -8

        int startPhase;
        int endPhase;
        if (expand) {
            startPhase = 0;
            endPhase = 64;
            step = 8;
        } else {
            startPhase = 64;
            endPhase = 0;
            step = -8;
        }

        // Radius of the area drawn around the player
        int width = 96;
        // (48 / 10) * 10 + 20 gives 60 px.
        int radius = ((width >> 1) / 10) * 10;
        radius = radius + 20;

        while (startPhase != endPhase) {
            long startTime = System.currentTimeMillis();
            synchronized (screenLock) {
                Renderer.setColor(0x00FFFF00);
                Renderer.setClip(0, 0, 96, 65);
                Renderer.fillRect(0, 0, 96, 65);

                // Shifts by half a tile, so each rotated point becomes the centre of its tile.
                Renderer.translate(-6, -5);

                // Compute sine/cosine using existing lookup table
                int sin;
                int cos;
                // cosOf reads 64 entries ahead of sinOf, so 64 phase steps make a quarter turn.
                // The reverse direction uses 64 - phase with the sine negated, so it also starts
                // from angle 0 and turns the other way.
                if (expand) {
                    sin = sinOf(startPhase);
                    cos = cosOf(startPhase); // cos
                } else {
                    sin = -sinOf(64 - startPhase);
                    cos = cosOf(64 - startPhase);
                }

                for (int dy = -radius; dy <= radius; dy += 10) {
                    int row = (dy / 10) + playerY;
                    if (row >= 0 && row < mapHeight) {
                        for (int dx = -radius; dx <= radius; dx += 12) {
                            int group = (dx / 12) + playerX;
                            if (group >= 0 && group < mapWidth) {

                                int cellIdx = 48 * row + group;
                                byte cell = cells[cellIdx];

                                // Empty cells, the player and tile 41 are skipped; the player
                                // sprite is drawn unturned at the centre afterwards.
                                if (42 == cell || 0 == cell || 41 == cell) {
                                    continue;
                                }

                                // Rotate the offset around the player
                                sx = (dx * cos) - (dy * sin);
                                sy = (dx * sin) + (dy * cos);
                                int px = 48 + roundFixed(sx);
                                int py = 32 + roundFixed(sy);

                                Renderer.drawTile(cell, px, py);
                            }
                        }
                    }
                }
                Renderer.translate(6, 5);

                Renderer.drawRockford(0, 42, 25);
                drawHud();
            }
            refresh();
            sleep(66L - (System.currentTimeMillis() - startTime));
            startPhase += step;
        }
    }

    /**
     * Rounds a 16.16 value to the nearest integer by adding half (0x8000) before the shift: 98304
     * (1.5) gives 2, and 81920 (1.25) gives 1.
     */
    private int roundFixed(int pfix) {
        return (pfix + 0x8000) >> 16;
    }

    /**
     * The mask wraps at 256. The callers here stay within the 128-entry table, at most 56 + 64 =
     * 120.
     */
    private int sinOf(int angle) {
        return sinTable[angle & 0xFF];
    }

    private int cosOf(int angle) {
        return sinTable[(angle + 64) & 0xFF];
    }

    /**
     * Ignored once the player is dead or the cave is ending. The switch itself happens in
     * updateCamera on the next frame where tick is a multiple of 4.
     */
    private void requestMapView() {
        if (playerAlive && !gameOver && !lifeLost) {
            mapViewRequested = true;
        }
    }

    /**
     * Blocks the game thread until a choice is made. The frame and key digits are drawn once, then
     * each frame redraws the rows with the current row blinking. Row x becomes tool x - 1, so row
     * 0 or a cancel (hash or back) leaves no tool.
     */
    private void toolMenu() {

        int title1 = menuEntries.length;
        // Menu width: the widest row at 4 px per character plus 24 px for digit and icon, at least
        // 16, plus 6 px of margin.
        int y1 = 16; // Minimum width
        for (int i = 0; i < menuEntries.length; i++) {
            int w = 24 + 4 * menuEntries[i].length();
            if (w > y1) {
                y1 = w; // Track maximum menu entry label width
            }
        }
        y1 = y1 + 6;

        int xp = 13;
        int x = 50 - (y1) / 2;

        // Draw the static part of the menu
        synchronized (screenLock) {
            Renderer.setClip(0, 0, 96, 65);
            Renderer.drawBox(48 - y1 / 2, 1, y1, 62, 0xCCFF66, 0);
            x = x + 2;
            for (int i = 1; i < title1; i++) {
                // The last argument is 1 for tools that are out of stock and 0 otherwise, so empty
                // tools look different.
                Renderer.drawChar(menuGlyphs[i], x, xp, 1, itemCounts[i - 1] > 0 ? 0 : 1);
                Renderer.drawItem(i - 1, x + 7, xp - 2);
                xp = xp + 10;
            }
            // From here x is the selected row, starting at row 0.
            x = 0; // Init selection counter
        }

        while (running) { // Main loop
            long startTime = System.currentTimeMillis();

            // Check if need exit
            if (selectKey || fireKey || key5 || hashKey || backKey) {
                if (hashKey || backKey) {
                    x = 0;
                }
                backKey = false;
                hashKey = false;
                key5 = false;
                fireKey = false;
                selectKey = false;
                break;
            } // End break condition

            // Direct selection keys
            if (key1 && itemCounts[0] > 0) {
                // Number keys choose a tool directly, but only when it is in stock: 1, 3, 7, 9
                // select rows 1, 2, 4, 5 (tools 0, 1, 3, 4).
                key1 = false;
                x = 1;
                break;
            } else if (key3 && itemCounts[1] > 0) {
                key3 = false;
                x = 2;
                break;
            } else if (key7 && itemCounts[3] > 0) {
                key7 = false;
                x = 4;
                break;
            } else if (key9 && itemCounts[4] > 0) {
                key9 = false;
                x = 5;
                break;
            } else if (upKey || key2) {
                key2 = false;
                upKey = false;
                // Up from row 1 goes to row 0. From a lower row it moves to the nearest row above
                // whose tool is in stock, and stays put if there is none.
                if (x != 1) {
                    for (int i = x - 1; i > 0; i--) {
                        if (itemCounts[menuIndexMap[i - 1]] > 0) { // Find previous item
                            x = i;
                            break;
                        }
                    }
                } else {
                    x--;
                }
            } else {
                if (downKey || key8) {
                    key8 = false;
                    downKey = false;
                    // Down moves to the nearest row below whose tool is in stock, and stays put at
                    // the end.
                    for (int i = x + 1; i < title1; i++) { // Find next item
                        if (itemCounts[menuIndexMap[i - 1]] > 0) {
                            x = i;
                            break;
                        }
                    }
                }
            }
            // Any other keys pressed this frame are dropped.
            resetInput();

            // Blink.on[tick % length] makes the selected row blink; rows that are not selected get
            // true and are always drawn.
            boolean flickerOff = (Blink.on[tick % Blink.on.length] | (0 != x));
            int highlightColor = 0;
            if (0 == x) { // Determine highlight color
                highlightColor = 2;
            }
            synchronized (screenLock) {

                int c = 72 - y1 / 2;
                int j = 4;
                Renderer.drawText(menuEntries[0], c, j, flickerOff, highlightColor); // Header entry
                j = j + 10;

                for (int i = 1; i < title1; i++) {
                    int countValue = i - 1;
                    int count = itemCounts[countValue];
                    String entryName = menuEntries[i];

                    // Only tools 1, 3 and 4 show a stock count; loadLevel gives tools 0 and 2 one
                    // each.
                    if ((countValue == 1) || (countValue == 3) || (countValue == 4)) {
                        entryName = entryName + " (" + count + ")";
                    }

                    Renderer.drawText(entryName, c, j, flickerOff | (x != i),
                            (i == x) ? 2 : ((count > 0) ? 0 : 1));
                    j = j + 10;
                }

            }
            refresh(); // Repaint
            sleep(66L - (System.currentTimeMillis() - startTime)); // Frame pacing 66ms
        }
        // If selection made (x >= 0), select the item
        if (x >= 0) {
            // Row 0 maps to -1, no tool.
            selectedTool = x - 1; // x=1 maps to item 0, x=2 maps to item 1
        }

        // A choice made from the menu counts as deliberate grab mode for tool 2.
        grabSelected = (2 == selectedTool);

        // Clears hidden and map view, recentres, and restarts frame timing before play resumes.
        beginLevel();
    }

    /**
     * hidden stays true for the whole menu, so paint returns early meanwhile. Choosing the options
     * row opens optionsMenu and comes back here; any other confirmation, or back, leaves the loop,
     * and the final switch acts on sel.
     */
    private void pauseMenu() {
        hidden = true;

        Renderer.setClip(0, 0, 96, 65);
        int sel = 0;
        // Box width: the widest entry at 4 px per character, at least 50, plus 6 px.
        int title = 50;

        for (int i = 0; i < menuItems.length; i++) {
            int w = 4 * menuItems[i].length();
            if (w > title) {
                title = w; // Track maximum menu entry label width
            }
        }
        title = title + 6;

        resetInput();

        while (running) {
            long startTime = System.currentTimeMillis();

            if (selectKey || key5 || fireKey) {
                fireKey = false;
                key5 = false;
                selectKey = false;
                if (3 == sel) {
                    optionsMenu(title);
                } else {
                    break;
                }

            } else {
                if (backKey) {
                    // Back counts as choosing the first entry, resume.
                    sel = 0;
                    break;
                } else if (upKey || key2) {

                    key2 = false;
                    upKey = false;
                    sel--;
                    if (sel < 0) {
                        // Up from the top wraps to the bottom; down wraps with the modulo below.
                        sel = menuItems.length - 1;
                    }
                } else if (downKey || key8) {
                    key8 = false;
                    downKey = false;
                    sel++;
                    sel %= menuItems.length;
                }

            }

            synchronized (screenLock) {
                Renderer.drawBox(48 - title / 2, 2, title, 60, 0xCCFF66, 0);
                Renderer.setColor(0);
                Renderer.fillRect(48 - title / 2, 2, title, 8);
                Renderer.drawLargeString(strings.getString(122), 50 - title / 2, 2, 0);
                // The score is right-aligned in the box's dark title bar.
                Renderer.drawNumber(score, 48 + title / 2 - Renderer.textWidth("00000") - 2, 2, 5, 0);

                String heading = strings.getString(0);
                // Text is centred on the assumption of 4 px per character: x = 48 - 2 * length.
                Renderer.drawText(heading, 48 - 4 * heading.length() / 2, 12, true, 0);
                int y = 22;
                for (int i = 0; i < menuItems.length; ++i) {
                    int fontOn = 0;
                    boolean flickerOn = (Blink.on[tick % Blink.on.length] | (i != sel));
                    int fontColor = (i == sel) ? 2 : 0;
                    String msg = menuItems[i];
                    Renderer.drawText(msg, 48 - 4 * msg.length() / 2, y, flickerOn, fontColor);
                    y = y + 6;
                }
            }
            refresh(); // Repaint
            sleep(66L - (System.currentTimeMillis() - startTime)); // Frame pacing 66ms
        }

        resetInput();

        switch (sel) {
            case 0:
                beginLevel();
                break;
            case 1:
                // Costs a life through an explosion at the player's cell.
                killPlayer();
                break;
            case 2:
                hidden = false;
                // hidden is cleared here because this path does not call beginLevel.
                requestMapView();
                break;
            case 3:
                break;
            case 4:
                BoulderDashMIDlet.discardScore = true;
                // discardScore is set first; stop then saves the game and ends run's loops.
                stop(); // Save and leave
                break;
            case 5:
                // Quits without saving only when the confirmation returns 0. Otherwise play goes
                // on with hidden still set, so the gameplay loop opens this menu again.
                int nk = confirmMenu();
                if (0 == nk) {
                    BoulderDashMIDlet.discardScore = true;
                    gameThread = null;
                    running = false;
                }
                break;
        }
    }

    /**
     * t1 is the pause menu's box width, so both menus share one frame. Changes stay in
     * optionStates and are written to settings and saved only when the menu is left, by back or
     * the last row; turning sound off also disables SoundManager.
     */
    private void optionsMenu(int t1) {
        Renderer.setClip(0, 0, 96, 65);
        optionStates[0] = saveData.soundEnabled;
        optionStates[1] = saveData.vibrationEnabled;
        int l1 = optionLabels.length;
        int x = 0;
        resetInput();

        while (running) {
            long startTime = System.currentTimeMillis();

            // Select, fire, 5 or star leave only from the last row; on the other rows they toggle
            // that row further down.
            if ((selectKey || fireKey || key5 || starKey) && (l1 - 1 == x)) {
                int last = l1 - 1; // Go back
                break;
            }
            if (backKey) {
                int last = l1 - 1; // Cancel
                break;
            }
            if (upKey || key2) {
                key2 = false;
                upKey = false;
                x--;
                if (x < 0) {
                    x = l1 - 1;
                }
            } else if (downKey || key8) {
                key8 = false;
                downKey = false;
                x++;
                x %= l1;
            } else if ((x < l1 - 1)
                    && (selectKey
                    || leftKey
                    || key4
                    || rightKey
                    || key6
                    || fireKey
                    || key5
                    || starKey)) {

                starKey = false;
                key5 = false;
                fireKey = false;
                key6 = false;
                rightKey = false;
                key4 = false;
                leftKey = false;
                selectKey = false;
                optionStates[x] = !optionStates[x]; // Toggle option
            }

            synchronized (screenLock) {
                Renderer.drawBox(48 - t1 / 2, 2, t1, 60, 0xCCFF66, 0);
                Renderer.setColor(0);
                Renderer.fillRect(48 - t1 / 2, 2, t1, 8);
                Renderer.drawLargeString(strings.getString(122), 50 - t1 / 2, 2, 0);
                Renderer.drawNumber(score, 48 + t1 / 2 - Renderer.textWidth("00000") - 2, 2, 5, 0);

                String heading = strings.getString(4);
                Renderer.drawText(heading, 48 - 4 * heading.length() / 2, 12, true, 0);

                int y = 22;
                for (int i = 0; i < l1; ++i) {
                    String label = optionLabels[i];
                    boolean flickerOn = Blink.on[tick % Blink.on.length]
                            | (i != x);
                    int fontColor = (i == x) ? 2 : 0;
                    // Toggle rows get text 26 appended when set and text 27 when clear.
                    if (i < l1 - 1) {
                        if (optionStates[i]) {
                            label = label + strings.getString(26);
                        } else {
                            label = label + strings.getString(27);
                        }
                    }
                    // y advances before each row is drawn, so the first row sits at 28.
                    y = y + 6;
                    Renderer.drawText(label, 48 - 4 * label.length() / 2, y, flickerOn, fontColor);
                }
            }

            refresh(); // Repaint
            sleep(66L - (System.currentTimeMillis() - startTime)); // Frame pacing 66ms
        }

        saveData.soundEnabled = optionStates[0];
        saveData.vibrationEnabled = optionStates[1];
        saveData.save();
        if (!saveData.soundEnabled) {
            sound.disable();
        }
        collectGarbage();
        resetInput();

    }

    /**
     * Returns 0 for the first answer (text 146) or 1 for the second (text 147). Back returns 1,
     * and up or down flips between the two.
     */
    private int confirmMenu() {
        Renderer.setClip(0, 0, 96, 65);
        int sel = 0;
        resetInput();

        while (running) {
            long startTime = System.currentTimeMillis();
            if (selectKey || fireKey || key5 || starKey) {
                break;
            }
            if (backKey) {
                sel = 1;
                break;
            }
            if (upKey || key2 || downKey || key8) {
                key8 = false;
                downKey = false;
                key2 = false;
                upKey = false;
                sel = 1 - sel;
            }

            synchronized (screenLock) {
                Renderer.drawBox(20, 2, 56, 60, 0xCCFF66, 0);
                Renderer.setColor(0);
                Renderer.fillRect(20, 2, 56, 8);
                Renderer.drawLargeString(strings.getString(122), 22, 2, 0);
                Renderer.drawNumber(score, 54, 2, 5, 0);

                String label = strings.getString(6) + "?";
                Renderer.drawText(label, 48 - 4 * label.length() / 2, 16, true, 0);

                int y = 22;
                for (int i = 0; i < 2; ++i) {
                    String txt = (i == 0) ? strings.getString(146) : strings.getString(147);
                    boolean flickerOn = Blink.on[tick % Blink.on.length] | (i != sel);
                    int color = (i == sel) ? 2 : 0;
                    y = y + 6;
                    Renderer.drawText(txt, 48 - 4 * txt.length() / 2, y, flickerOn, color);
                }
            }

            refresh(); // Repaint
            sleep(66L - (System.currentTimeMillis() - startTime)); // Frame pacing 66ms
        }

        resetInput();
        return sel;
    }

    /**
     * Returns from any menu or the map view to normal play. It clears hidden, skipPaint and both
     * map-view flags, recentres the camera on the player, and restarts the level-end frame timing.
     */
    private void beginLevel() {
        hidden = false;
        skipPaint = false;
        mapViewRequested = false;
        mapView = false;

        updateCamera();
        collectGarbage();
        resetInput();

        // Frame timing setup
        frameStartTime = System.currentTimeMillis();
        frameElapsed = 0L;
    }

    public int getScore() {
        return score;
    }

    /**
     * Non-short-circuit | reads every flag on each call.
     */
    private boolean anyKeyHeld() {
        return upKey | downKey | leftKey | rightKey | fireKey | selectKey | backKey
                | key0 | key1 | key2 | key3 | key4 | key5 | key6
                | key7 | key8 | key9 | starKey | hashKey;
    }

    /**
     * Ignores every exception, including a store that does not exist, so callers can use it
     * whether or not a save exists.
     */
    private void deleteSave() {

        try {
            RecordStore.deleteRecordStore("savegame");
        } catch (Exception exception) {
        }
    }

    /**
     * Writes one record to a freshly emptied savegame store, and the write order must match
     * loadGame's read order field by field. Nothing is written after game over, while the player
     * is dead, or once running is false. On any failure the partial store is deleted and an error
     * screen waits for a key.
     */
    private void saveGame() {
        // saveGame(): serialize the game state into a single record.
        if (running && !gameOver && playerAlive) {
            synchronized (screenLock) {
                Renderer.drawTitleScreen(strings.getString(21), null);
            }
            refresh();
            deleteSave();
            RecordStore store = null;
            try {

                store = RecordStore.openRecordStore("savegame", true);

                // The record holds 5 header bytes, 2304 cell bytes, 4608 flag bytes and 28 bytes
                // of counters, 6945 bytes in all.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(6944);
                DataOutputStream out = new DataOutputStream(buffer);

                // --- Write header fields ---
                out.writeShort((short) level); // level
                out.writeBoolean(bonusCaves); // mode flag
                out.writeByte(mapWidth); // the rotate tool swaps these
                out.writeByte(mapHeight);

                // --- Write all grid cells; before the intro replay ends, as play begins: the player in it ---
                int start = entering ? playerY * 48 + playerX : -1;
                for (int i = 0; i < cells.length; i++) {
                    out.writeByte(i == start ? 42 : cells[i]);
                }
                for (int i = 0; i < cellFlags.length; i++) {
                    out.writeShort(cellFlags[i]);
                }

                // --- Write player state ---
                out.writeInt(score);
                out.writeByte((byte) (entering ? lives - 1 : lives)); // the life the replay takes
                // Time is stored as remaining units; loadGame turns it back into timeUsed against
                // the reloaded cave's limit.
                out.writeShort(timeRemaining());
                out.writeShort(magicWallTime);
                out.writeInt(stepCount);
                out.writeByte((byte) flashTicks);
                out.writeShort(diamondsCollected);
                out.writeBoolean(magicWallActive); // magicWallActive flag
                out.writeBoolean(exitOpen); // exitOpen flag
                out.writeBoolean(exitReached);
                out.writeByte(exitFlashTicks);
                out.writeInt(tick); // game ticks
                out.writeByte((byte) animPhase); // animPhase
                // Only the stock of tools 1, 3 and 4 is saved; loadLevel sets tools 0 and 2 to 1
                // on restore.
                out.writeByte((byte) itemCounts[1]); // item1 count
                out.writeByte((byte) itemCounts[3]); // item3 count
                out.writeByte((byte) itemCounts[4]); // item4 count

                // --- Commit to RMS ---
                byte[] data = buffer.toByteArray();
                store.addRecord(data, 0, data.length);
                out.close();
                store.closeRecordStore();
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    store.closeRecordStore();
                } catch (Throwable ignore) {
                }
                // Removes a half-written record, so loadGame does not see it.
                deleteSave();

                // Show error message and wait for a key
                Renderer.drawTitleScreen(strings.getString(144), strings.getString(145));
                Renderer.drawCenteredText(strings.getString(23), 51, 2);
                refresh();
                resetInput();
                // Unlike the other waits, this one does not check running.
                while (!anyKeyHeld()) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Reloads the cave file first, so the time limit, diamond values and amoeba settings come from
     * it. The grid, size and counters from record 1 are then written over it. A missing or short
     * record only prints a stack trace and leaves whatever state was reached before the failure.
     */
    private void loadGame() {
        // loadGame(): deserialize full game state from record 1

        try {
            // Read game state from RMS
            RecordStore rs = RecordStore.openRecordStore("savegame", false);
            byte[] record = rs.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

            // Restore level and mode
            level = in.readShort();
            bonusCaves = in.readBoolean();
            // Set from the restored cave: true for bonus caves and for cave numbers above 16.
            BoulderDashMIDlet.discardScore = bonusCaves | (level > 16);

            // Load level structure
            loadLevel(level, bonusCaves);
            mapWidth = in.readByte();
            mapHeight = in.readByte();
            // Must follow the restored height, since a turned cave has swapped sizes.
            lastCellIndex = 48 * (mapHeight - 1) - 1;

            // Restore grid cells
            for (int i = 0; i < cells.length; i++) {
                cells[i] = in.readByte();
            }
            for (int i = 0; i < cellFlags.length; i++) {
                cellFlags[i] = in.readShort();
            }

            // Restore player state
            score = in.readInt();
            // Clearing it first makes updateLifeThreshold only compute the next threshold from the
            // restored score, without granting a life.
            nextLifeAt = 0;
            updateLifeThreshold();
            lives = in.readByte();
            setTimeRemaining(in.readShort());
            magicWallTime = in.readShort();
            stepCount = in.readInt();
            flashTicks = in.readByte();
            diamondsCollected = in.readShort();
            magicWallActive = in.readBoolean();
            exitOpen = in.readBoolean();
            exitReached = in.readBoolean();
            exitFlashTicks = in.readByte();
            tick = in.readInt();
            animPhase = in.readByte();
            itemCounts[1] = in.readByte();
            itemCounts[3] = in.readByte();
            itemCounts[4] = in.readByte();
            // Rebuilds the amoeba list from the restored grid and picks a random start.
            scanAmoebas();

            // Reset transient player state
            playerAlive = true;
            idleTurn = false;
            pushedBoulder = false;
            moved = false;
            idleFacing = false;
            moveDir = 0;
            selectedTool = -1;
            grabSelected = false;

            // Cleanup
            in.close();
            rs.closeRecordStore();
            deleteSave();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for 16 bytes more than the reported free memory; the OutOfMemoryError this normally
     * raises is swallowed. The reference is dropped either way before gc is called.
     */
    private void collectGarbage() {
        Runtime rt = Runtime.getRuntime();
        long free = rt.freeMemory();
        byte[] b = null;
        try {
            b = new byte[16 + (int) free];
        } catch (OutOfMemoryError ex) {
        }
        b = null;
        rt.gc();
    }

    // ---- Level Loading ----
    private void loadLevel(int lvl, boolean alt) {
        // Load the cave resource and reset the level state
        try {
            // Cave 240 comes from /caves/secret.bdl, and the others from /caves/ followed by the
            // cave number.
            String path;
            if (lvl == 240) { // Construct resource path
                path = "/caves/secret.bdl";
            } else {
                path = "/caves/" + (alt ? "" : "") + String.valueOf(lvl) + "";
            }
            loadLevelFile(path);
            // Every cell starts dirty, so the first step examines all of them.
            for (int v = 0; v < dirtyMask.length; v += 1) {
                dirtyMask[v] = -1; // Mark all cells dirty
            }

            // Amoeba limit: 22 percent of cells
            amoebaLimit = (22 * (mapWidth * mapHeight)) / 100;
            scanAmoebas();

            // Reset level-specific state
            nextLifeAt = 0;
            stepCount = 0;
            timeUsed = 0;
            diamondsCollected = 0;
            flashTicks = 0;
            exitOpen = false;
            magicWallActive = false;
            exitReached = false;
            // Tools 0 and 2 start with one each and nothing here uses them up. Tools 1, 3 and 4
            // start at 0 and are found in the cave as kinds 31, 32 and 33.
            for (int i = 0; i < 5; i++) { // Reset item counts
                itemCounts[i] = ((i == 0) || (i == 2)) ? 1 : 0;
            }
        } catch (Exception exception) {
            // A missing or broken cave file prints a stack trace and leaves the grid as far as it
            // was read.
            exception.printStackTrace();
        }
    }

    /**
     * Derived rather than stored, so the cave's limit and the units used stay the only state.
     */
    private int timeRemaining() {
        return timeLimit - timeUsed;
    }

    /**
     * For example, a limit of 150 with 40 remaining sets timeUsed to 110.
     */
    private void setTimeRemaining(int remaining) {
        timeUsed = (timeLimit - remaining);
    }

    /**
     * Called after score changes outside collectGem. The first call, with nextLifeAt 0, only sets
     * the threshold; later calls first grant any life earned.
     */
    private void updateLifeThreshold() {
        if (0 == nextLifeAt) {
            resetLifeThreshold();
        } else {
            grantLifeBonus();
            resetLifeThreshold();
        }
    }

    /**
     * Next multiple of 200 strictly above the score: 450 gives 600, 400 gives 600, and 0 gives
     * 200.
     */
    private void resetLifeThreshold() {
        nextLifeAt = (200 + (score / 200) * 200);
    }

    /**
     * Grants at most one life per call. At 9 lives the bonus becomes 200 points instead, and the
     * threshold moves on from the new score. flashTicks 24 makes the lives counter blink.
     */
    private void grantLifeBonus() {
        if (score < nextLifeAt) {
            return;
        }
        if (lives < 9) {
            lives++;
            flashTicks = 24;
        } else {
            score += 200;
        }
        resetLifeThreshold();
    }

    /**
     * Rebuilds amoebaCells from the grid and clears amoebaChanged.
     */
    private void scanAmoebas() {
        // scanAmoebas(): collect all amoeba cells and reset tracking state.
        amoebaCount = 0;

        // Starts at row 1, column 1 and stops before lastCellIndex, so border rows are never
        // listed.
        int cellIdx = 48 + 1;
        // Scan entire grid for amoeba cells (type 22)
        while (cellIdx < lastCellIndex) {
            if (22 == cells[cellIdx]) {
                amoebaCells[amoebaCount++] = (short) cellIdx;
            }
            cellIdx++;
        }

        // A random start point, so growth does not always begin at the top-left amoeba.
        if (amoebaCount > 0) {
            amoebaIndex = Math.abs(random.nextInt() % amoebaCount);
        } else {
            amoebaIndex = 0;
        }

        amoebaChanged = false;

    }

    // -----------------------------------------------------------------------
    // Physics engine: falling, rolling, enemies, explosions, growing walls
    // -----------------------------------------------------------------------
    private void stepSimulation(boolean timerRunning) {

        // Timer tick (only when play-active)
        if (timerRunning) {
            // One time unit passes every 8 steps. Steps run on every second 66 ms frame, so a unit
            // lasts 16 frames, about 1.06 s.
            stepCount++;
            if (0 == (stepCount & 7)) {
                timeUsed++;
                if (timeUsed > timeLimit) {
                    timeUsed = timeLimit;
                }
                // Magic wall time decrement
                if (magicWallActive) {
                    magicWallTime--;
                    if (magicWallTime <= 0) {
                        magicWallActive = false;
                    }
                }
            }
        }

        // Clear the per-tick flags 0x100 and 0x10
        for (int i = 49; i < lastCellIndex; i++) {
            // Clearing bit 16 makes every cell eligible again this step, and clearing bit 256 ends
            // the half-tile draw offset of last step's moves.
            cellFlags[i] = (short) (cellFlags[i] & ~(256 | 16));
        }
        // Explosions in this step request a new vibration.
        vibrateRequested = false;

        // Current dirty mask word
        short dirtyWord = 0;

        // Outer physics loop: iterate over every active/dirty cell
        for (int idx = 48; idx < lastCellIndex; idx++) {
            // The scan starts at 48, a multiple of 16, so dirtyWord is loaded for the first cell.
            // The word is read only at each 16-cell boundary: bits set later in the current word
            // take effect next step, and an all-zero word skips its 16 cells (idx += 15, then ++).
            if (0 == (idx & 0x0f) && // One mask word has 16 bits
                    0 == (dirtyWord = dirtyMask[idx >> 4])) {
                idx = idx + 15; // Skip empty active dirty word (16 cells)
                continue;
            }

            // Is this cell dirty?
            if (0 != (dirtyWord & bitMasks[idx & 0x0f])) {
                // --- Guard: skip cells that have already moved this tick ---
                short flags = cellFlags[idx];
                // Bit 16 marks cells already handled this step, including objects moveCell has
                // just placed further on in the scan, so a falling boulder drops one row per step
                // instead of all the way.
                if (0 != (flags & 16)) {
                    continue;
                }

                // --- Mark cell as processed this tick ---
                flags = (short) (flags | 16);
                int dir = flags & 0x0f; // direction (0-4)
                byte kind = cells[idx];

                switch (kind) {
                    case 0:
                    case 2:
                    case 8:
                    case 17:
                    case 22:
                    case 26:
                    case 34:
                    case 42:
                    {
                        // Static cell: clear dirty flag
                        clearDirty(idx);
                        break;
                    }
                    case 1: // boulder
                    case 18: // diamond
                    {
                        // Rolling sideways after a push
                        if (0 != (flags & 0x200)) {
                            // A pushed object rolls one cell per step in its stored direction
                            // while the next cell is empty; moveCell keeps bit 512, so it
                            // continues next step.
                            int targetIdx;
                            if (4 == dir) {
                                targetIdx = idx - 1; // Roll left
                            } else {
                                targetIdx = idx + 1; // Roll right
                            }

                            byte targetKind = cells[targetIdx];
                            if (0 != targetKind) {
                                // Blocked: stop rolling
                                cellFlags[idx] = (short) ((short) ((short) (flags & ~0x200) & ~0x0f) | 16);
                                switch (targetKind) {
                                    case 4:
                                        explodeAround(targetIdx, (short) 80);
                                        continue;
                                    case 13:
                                    case 30:
                                        explodeAround(targetIdx, (short) 16);
                                        continue;
                                    default:
                                        continue;
                                }
                            }

                            moveCell(idx, targetIdx);
                            break;
                        }

                        int belowIdx = idx + 48;
                        byte belowKind = cells[belowIdx];
                        short belowFlags = cellFlags[belowIdx];

                        // A resting object on a round support (1, 18, 2 or 30, not itself falling)
                        // rolls off to the left when both the left cell and the cell below it are
                        // empty, otherwise to the right. The roll sets bit 32, which moveCell
                        // carries, so the object falls on the next step.
                        if (0 == (flags & 32)) {
                            // Resting
                            if (belowKind != 0) {
                                if (0 == (belowFlags & 32)
                                        && ((belowKind == 1) || (belowKind == 18)
                                        || (belowKind == 2) || (belowKind == 30))) {
                                    // Resting on a round object: roll off
                                    if ((0 == cells[idx - 1]) && (0 == cells[belowIdx - 1])) {
                                        cellFlags[idx] |= 32;
                                        moveCell(idx, idx - 1);
                                        break;
                                    }
                                    if ((0 == cells[idx + 1]) && (0 == cells[belowIdx + 1])) {
                                        cellFlags[idx] |= 32;
                                        moveCell(idx, idx + 1);
                                        break;
                                    }
                                    clearDirty(idx);
                                    break;
                                }
                                // On any other support the flags reset to 16 and the cell leaves
                                // the dirty set.
                                cellFlags[idx] = 16;
                                clearDirty(idx);
                                break;
                            }

                            // Space below: start falling
                            flags = (short) (flags | 32);
                            cellFlags[idx] = flags;
                        }

                        if (0 != (flags & 32)) {
                            if (belowKind == 0) { // Space below: continue fall
                                moveCell(idx, belowIdx);
                                break;
                            }

                            // Landing on a round support that is not falling: the object rolls off
                            // sideways with falling cleared and plays the landing sound (10 for
                            // boulders, 9 for diamonds). It starts falling again next step if the
                            // new cell has space below.
                            if (0 == (belowFlags & 32)
                                    && ((belowKind == 1) || (belowKind == 18) || (belowKind == 2))) {
                                // Landed on a round object: roll off if possible
                                if ((0 == cells[idx - 1]) && (0 == cells[belowIdx - 1])) {
                                    cellFlags[idx] = 16;
                                    moveCell(idx, idx - 1); // Roll left
                                } else if ((0 == cells[idx + 1]) && (0 == cells[belowIdx + 1])) {
                                    cellFlags[idx] = 16;
                                    moveCell(idx, idx + 1); // Roll right
                                } else {
                                    cellFlags[idx] = 16;
                                    clearDirty(idx);
                                }
                                sound.queueEffect((1 == kind) ? 10 : 9);
                                break;
                            }

                            if (belowKind == 26) {
                                // Falling through the magic wall
                                int meltIdx = belowIdx + 48;
                                byte meltKind = cells[meltIdx];

                                // The first object to touch an unused wall starts it (sound 6).
                                // Once magicWallTime is used up, an inactive wall swallows objects
                                // instead.
                                if (!magicWallActive) {
                                    if (magicWallTime <= 0) {
                                        // Magic wall expired: object vanishes
                                        cells[idx] = 0;
                                        cellFlags[idx] = 16;
                                        break;
                                    }
                                    magicWallActive = true;
                                    sound.queueEffect(6); // Magic sound
                                }

                                if (magicWallActive) {
                                    if (meltKind == 0) {
                                        // boulder→diamond, diamond→boulder
                                        if (1 == kind) {
                                            kind = (byte) 18;
                                        } else if (18 == kind) {
                                            kind = (byte) 1;
                                        }
                                        // setCell changes the kind in place, then moveCell carries
                                        // it two rows down with bit 16 set, so the scan does not
                                        // handle it again this step.
                                        setCell(idx, kind);
                                        moveCell(idx, meltIdx);
                                        break;
                                    }
                                    // Cell below occupied: object vanishes
                                    cells[idx] = 0;
                                    cellFlags[idx] = 16;
                                }
                                break;
                            }

                            // Landed on something else
                            cellFlags[idx] = 16;
                            clearDirty(idx);

                            // A kind-4 enemy below explodes leaving diamonds. Kinds 13 and 30, and
                            // the player, explode with plain debris, the player only when not
                            // moving down with a sideways key held. Anything else just plays the
                            // landing sound.
                            switch (belowKind) {
                                case 4:
                                    explodeAround(belowIdx, (short) 80);
                                    continue;
                                case 13:
                                case 30:
                                    break;
                                case 42:
                                    // Player pushing sideways while moving down is not crushed
                                    if (lastMoveDown && dirHeld) {
                                        continue;
                                    }
                                    break;
                                default:
                                    sound.queueEffect((1 == kind) ? 10 : 9);
                                    continue;
                            }
                            explodeAround(belowIdx, (short) 16);
                        }
                        break;
                    }
                    case 4:
                    case 13:
                    {
                        // Enemy: explodes next to amoeba or the player
                        byte nUp = cells[idx - 48];
                        byte nLeft = cells[idx - 1];
                        byte nRight = cells[idx + 1];
                        byte nDown = cells[idx + 48];

                        if ((nUp != 22) && (nLeft != 22)
                                && (nRight != 22)
                                && (nDown != 22)
                                && (nUp != 42) && (nLeft != 42)
                                && (nRight != 42) && (nDown != 42)) {
                            // 4 turns clockwise first, 13 counter-clockwise
                            int nd;
                            // Directions 1..4 run clockwise, so dir + 1 turns right and dir - 1
                            // turns left. For example, kind 4 heading right (2) first tries down
                            // (3).
                            if (13 == kind) {
                                nd = dir - 1;
                                if (nd < 1) {
                                    nd = 4;
                                }
                            } else {
                                nd = dir + 1;
                                if (nd > 4) {
                                    nd = 1;
                                }
                            }

                            int newIdx = idx + neighborOffsets[nd];

                            // Try turned direction
                            if (isEmpty(newIdx)) {
                                cellFlags[idx] = (short) (nd | 0x10); // dir = turned, active
                                moveCell(idx, newIdx);
                                break;
                            }

                            // Try continuing original direction
                            newIdx = idx + neighborOffsets[dir];
                            // neighborOffsets[0] is 0, so with a stored direction of 0 this test
                            // looks at the enemy's own cell, which is never empty.
                            if (isEmpty(newIdx)) {
                                moveCell(idx, newIdx);
                                break;
                            }

                            // All blocked: turn the other way
                            if (13 == kind) {
                                dir = dir & 3;
                                dir = dir + 1;
                            } else {
                                dir = dir - 1;
                            }
                            if (dir < 1) {
                                dir = 4; // CCW wrap
                            }
                            cellFlags[idx] = (short) (dir | 0x10);
                            break;
                        }

                        if (13 == kind) {
                            explodeAround(idx, (short) 16);
                            break;
                        }
                        explodeAround(idx, (short) 80); // explosion leaves diamonds
                        break;
                    }
                    case 9: // explosion stages
                    case 10:
                    case 11:
                    {
                        // Stages 9, 10 and 11 advance one per step. Debris carrying bit 128
                        // instead explodes again around itself, which is how a kind-30 object
                        // caught in a blast sets off its own 3x3 blast.
                        if (0 == (flags & 128)) {
                            // Advance to next stage
                            cells[idx] = (byte) ((byte) kind + 1);
                            break; // Continue scanning
                        }

                        // Chain explosion
                        short chainFlags = (short) ((flags & ~128) | 16);
                        explodeAround(idx, chainFlags);
                        break;
                    }
                    case 12: // last explosion stage
                    {
                        // Bit 64 decides what the last stage leaves: a diamond (as from a kind-4
                        // enemy) or empty space. markNeighborsDirty then wakes objects that may
                        // now fall.
                        if (flags != (flags & (~0x40))) { // Bit 6: leave a diamond
                            setCell(idx, (byte) 18);
                        } else {
                            cells[idx] = 0; // empty
                        }
                        cellFlags[idx] = 16; // neutral
                        markNeighborsDirty(idx); // Propagate to 8 neighbors
                        break;
                    }
                    case 39: // vertically growing wall
                    {
                        int up = idx - 48;
                        byte upKind = cells[up];
                        int down = idx + 48;
                        byte downKind = cells[down];

                        // If both neighbors are same type: done (don't spread)
                        if ((39 == upKind) && (upKind == downKind)) {
                            clearDirty(idx);
                            break;
                        }

                        // Spread: create copy above if empty
                        if (upKind == 0) {
                            // The cell above has a lower index and has already been passed in this
                            // scan, so it first grows on the next step.
                            setCell(up, (byte) 39);
                        }

                        // Spread: create copy below if empty (processed next tick)
                        if (downKind == 0) {
                            setCell(down, (byte) 39);
                            // Bit 16 keeps the scan, which reaches the lower cell later in this
                            // step, from growing it again in the same step.
                            cellFlags[down] |= 16;
                        }
                        break;
                    }
                    case 37: // horizontally growing wall
                    {
                        int left = idx - 1;
                        byte leftKind = cells[left];
                        int right = idx + 1;
                        byte rightKind = cells[right];

                        // If both neighbors are same type: done
                        if ((37 == leftKind) && (leftKind == rightKind)) {
                            clearDirty(idx);
                            break;
                        }

                        // Spread left
                        if (leftKind == 0) {
                            setCell(left, (byte) 37);
                        }
                        // Spread right (processed next tick)
                        if (rightKind == 0) {
                            setCell(right, (byte) 37);
                            // The right cell is the next index, so bit 16 keeps the scan from
                            // growing it again at once.
                            cellFlags[right] |= 16;
                        }
                        break;
                    }
                    case 31: // collectible items
                    case 32:
                    case 33:
                    {
                        int below = idx + 48;
                        byte belowKind = cells[below];

                        // Items 31..33 only fall straight down: they do not roll off round objects
                        // and set off nothing when they land.
                        boolean falling = 0 != (flags & 32); // Bit 5 = falling
                        if (!falling) {
                            if (belowKind == 0) {
                                // Start falling
                                falling = true;
                                cellFlags[idx] = (short) (flags | 0x20);
                            } else {
                                clearDirty(idx);
                            }
                        }

                        if (falling) {
                            if (belowKind == 0) {
                                moveCell(idx, below);
                            } else {
                                cellFlags[idx] = 16; // neutral
                                clearDirty(idx);
                            }
                        }

                        break;
                    }
                    case 30:
                    {
                        // Falls and rolls like a boulder, explodes when stopped
                        if (0 != (flags & 0x200)) { // Rolling
                            // Kind 30 rolls like a pushed boulder but explodes in place, with
                            // plain debris, when the next cell is not empty.
                            int targetIdx;
                            if (4 == dir) {
                                targetIdx = idx - 1;
                            } else {
                                targetIdx = idx + 1;
                            }

                            if (0 != cells[targetIdx]) {
                                explodeAround(idx, (short) 16);
                                break;
                            }
                            moveCell(idx, targetIdx);
                            break;
                        }

                        int below = idx + 48;
                        byte belowKind = cells[below];
                        short belowFlags = cellFlags[below];

                        boolean falling = 0 != (flags & 32);
                        if (!falling) {
                            if (belowKind == 0) {
                                // Start falling
                                falling = true;
                                cellFlags[idx] = (short) (flags | 0x20);
                            } else if (0 == (belowFlags & 32)
                                    && ((belowKind == 1)
                                    || (belowKind == 18)
                                    || (belowKind == 2)
                                    || (belowKind == 30))) {
                                // Resting on a round support, it rolls off like a boulder and
                                // marks itself falling.
                                if ((0 == cells[idx - 1]) && (0 == cells[below - 1])) {
                                    cellFlags[idx] |= 32;
                                    moveCell(idx, idx - 1); // Roll left
                                    break;
                                }
                                if ((0 == cells[idx + 1]) && (0 == cells[below + 1])) {
                                    cellFlags[idx] |= 32;
                                    moveCell(idx, idx + 1); // Roll right
                                    break;
                                }
                                clearDirty(idx);
                                break;
                            }
                        }

                        if (falling) {
                            if (belowKind == 0) {
                                moveCell(idx, below);
                                break;
                            }
                            // A falling kind-30 object explodes wherever it lands.
                            explodeAround(idx, (short) 16);
                        }
                        break;
                    }
                    default: // Unknown cell type: skip
                    {
                        break;
                    }
                }
            }
        }

        // Update amoeba after all cell physics
        updateAmoeba();

    }

    /**
     * Runs once per simulation step, after all cells have been handled, and does nothing once the
     * amoeba is gone.
     */
    private void updateAmoeba() {
        // updateAmoeba(): growth logic — spread or convert.
        if (0 == amoebaCount) {
            return;
        }

        if (amoebaChanged) {
            scanAmoebas();
        }

        if (!hasAmoebaSpace()) {
            // No adjacent space: convert all amoebas
            int convert = 18; // Default: diamond
            // An amoeba enclosed while below the limit becomes diamonds, and one that reached the
            // limit becomes boulders. After the conversion amoebaCount is 0, so later calls return
            // at once.
            if (amoebaCount >= amoebaLimit) {
                convert = 1; // Over the limit: boulders
            }

            for (int i = 0; i < amoebaCount; i++) {
                setCell(amoebaCells[i], (byte) convert);
            }
            amoebaCount = 0;
            return;
        }

        int rand = Math.abs(random.nextInt());
        boolean grow = (timeUsed < amoebaSlowTime)
                ? ((rand & 0x7f) < 4) // Slow: ~1/32 chance
                : ((rand & 0x07) < 6); // Fast: ~3/4 chance

        // Each pass moves to the next amoeba and tries its four directions. hasAmoebaSpace has
        // found at least one amoeba with room, so the loop ends by the time it gets back to that
        // one.
        if (grow) {
            // Try each amoeba in round-robin until one grows
            while (running) {
                amoebaIndex++;
                if (amoebaIndex >= amoebaCount) {
                    amoebaIndex = 0; // Wrap around
                }
                if (tryGrowAmoeba()) {
                    break;
                }
                if (tryGrowAmoeba()) {
                    break;
                }
                if (tryGrowAmoeba()) {
                    break;
                }
                if (tryGrowAmoeba()) {
                    break;
                }
            }
        }
    }

    /**
     * dirIndex steps as (d & 3) + 1: 0→1, 1→2, 2→3, 3→4, 4→1, so four calls in a row test all four
     * neighbours of the current amoeba.
     */
    private boolean tryGrowAmoeba() {
        // Cycle through directions 1..4
        dirIndex = dirIndex & 3;
        dirIndex = dirIndex + 1;

        int idx = amoebaCells[amoebaIndex];
        int newIdx = idx + neighborOffsets[dirIndex];

        // Grow only into empty space or dirt
        byte ct = cells[newIdx];
        if ((0 == ct) || (ct == 8)) {
            // The new cell joins the list at once, so the count and the limit check include it
            // from the next step.
            amoebaCells[amoebaCount] = (short) newIdx;
            amoebaCount++;
            setCell(newIdx, (byte) 22); // → amoeba
            return true;
        }

        return false;
    }

    /**
     * Visits every amoeba once, starting after amoebaIndex, and stops at the first with an empty
     * or kind-8 neighbour, leaving amoebaIndex on it.
     */
    private boolean hasAmoebaSpace() {
        // hasAmoebaSpace(): check amoeba spread eligibility.

        if (amoebaCount >= amoebaLimit) {
            return false;
        }

        for (int j = 0; j < amoebaCount; j++) {
            amoebaIndex++;
            if (amoebaIndex >= amoebaCount) {
                amoebaIndex = 0;
            }
            short amoebaIdx = amoebaCells[amoebaIndex];

            for (int dir = 1; dir <= 4; dir++) {
                int idx = amoebaIdx + neighborOffsets[dir];
                byte ct = cells[idx];

                if (ct != 0) {
                    if (ct != 8) {
                        continue;
                    }
                }
                return true;
            }
        }
        return false;
    }

    private boolean isEmpty(int idx) {
        if (0 == cells[idx]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Kinds the player can step into. moveCell takes diamonds and items on entry, and the exit
     * counts only once it is open.
     */
    private boolean isWalkable(int idx) {
        byte kind = cells[idx];
        return (0 == kind) || (kind == 8) // empty or dirt
                || (kind == 18) // diamond
                || (kind == 31) // item
                || (kind == 32) // item
                || (kind == 33) // item
                || ((kind == 34) && exitOpen); // exit (if open)
    }

    /**
     * Turns one cell into explosion stage 9 with the given flags. Kinds 17 and 34 are left as they
     * are. Hitting amoeba forces a rescan, a kind-30 object adds bit 128 so it explodes again, and
     * a kind-4 enemy adds bit 64 so it leaves a diamond.
     */
    private void spawnDebris(int idx, short arg) {
        byte kind = cells[idx];

        if ((17 == kind) || (kind == 34)) {
            return;
        }

        if (22 == kind) {
            amoebaChanged = true;
        } else if (30 == kind) {
            arg = (short) (arg | 128); // Chain explosion
        } else if (4 == kind) {
            arg = (short) (arg | 64); // Leaves a diamond
        }

        cells[idx] = 9;
        cellFlags[idx] = arg;
        markNeighborsDirty(idx);
    }

    /**
     * Turns the 3x3 block around cellIndex into debris: the centre directly and the other eight
     * through spawnDebris. The middle and bottom rows are skipped once they reach lastCellIndex,
     * for example 1007 for a 22-row cave.
     */
    private void explodeAround(int cellIndex, short delta) {
        // --- Request vibration ---
        vibrateRequested = true;

        // --- Play explosion sound effect ---
        sound.queueEffect(7);

        int idx = cellIndex - 48 - 1; // upper-left corner of 3x3 area
        spawnDebris(idx, delta);
        idx++; // upper-middle
        spawnDebris(idx, delta);
        idx++; // upper-right
        spawnDebris(idx, delta);

        // --- Middle section: left and right of center ---
        if (cellIndex >= lastCellIndex) {
            return;
        }

        spawnDebris(cellIndex - 1, delta); // center-left

        // The centre is written here rather than through spawnDebris, so a kind-30 or kind-4
        // centre gets only the caller's flags; a player in the blast plays sound 2.
        byte centerKind = cells[cellIndex];
        if ((17 != centerKind) && (centerKind != 34)) {
            if (22 == centerKind) {
                amoebaChanged = true; // Mark amoebas changed
            } else if (42 == centerKind) {
                // Player caught in the blast
                sound.queueEffect(2);
            }

            cells[cellIndex] = 9;
            cellFlags[cellIndex] = delta;
            // Only the centre's own bit is set here; spawnDebris marked the cells around it.
            markDirty(cellIndex);
        }

        spawnDebris(cellIndex + 1, delta); // center-right

        // --- Bottom section ---
        int bottomIdx = cellIndex + 48 - 1;
        if (bottomIdx >= lastCellIndex) {
            return;
        }

        spawnDebris(bottomIdx, delta); // bottom-left
        bottomIdx++;
        spawnDebris(bottomIdx, delta); // bottom-middle
        bottomIdx++;
        spawnDebris(bottomIdx, delta); // bottom-right
    }

    /**
     * Used for pushing without a tool, and it only moves the object; rolling is not set.
     */
    private boolean tryRollStep(int idx, int targetIdx) {
        // Push a boulder at idx one cell to targetIdx
        // Only on odd steps
        if (0 == (stepCount & 1)) {
            return false;
        }

        // neighbor is empty
        byte belowKind = cells[targetIdx];
        if (0 != belowKind) {
            return false;
        }

        // object is boulder or type 30
        byte kind = cells[idx];
        if ((1 != kind) && (kind != 30)) {
            return false;
        }

        // cannot push while falling or already moved this tick
        short flg = cellFlags[idx];
        // Bit 256 means the object already moved this step, for example one that has just landed.
        if ((0 != (flg & 32)) || (0 != (flg & 256))) {
            return false;
        }

        moveCell(idx, targetIdx);
        return true;
    }

    /**
     * Grab without moving: removes the target in place (the exit stays) and applies what moveCell
     * would apply on entry. Kind 8 is removed with no other effect.
     */
    private boolean collectItem(int idx) {
        byte kind = cells[idx];

        // 18 = diamond, 8 = dirt, 31..33 = items
        // 34 = exit (only collectible if exitOpen)
        if ((18 != kind) && (8 != kind) && (kind != 31)
                && (kind != 32) && (kind != 33)
                && ((kind != 34) || !exitOpen)) {
            return false;
        }

        // Not while falling
        if (0 != (cellFlags[idx] & 32)) {
            return false;
        }

        // Remove the cell (the exit stays)
        if (34 != kind) {
            cells[idx] = 0;
        }
        markNeighborsDirty(idx);

        // Apply collectible effect
        if (18 == kind) {
            collectGem();
        } else if (31 == kind) {
            itemCounts[1]++;
        } else if (32 == kind) {
            itemCounts[3]++;
        } else if (33 == kind) {
            itemCounts[4]++;
        } else if ((kind == 34) && (exitOpen)) {
            exitReached = true;
            sound.queueEffect(3); // exit sound
        }

        return true;

    }

    /**
     * Used by tool 0. It moves the object one cell and marks it rolling (bit 512) in that
     * direction, so stepSimulation keeps it rolling until it is blocked. Unlike tryRollStep it
     * ignores stepCount parity and bit 256.
     */
    private boolean tryRollSlide(int from, int to) {
        // neighbor is empty
        byte belowKind = cells[to];
        if (0 != belowKind) {
            return false;
        }

        // object is boulder or type 30
        byte kind = cells[from];
        if ((1 != kind) && (kind != 30)) {
            return false;
        }

        // cannot roll while falling
        short flg = cellFlags[from];
        if (0 != (flg & 32)) {
            return false;
        }

        // mark object as rolling
        flg = (short) (flg | 512);
        flg = (short) (flg & ~15); // clear direction component

        // set direction
        if (from < to) {
            flg = (short) (flg | 2); // rolling right
        } else {
            flg = (short) (flg | 4); // rolling left
        }

        cellFlags[from] = flg;

        // moveCell works out the direction bits from the move itself, and they agree with the ones
        // set here.
        moveCell(from, to); // move one cell for roll

        return true;
    }

    /**
     * Only a boulder (kind 1) is affected, and only its own cell becomes debris, not a 3x3 blast.
     * One stock is used only on success.
     */
    private boolean consumeItem3(int idx) {
        if (1 != cells[idx]) {
            return false;
        }

        // blow up the boulder
        spawnDebris(idx, (short) 16);

        itemCounts[3]--;

        return true;
    }

    /**
     * Places a fresh kind-30 object with no flags; markDirty lets the next step check whether it
     * falls.
     */
    private boolean consumeItem1(int idx) {
        // target must be empty
        if (0 != cells[idx]) {
            return false;
        }

        // place a cell of type 30
        cells[idx] = 30;
        cellFlags[idx] = 0;
        markDirty(idx);

        // consume one item
        itemCounts[1]--;

        return true;
    }

    /**
     * Turns the whole cave a quarter turn into the spare buffer and swaps the buffers, so no cell
     * is read after being written. Old column x becomes new row x. Clockwise, new column y takes
     * old row oldHeight - 1 - y, so a 40 x 22 cave becomes 22 x 40 and its bottom-left cell
     * becomes the top-left one.
     */
    public void rotateMap(boolean clockwise) {

        int oldHeight = mapHeight;
        int oldWidth = mapWidth;
        byte[] src = cells;
        byte[] dst = cellsBackup;
        short[] flgSrc = cellFlags;
        short[] flgDst = cellFlagsBackup;

        // clear buffer
        int size = dst.length;
        for (int i = 0; i < size; i++) {
            // Unused slots are filled with kind 17, which stays static in the simulation and is
            // skipped by explosions.
            dst[i] = 17;
            flgDst[i] = 0;
        }

        // rotate map from source to destination
        for (int x = 0; x < oldWidth; x++) { // x traverse
            int dstIdx = (x * 48);
            for (int y = 0; y < oldHeight; y++) { // y traverse
                byte cellType;
                short flg;

                int rotation;
                if (clockwise) {
                    int srcIdx = (((oldHeight - y - 1)) * 48) + x;
                    cellType = src[srcIdx];
                    flg = flgSrc[srcIdx];

                    // clockwise: (dir == 0) ? 0 : ((dir & 3) + 1)
                    rotation = (flg & 0x0f);
                    if (0 != rotation) {
                        rotation = (rotation & 3);
                        rotation = rotation + 1;
                    }
                } else {
                    int srcIdx = ((y) * 48) + (oldWidth - x - 1);
                    cellType = src[srcIdx];
                    flg = flgSrc[srcIdx];

                    // counterclockwise: (dir == 0) ? 0 : ((dir == 1) ? 4 : (dir - 1))
                    rotation = (flg & 0x0f);
                    if (0 != rotation) {
                        rotation = rotation - 1;

                        if (rotation < 1) {
                            rotation = 4;
                        }
                    }
                }

                // Clear falling bit and direction, set the rotated direction
                flg = (short) (flg & ~32);
                flg = (short) (flg & ~0x0f);
                // Dropping the falling bit makes each object re-check what lies below it in the
                // turned cave. The turned direction keeps moving objects heading the same way
                // relative to the cave.
                flg = (short) (flg | rotation);

                // write rotated cell
                dst[dstIdx] = cellType;
                flgDst[dstIdx] = flg;
                dstIdx++;
            }
        }

        // swap map dimensions
        mapWidth = oldHeight;
        mapHeight = oldWidth;
        lastCellIndex = 48 * (mapHeight - 1) - 1;

        // The old arrays become the spare buffers for the next turn.
        cells = dst;
        cellsBackup = src;
        cellFlags = flgDst;
        cellFlagsBackup = flgSrc;

        amoebaChanged = true; // Amoeba positions must be rescanned

        // mark all cells dirty
        for (int x = 0; x < dirtyMask.length; x++) {
            dirtyMask[x] = -1;
        }

        // One tool-4 stock is used here, after the turn.
        itemCounts[4]--;
    }

    /**
     * With 12 needed, diamonds 1 to 12 score diamondValue and the 12th opens the exit; the 13th
     * and later score extraDiamondValue.
     */
    private void collectGem() {
        // diamonds after the exit opens are worth the extra value
        if (diamondsCollected < diamondsNeeded) {
            score = score + diamondValue;
        } else {
            score = score + extraDiamondValue;
        }

        diamondsCollected++;

        // when all needed diamonds are picked up the exit opens
        if (diamondsCollected == diamondsNeeded) {
            exitOpen = true;
            exitFlashTicks = 4;
            sound.queueEffect(4);
        } else {
            sound.queueEffect(8);
        }

        // check for bonus life every diamond collected
        grantLifeBonus();
    }

    /**
     * The moved cell keeps its old flags (falling, rolling and explosion bits), gains bits 16 and
     * 256, and gets the direction of this move. Both 3x3 neighbourhoods are marked dirty, so
     * objects around the old and new spots are checked again. When the player moves, the target's
     * content is counted before it is overwritten.
     */
    private void moveCell(int from, int to) {

        // mark as moved this tick and clear the direction
        short mode = (short) (0x110 | cellFlags[from]);
        mode = (short) (mode & ~0x0f);

        if (to == from - 1) {
            mode = (short) (mode | 4); // left
        } else if (to == from + 1) {
            mode = (short) (mode | 2); // right
        } else if (to < from) {
            mode = (short) (mode | 1); // up
        } else if (to > from) {
            mode = (short) (mode | 3); // down
        }

        // Player picks up what is in the target cell
        if (42 == cells[from]) {
            // Kind 8 and empty targets have no effect and are simply overwritten.
            switch (cells[to]) {
                case 18: // Collected a diamond
                    collectGem();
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
                case 34: // Reached the exit
                    exitReached = true;
                    sound.queueEffect(3);
                    break;
            }
        }

        // Place cell at target and clear source
        cells[to] = cells[from];
        cellFlags[to] = mode;
        markNeighborsDirty(to);

        cells[from] = 0; // empty
        // The emptied cell gets bit 16, so the scan skips it for the rest of this step.
        cellFlags[from] = 16; // Clear marks
        markNeighborsDirty(from);
    }

    /**
     * Sounds queued during the step are played here, once per drawn frame, along with at most one
     * vibration of intensity 50 for 100 ms.
     */
    private void tickCounters() {
        if (0 < flashTicks) {
            flashTicks--;
        }

        if (0 < exitFlashTicks) {
            exitFlashTicks--;
        }

        if (vibrateRequested) {
            vibrateRequested = false;
            vibrate(50, 100L);
        }

        sound.playQueued();
    }

    /**
     * Removes the cell from the scan until moveCell, setCell or an explosion marks it again.
     */
    private void clearDirty(int idx) {
        dirtyMask[idx >> 4] &= ~(bitMasks[idx & 0x0f]);
    }

    private void markDirty(int idx) {
        dirtyMask[idx >> 4] |= bitMasks[idx & 0x0f];
    }

    /**
     * Marks the 3x3 block. It first covers center - 1 to center + 1; tmp - 50 then lands on center
     * - 49 (up-left), and tmp + 94 lands on center + 47 (down-left).
     */
    private void markNeighborsDirty(int center) {
        // current row
        int tmp = center - 1;
        dirtyMask[tmp >> 4] |= bitMasks[tmp & 0x0f];
        tmp++;
        dirtyMask[tmp >> 4] |= bitMasks[tmp & 0x0f];
        tmp++;
        dirtyMask[tmp >> 4] |= bitMasks[tmp & 0x0f];
        // row above
        tmp = tmp - 50;
        dirtyMask[tmp >> 4] |= bitMasks[tmp & 0x0f];
        tmp++;
        dirtyMask[tmp >> 4] |= bitMasks[tmp & 0x0f];
        tmp++;
        dirtyMask[tmp >> 4] |= bitMasks[tmp & 0x0f];
        // row below
        tmp = tmp + 94;
        dirtyMask[tmp >> 4] |= bitMasks[tmp & 0x0f];
        tmp++;
        dirtyMask[tmp >> 4] |= bitMasks[tmp & 0x0f];
        tmp++;
        dirtyMask[tmp >> 4] |= bitMasks[tmp & 0x0f];
    }

    /**
     * Marks only the cell itself, unlike moveCell, which marks both neighbourhoods.
     */
    private void setCell(int idx, byte kind) {
        cells[idx] = kind;
        markDirty(idx);
    }

    /**
     * Advances two state bytes with shifts and additions that carry into the next byte, plus the
     * constant 19 added to the low byte. Every value is cut to 8 bits, so the sequence depends
     * only on the starting bytes.
     */
    private void stepRandom() {
        // 8-bit pseudo random generator with carries between the two bytes
        int firstbyte = ((rngHigh << 7) & 0x00FF);
        int t1 = ((rngLow & 0x00FF) >> 1) & 0x00FF;
        int t2 = (rngLow << 7) & 0x00FF;
        int t3 = (t2 & 0x00FF) + (rngLow & 0x00FF);
        int fordinariy
                = (((t3 & 0x00FF) + (((t3 & 0xFF00) != 0) ? 1 : 0)) + 19);
        rngLow = (byte) (fordinariy & 0x00FF);
        t2 = ((rngHigh & 0x00FF) + (((fordinariy & 0xFF00) != 0) ? 1 : 0) + firstbyte);
        rngHigh = (byte) ((t2 & 0x00FF) + (((t2 & 0xFF00) != 0) ? 1 : 0) + t1 & 0xFF);

    }

    /**
     * Builds a full candidate cave in generatedCells, with one generator step per cell in row
     * order, and frames it with kind-2 border cells on all four sides. Later entries win: with
     * thresholds 100, 40, 0, 0, a value of 50 picks randomCells[0] and 30 picks randomCells[1].
     */
    private void fillRandomCells() {
        rngHigh = 0;
        rngLow = (byte) seed;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int idx = y * 48 + x;

                byte v = fillCell;
                stepRandom();

                int s = rngHigh & 0x00FF;
                for (int i = 0; i < 4; i++) {
                    if (s < randomThresholds[i]) {
                        v = randomCells[i];
                    }
                }
                generatedCells[idx] = v;
            }
        }

        for (int x = 0; x < mapWidth; x++) {
            generatedCells[x] = (byte) 2;
            int bottom = (mapHeight - 1) * 48;
            generatedCells[bottom + x] = (byte) 2;
        }

        for (int y = 0; y < mapHeight; y++) {
            int start = y * 48;
            generatedCells[start + 0] = (byte) 2;
            generatedCells[start + mapWidth - 1] = (byte) 2;
        }
    }

    /**
     * File layout: version, width and height bytes, then width x height cell codes row by row. Six
     * shorts follow: time limit, diamonds needed, diamond value, extra value, magic wall time,
     * amoeba slow time. From version 2 on come a fill code, a seed, four codes and four
     * thresholds. The grid is cleared first, so cells outside the cave are 0.
     */
    private void loadLevelFile(String resPath) throws IOException {
        for (int i = 0; i < 48 * 48; i++) {
            cells[i] = (byte) 0;
            cellFlags[i] = 0;
        }

        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resPath));

        // Header
        byte version = stream.readByte();
        // These locals shadow the fields until the whole header is read; the fields are set after
        // the stream closes.
        byte mapWidth = stream.readByte();
        byte mapHeight = stream.readByte();

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int idx = y * 48 + x;
                cells[idx] = stream.readByte();
            }
        }

        short timeLimit = stream.readShort();
        short diamondsNeeded = stream.readShort();
        short diamondValue = stream.readShort();
        short extraDiamondValue = stream.readShort();
        short magicWallTime = stream.readShort();
        short amoebaSlowTime = stream.readShort();

        // Older files get all-zero generator settings, so no threshold ever matches and every
        // generated cell gets fillCell.
        if (version > 1) {
            fillCell = (byte) (stream.readByte() & 0xFF);
            seed = (stream.readByte() & 0xFF);

            for (int i = 0; i < 4; i++) {
                randomCells[i] = (byte) (stream.readByte() & 0xFF);
            }

            for (int i = 0; i < 4; i++) {
                randomThresholds[i] = (stream.readByte() & 0xFF);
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
        stream.close();

        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        lastCellIndex = 48 * (mapHeight - 1) - 1;
        this.timeLimit = timeLimit;
        this.diamondsNeeded = diamondsNeeded;
        this.diamondValue = diamondValue;
        this.extraDiamondValue = extraDiamondValue;
        this.magicWallTime = magicWallTime;
        this.amoebaSlowTime = amoebaSlowTime;

        // Translate level codes into cells
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int i = y * 48 + x;
                // The first pass translates every code; code 0xFF stays as -1, marking a cell for
                // the generator to fill.
                setCellFromCode(cells[i], i, false);
            }
        }

        fillRandomCells();

        // Fill cells left open (-1) from the generated pattern
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int i = y * 48 + x;
                // The second pass copies generated content only into cells still marked -1, so the
                // file's fixed content, and its own border, always win over the random fill.
                setCellFromCode(generatedCells[i], i, true);
            }
        }

    }

    /**
     * Maps a code to a kind through cellTypeTable and then cellKindTable, and to its flags through
     * cellFlagTable; as listed, these tables map each code to itself with zero flags.
     */
    private void setCellFromCode(byte code, int idx, boolean empty) {
        if (true == empty) {
            if (cells[idx] != (byte) 0xFF) {
                return;
            }
        }

        byte typeByte;
        byte flagByte = 0;
        if (code == (byte) 0xFF) {
            typeByte = (byte) 0xFF;
        } else {
            typeByte = cellKindTable[cellTypeTable[code]];
            flagByte = cellFlagTable[code];
        }

        cells[idx] = typeByte;
        cellFlags[idx] = flagByte;
    }

    /**
     * Does nothing when vibration is off in settings; an IllegalStateException from
     * DeviceControl.startVibra is ignored.
     */
    private void vibrate(int intensity, long duration) {
        if (saveData.vibrationEnabled) { // Respect user setting
            try {
                DeviceControl.startVibra(intensity, duration);
            } catch (IllegalStateException exists) {
                // Vibration not supported on this device/phone
            }
        }
    }
}
