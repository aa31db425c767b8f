package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static net.norvalix.boulderdash.PlayTest.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J09 the pause menu and J10 save & exit, then Continue, in 001 through the real MIDlet. */
public class PauseSaveTest {

    private Emulator phone;

    @After
    public void tearDown() throws Exception {
        end(phone);
    }

    private void pause() throws Exception {
        phone.press(SOFT_RIGHT);
        waitIn("BoulderDashCanvas2", "pauseMenu", 3000);
    }

    @Test
    public void j09PauseMenuResumeHiddenOptionsMapViewAndQuit() throws Exception {
        phone = toMenu();
        final Object game = play(phone, 0);
        pause();
        int frames = num(game, "frameCounter");
        sleep(300);
        assertEquals("paused", frames, num(game, "frameCounter"));
        phone.press(SOFT_RIGHT);
        waitFor("resumed", 3000, () -> !running("BoulderDashCanvas2", "pauseMenu"));

        // Hidden by the phone: the pause menu opens by itself; fire on the first row resumes.
        call(game, "hideNotify");
        waitIn("BoulderDashCanvas2", "pauseMenu", 3000);
        phone.press(FIRE);
        waitFor("resumed", 3000, () -> !running("BoulderDashCanvas2", "pauseMenu"));

        // Options: sound off, back; kept in "options" record 1.
        pause();
        phone.press(DOWN, 3);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas2", "optionsMenu", 3000);
        phone.press(FIRE);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the options to close", 3000, () -> !running("BoulderDashCanvas2", "optionsMenu"));
        assertEquals(0, phone.records("options").get(0)[0]);

        // Map view: the view scrolls, the player stays; fire ends it.
        phone.press(UP);
        phone.press(FIRE);
        waitFor("the map view", 3000, () -> (Boolean) get(game, "mapView"));
        phone.hold(RIGHT, 300);
        assertTrue(num(game, "viewPxX") > 16 * 2 - 56);
        assertEquals(2, num(game, "playerX"));
        phone.hold(FIRE, 300);
        waitFor("the map view to end", 3000, () -> !(Boolean) get(game, "mapView"));

        // Quit: NO stays in the pause menu, YES leaves for the main menu.
        pause();
        phone.press(UP);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas2", "confirmYesNo", 3000);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the confirm to close", 3000, () -> !running("BoulderDashCanvas2", "confirmYesNo"));
        assertTrue(running("BoulderDashCanvas2", "pauseMenu"));
        phone.press(FIRE);
        waitIn("BoulderDashCanvas2", "confirmYesNo", 3000);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 5000);
    }

    /** Hidden by the phone, then MAP VIEW in the pause menu that opened: the map view runs until left. */
    @Test
    public void j09MapViewFromThePauseMenuOfAHiddenScreen() throws Exception {
        phone = toMenu();
        final Object game = play(phone, 0);
        call(game, "hideNotify");
        waitIn("BoulderDashCanvas2", "pauseMenu", 3000);
        phone.press(DOWN, 2);
        phone.press(FIRE);
        waitFor("the map view", 3000, () -> (Boolean) get(game, "mapView"));
        int view = num(game, "viewPxX");
        phone.hold(RIGHT, 300);
        assertTrue("the view scrolls", num(game, "viewPxX") > view);
        assertEquals("the player stays", 2, num(game, "playerX"));
        assertFalse(running("BoulderDashCanvas2", "pauseMenu"));
        phone.hold(FIRE, 300);
        waitFor("the map view to end", 3000, () -> !(Boolean) get(game, "mapView"));
        final int frames = num(game, "frameCounter");
        waitFor("play to go on", 3000, () -> num(game, "frameCounter") > frames);
        assertFalse(running("BoulderDashCanvas2", "pauseMenu"));
    }

    /** The phone pauses and resumes the app: a cave ends for the main menu; the menu stays and works. */
    @Test
    public void phonePausesAndResumes() throws Exception {
        phone = toMenu();
        play(phone, 0);
        phone.pauseAndResumeCave();
        assertEquals(1, num(play(phone, 0), "levelNumber"));
    }

    @Test
    public void j10SaveAfterARotationThenContinueRestoresTheCaveOnce() throws Exception {
        phone = toMenu();
        final Object game = play(phone, 0);
        holdUntil(RIGHT, "a diamond", () -> num(game, "diamondsCollected") == 1);
        stand(game);
        ((int[]) get(game, "itemCounts"))[4] = 1;
        tap(phone, '9');
        holdUntil(RIGHT, "the rotation", () -> num(game, "width") == 12);
        stand(game);
        pause();
        final byte[] cave = ((byte[]) get(game, "tiles")).clone();
        final int lives = num(game, "lives");
        phone.press(DOWN, 4);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 5000);
        assertEquals(1, phone.records("savegame").size());

        // Continue is the second row, enabled now.
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the saved cave", 10000, () -> phone.current() != game
            && phone.current().getClass().getSimpleName().equals("BoulderDashCanvas2")
            && phone.records("savegame") == null);
        final Object again = phone.current();
        assertEquals(12, num(again, "width"));
        assertEquals(20, num(again, "height"));
        assertArrayEquals(cave, (byte[]) get(again, "tiles"));
        assertEquals(5, num(again, "score"));
        assertEquals(lives, num(again, "lives"));
        assertEquals(1, num(again, "diamondsCollected"));
        final int frames = num(again, "frameCounter");
        phone.press(FIRE);
        waitFor("play", 5000, () -> num(again, "frameCounter") > frames);
        assertEquals(42, cell(again, num(again, "playerX"), num(again, "playerY")));
    }
}
