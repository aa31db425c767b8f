package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** J02-J08 and J17: playing caves of 001 through the real MIDlet, keys as a player presses them. */
public class PlayTest {

    private Emulator phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    // ---- shared with the other game-side tests ----

    /** A fresh phone at the main menu; '0' skips the splash and does nothing in the menu. */
    static Emulator toMenu() throws Exception {
        Emulator phone = Emulator.start(128, 128);
        for (int i = 0; i < 100 && !running("BoulderDashCanvas", "runMenu"); i++) {
            phone.press('0');
        }
        waitIn("BoulderDashCanvas", "runMenu", 5000);
        return phone;
    }

    /** From the main menu: new game, normal caves, the cave that many enabled rows down; waits for play. */
    static Object play(Emulator phone, int downs) throws Exception {
        phone.press(FIRE);
        phone.press(FIRE);
        phone.press(DOWN, downs);
        phone.press(FIRE);
        return playing(phone);
    }

    /** Waits for the play loop, past the entrance, and returns the game. */
    static Object playing(Emulator phone) throws Exception {
        waitIn("BoulderDashCanvas2", "updateTick", 10000);
        Object game = phone.current();
        assertEquals("BoulderDashCanvas2", game.getClass().getSimpleName());
        return game;
    }

    static int cell(Object game, int x, int y) throws Exception {
        return ((byte[]) get(game, "tiles"))[y * 48 + x];
    }

    /** Puts a gameplay type into a cell, with no flags, and wakes every cell of the cave. */
    static void put(Object game, int x, int y, int type) throws Exception {
        ((short[]) get(game, "tileFlags"))[y * 48 + x] = 0;
        ((byte[]) get(game, "tiles"))[y * 48 + x] = (byte) type;
        java.util.Arrays.fill((short[]) get(game, "dirtyMask"), (short) -1);
    }

    static int num(Object game, String field) throws Exception {
        return (Integer) get(game, field);
    }

    static void waitNum(final Object game, final String field, final int value, long ms) throws Exception {
        waitFor(field + " = " + value, ms, () -> num(game, field) == value);
    }

    /** Holds a key down until the condition holds, then lets it go. */
    static void holdUntil(int key, String what, Callable<Boolean> until) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            waitFor(what, 5000, until);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
    }

    static int remaining(Object game) throws Exception {
        return num(game, "gemTotal") - num(game, "gemsCollected");
    }

    /**
     * Calls a method of the game through a method handle: Method.invoke, after a few calls,
     * builds an accessor class that the MIDlet class loader cannot load.
     */
    static Object invoke(Object target, String name, Object... args) throws Throwable {
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return java.lang.invoke.MethodHandles.lookup().unreflect(m).bindTo(target)
                    .invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // ---- jobs ----

    @Test
    public void j02NewGameInAnUnlockedCave() throws Exception {
        phone = toMenu();
        // Caves 2-4 are locked: one step down from cave 1 lands on cave 5.
        Object game = play(phone, 1);
        assertEquals(5, num(game, "levelNumber"));
        assertFalse((Boolean) get(game, "isBonus"));
        assertEquals("the entrance takes a life", 2, num(game, "lives"));
        assertEquals(42, cell(game, num(game, "playerX"), num(game, "playerY")));
        final int time = remaining(game);
        waitFor("the time to run", 3000, () -> remaining(game) < time);
    }
}
