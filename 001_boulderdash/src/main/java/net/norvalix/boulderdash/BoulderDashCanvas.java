/*
 * Runs the front end of a 128×128 Nokia full-screen game: a worker thread started by startThread
 * walks through the main menu, level lists, high score table, name entry, help and story screens.
 * Each screen is a loop that reads key flags, draws through Painter while holding drawLock, calls
 * flushScreen and then waits out the rest of a 66 ms frame. Key events arrive on the UI thread;
 * they set volatile flags and an eight-key history, which the loops consume and clear. When a
 * choice ends the session, run packs it into menuCode, stops music, marks finished and wakes
 * threads waiting on BoulderDashMIDlet.lock, after which getState reports the code. Settings, high
 * scores, images and music are all loaded in initialize, which must come before startThread.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves both as the full-screen canvas the display shows and as the Runnable whose run method
 * drives every screen; the Lifecycle methods are how the MIDlet starts, stops and queries it.
 */
public final class BoulderDashCanvas extends FullCanvas implements Lifecycle,
        Runnable
{
    // state

    private volatile boolean running;
    private MIDlet midlet;
    private Display display;

    private Image upImage;
    private Image downImage;
    private Image leftImage;
    private Image rightImage;

    /**
     * Result code reported by getState. The low byte is the chosen action and the higher bytes
     * carry the level and mode bits that run packs in. It starts at 0x06, the same value run
     * leaves on a confirmed exit.
     */
    private int menuCode = 0x06;

    /**
     * Shared string table; every label and text below is looked up by numeric id when the canvas
     * is constructed.
     */
    private static final Strings strings = Strings.getInstance();

    /**
     * Item indices 0 to 6 are the values run's main switch dispatches on; buildMainMenu replaces
     * item 1 with a copy whose enabled state depends on a saved game.
     */
    private final MenuItem[] mainMenu = new MenuItem[]
    {
        new MenuItem(0, strings.getString(8)),
        new MenuItem(1, strings.getString(9)),
        new MenuItem(2, strings.getString(10)),
        new MenuItem(3, strings.getString(11)),
        new MenuItem(4, strings.getString(4)),
        new MenuItem(5, strings.getString(12)),
        new MenuItem(6, strings.getString(6)),
    };

    /**
     * Index 0 opens the regular level list and 1 the bonus level list. -1 marks the back row,
     * which runMenu also picks on actionB.
     */
    private final MenuItem[] newGameMenu = new MenuItem[]
    {
        new MenuItem(0, strings.getString(16)),
        new MenuItem(1, strings.getString(17)),
        new MenuItem(-1, strings.getString(19)),
    };

    /**
     * One toggle row followed by a back row; runOptionsMenu relies on the back row being last.
     */
    private final MenuItem[] optionsMenu = new MenuItem[]
    {
        new MenuItem(0, strings.getString(24)),
        new MenuItem(-1, strings.getString(19)),
    };

    /**
     * Indices 0 and 1 open slide sequences and 2 opens the bonus level list; -1 is back.
     */
    private final MenuItem[] storyMenu = new MenuItem[]
    {
        new MenuItem(0, strings.getString(13)),
        new MenuItem(1, strings.getString(14)),
        new MenuItem(2, strings.getString(17)),
        new MenuItem(-1, strings.getString(19)),
    };

    /**
     * Thirty lines that showHelp pre-renders into one tall image, 8 px per entry plus 8.
     */
    private final String[] helpText = new String[]
    {
        strings.getString(28),
        strings.getString(29),
        strings.getString(30),
        strings.getString(31),
        strings.getString(32),
        strings.getString(33),
        strings.getString(34),
        strings.getString(35),
        strings.getString(36),
        strings.getString(37),
        strings.getString(38),
        strings.getString(39),
        strings.getString(40),
        strings.getString(41),
        strings.getString(42),
        strings.getString(43),
        strings.getString(44),
        strings.getString(45),
        strings.getString(46),
        strings.getString(47),
        strings.getString(48),
        strings.getString(49),
        strings.getString(50),
        strings.getString(51),
        strings.getString(52),
        strings.getString(53),
        strings.getString(54),
        strings.getString(55),
        strings.getString(56),
        strings.getString(57),
    };

    /**
     * Held-key flags, written on the UI thread by setKey and clearKeys and read and reset by the
     * loops on the worker thread, hence volatile. Each loop clears the flags it acts on, so a
     * single press counts once.
     */
    private volatile boolean upPressed;
    private volatile boolean downPressed;
    private volatile boolean leftPressed;
    private volatile boolean rightPressed;
    private volatile boolean firePressed;
    private volatile boolean actionAPressed;
    private volatile boolean actionBPressed;

    /**
     * Numeric keypad flags; in the loops 2, 8, 4 and 6 double as up, down, left and right, and 5
     * as confirm.
     */
    private volatile boolean key0Pressed;
    private volatile boolean key1Pressed;
    private volatile boolean key2Pressed;
    private volatile boolean key3Pressed;
    private volatile boolean key4Pressed;
    private volatile boolean key5Pressed;
    private volatile boolean key6Pressed;
    private volatile boolean key7Pressed;
    private volatile boolean key8Pressed;
    private volatile boolean key9Pressed;
    private volatile boolean starPressed;
    private volatile boolean hashPressed;

    /**
     * The last eight key codes pressed, oldest first; recordKey shifts it left on every press.
     */
    private int[] keyHistory = new int[8];

    /**
     * Score handed in from outside before the thread starts. run offers name entry when it is
     * positive and then resets it to -1.
     */
    public static int pendingScore = -1;

    /**
     * Eleven slots in each array: 0 to 9 are the table, and 10 holds the new candidate until
     * sortScores moves it into place.
     */
    private String[] playerNames;
    private int[] scores;

    private Settings settings = Settings.getInstance();

    /**
     * Set at the end of run so that paint draws the closing dialog.
     */
    private boolean finished;
    /**
     * Advanced once per paint. The loops index Blink.on with it, and runMenu checks the cheat only
     * on every eighth value.
     */
    private int frameCounter = 0;

    /**
     * Static lock taken by paint on the UI thread and by every drawing section of the worker
     * loops, so the two threads never use Painter at the same time.
     */
    private static final Object drawLock = new Object();

    /**
     * Tone sequence loaded by loadMusic; it stays null if loading fails.
     */
    private Sound sound;

    /**
     * Eight-key sequence that checkCheat compares against keyHistory; keyPressed also checks its
     * first four entries.
     */
    private final int[] cheatCode = new int[]
    {
        KEY_NUM7, KEY_NUM6, KEY_NUM2, KEY_NUM5, KEY_NUM3, KEY_NUM6, KEY_NUM7, KEY_NUM3
    };

    /**
     * On/off state per options row; entry 0 mirrors settings.soundEnabled while runOptionsMenu is
     * open.
     */
    private final boolean[] optionFlags = new boolean[2];

    // lifecycle

    public void initialize(MIDlet midlet)
    {
        // Only the ten table slots are blanked to eight spaces and zero; slot 10 keeps its default
        // null name and zero score until a score is added. Settings load before the score table,
        // images and music come last, and all of this must happen before startThread.
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.finished = false;

        this.playerNames = new String[11];
        this.scores = new int[11];

        for (int i = 0; i < 10; i += 1)
        {
            this.playerNames[i] = this.padString(" ", 8);
            this.scores[i] = 0;
        }

        this.settings.load();
        this.settings.loadHighScores(this.playerNames, this.scores);

        this.loadImages();
        this.loadMusic("/music/music.ott");
    }

    /**
     * Loads the four border images that drawBackground uses. A failure is printed, and any image
     * not yet assigned keeps its previous value. showHelp and showSlides set these to null to free
     * memory and call this again when they finish.
     */
    private void loadImages()
    {
        try
        {
            this.upImage = Image.createImage("/images/up.png");
            this.downImage = Image.createImage("/images/down.png");
            this.leftImage = Image.createImage("/images/left.png");
            this.rightImage = Image.createImage("/images/right.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the worker thread that executes run; initialize must already have been called.
     */
    public void startThread()
    {
        (new Thread(this)).start();
    }

    /**
     * Clearing running makes run and every screen loop fall through at their next check, and makes
     * waitFrame and createImage return at once.
     */
    public void stop()
    {
        this.running = false;
    }

    /**
     * Resets every key flag. keyReleased calls it, so releasing any key drops all held keys.
     */
    private void clearKeys()
    {
        this.actionBPressed = false;
        this.actionAPressed = false;
        this.firePressed = false;
        this.rightPressed = false;
        this.leftPressed = false;
        this.downPressed = false;
        this.upPressed = false;
        this.key9Pressed = false;
        this.key8Pressed = false;
        this.key7Pressed = false;
        this.key6Pressed = false;
        this.key5Pressed = false;
        this.key4Pressed = false;
        this.key3Pressed = false;
        this.key2Pressed = false;
        this.key1Pressed = false;
        this.key0Pressed = false;
        this.hashPressed = false;
        this.starPressed = false;
    }

    /**
     * Busy-waits with Thread.yield until d ms have passed. The loops pass 66 minus the time the
     * frame took, so a 20 ms frame waits 46 ms; a zero or negative d returns right after the
     * collection. It returns immediately once running is false.
     */
    private void waitFrame(long d)
    {
        if (!this.running)
        {
            return;
        }

        final long endTime = System.currentTimeMillis() + d;
        // The end time is fixed before collecting, so the collection's cost comes out of the frame
        // budget rather than adding to it.
        this.collectGarbage();

        while(System.currentTimeMillis() < endTime)
        {
            Thread.yield();
        }
    }

    // view

    public void paint(Graphics g)
    {
        // Runs on the UI thread in response to flushScreen. The only thing it draws itself is the
        // closing dialog; the worker loops make their own Painter calls under the same lock.
        synchronized(BoulderDashCanvas.drawLock)
        {
            Painter.setGraphics(g);

            if (this.finished)
            {
                Painter.drawDialog(this.strings.getString(20), null);
            }

            Painter.setBacklight();
            // Every blinking element indexes Blink.on with this counter, so blink speed
            // follows the repaint rate.
            this.frameCounter += 1;
        }
    }

    /**
     * repaint queues a paint and serviceRepaints blocks until it has run. Each loop frame is
     * therefore shown before waitFrame starts, and frameCounter advances once per frame.
     */
    private void flushScreen()
    {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * The key goes into keyHistory first. A 5 that follows 7, 6, 2 (the first four keys of
     * cheatCode) is not turned into key5Pressed, so typing the sequence in a menu does not confirm
     * the highlighted item.
     */
    public void keyPressed(int keyCode)
    {
        this.recordKey(keyCode);

        if (KEY_NUM5 == keyCode)
        {
            int n = this.cheatCode.length;

            if ((this.keyHistory[n - 2] == this.cheatCode[2]) &&
                (this.keyHistory[n - 3] == this.cheatCode[1]) &&
                (this.keyHistory[n - 4] == this.cheatCode[0]))
            {
                return;
            }
        }

        this.setKey(keyCode, true);
    }

    /**
     * Auto-repeat sets the flag again, so holding a direction keeps moving after a loop has
     * cleared it.
     */
    public void keyRepeated(int keyCode)
    {
        this.setKey(keyCode, true);
    }

    /**
     * All flags are cleared, not only the flag of the released key.
     */
    public void keyReleased(int keyCode)
    {
        this.clearKeys();
    }

    /**
     * Maps a key code to its flag. The negative device codes are checked first, then the numeric
     * keys, and any other code falls back to getGameAction. Both callers pass true.
     */
    private void setKey(int keyCode, boolean f)
    {
        switch (keyCode)
        {
            // Codes -1 to -4 are the directions; -5 and -10 both map to fire, and -7 and -11 both
            // map to actionB.
            case -1:
            {
                this.upPressed = f;
                break;
            }

            case -2:
            {
                this.downPressed = f;
                break;
            }

            case -3:
            {
                this.leftPressed = f;
                break;
            }

            case -4:
            {
                this.rightPressed = f;
                break;
            }

            case -5:
            case -10:
            {
                this.firePressed = f;
                break;
            }

            case -6:
            {
                this.actionAPressed = f;
                break;
            }

            case -7:
            case -11:
            {
                this.actionBPressed = f;
                break;
            }

            case KEY_NUM0:
            {
                this.key0Pressed = f;
                break;
            }

            case KEY_NUM1:
            {
                this.key1Pressed = f;
                break;
            }

            case KEY_NUM2:
            {
                this.key2Pressed = f;
                break;
            }

            case KEY_NUM3:
            {
                this.key3Pressed = f;
                break;
            }

            case KEY_NUM4:
            {
                this.key4Pressed = f;
                break;
            }

            case KEY_NUM5:
            {
                this.key5Pressed = f;
                break;
            }

            case KEY_NUM6:
            {
                this.key6Pressed = f;
                break;
            }

            case KEY_NUM7:
            {
                this.key7Pressed = f;
                break;
            }

            case KEY_NUM8:
            {
                this.key8Pressed = f;
                break;
            }

            case KEY_NUM9:
            {
                this.key9Pressed = f;
                break;
            }

            case KEY_STAR:
            {
                this.starPressed = f;
                break;
            }

            case KEY_POUND:
            {
                this.hashPressed = f;
                break;
            }

            default:
            {
                // Game actions cover keys not listed above; GAME_C and GAME_D both count as fire.
                switch (this.getGameAction(keyCode))
                {
                    case FIRE:
                    {
                        this.firePressed = true;
                        break;
                    }

                    case GAME_A:
                    {
                        this.actionAPressed = f;
                        break;
                    }

                    case GAME_B:
                    {
                        this.actionBPressed = f;
                        break;
                    }

                    case GAME_C:
                    case GAME_D:
                    {
                        this.firePressed = f;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Shifts the history one place left and stores the new code last, so history a..h plus a press
     * of k becomes b..h, k.
     */
    private void recordKey(int keyCode)
    {
        final int n = this.keyHistory.length;

        for (int i = 0; i < (n - 1); i += 1)
        {
            this.keyHistory[i] = this.keyHistory[i + 1];
        }

        this.keyHistory[n - 1] = keyCode;
    }

    /**
     * Returns 0 when the whole history equals cheatCode in order, else -1. runMenu treats any
     * value of 0 or more as a match and folds it into its result.
     */
    private int checkCheat()
    {
        for (int i = 0; i < this.cheatCode.length; i += 1)
        {
            if (this.keyHistory[i] != this.cheatCode[i])
            {
                return -1;
            }
        }

        return 0;
    }

    // presenter

    public int getState()
    {
        return this.menuCode;
    }

    /**
     * Fills the 128×128 screen with the background colour and lays out the four border images. The
     * up image goes at the top left, the left and right images sit below it at the two edges, and
     * the down image is anchored to the bottom left. The images must be loaded; the screens that
     * set them to null reload them before returning.
     */
    private void drawBackground()
    {
        Painter.setColor(0xccff66);
        Painter.setClip(0, 0, 128, 128);
        Painter.fillRect(0, 0, 128, 128);

        Painter.drawImage(this.upImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        Painter.drawImage(this.leftImage, 0, this.upImage.getHeight(),
                Graphics.TOP | Graphics.LEFT);
        Painter.drawImage(this.rightImage, 127, this.upImage.getHeight(),
                Graphics.TOP | Graphics.RIGHT);
        Painter.drawImage(this.downImage, 0, 127, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Shows a vertical menu until a choice is made and returns the chosen item's index. At most
     * seven rows are visible. The highlight n skips disabled items and wraps at both ends, so at
     * least one item must be enabled or the search never ends. actionB selects the last row. On
     * the main menu a completed cheat sequence instead returns a value whose low byte is 0x80.
     */
    private int runMenu(MenuItem[] menu)
    {
        final int totalItems = menu.length;
        final int visibleItems = (totalItems > 7) ? 7 : totalItems;
        int firstVisibleItem = 0;
        int n = 0;

        this.clearKeys();

        while(this.running)
        {
            final long frameStart = System.currentTimeMillis();

            // Confirm keys keep the current n; they are cleared here so the next screen does not
            // see the same press.
            if (this.actionAPressed || this.firePressed || this.key5Pressed ||
                this.starPressed)
            {
                this.starPressed = false;
                this.key5Pressed = false;
                this.firePressed = false;
                this.actionAPressed = false;
                break;
            }

            // actionB is left set here; clearKeys after the loop resets it.
            if (this.actionBPressed)
            {
                n = totalItems - 1;
                break;
            }

            if (this.upPressed || this.key2Pressed)
            {
                this.key2Pressed = false;
                this.upPressed = false;

                // Wrapping above the first row jumps to the last and scrolls the window to the
                // bottom. For example, with 17 items and 7 visible, first becomes 10, so rows 10
                // to 16 are shown.
                while(true)
                {
                    n -= 1;

                    if (n < 0)
                    {
                        n = totalItems - 1;
                        firstVisibleItem = totalItems - visibleItems;

                        if (firstVisibleItem < 0)
                        {
                            firstVisibleItem = 0;
                        }
                    }

                    if (menu[n].enabled)
                    {
                        break;
                    }
                };
            }
            else if (this.downPressed || this.key8Pressed)
            {
                this.key8Pressed = false;
                this.downPressed = false;

                // Wrapping past the last row returns to row 0 with the window at the top.
                while(true)
                {
                    n += 1;

                    if (n >= totalItems)
                    {
                        n = 0;
                        firstVisibleItem = 0;
                    }

                    if (menu[n].enabled)
                    {
                        break;
                    }
                };
            }

            // Checked only when frameCounter is a multiple of 8, and only on the main menu, which
            // is recognised by its first item. A match yields ((240 + 0 * 2) << 8) | 0x80 =
            // 0xF080, which run reduces to 0xF000.
            if ((0 == (this.frameCounter & 0x7)) &&
                this.mainMenu[0].equals(menu[0]))
            {
                final int c = this.checkCheat();

                if (c >= 0)
                {
                    n = (((240 + (c * 2)) << 8) | 0x80);
                    break;
                }
            }

            synchronized(BoulderDashCanvas.drawLock)
            {
                this.drawBackground();
                final boolean blink = Blink.on
                        [this.frameCounter % Blink.on.length];
                int y = 51;

                // The window shifts by at most one row per frame toward n. When n jumps further,
                // for example past several disabled rows, the window catches up over the following
                // frames.
                if ((n - firstVisibleItem) >= visibleItems)
                {
                    firstVisibleItem += 1;
                }

                if ((n - firstVisibleItem) < 0)
                {
                    firstVisibleItem -= 1;
                }

                final int first = firstVisibleItem;

                // Arrows mark rows hidden above or below the window.
                if (first > 0)
                {
                    Painter.drawArrow(2, 36, 44, false);
                }

                if ((first + visibleItems) < totalItems)
                {
                    Painter.drawArrow(3, 36, 114, false);
                }

                for (int i = 0; i < visibleItems; i += 1)
                {
                    int j = first + i;
                    final String label = menu[j].label;
                    final boolean enabled = menu[j].enabled;
                    // Only the highlighted row blinks; other rows are always drawn. Colour 2 marks
                    // the highlight, 0 an enabled row and 1 a disabled one, and labels are centred
                    // on x = 38.
                    final boolean visible = blink |
                        (j != n);
                    final int colorIndex = ((j == n) ?
                        2 :
                        (enabled ?
                            0 :
                            1));

                    Painter.drawLabel(label,
                        38 - (Painter.textWidth(label) / 2), y, visible, colorIndex);
                    y += 9;
                }
            }

            this.flushScreen();
            this.waitFrame(66 - (System.currentTimeMillis() - frameStart));
        }

        this.collectGarbage();
        this.clearKeys();

        // A cheat result is recognised by its low byte 0x80 and returned whole. Otherwise the
        // item's own index is returned, so the back row yields -1.
        if (0x80 == (n & 0xff))
        {
            return n;
        }

        return menu[n].index;
    }

    /**
     * Options variant of runMenu. Confirm keys leave only from the last (back) row; on any other
     * row, confirm, left or right flips that row's flag. When the loop ends, the sound flag is
     * stored in settings and saved, and music stops if sound is now off.
     */
    private void runOptionsMenu(MenuItem[] menu)
    {
        final int totalItems = menu.length;
        final int visibleItems = (totalItems > 7) ? 7 : totalItems;
        int firstVisibleItem = 0;
        int n = 0;

        optionFlags[0] = this.settings.soundEnabled;

        this.clearKeys();

        while(this.running)
        {
            final long frameStart = System.currentTimeMillis();

            if ((this.actionAPressed || this.firePressed || this.key5Pressed ||
                this.starPressed) && ((totalItems - 1) == n))
            {
                break;
            }

            if (this.actionBPressed)
            {
                n = totalItems - 1;
                break;
            }

            if (this.upPressed || this.key2Pressed)
            {
                this.key2Pressed = false;
                this.upPressed = false;

                while(true)
                {
                    n -= 1;

                    if (n < 0)
                    {
                        n = totalItems - 1;
                        firstVisibleItem = totalItems - visibleItems;

                        if (firstVisibleItem < 0)
                        {
                            firstVisibleItem = 0;
                        }
                    }

                    if (menu[n].enabled)
                    {
                        break;
                    }
                };
            }
            else if (this.downPressed || this.key8Pressed)
            {
                this.key8Pressed = false;
                this.downPressed = false;

                while(true)
                {
                    n += 1;

                    if (n >= totalItems)
                    {
                        n = 0;
                        firstVisibleItem = 0;
                    }

                    if (menu[n].enabled)
                    {
                        break;
                    }
                }
            }
            else if (((totalItems - 1) != n) && (this.actionAPressed ||
                this.leftPressed || this.key4Pressed || this.rightPressed ||
                this.key6Pressed || this.firePressed || this.key5Pressed ||
                this.starPressed))
            {
                // Reached only when no up or down key is held, so moving takes priority over
                // toggling in the same frame.
                this.starPressed = false;
                this.key5Pressed = false;
                this.firePressed = false;
                this.key6Pressed = false;
                this.rightPressed = false;
                this.key4Pressed = false;
                this.leftPressed = false;
                this.actionAPressed = false;

                // n is never the back row here, so with two rows only optionFlags[0] changes.
                this.optionFlags[n] = !this.optionFlags[n];
            }

            synchronized(BoulderDashCanvas.drawLock)
            {
                this.drawBackground();
                int y = 51;

                if ((n - firstVisibleItem) >= visibleItems)
                {
                    firstVisibleItem += 1;
                }

                if ((n - firstVisibleItem) < 0)
                {
                    firstVisibleItem -= 1;
                }

                final int first = firstVisibleItem;

                for (int i = 0; i < visibleItems; i += 1)
                {
                    int j = first + i;
                    String label = menu[j].label;
                    final boolean enabled = menu[j].enabled;

                    // Rows other than back get string 26 or 27 appended according to their flag.
                    if (!label.startsWith(this.strings.getString(19)))
                    {
                        label += (this.optionFlags[j] ?
                            this.strings.getString(26) :
                            this.strings.getString(27));
                    }

                    final boolean visible = Blink.on
                        [this.frameCounter % Blink.on.length] |
                        (j != n);

                    final int colorIndex = ((j == n) ?
                        2 :
                        (enabled ?
                            0 :
                            1));

                    Painter.drawLabel(label,
                        38 - (Painter.textWidth(label) / 2), y, visible, colorIndex);
                    y += 9;
                }
            }

            this.flushScreen();
            this.waitFrame(66 - (System.currentTimeMillis() - frameStart));
        }

        // Runs however the loop ended: confirm on back, actionB, or a cleared running flag.
        this.settings.soundEnabled = this.optionFlags[0];
        this.settings.save();

        if (!this.settings.soundEnabled)
        {
            this.stopMusic();
        }

        this.collectGarbage();
        this.clearKeys();

    }

    /**
     * Asks for confirmation in a box over the current screen. It returns 0 for the first choice
     * and 1 for the second, and actionB returns 1. Any vertical key toggles between the two.
     */
    private int runConfirmDialog()
    {
        Painter.setClip(0, 0, 128, 128);

        int n = 0;

        this.clearKeys();

        while(this.running)
        {
            final long frameStart = System.currentTimeMillis();

            if (this.actionAPressed || this.firePressed || this.key5Pressed ||
                this.starPressed)
            {
                break;
            }

            if (this.actionBPressed)
            {
                n = 1;
                break;
            }

            if (this.upPressed || this.key2Pressed || this.downPressed ||
                this.key8Pressed)
            {
                this.key8Pressed = false;
                this.downPressed = false;
                this.key2Pressed = false;
                this.upPressed = false;

                n = 1 - n;
            }

            synchronized(BoulderDashCanvas.drawLock)
            {
                // The box is redrawn every frame without drawBackground, so whatever was on screen
                // stays visible around it.
                Painter.drawButton(19, 32, 89, 68, 0xccff66, 0);
                Painter.drawCentered(this.strings.getString(6) + "?", 36, 2);
                int y = 50;

                for (int i = 0; i < 2; i += 1)
                {
                    String label = i == 0 ? "YES" : "NO";

                    final boolean visible = Blink.on
                        [this.frameCounter % Blink.on.length] |
                        (i != n);

                    final int colorIndex = (i == n ? 2 : 0);
                    // y is advanced before each label, so the two rows sit at 58 and 66.
                    y += 8;
                    Painter.drawLabel(label,
                        64 - (Painter.textWidth(label) / 2), y, visible, colorIndex);
                }
            }

            this.flushScreen();
            this.waitFrame(66 - (System.currentTimeMillis() - frameStart));
        }

        this.clearKeys();
        return n;
    }

    /**
     * Lets the player spell a name of up to eight letters on a 7-column grid of 28 cells. Cells 0
     * to 25 enter 'A' to 'Z', 26 deletes the last letter and 27 finishes. The name and score then
     * go into slot 10, and the table is sorted and saved through settings.
     */
    private void runNameEntry(int score)
    {
        int n = 0;
        int nameLen = 0;
        char[] name = "--------".toCharArray();

        this.clearKeys();

        while(this.running)
        {
            final long frameStart = System.currentTimeMillis();

            if (this.downPressed || this.key8Pressed)
            {
                this.key8Pressed = false;
                this.downPressed = false;
                // Up and down move a whole row of seven cells; wrapping is handled after the key
                // handling.
                n += 7;
            }
            else if (this.upPressed || this.key2Pressed)
            {
                this.key2Pressed = false;
                this.upPressed = false;
                n -= 7;
            }
            else if (this.leftPressed || this.key4Pressed)
            {
                this.key4Pressed = false;
                this.leftPressed = false;
                n -= 1;
            }
            else if (this.rightPressed || this.key6Pressed)
            {
                this.key6Pressed = false;
                this.rightPressed = false;
                n += 1;
            }
            else if (this.actionAPressed || this.firePressed || this.key5Pressed ||
                this.starPressed)
            {
                this.starPressed = false;
                this.key5Pressed = false;
                this.firePressed = false;
                this.actionAPressed = false;

                if (27 == n)
                {
                    break;
                }

                if (26 == n)
                {
                    // backspace

                    if (nameLen > 0)
                    {
                        nameLen -= 1;
                        name[nameLen] = '-';
                    }
                }
                else
                {
                    if (nameLen < 8)
                    {
                        // The cell number maps straight to a letter: cell 0 gives 'A' and cell 25
                        // gives 'Z'.
                        name[nameLen] = (char)(0x41 + n);
                        nameLen += 1;
                    }

                    // After the eighth letter the cursor jumps to the finish cell, so confirming
                    // again ends entry.
                    if (nameLen > 7)
                    {
                        n = 27;
                    }
                }
            }

            // Wraps the cursor modulo 28. For example, 3 minus 7 is -4, which becomes 24, and 25
            // plus 7 is 32, which becomes 4.
            if (n > 27)
            {
                n -= 28;
            }
            else if (n < 0)
            {
                n += 28;
            }

            synchronized(BoulderDashCanvas.drawLock)
            {
                Painter.setColor(0xccff66);
                Painter.setClip(0, 0, 128, 128);
                Painter.fillRect(0, 0, 128, 128);

                Painter.drawCentered(this.strings.getString(22) + " " +
                    this.formatNumber(score, 5), 5, 0);

                final boolean blink = Blink.on
                    [this.frameCounter % Blink.on.length];

                int i;

                // Cell i is drawn at column i % 7 and row i / 7, 10 px apart, starting from (30,
                // 22). The loop leaves i at 27, so the finish label lands in the last cell.
                for (i = 0; i < 27; i += 1)
                {
                    final int colorIndex = ((n == i) ?
                        2 : 0);

                    Painter.drawLabel(String.valueOf((char)(0x41 + i)),
                        30 + (10 * (i % 7)), 22 + (10 * (i / 7)),
                        (n == i) ? blink : true, colorIndex);
                }

                Painter.drawLabel(this.strings.getString(18), 30 + (10 * (i % 7)),
                    22 + (10 * (i / 7)), (n == i) ? blink : true,
                    (n == i) ? 2 : 0);

                Painter.drawCentered(String.valueOf(name), 80,
                    0);
            }

            this.flushScreen();
            this.waitFrame(66 - (System.currentTimeMillis() - frameStart));
        }

        // Unused dash placeholders become spaces before storing, so a three-letter name is padded
        // to eight characters.
        for (int i = 0; i < 8; i ++)
        {
            if (name[i] == '-')
            {
                name[i] = ' ';
            }
        }

        // Slot 10 is overwritten here whatever qualifiesForScore stored. Sorting then moves the
        // new entry into place and leaves the lowest entry in slot 10, outside the table.
        this.scores[10] = score;
        this.playerNames[10] = new String(name);

        this.sortScores();
        this.settings.saveHighScores(this.playerNames, this.scores);

        this.collectGarbage();
        this.clearKeys();
    }

    /**
     * Draws the ten-entry table once, then redraws only the blinking prompt each frame until any
     * key is held. Keys are cleared before the wait so the press that opened the screen does not
     * close it.
     */
    private void showHighScores()
    {
        synchronized(BoulderDashCanvas.drawLock)
        {
            Painter.setColor(0xccff66);
            Painter.setClip(0, 0, 128, 128);
            Painter.fillRect(0, 0, 128, 128);

            Painter.drawCentered(this.strings.getString(10), 5, 0);

            for (int i = 0; i < 10; i += 1)
            {
                // Scores show their lowest four digits; rank 10 starts at x 4 instead of 10 to fit
                // its extra digit.
                Painter.drawLabel((1 + i) + ". " + this.formatNumber(
                    this.scores[i], 4) + " " + this.playerNames[i],
                    i < 9 ? 10 : 4, 26 + (i * 8), true, 0);
            }
        }

        this.clearKeys();

        while(this.running)
        {
            final long frameStart = System.currentTimeMillis();

            if (this.anyKeyPressed())
            {
                break;
            }

            synchronized(BoulderDashCanvas.drawLock)
            {
                final boolean blink = Blink.on
                    [this.frameCounter % Blink.on.length];
                final String text = this.strings.getString(23);

                Painter.drawLabel(text, 64 - (Painter.textWidth(text) / 2), 116,
                    blink, 2);
            }

            this.flushScreen();
            this.waitFrame(66 - (System.currentTimeMillis() - frameStart));
        }

        this.collectGarbage();
        this.clearKeys();
    }

    /**
     * Returns true only for a score strictly above tenth place, and in that case also stores it in
     * slot 10. A tie with tenth place does not qualify.
     */
    private boolean qualifiesForScore(int score)
    {
        if (score <= this.scores[9])
        {
            return false;
        }

        this.scores[10] = score;

        return true;
    }

    /**
     * Orders all eleven entries by score, highest first, moving names along with scores. Because
     * the test is strict, two entries with equal scores are not swapped with each other.
     */
    private void sortScores()
    {
        final int n = 11;

        for (int i = 0; i < n; i += 1)
        {
            for (int j = i + 1; j < n; j += 1)
            {
                if (this.scores[j] > this.scores[i])
                {
                    String tempName = this.playerNames[i];
                    this.playerNames[i] = this.playerNames[j];
                    this.playerNames[j] = tempName;

                    int tempScore = this.scores[i];
                    this.scores[i] = this.scores[j];
                    this.scores[j] = tempScore;
                }
            }
        }
    }

    /**
     * Worker thread body. It first offers name entry for a qualifying pendingScore, then starts
     * music and loops over the main menu until a choice clears running. Each final choice is
     * packed into menuCode: bits 8 to 15 hold the level number plus one, bit 16 marks a bonus
     * level, bit 24 a continue, and the low byte the action. It then stops music, drops the
     * images, sets finished, repaints and wakes every thread waiting on BoulderDashMIDlet.lock.
     */
    public void run()
    {
        this.running = true;

        // A zero or negative score skips name entry.
        if (BoulderDashCanvas.pendingScore > 0)
        {
            if (this.qualifiesForScore(BoulderDashCanvas.pendingScore))
            {
                this.runNameEntry(BoulderDashCanvas.pendingScore);
                this.showHighScores();
            }
        }

        BoulderDashCanvas.pendingScore = -1;

        this.playMusic();

        while(this.running)
        {
            this.menuCode = this.runMenu(this.buildMainMenu());

            // Only the low byte decides the action, so a cheat result of 0xF080 reaches case 0x80.
            switch (this.menuCode & 0xff)
            {
                case 0:
                {
                    while(this.running)
                    {
                        this.menuCode = this.runMenu(this.newGameMenu);

                        if (-1 == this.menuCode)
                        {
                            break;
                        }

                        // Inside this switch, continue restarts the enclosing while, which shows
                        // the new-game menu again; break leaves only the switch.
                        switch (this.menuCode)
                        {
                            case 0:
                            {
                                if (!this.running)
                                {
                                    continue;
                                }

                                this.menuCode = this.runMenu(
                                    this.buildLevelMenu(false,
                                    16));

                                if (-1 == this.menuCode)
                                {
                                    continue;
                                }

                                // Picking regular level index 2 gives ((1 + 2) << 8) | 0 = 0x300.
                                // Clearing running then ends both loops.
                                this.menuCode = (((1 + this.menuCode) << 8) | 0);
                                this.running = false;
                                break;
                            }

                            case 1:
                            {
                                if (!this.running)
                                {
                                    continue;
                                }

                                this.menuCode = this.runMenu(
                                    this.buildLevelMenu(true,
                                    10));

                                if (-1 == this.menuCode)
                                {
                                    continue;
                                }

                                // Bonus level index 0 gives 0x10000 | 0x100 = 0x10100.
                                this.menuCode = 0x10000 | (((1 + this.menuCode)
                                    << 8) | 0);
                                this.running = false;
                                break;
                            }
                        }
                    }
                    break;
                }

                case 1:
                {
                    // Continue yields 0x01000001; its menu item is enabled only when a saved game
                    // exists.
                    this.menuCode = (0x1 << 24) | 0x1;
                    this.running = false;
                    break;
                }

                case 2:
                {
                    this.showHighScores();
                    break;
                }

                case 3:
                {
                    while(this.running)
                    {
                        this.menuCode = this.runMenu(this.storyMenu);

                        if (-1 == this.menuCode)
                        {
                            break;
                        }

                        switch (this.menuCode)
                        {
                            case 0:
                            {
                                // Story pages are string ids 58 to 65 and 66 to 71.
                                this.showSlides(58, 8);
                                break;
                            }

                            case 1:
                            {
                                this.showSlides(66, 6);
                                break;
                            }

                            case 2:
                            {
                                if (!this.running)
                                {
                                    continue;
                                }

                                this.menuCode = this.runMenu(
                                    this.buildLevelMenu(true,
                                    10));

                                if (-1 == this.menuCode)
                                {
                                    continue;
                                }

                                // Same encoding as the bonus pick under New Game.
                                this.menuCode = (0x01 << 16) |
                                    (((1 + this.menuCode)
                                    << 8) | 0);
                                this.running = false;
                                break;
                            }
                        }
                    }
                    break;
                }

                case 4:
                {
                    // optionsMenu supplies the rows here: row 0 is the sound toggle and row 1 is
                    // back.
                    this.runOptionsMenu(this.optionsMenu);
                    break;
                }

                case 5:
                {
                    this.showHelp();
                    break;
                }

                // 0 means the first choice was confirmed, which exits with code 0x06; otherwise
                // the main menu comes back.
                case 6:
                {
                    if (this.runConfirmDialog() == 0)
                    {
                        this.menuCode = 0x06;
                        this.running = false;
                    }
                    break;
                }

                case 0x80:
                {
                    // Keeps only bits 8 to 15, so 0xF080 becomes 0xF000.
                    this.menuCode &= 0xff00;
                    this.running = false;
                    break;
                }
            }
        }

        this.stopMusic();

        // The images are released and finished is set before the final repaint, so paint draws the
        // closing dialog.
        this.upImage = this.downImage = this.leftImage = this.rightImage = null;
        this.finished = true;
        this.flushScreen();
        this.collectGarbage();

        // notifyAll is called while holding the lock's monitor, as Java requires.
        synchronized(BoulderDashMIDlet.lock)
        {
            BoulderDashMIDlet.lock.notifyAll();
        }
    }

    /**
     * Pre-renders all help lines into one tall off-screen image and scrolls it upward one pixel
     * per frame, starting just below the screen. It ends when the image's bottom passes the top or
     * when any key is held. With 30 lines the image is 248 px high, so a full scroll takes 376
     * frames. The border images are dropped first to free memory and reloaded at the end.
     */
    private void showHelp()
    {
        this.upImage = this.downImage = this.leftImage = this.rightImage = null;

        Image textSurface = this.createImage(128,
            8 + (8 * helpText.length));
        // createImage returns null only when running has been cleared.
        if (null == textSurface)
        {
            return;
        }
        Graphics g = textSurface.getGraphics();
        g.setClip(0, 0, textSurface.getWidth(), textSurface.getHeight());
        g.setColor(0xccff66);
        g.fillRect(0, 0, textSurface.getWidth(), textSurface.getHeight());

        int y = 0;
        boolean centered = true;

        for (int i = 0; i < this.helpText.length; i += 1)
        {
            final String text = this.helpText[i];

            if (null != text)
            {
                Painter.drawParagraphAt(g, text,
                    centered ? 0 : 2,
                    true, y);
            }

            if (3 == i)
            {
                centered = true;
            }
            else if (i >= (this.helpText.length - 4))
            {
                centered = false;
            }
            else
            {
                centered = (null == text);
            }

            y += 8;
        }

        // Starting at 128 puts the image's top at the screen's bottom edge.
        int scrollOffset = 128;

        while(this.running)
        {
            final long frameStart = System.currentTimeMillis();

            synchronized(BoulderDashCanvas.drawLock)
            {
                Painter.setClip(0, 0, 128, 128);
                Painter.setColor(0xccff66);
                Painter.fillRect(0, 0, 128, 128);
                Painter.drawImage(textSurface, 0, scrollOffset,
                    Graphics.TOP | Graphics.LEFT);
            }

            this.flushScreen();
            this.waitFrame(66 - (System.currentTimeMillis() - frameStart));

            // The image has scrolled fully off once scrollOffset + height ≤ 0.
            if (0 >= (scrollOffset + textSurface.getHeight()))
            {
                break;
            }

            if (this.anyKeyPressed())
            {
                break;
            }

            scrollOffset -= 1;
        }

        textSurface = null;
        g = null;

        this.collectGarbage();
        this.loadImages();
        this.clearKeys();
    }

    /**
     * Builds a fresh array on each call with the shared items, except index 1, which is rebuilt
     * with its enabled state from hasSavedGame. The saved-game check is therefore repeated every
     * time the main menu is shown.
     */
    private MenuItem[] buildMainMenu()
    {
        final int n = this.mainMenu.length;
        final MenuItem[] m = new MenuItem[n];
        int j = 0;

        for (int i = 0; i < n; i += 1)
        {
            if (i == 1)
            {
                // enabled only when a saved game exists

                m[j++] = new MenuItem(this.mainMenu[i].index,
                    this.mainMenu[i].label, this.hasSavedGame());
            }
            else
            {
                m[j++] = this.mainMenu[i];
            }
        }

        return m;
    }

    /**
     * Returns count level rows plus a back row with index -1. Row i is labelled with string 72 and
     * its 1-based number. In bonus lists every row is enabled; otherwise a row is enabled only if
     * its settings.unlocked entry is non-zero.
     */
    private MenuItem[] buildLevelMenu(boolean bonus, int count)
    {
        final MenuItem[] m = new MenuItem[count + 1];
        int j = 0;

        for (int i = 0; i < count; i += 1)
        {
            final String label = this.strings.getString(72) + " " +
                String.valueOf(1 + i);

            final boolean enabled = bonus ||
                (this.settings.unlocked[i] != 0);

            m[j++] = new MenuItem(i, label, enabled);
        }

        m[j] = new MenuItem(-1, this.strings.getString(19));

        return m;
    }

    /**
     * Returns the last d digits of n, zero-padded, for d up to 5. For 42 and d = 4, the divisors
     * 1000, 100 and 10 give '0', '0', '4', and n % 10 adds '2', giving "0042". Digits above d are
     * dropped, so 12345 with d = 4 shows "2345".
     */
    private String formatNumber(int n, int d)
    {
        String s = "";
        int k = 5;

        for (int i = 10000; i > 1; i /= 10)
        {
            if (d >= k)
            {
                s += String.valueOf((char)(0x30 + ((n / i) % 10)));
            }

            k -= 1;
        }

        s += n % 10;

        return s;
    }

    /**
     * Appends spaces until s is n characters long; null is treated as a single space, and a longer
     * s is returned unchanged.
     */
    private String padString(String s, int n)
    {
        if (null == s)
        {
            return padString(" ", n);
        }

        while(s.length() < n)
        {
            s += " ";
        }

        return s;
    }

    /**
     * Pages through string ids resId to resId + totalPages - 1, wrapping at both ends, while up
     * and down scroll a page 2 px per frame. A page is rendered into a fresh 128×128 image only
     * when the page changes. The screen shows an 8 px header with page/total and arrows, the page
     * below it, and scroll arrows when more text lies above or below. Fire, 5, star or actionB
     * leave.
     */
    private void showSlides(int resId, int totalPages)
    {
        this.upImage = this.downImage = this.leftImage = this.rightImage = null;

        int slideIndex = 0;
        int renderedSlideIndex = -1;

        String pageLabel = (1 + slideIndex) + "/" + totalPages;

        Image textSurface = this.createImage(128, 128);
        if (null == textSurface)
        {
            return;
        }
        Graphics textDrawingGraphics = textSurface.getGraphics();

        int slideScroll = 0;
        int textHeight = 0;

        while(this.running)
        {
            final long frameStart = System.currentTimeMillis();

            // Exit keys stay set here; clearKeys at the end resets them.
            if (this.firePressed || this.key5Pressed || this.starPressed ||
                this.actionBPressed)
            {
                break;
            }

            if (this.leftPressed || this.key4Pressed)
            {
                this.leftPressed = false;
                this.key4Pressed = false;
                slideIndex -= 1;

                if (slideIndex < 0)
                {
                    slideIndex = totalPages - 1;
                }
            }
            else if (this.actionAPressed || this.rightPressed || this.key6Pressed)
            {
                this.rightPressed = false;
                this.key6Pressed = false;
                this.actionAPressed = false;
                slideIndex += 1;
                slideIndex %= totalPages;

            }
            else if (this.upPressed || this.key2Pressed)
            {
                // The up and down flags are not cleared, so the page keeps scrolling while the key
                // is held.
                slideScroll -= 2;

                if (slideScroll < 0)
                {
                    slideScroll = 0;
                }
            }
            else if (this.downPressed || this.key8Pressed)
            {
                slideScroll += 2;

                // Scrolling stops when the bottom of the text meets the bottom of the area below
                // the 8 px header. For 200 px of text the maximum is 200 - 128 + 8 = 80, and text
                // shorter than the 120 px area clamps to 0.
                if (slideScroll > (textHeight - 128 + 8))
                {
                    slideScroll = textHeight - 128 + 8;

                    if (slideScroll < 0)
                    {
                        slideScroll = 0;
                    }
                }
            }

            if (slideIndex != renderedSlideIndex)
            {
                textSurface = this.createImage(128, 128);
                if (null == textSurface)
                {
                    break;
                }
                textDrawingGraphics = textSurface.getGraphics();
                textDrawingGraphics.setClip(0, 0, 128, 128);
                textDrawingGraphics.setColor(0xccff66);
                textDrawingGraphics.fillRect(0, 0, 128, 128);

                char[] textToRender = this.strings.getString(
                    resId + slideIndex).toCharArray();

                // An '&' found by the scan is removed by shifting the rest of the text left one
                // place and padding the end with a space, so the text length stays the same.
                for (int i = 0; i < textToRender.length; i += 1)
                {
                    if ('&' == textToRender[i])
                    {
                        byte digit = (byte)(textToRender[i + 1] - 0x30);
                        int k = i;

                        while (k < (textToRender.length - 1))
                        {
                            textToRender[k] = textToRender[k + 1];
                            k += 1;
                        }

                        textToRender[k] = 0x20;
                    }
                }

                // The value drawParagraph returns is kept as the text height that limits
                // scrolling.
                textHeight = Painter.drawParagraph(textDrawingGraphics,
                    String.valueOf(textToRender), 0,
                    false);

                pageLabel = (1 + slideIndex) + "/" + totalPages;

                // A new page always starts at the top.
                slideScroll = 0;
                renderedSlideIndex = slideIndex;
            }

            final int blinkColor = Blink.on
                [this.frameCounter % Blink.on.length] ? 0 : 0xffffff;

            synchronized(BoulderDashCanvas.drawLock)
            {
                // The header strip is cleared and drawn under its own clip before the page area
                // below it is clipped and filled, so the scrolled page image cannot cover the
                // header.
                Painter.setClip(0, 0, 128, 8);
                Painter.setColor(0);
                Painter.fillRect(0, 0, 128, 8);

                Painter.drawCentered(pageLabel, 0, 0);

                Painter.setClip(0, 0, 128, 8);
                Painter.drawArrow(0, 1, 0, false);
                Painter.drawArrow(1, 122, 0, false);

                Painter.setClip(0, 8, 128, 128 - 8);
                Painter.setColor(0xccff66);
                Painter.fillRect(0, 8, 128, 128 - 8);
                Painter.drawImage(textSurface, 0, 8 - slideScroll,
                    Graphics.TOP | Graphics.LEFT);
                Painter.setClip(0, 0, 128, 128);

                if (slideScroll > 0)
                {
                    Painter.drawArrow(2, 118, 10, false);
                }

                if (slideScroll < (textHeight - 128 + 8))
                {
                    Painter.drawArrow(3, 118, 122, false);
                }
            }

            this.flushScreen();
            this.waitFrame(66 - (System.currentTimeMillis() - frameStart));
        }

        textSurface = null;
        textDrawingGraphics = null;

        this.collectGarbage();
        this.loadImages();
        this.clearKeys();
    }

    /**
     * Opens the "savegame" record store without creating it and closes it again at once. Any
     * exception, including the one for a missing store, counts as no saved game.
     */
    private boolean hasSavedGame()
    {
        try
        {
            RecordStore.openRecordStore("savegame", false).closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * Requests an array 16 bytes larger than the reported free memory, ignores an OutOfMemoryError
     * if one is thrown, then asks for a collection. Called once per frame through waitFrame and
     * before every attempt in createImage.
     */
    private void collectGarbage()
    {
        Runtime runtime = Runtime.getRuntime();
        final long freeMem = runtime.freeMemory();

        try
        {
            final byte[] b = new byte[(int)freeMem + 16];
        }
        catch (OutOfMemoryError e)
        {

        }

        runtime.gc();
    }

    /**
     * Retries Image.createImage, collecting garbage before each attempt, until it succeeds. It
     * returns null only if running is cleared before success, and callers must check for that.
     */
    private Image createImage(int width, int height)
    {
        Image image = null;

        while(this.running)
        {
            this.collectGarbage();

            try
            {
                image = Image.createImage(width, height);
                break;
            }
            catch (Throwable e)
            {
            }
        }

        return image;
    }

    /**
     * True if any key flag is set; the non-short-circuit ORs read every flag.
     */
    private boolean anyKeyPressed()
    {
        return this.key0Pressed | this.key1Pressed | this.key2Pressed |
            this.key3Pressed | this.key4Pressed | this.key5Pressed |
            this.key6Pressed | this.key7Pressed | this.key8Pressed |
            this.key9Pressed | this.actionAPressed | this.firePressed |
            this.actionBPressed | this.leftPressed | this.upPressed |
            this.rightPressed | this.downPressed | this.starPressed |
            this.hashPressed;
    }

    /**
     * Reads a two-byte little-endian length, then exactly that many bytes, and builds a
     * tone-format Sound from them; leading bytes 0x34 0x12, for example, give a 0x1234 = 4660 byte
     * body. It then yields until the sound leaves SOUND_UNINITIALIZED. Any exception, including
     * the one raised when a missing resource yields a null stream, turns sound off in the saved
     * settings.
     */
    private void loadMusic(String resource)
    {
        try
        {
            InputStream stream = this.getClass().getResourceAsStream(resource);
            short len = (short)stream.read();
            len |= (stream.read() & 0xff) << 8;
            byte[] bytes = new byte[len];
            new DataInputStream(stream).readFully(bytes, 0, len);

            this.sound = new Sound(bytes, Sound.FORMAT_TONE);
            this.sound.init(bytes, Sound.FORMAT_TONE);
            this.sound.setGain(255);
            stream.close();

            while(true)
            {
                if (Sound.SOUND_UNINITIALIZED != this.sound.getState())
                {
                    break;
                }

                Thread.yield();
            }
        }
        catch (Exception e)
        {
            this.disableSound();
        }
    }

    /**
     * Turns sound off and saves the setting, so the change persists.
     */
    private void disableSound()
    {
        this.settings.soundEnabled = false;
        this.settings.save();
    }

    /**
     * Plays the tune with a loop count of 1, but only when sound is enabled, loaded and currently
     * stopped; a failure turns sound off in settings.
     */
    private void playMusic()
    {
        if (!this.settings.soundEnabled || (null == this.sound))
        {
            return;
        }

        if (Sound.SOUND_STOPPED != this.sound.getState())
        {
            return;
        }

        try
        {
            this.sound.play(1);
        }
        catch (Exception e)
        {
            this.disableSound();
        }
    }

    /**
     * Stops the tune only while it is playing; a null or idle sound is left alone.
     */
    private void stopMusic()
    {
        if (null == this.sound)
        {
            return;
        }

        if (Sound.SOUND_PLAYING != this.sound.getState())
        {
            return;
        }

        this.sound.stop();
    }
}
