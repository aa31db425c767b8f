package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static org.junit.Assert.*;

import java.util.Arrays;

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
        Emulator phone = StartTest.toMenu();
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

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds the key until the player stands at x, y. */
    static void walk(Emulator phone, int key, int x, int y) throws Exception {
        Object g = game(phone);
        display().keyPressed(key);
        try {
            long end = System.currentTimeMillis() + 10000;
            while (i(g, "playerX") != x || i(g, "playerY") != y) {
                assertTrue("player to reach " + x + "," + y, System.currentTimeMillis() < end);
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
        set(g, "diamondCollected", 0);
        call(g, "collectSpecialCells");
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
        assertEquals(150, i(g, "diamondTotal"));
    }
}
