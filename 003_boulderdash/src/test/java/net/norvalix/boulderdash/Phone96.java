package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;

import org.junit.After;

/** The 96x65 phone and the moves a player makes on it, shared by the 003 tests. */
abstract class Phone96 {

    Emulator phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** The MIDlet starts straight on the main menu. */
    void toMenu() throws Exception {
        phone = Emulator.start(96, 65);
        waitIn("BoulderDashCanvas", "runMenu", 10000);
    }

    /** From the main menu: new game, the set (0 normal, 1 bonus), the row of the cave list. */
    Object newGame(int set, int row) throws Exception {
        phone.press(FIRE);
        phone.press(DOWN, set);
        phone.press(FIRE);
        phone.press(DOWN, row);
        phone.press(FIRE);
        return playing(2);
    }

    /** Waits until the cave runs with the player in it and the given lives left. */
    Object playing(final int lives) throws Exception {
        waitFor("the cave to run", 10000, () -> {
            Object game = phone.current();
            return "BoulderDashCanvas2".equals(game.getClass().getSimpleName())
                && lives == (Integer) get(game, "lives") && 42 == cell(game, px(game), py(game));
        });
        return phone.current();
    }

    static int px(Object game) throws Exception {
        return (Integer) get(game, "playerX");
    }

    static int py(Object game) throws Exception {
        return (Integer) get(game, "playerY");
    }

    static byte cell(Object game, int x, int y) throws Exception {
        return ((byte[]) get(game, "cells"))[y * 48 + x];
    }

    /** Changes a cell of the running cave and wakes its neighbours, as the simulation does. */
    static void put(Object game, int x, int y, int type) throws Exception {
        ((byte[]) get(game, "cells"))[y * 48 + x] = (byte) type;
        ((short[]) get(game, "cellFlags"))[y * 48 + x] = 0;
        call(game, "markNeighborsDirty", y * 48 + x);
    }

    /** Holds a direction until the player reaches the column (x) or row (y) given. */
    static void walk(Object game, int key, String axis, int to) throws Exception {
        call(game, "keyPressed", key);
        long end = System.currentTimeMillis() + 8000;
        while ((Integer) get(game, axis) != to && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        call(game, "keyReleased", key);
        // The first still frame after a walk drops a tool chosen in it.
        sleep(200);
        if ((Integer) get(game, axis) != to) {
            throw new AssertionError("player stuck at " + axis + " " + get(game, axis));
        }
    }

    static int integer(Object o, String field) throws Exception {
        return (Integer) get(o, field);
    }

    static int time(Object game) throws Exception {
        // Fields only: a method called often by reflection fails in the MIDlet class loader.
        return integer(game, "timeLimit") - integer(game, "timeUsed");
    }

    static int[] tools(Object game) throws Exception {
        return (int[]) get(game, "itemCounts");
    }

    /** Holds a key over a game step (a cave reads keys every second frame) and waits until the condition holds. */
    void key(int key, String what, java.util.concurrent.Callable<Boolean> until) throws Exception {
        phone.hold(key, 300);
        waitFor(what, 3000, until);
        // A tool chosen in the first still step after a move is dropped again.
        sleep(250);
    }

    /** Opens the pause menu with the right soft key and chooses the row. */
    void pauseMenu(int row) throws Exception {
        phone.press(SOFT_RIGHT);
        waitIn("BoulderDashCanvas2", "pauseMenu", 3000);
        phone.press(DOWN, row);
        phone.press(FIRE);
    }
}
