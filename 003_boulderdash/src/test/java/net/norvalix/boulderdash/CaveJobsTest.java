package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.Test;

/** The jobs played in a cave, through the real 96x65 MIDlet (cave 1: start (2,2), diamonds on row 2). */
public class CaveJobsTest extends Phone96 {

    /** J02 and J04: cave 1 from the list; dig, collect the quota, the exit opens, the view follows. */
    @Test
    public void newGamePlaysCaveOne() throws Exception {
        toMenu();
        Object game = newGame(0, 0);
        assertEquals(1, integer(game, "level"));
        assertEquals(20, integer(game, "mapWidth"));
        // An enemy in a pocket of space moves.
        put(game, 14, 3, 0);
        put(game, 16, 3, 0);
        put(game, 15, 3, 13);
        int time = time(game);
        int view = integer(game, "viewX");
        int tick = integer(game, "tick");
        sleep(1000);
        assertTrue("frames of 66 ms", integer(game, "tick") - tick <= 20);
        walk(game, RIGHT, "playerX", 12);
        assertEquals(0, cell(game, 3, 2));
        assertEquals(5, integer(game, "diamondsCollected"));
        assertEquals(25, integer(game, "score"));
        assertTrue("exit open", (Boolean) get(game, "exitOpen"));
        assertTrue("view follows", integer(game, "viewX") > view);
        assertTrue("time runs", time(game) < time);
        waitFor("the enemy to move", 3000, () -> 13 != cell(game, 15, 3));
    }

    /** J03: a bonus cave from the list shows its hint card until a key, then plays. */
    @Test
    public void bonusCaveShowsHintThenPlays() throws Exception {
        toMenu();
        phone.press(FIRE);
        phone.press(DOWN);
        phone.press(FIRE);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("cave 2 loaded", 5000, () -> 24 == integer(phone.current(), "mapWidth"));
        Object game = phone.current();
        sleep(2500);
        assertEquals("hint card waits for a key", 3, integer(game, "lives"));
        assertTrue((Boolean) get(game, "bonusCaves"));
        assertEquals(2, integer(game, "level"));
        phone.press(FIRE);
        playing(2);
    }

    /** J05: the exit counts the time into the score, cave 2 starts and is unlocked; the last cave turns lives into points and ends the game. */
    @Test
    public void finishingCavesAndTheSet() throws Exception {
        toMenu();
        Object game = newGame(0, 0);
        walk(game, RIGHT, "playerX", 12);
        put(game, 13, 2, 34);
        walk(game, RIGHT, "playerX", 13);
        waitFor("time counted into the score", 8000, () -> 0 == time(game) && integer(game, "score") > 100);
        waitFor("cave 2", 10000, () -> 2 == integer(game, "level"));
        playing(2);
        assertEquals(1, phone.records("options").get(2)[1]);
        // Cave 2 as the last of the set: exit open beside the player at (1,1).
        set(game, "level", 16);
        set(game, "exitOpen", true);
        put(game, 2, 1, 34);
        int score = integer(game, "score");
        walk(game, RIGHT, "playerX", 2);
        waitIn("BoulderDashCanvas", "enterHighScoreName", 20000);
        assertTrue("3 lives were 600 points", ((int[]) get(phone.current(), "highScores"))[5] >= score + 600);
    }

    /** J06: give up and out of time restart the cave with a life less; at no lives the menu returns. */
    @Test
    public void losingLivesRestartsThenGameOver() throws Exception {
        toMenu();
        Object game = newGame(0, 0);
        pauseMenu(1);
        playing(1);
        call(game, "setTimeRemaining", 2);
        waitFor("out of time", 5000, () -> 0 == time(game));
        playing(0);
        pauseMenu(1);
        waitIn("BoulderDashCanvas", "runMenu", 10000);
        assertEquals("BoulderDashCanvas", phone.current().getClass().getSimpleName());
    }

    /** J07: a life at every 200 points; at 9 lives 200 points instead. */
    @Test
    public void extraLifeEvery200Points() throws Exception {
        toMenu();
        Object game = newGame(0, 0);
        set(game, "score", 195);
        walk(game, RIGHT, "playerX", 4);
        assertEquals(3, integer(game, "lives"));
        set(game, "lives", 9);
        set(game, "score", 395);
        walk(game, RIGHT, "playerX", 6);
        assertEquals(9, integer(game, "lives"));
        assertEquals(600, integer(game, "score"));
    }

