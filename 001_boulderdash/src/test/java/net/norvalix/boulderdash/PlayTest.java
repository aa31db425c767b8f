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
    public void tearDown() throws Exception {
        end(phone);
    }

    /**
     * Ends the MIDlet for good: after destroyApp its screen loop would go on to the next screen
     * and leave a menu thread running into the next test.
     */
    static void end(Emulator phone) throws Exception {
        if (phone != null) {
            set(phone.midlet(), "running", false);
            phone.stop();
        }
    }

    // ---- shared with the other game-side tests ----

    /** A fresh phone at the main menu. */
    static Emulator toMenu() throws Exception {
        return Emulator.start(128, 128).toMenu();
    }

    /** From the main menu: new game, normal caves, the cave that many enabled rows down; waits for play. */
    static Object play(Emulator phone, int downs) throws Exception {
        phone.press(FIRE);
        phone.press(FIRE);
        phone.press(DOWN, downs);
        phone.press(FIRE);
        return playing(phone);
    }

    /** Waits for the play loop, past the entrance (time only runs there), and returns the game. */
    static Object playing(final Emulator phone) throws Exception {
        waitFor("the game", 10000, () -> phone.current().getClass().getSimpleName().equals("BoulderDashCanvas2"));
        final Object game = phone.current();
        waitFor("play", 10000, () -> num(game, "frameCounter") > 0);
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

    /** A key pressed in play: held past one game step (two frames), or the game may not see it. */
    static void tap(Emulator phone, int key) {
        phone.hold(key, 300);
        sleep(100);
    }

    /** Waits until the player stands, facing no way: a tool chosen while still facing one is dropped. */
    static void stand(final Object game) throws Exception {
        waitFor("the player to stand", 2000, () -> (Short) get(game, "playerDir") == 0);
    }

    static int remaining(Object game) throws Exception {
        return num(game, "timeLimit") - num(game, "timeUsed");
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

    @Test
    public void j03BonusCaveShowsItsHintThenPlays() throws Exception {
        phone = toMenu();
        phone.press(FIRE);
        phone.press(DOWN);
        phone.press(FIRE);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the game", 5000, () -> phone.current().getClass().getSimpleName().equals("BoulderDashCanvas2"));
        final Object game = phone.current();
        assertEquals(2, num(game, "levelNumber"));
        assertTrue((Boolean) get(game, "isBonus"));
        // The hint card waits for a key: frames pass, the entrance (20 frames) has not run.
        waitFor("the hint card", 8000, () -> num(game, "tick") > 60);
        assertEquals(3, num(game, "lives"));
        assertFalse(running("BoulderDashCanvas2", "updateTick"));
        phone.press(FIRE);
        playing(phone);
        assertEquals(2, num(game, "lives"));
    }

    @Test
    public void j04PlayDigCollectTheQuotaOpensTheExitAndTheViewFollows() throws Exception {
        phone = toMenu();
        final Object game = play(phone, 0);
        assertEquals(2, num(game, "playerX"));
        // Cave 1: five diamonds right of the start on every second cell, 5 points each.
        holdUntil(RIGHT, "four diamonds", () -> num(game, "diamondsCollected") == 4);
        assertEquals("dug", 0, cell(game, 3, 2));
        assertFalse((Boolean) get(game, "exitOpen"));
        holdUntil(RIGHT, "the quota", () -> num(game, "diamondsCollected") == 5);
        assertTrue("the exit opens", (Boolean) get(game, "exitOpen"));
        assertEquals(25, num(game, "score"));
        assertEquals(12, num(game, "playerX"));
        waitFor("the view on the player", 2000, () -> num(game, "viewPxX") == 16 * 12 - 56);
        assertEquals(16 * 2 - 56, num(game, "viewPxY"));
    }

    @Test
    public void j05FinishingCavesCountsTimeUnlocksTheNextAndEndsTheSet() throws Exception {
        phone = toMenu();
        final Object game = play(phone, 0);
        set(game, "exitOpen", true);
        put(game, 3, 2, 34);
        set(game, "timeUsed", num(game, "timeLimit") - 20);
        holdUntil(RIGHT, "the exit", () -> (Boolean) get(game, "exitReached"));
        waitNum(game, "levelNumber", 2, 10000);
        assertEquals("time left into the score", 20, num(game, "score"));
        assertEquals("cave 2 unlocked and saved", 1, phone.records("options").get(2)[1]);
        playing(phone);
        assertEquals(2, num(game, "lives"));

        // The last cave of the normal set: the lives turn into points and the game ends.
        set(game, "levelNumber", 16);
        set(game, "exitOpen", true);
        put(game, num(game, "playerX") + 1, num(game, "playerY"), 34);
        set(game, "timeUsed", num(game, "timeLimit") - 10);
        holdUntil(RIGHT, "the exit", () -> (Boolean) get(game, "exitReached"));
        waitIn("BoulderDashCanvas", "run", 15000);
        assertEquals(20 + 10 + 3 * 200, num(game, "score"));
        assertEquals(0, num(game, "lives"));
        assertEquals("BoulderDashCanvas", phone.current().getClass().getSimpleName());
    }

    @Test
    public void j06CaughtGiveUpThenOutOfTimeWithoutLivesEndsTheGame() throws Exception {
        phone = toMenu();
        final Object game = play(phone, 0);
        // Caught: an enemy beside the player explodes.
        put(game, 3, 2, 13);
        waitNum(game, "lives", 1, 10000);
        playing(phone);
        assertEquals("the cave restarts", 42, cell(game, 2, 2));
        assertEquals(8, cell(game, 3, 2));
        // Give up in the pause menu.
        phone.press(SOFT_RIGHT);
        waitIn("BoulderDashCanvas2", "pauseMenu", 3000);
        phone.press(DOWN);
        phone.press(FIRE);
        waitNum(game, "lives", 0, 10000);
        playing(phone);
        // Out of time with no life left: game over, the menu returns.
        set(game, "timeUsed", num(game, "timeLimit") - 1);
        waitIn("BoulderDashCanvas", "runMenu", 15000);
        assertTrue((Boolean) get(game, "gameOver"));
    }

    @Test
    public void j07ExtraLifeEvery200PointsAtMostNine() throws Exception {
        phone = toMenu();
        final Object game = play(phone, 0);
        set(game, "score", 195);
        holdUntil(RIGHT, "a diamond", () -> num(game, "diamondsCollected") == 1);
        assertEquals(200, num(game, "score"));
        assertEquals(3, num(game, "lives"));
        set(game, "lives", 9);
        set(game, "score", 395);
        holdUntil(RIGHT, "a diamond", () -> num(game, "diamondsCollected") == 2);
        assertEquals(9, num(game, "lives"));
        assertEquals(400 + 200, num(game, "score"));
    }

    @Test
    public void j08ToolsAndTheToolMenu() throws Exception {
        phone = toMenu();
        final Object game = play(phone, 0);
        final int[] items = (int[]) get(game, "itemCounts");
        // A floor of wall under row 2, row 2 empty; pickups for bomb, blast and rotate.
        for (int x = 1; x < 19; x++) {
            put(game, x, 3, 2);
        }
        for (int x = 3; x < 19; x++) {
            put(game, x, 2, 0);
        }
        put(game, 3, 2, 31);
        put(game, 4, 2, 32);
        put(game, 5, 2, 33);
        holdUntil(RIGHT, "the pickups", () -> num(game, "playerX") == 5);
        assertArrayEquals(new int[] {1, 1, 1, 1, 1}, items);
        stand(game);

        // Tool menu (#), key 3 there picks the bomb; the bomb goes where the player turns.
        tap(phone, POUND);
        waitIn("BoulderDashCanvas2", "toolMenu", 3000);
        tap(phone, '3');
        waitFor("the tool menu to close", 3000, () -> num(game, "selectedTool") == 1);
        holdUntil(RIGHT, "a bomb", () -> cell(game, 6, 2) == 30);
        assertEquals(0, items[1]);

        // Key 1 pushes it rolling: it rolls to the border and blows up the floor there.
        stand(game);
        tap(phone, '1');
        holdUntil(RIGHT, "the push", () -> cell(game, 6, 2) != 30);
        waitFor("the bomb's blast", 5000, () -> cell(game, 18, 3) == 0 && cell(game, 17, 3) == 0);

        // Key 5 (fire) grabs without moving.
        put(game, 6, 2, 18);
        stand(game);
        tap(phone, FIRE);
        holdUntil(RIGHT, "the grab", () -> num(game, "diamondsCollected") == 1);
        assertEquals(5, num(game, "playerX"));

        // Key 7 blasts a boulder.
        put(game, 6, 2, 1);
        stand(game);
        tap(phone, '7');
        holdUntil(RIGHT, "the blast", () -> cell(game, 6, 2) != 1);
        assertEquals(0, items[3]);

        // Key 9 rotates the cave.
        stand(game);
        tap(phone, '9');
        holdUntil(RIGHT, "the rotation", () -> num(game, "width") == 12);
        assertEquals(20, num(game, "height"));
        assertEquals(0, items[4]);
        assertEquals(42, cell(game, num(game, "playerX"), num(game, "playerY")));
    }

    @Test
    public void j17EffectsAndLastSecondsBeepsGoToSoundBacklightToDeviceControl() throws Exception {
        phone = toMenu();
        final Object game = play(phone, 0);
        ClassLoader loader = game.getClass().getClassLoader();
        Object sound = get(game, "sound");
        // A diamond effect that plays long enough to be seen playing.
        final Object effect = Class.forName("com.nokia.mid.sound.Sound", true, loader)
            .getConstructor(int.class, long.class).newInstance(1000, 5000L);
        ((Object[]) get(sound, "effects"))[8] = effect;
        holdUntil(RIGHT, "a diamond", () -> num(game, "diamondsCollected") == 1);
        waitFor("the diamond sound", 2000, () -> (Integer) call(effect, "getState") == 0);

        final Object[] tones = (Object[]) get(sound, "tones");
        set(game, "timeUsed", num(game, "timeLimit") - 3);
        waitFor("a beep", 3000, () -> {
            for (int i = 0; i < 4; i++) {
                if (tones[i] == get(sound, "playing") && (Integer) call(tones[i], "getState") == 0) {
                    return true;
                }
            }
            return false;
        });

        final java.lang.reflect.Field lights = Class.forName("com.nokia.mid.ui.DeviceControl", true, loader)
            .getDeclaredField("lights");
        lights.setAccessible(true);
        lights.setInt(null, -1);
        waitFor("the backlight", 2000, () -> lights.getInt(null) == 100);
    }
}
