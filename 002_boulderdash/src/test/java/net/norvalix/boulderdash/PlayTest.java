package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** J02-J08 and J17: caves played through the real MIDlet, as a player plays them. */
public class PlayTest {

    private Emulator phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    // ---- helpers shared by the game-side tests ----

    /** From the main menu: new game, normal (or bonus) caves, the row reached with downs, fire. */
    static Emulator startCave(boolean bonus, int downs) throws Exception {
        Emulator phone = Emulator.start(176, 208).toMenu();
        phone.press(FIRE);
        phone.press(bonus ? DOWN : FIRE);
        if (bonus) {
            phone.press(FIRE);
        }
        phone.press(DOWN, downs);
        phone.press(FIRE);
        return phone;
    }

    static Object game(Emulator phone) throws Exception {
        Object g = get(phone.current(), "screen");
        assertEquals("GameCanvas", g.getClass().getSimpleName());
        return g;
    }

    static int i(Object o, String field) throws Exception {
        Object v = get(o, field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean b(Object o, String field) throws Exception {
        return (Boolean) get(o, field);
    }

    static int cell(Object g, int x, int y) throws Exception {
        return ((byte[]) get(g, "cells"))[y * 48 + x];
    }

    /** Waits until the entrance has placed the player with the given lives left: play runs. */
    static Object waitPlay(final Emulator phone, final int lives) throws Exception {
        waitFor("play with " + lives + " lives", 15000, () -> {
            Object g = get(phone.current(), "screen");
            return g.getClass().getSimpleName().equals("GameCanvas") && i(g, "lives") == lives && cell(g, i(g, "playerX"), i(g, "playerY")) == 42
                && !running("GameCanvas", "showMainMenu");
        });
        sleep(150);
        return game(phone);
    }

    /** Waits for a bonus cave's hint card: frames go on while the entrance has not begun. */
    static Object waitHint(final Emulator phone) throws Exception {
        waitFor("the hint card", 8000, () -> {
            Object g = get(phone.current(), "screen");
            return g.getClass().getSimpleName().equals("GameCanvas") && i(g, "frameCounter") > 40
                && i(g, "lives") == 3;
        });
        return game(phone);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds the key until the player stands at x, y. */
    static void walk(Emulator phone, int key, final int x, final int y) throws Exception {
        final Object g = game(phone);
        holdUntil(key, "player at " + x + "," + y, () -> i(g, "playerX") == x && i(g, "playerY") == y);
        sleep(240); // a step without a key: the player stands (which also drops a chosen tool)
    }

    /** Holds the key until the condition holds (the game reads keys once a step), then lets go. */
    static void holdUntil(int key, String what, Callable<Boolean> condition) throws Exception {
        display().keyPressed(key);
        try {
            long end = System.currentTimeMillis() + 10000;
            while (!condition.call()) {
                assertTrue(what, System.currentTimeMillis() < end);
                sleep(10);
            }
        } finally {
            display().keyReleased(key);
        }
        sleep(60);
    }

    /** Opens the pause menu, which stops the cave, so it can be changed. */
    static void freeze(Emulator phone) throws Exception {
        for (int n = 0; n < 20 && !running("GameCanvas", "showMainMenu"); n++) {
            phone.press(SOFT_RIGHT);
        }
        waitIn("GameCanvas", "showMainMenu", 1000);
    }

    /** Leaves the pause menu: play goes on. */
    static void thaw(Emulator phone) throws Exception {
        phone.press(SOFT_RIGHT);
        waitFor("play again", 2000, () -> !running("GameCanvas", "showMainMenu"));
    }

    /**
     * Replaces the loaded cave by rows of characters: # steel, w wall, . dirt, space, o boulder,
     * d diamond, R player, F enemy turning right (explodes into diamonds), B enemy turning left,
     * a amoeba, m magic wall, X exit, h/v growing walls, b bomb, 1/2/3 bomb/blast/rotate pickups.
     */
    private static final String KEYS = " o.w#dRFBamXhvb123";
    private static final int[] CODES = {0, 1, 8, 2, 17, 18, 42, 4, 13, 22, 26, 34, 37, 39, 30, 31, 32, 33};

    static void arena(Object g, String... rows) throws Exception {
        byte[] cells = (byte[]) get(g, "cells");
        short[] state = (short[]) get(g, "cellState");
        Arrays.fill(cells, (byte) 0);
        Arrays.fill(state, (short) 0);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                cells[y * 48 + x] = (byte) CODES[KEYS.indexOf(c)];
                if (c == 'R') {
                    set(g, "playerX", x);
                    set(g, "playerY", y);
                }
            }
        }
        set(g, "width", rows[0].length());
        set(g, "height", rows.length);
        set(g, "lastIndex", 48 * (rows.length - 1) - 1);
        Arrays.fill((short[]) get(g, "dirtyRows"), (short) -1);
        set(g, "timeUsed", 0);
        call(g, "collectAmoebaCells");
    }

    // ---- jobs ----

    /** J02: cave 5 is open at first (2-4 are not, so one step down lands on it) and plays. */
    @Test
    public void newGameInAnUnlockedCavePlays() throws Exception {
        phone = startCave(false, 1);
        Object g = waitPlay(phone, 2);
        assertEquals(5, i(g, "level"));
        assertFalse(b(g, "bonusMode"));
        assertEquals(20, i(g, "width"));
        walk(phone, RIGHT, 2, 1);
        assertEquals("dug", 0, cell(g, 1, 1));
        walk(phone, DOWN, 2, 2);
        assertEquals(150, i(g, "timeLimit"));
    }

    /** J03: a bonus cave shows its hint card and waits for a key, then plays. */
    @Test
    public void bonusCaveShowsItsHintThenPlays() throws Exception {
        phone = startCave(true, 2);
        Object g = waitHint(phone);
        assertTrue(b(g, "bonusMode"));
        assertEquals(3, i(g, "level"));
        sleep(300);
        assertEquals("still waiting on the hint", 3, i(g, "lives"));
        phone.press(FIRE);
        waitPlay(phone, 2);
        int x = i(g, "playerX");
        walk(phone, RIGHT, x + 1, i(g, "playerY"));
    }

    /** J04: cave 1 as played: dig, collect the five diamonds, the exit opens, the view follows. */
    @Test
    public void playCaveDigCollectExitOpensViewFollows() throws Exception {
        phone = startCave(false, 0);
        Object g = waitPlay(phone, 2);
        assertEquals(1, i(g, "level"));
        assertEquals(16 * 2 - 80, i(g, "viewOffsetX"));
        walk(phone, RIGHT, 10, 2);
        assertEquals("dirt dug", 0, cell(g, 3, 2));
        assertEquals(4, i(g, "diamondsCollected"));
        assertEquals(4 * 5, i(g, "score"));
        assertFalse("exit shut below the quota", b(g, "exitOpen"));
        walk(phone, RIGHT, 12, 2);
        assertEquals(5, i(g, "diamondsCollected"));
        assertTrue("exit open at the quota", b(g, "exitOpen"));
        assertEquals(25, i(g, "score"));
        sleep(300);
        assertEquals("view follows", 16 * 12 - 80, i(g, "viewOffsetX"));
        walk(phone, DOWN, 12, 4);
        sleep(300);
        assertEquals(16 * 4 - 96, i(g, "viewOffsetY"));
        assertTrue("time runs", i(g, "timeUsed") > 0);
    }

    /** J05: the exit of cave 1: time left into the score, cave 2 starts, unlocked and saved. */
    @Test
    public void finishCaveCountsTimeAndUnlocksTheNext() throws Exception {
        phone = startCave(false, 0);
        Object g = waitPlay(phone, 2);
        walk(phone, RIGHT, 18, 2);
        walk(phone, DOWN, 18, 10);
        int left = i(g, "timeLimit") - i(g, "timeUsed");
        walk(phone, LEFT, 17, 10);
        assertTrue(b(g, "exitReached"));
        waitFor("cave 2", 20000, () -> i(g, "level") == 2);
        assertTrue("time left counted", Math.abs(25 + left - i(g, "score")) <= 1);
        waitPlay(phone, 2);
        assertEquals(1, phone.records("options").get(2)[1]);
    }

    /** J05: after the last bonus cave the lives turn into points and the game ends. */
    @Test
    public void lastCaveOfASetTurnsLivesIntoPointsAndEnds() throws Exception {
        phone = startCave(true, 9);
        assertEquals(10, i(waitHint(phone), "level"));
        phone.press(FIRE);
        Object g = waitPlay(phone, 2);
        freeze(phone);
        arena(g, "#####", "#RX #", "#####");
        set(g, "exitOpen", true);
        set(g, "timeUsed", i(g, "timeLimit") - 50);
        thaw(phone);
        int left = i(g, "timeLimit") - i(g, "timeUsed");
        walk(phone, RIGHT, 2, 1);
        waitIn("BoulderDashCanvas", "runMenu", 20000);
        assertTrue("time left and three lives of 200", Math.abs(left + 600 - i(g, "score")) <= 1);
        assertEquals(0, i(g, "lives"));
    }

    /** J06: give up, caught by an enemy, and out of time with no lives left: game over, menu. */
    @Test
    public void loseLivesThenGameOver() throws Exception {
        phone = startCave(false, 0);
        Object g = waitPlay(phone, 2);
        freeze(phone);
        phone.press(DOWN);
        phone.press(FIRE);
        waitPlay(phone, 1);
        assertEquals("cave restarted", 1, i(g, "level"));
        freeze(phone);
        call(g, "setCell", 3 * 48 + 2, (byte) 13);
        thaw(phone);
        waitPlay(phone, 0);
        set(g, "timeUsed", i(g, "timeLimit") - 1);
        waitIn("BoulderDashCanvas", "runMenu", 10000);
        assertTrue(b(g, "gameOver"));
    }

    /** J07: an extra life at 200 points; with nine lives 200 points instead. */
    @Test
    public void extraLifeEvery200Points() throws Exception {
        phone = startCave(false, 0);
        Object g = waitPlay(phone, 2);
        set(g, "score", 196);
        walk(phone, RIGHT, 4, 2);
        assertEquals(3, i(g, "lives"));
        assertEquals(201, i(g, "score"));
        set(g, "lives", 9);
        set(g, "score", 396);
        walk(phone, RIGHT, 6, 2);
        assertEquals(9, i(g, "lives"));
        assertEquals(601, i(g, "score"));
    }

    /** J08: pickups count; tool menu and keys 1, 3, 5/fire, 7, 9: push, grab, bomb, blast, rotate. */
    @Test
    public void toolsAndPickups() throws Exception {
        phone = startCave(false, 0);
        final Object g = waitPlay(phone, 2);
        freeze(phone);
        arena(g,
            "####################",
            "#R1123o    w.......#",
            "#....d.............#",
            "#..................#",
            "#..................#",
            "####################");
        thaw(phone);
        walk(phone, RIGHT, 5, 1);
        assertEquals("[1, 2, 1, 1, 1]", Arrays.toString((int[]) get(g, "itemCounts")));
        holdUntil('1', "push chosen", () -> i(g, "selectedTool") == 0);
        holdUntil(RIGHT, "boulder pushed", () -> cell(g, 6, 1) == 0);
        waitFor("boulder rolled to the wall", 3000, () -> cell(g, 10, 1) == 1);
        assertEquals(5, i(g, "playerX"));
        waitFor("stopping drops the tool", 1000, () -> i(g, "selectedTool") == -1);
        holdUntil(FIRE, "grab chosen", () -> i(g, "selectedTool") == 2);
        holdUntil(DOWN, "diamond grabbed", () -> cell(g, 5, 2) == 0);
        assertEquals("grabbed without moving", 1, i(g, "playerY"));
        assertEquals(1, i(g, "diamondsCollected"));
        waitFor("grab dropped", 1000, () -> i(g, "selectedTool") == -1);
        holdUntil('3', "bomb chosen", () -> i(g, "selectedTool") == 1);
        holdUntil(DOWN, "bomb placed", () -> ((int[]) get(g, "itemCounts"))[1] == 1);
        assertEquals(30, cell(g, 5, 2));
        sleep(300);
        phone.press(POUND);
        waitIn("GameCanvas", "runLevelMenu", 2000);
        phone.press(DOWN, 2);
        phone.press(FIRE);
        waitFor("play", 2000, () -> !running("GameCanvas", "runLevelMenu"));
        assertEquals("bomb chosen in the tool menu", 1, i(g, "selectedTool"));
        holdUntil(LEFT, "second bomb placed", () -> ((int[]) get(g, "itemCounts"))[1] == 0);
        assertEquals(30, cell(g, 4, 1));
        sleep(300);
        walk(phone, RIGHT, 9, 1);
        holdUntil('7', "blast chosen", () -> i(g, "selectedTool") == 3);
        holdUntil(RIGHT, "boulder blasted", () -> cell(g, 10, 1) != 1);
        waitFor("blasted away", 3000, () -> cell(g, 10, 1) == 0);
        assertEquals(0, ((int[]) get(g, "itemCounts"))[3]);
        sleep(300);
        holdUntil('9', "rotate chosen", () -> i(g, "selectedTool") == 4);
        holdUntil(RIGHT, "cave rotated", () -> i(g, "width") == 6);
        assertEquals(20, i(g, "height"));
        assertEquals("[1, 0, 1, 0, 0]", Arrays.toString((int[]) get(g, "itemCounts")));
        assertEquals(42, cell(g, i(g, "playerX"), i(g, "playerY")));
    }

    /** J17: an explosion plays its sound and vibrates; the last ten seconds beep; the light is on. */
    @Test
    public void soundsVibrationAndLight() throws Exception {
        phone = startCave(false, 0);
        Object g = waitPlay(phone, 2);
        ClassLoader loader = phone.midlet().getClass().getClassLoader();
        Class<?> sound = Class.forName("com.nokia.mid.sound.Sound", true, loader);
        Object sm = phone.getStatic("SoundManager", "instance");
        Object[] effects = (Object[]) get(sm, "effects");
        Object[] pool = (Object[]) get(sm, "tones");
        // A tone of 128 bytes: a length byte of 0x80 or more still gives the length.
        call(loader, "addURL", new java.io.File("src/test/data").toURI().toURL());
        assertNotNull(call(sm, "loadOtt", "/tone128.ott"));
        effects[7] = sound.getConstructor(int.class, long.class).newInstance(440, 5000L);
        pool[9] = sound.getConstructor(int.class, long.class).newInstance(880, 5000L);
        freeze(phone);
        call(g, "setCell", 5 * 48 + 10, (byte) 30);
        call(g, "setCell", 6 * 48 + 10, (byte) 0);
        thaw(phone);
        waitFor("the explosion sound", 3000, () -> (Integer) call(effects[7], "getState") == 0);
        Class<?> device = Class.forName("com.nokia.mid.ui.DeviceControl", true, loader);
        Field vibra = device.getDeclaredField("vibra");
        Field lights = device.getDeclaredField("lights");
        vibra.setAccessible(true);
        lights.setAccessible(true);
        assertEquals(50, vibra.getInt(null));
        assertEquals(100, lights.getInt(null));
        set(g, "timeUsed", i(g, "timeLimit") - 9);
        waitFor("a beep of the last seconds", 3000, () -> (Integer) call(pool[9], "getState") == 0);
    }
}