    /** J08: pickups count; 7 blasts, 1 pushes a boulder rolling, fire grabs, the tool menu, 3 bombs, 9 rotates. */
    @Test
    public void tools() throws Exception {
        toMenu();
        Object game = newGame(0, 0);
        put(game, 3, 2, 31);
        put(game, 3, 3, 32);
        put(game, 3, 4, 33);
        walk(game, RIGHT, "playerX", 3);
        walk(game, DOWN, "playerY", 4);
        assertArrayEquals(new int[] {1, 1, 1, 1, 1}, tools(game));
        key('7', "blast tool", () -> 3 == integer(game, "selectedTool"));
        key(RIGHT, "boulder blasted", () -> 0 == tools(game)[3] && 1 != cell(game, 4, 4));
        put(game, 2, 4, 1);
        put(game, 1, 4, 0);
        key('1', "push tool", () -> 0 == integer(game, "selectedTool"));
        key(LEFT, "boulder rolled", () -> 1 == cell(game, 1, 4) && 0 == cell(game, 2, 4));
        key(FIRE, "grab tool", () -> 2 == integer(game, "selectedTool"));
        key(DOWN, "dirt grabbed", () -> 0 == cell(game, 3, 5));
        assertEquals(4, py(game));
        phone.press(SOFT_LEFT);
        waitIn("BoulderDashCanvas2", "toolMenu", 3000);
        phone.press(DOWN, 2);
        key(FIRE, "bomb tool from the menu", () -> 1 == integer(game, "selectedTool"));
        key(LEFT, "bomb placed", () -> 0 == tools(game)[1] && 30 == cell(game, 2, 4));
        phone.press(POUND);
        waitIn("BoulderDashCanvas2", "toolMenu", 3000);
        key('9', "rotate tool", () -> 4 == integer(game, "selectedTool"));
        key(RIGHT, "cave rotated", () -> 12 == integer(game, "mapWidth"));
        assertEquals(20, integer(game, "mapHeight"));
        assertEquals(0, tools(game)[4]);
    }

    /** J09 and J12 in a cave: pause menu resume, map view, options, quit NO then YES. */
    @Test
    public void pauseMenu() throws Exception {
        toMenu();
        Object game = newGame(0, 0);
        // A star pressed in play is let go with the key: the menus below wait for their own keys.
        phone.press(STAR);
        pauseMenu(0);
        waitFor("resumed", 3000, () -> !running("BoulderDashCanvas2", "pauseMenu"));
        pauseMenu(2);
        waitFor("map view", 3000, () -> (Boolean) get(game, "mapView"));
        int view = integer(game, "viewX");
        phone.hold(RIGHT, 500);
        assertTrue("view scrolls", integer(game, "viewX") > view);
        assertEquals(2, px(game));
        key(FIRE, "map view left", () -> !(Boolean) get(game, "mapView"));
        pauseMenu(3);
        waitIn("BoulderDashCanvas2", "optionsMenu", 3000);
        phone.press(FIRE);
        phone.press(DOWN, 2);
        phone.press(FIRE);
        waitFor("options saved", 3000, () -> 0 == phone.records("options").get(0)[0]);
        assertTrue(running("BoulderDashCanvas2", "pauseMenu"));
        phone.press(DOWN, 2);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas2", "confirmMenu", 3000);
        phone.press(DOWN);
        phone.press(FIRE);
        sleep(300);
        assertTrue("NO keeps the cave", running("BoulderDashCanvas2", "pauseMenu"));
        phone.press(DOWN, 5);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas2", "confirmMenu", 3000);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 5000);
        assertFalse("no score entry", running("BoulderDashCanvas", "enterHighScoreName"));
    }

    /** Continue restores the cave after save and exit (J10) or after the phone paused and resumed the app (J18). */
    void continueRestores(boolean phonePauses) throws Exception {
        toMenu();
        Object game = newGame(0, 0);
        walk(game, RIGHT, "playerX", 4);
        byte[] cells;
        if (phonePauses) {
            phone.pauseAndResumeCave();
            cells = ((byte[]) get(game, "cells")).clone();
        } else {
            phone.press(SOFT_RIGHT);
            waitIn("BoulderDashCanvas2", "pauseMenu", 3000);
            cells = ((byte[]) get(game, "cells")).clone();
            phone.press(DOWN, 4);
            phone.press(FIRE);
        }
        waitIn("BoulderDashCanvas", "runMenu", 5000);
        assertNotNull(phone.records("savegame"));
        assertEquals("Continue offered", 7, ((Object[]) call(phone.current(), "visibleMenuItems")).length);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the saved cave", 5000, () -> "BoulderDashCanvas2".equals(phone.current().getClass().getSimpleName()));
        Object again = phone.current();
        sleep(500);
        phone.press(FIRE);
        playing(2);
        assertEquals(5, integer(again, "score"));
        assertEquals(4, px(again));
        assertEquals(1, integer(again, "diamondsCollected"));
        byte[] now = (byte[]) get(again, "cells");
        assertEquals(cells[2 * 48 + 6], now[2 * 48 + 6]);
        assertEquals(0, now[2 * 48 + 3]);
        assertNull("the save is used up", phone.records("savegame"));
    }

    @Test
    public void saveAndExitThenContinue() throws Exception {
        continueRestores(false);
    }

    @Test
    public void phonePausesTheCaveThenContinue() throws Exception {
        continueRestores(true);
    }

    /** J18 before play: a pause during the entrance keeps a save that Continue restores with the player in it. */
    @Test
    public void phonePausesTheEntranceThenContinue() throws Exception {
        toMenu();
        phone.press(FIRE, 3);
        waitFor("the entrance", 5000, () -> "BoulderDashCanvas2".equals(phone.current().getClass().getSimpleName())
            && 17 == cell(phone.current(), 2, 2));
        phone.pauseApp();
        waitIn("BoulderDashCanvas", "runMenu", 5000);
        phone.press(DOWN);
        phone.press(FIRE);
        Object game = playing(2);
        phone.press(FIRE);
        walk(game, RIGHT, "playerX", 3);
    }

    /** J17: effects and beeps reach the Sound stand-in; vibration and backlight reach DeviceControl. */
    @Test
    public void soundVibrationBacklight() throws Exception {
        toMenu();
        Object game = newGame(0, 0);
        Object manager = phone.getStatic("SoundManager", "instance");
        Object[] effects = (Object[]) get(manager, "effects");
        Object[] tones = (Object[]) get(manager, "tones");
        ClassLoader loader = game.getClass().getClassLoader();
        MethodHandle forward = MethodHandles.publicLookup().findVirtual(manager.getClass(), "soundStateChanged",
            MethodType.methodType(void.class, Class.forName("com.nokia.mid.sound.Sound", true, loader), int.class));
        Set<String> heard = new ConcurrentSkipListSet<String>();
        Object listener = Proxy.newProxyInstance(loader,
            new Class<?>[] {Class.forName("com.nokia.mid.sound.SoundListener", true, loader)}, (p, m, a) -> {
                if (m.getName().equals("soundStateChanged")) {
                    for (int i = 0; i < effects.length; i++) {
                        heard.add(a[0] == effects[i] ? "effect " + i : i < tones.length && a[0] == tones[i] ? "beep " + i : "");
                    }
                }
                return forward.invokeWithArguments(manager, a[0], a[1]);
            });
        for (Object s : effects) {
            if (s != null) {
                set(s, "listener", listener);
            }
        }
        for (Object s : tones) {
            set(s, "listener", listener);
        }
        set(get(game, "saveData"), "vibrationEnabled", true);
        walk(game, RIGHT, "playerX", 4);
        waitFor("diamond sound", 2000, () -> heard.contains("effect 8"));
        call(game, "setTimeRemaining", 10);
        waitFor("a beep in the last 10", 5000, () -> heard.contains("beep 9"));
        // A boulder dropped on the enemy that explodes into diamonds.
        put(game, 10, 4, 4);
        put(game, 10, 3, 0);
        put(game, 10, 2, 1);
        waitFor("explosion sound", 5000, () -> heard.contains("effect 7"));
        waitFor("diamonds from the enemy", 3000, () -> 18 == cell(game, 10, 4));
        Class<?> device = Class.forName("com.nokia.mid.ui.DeviceControl", true, loader);
        java.lang.reflect.Field vibra = device.getDeclaredField("vibra"), lights = device.getDeclaredField("lights");
        vibra.setAccessible(true);
        lights.setAccessible(true);
        assertEquals(50, vibra.getInt(null));
        assertEquals(100, lights.getInt(null));
    }

    /** Rule that differs from 001's code as written: moveCell wakes the neighbours of the cell the player leaves, so a boulder above it falls (and crushes him). */
    @Test
    public void boulderAboveTheCellLeftFalls() throws Exception {
        toMenu();
        Object game = newGame(0, 0);
        put(game, 2, 1, 1);
        sleep(500);
        assertEquals("resting on the player", 1, cell(game, 2, 1));
        walk(game, DOWN, "playerY", 3);
        waitFor("the boulder to fall", 2000, () -> 0 == cell(game, 2, 1));
        waitFor("the player crushed", 3000, () -> !(Boolean) get(game, "playerAlive"));
    }
}
