package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static net.norvalix.boulderdash.PlayTest.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J09 pause menu, J10 save & exit then Continue, J18 the phone pausing the app mid-cave. */
public class PauseSaveTest {

    private Emulator phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** J09: hidden screen pauses; resume, map view, options, quit with NO then YES. */
    @Test
    public void pauseMenu() throws Exception {
        phone = startCave(false, 0);
        final Object g = waitPlay(phone, 2);
        call(phone.current(), "hideNotify");
        waitIn("GameCanvas", "showMainMenu", 2000);
        phone.press(FIRE);
        waitFor("resumed", 2000, () -> !running("GameCanvas", "showMainMenu"));
        walk(phone, RIGHT, 3, 2);
        // A star pressed in play is let go with the key: the menus below wait for their own keys.
        phone.press(STAR);

        freeze(phone);
        phone.press(DOWN, 2);
        phone.press(FIRE);
        waitFor("map view", 2000, () -> b(g, "mapView"));
        int vx = i(g, "viewOffsetX");
        phone.press(RIGHT);
        assertTrue("map scrolls", i(g, "viewOffsetX") > vx);
        assertEquals("player stays", 3, i(g, "playerX"));
        phone.press(FIRE);
        waitFor("map view left", 2000, () -> !b(g, "mapView"));

        freeze(phone);
        phone.press(DOWN, 3);
        phone.press(FIRE);
        waitIn("GameCanvas", "showOptionsMenu", 2000);
        phone.press(FIRE);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("options closed", 2000, () -> !running("GameCanvas", "showOptionsMenu"));
        assertEquals("sound off, saved", 0, phone.records("options").get(0)[0]);

        phone.press(DOWN, 2);
        phone.press(FIRE);
        waitIn("GameCanvas", "runConfirmMenu", 2000);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("NO keeps the game", 2000, () -> !running("GameCanvas", "runConfirmMenu"));
        assertTrue(running("GameCanvas", "showMainMenu"));
        phone.press(FIRE);
        waitIn("GameCanvas", "runConfirmMenu", 2000);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 5000);
        waitFor("the game thread to end", 2000, () -> !running("GameCanvas", "run"));
    }

    /** J10: save & exit keeps the cave; Continue restores it and deletes the save. */
    @Test
    public void saveAndExitThenContinue() throws Exception {
        phone = startCave(false, 0);
        Object g = waitPlay(phone, 2);
        walk(phone, RIGHT, 4, 2);
        assertEquals(5, i(g, "score"));
        freeze(phone);
        phone.press(DOWN, 4);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 5000);
        assertNotNull(phone.records("savegame"));
        assertNotNull(phone.records("saveOK"));
        phone.press(DOWN);
        phone.press(FIRE);
        g = waitPlay(phone, 2);
        phone.press(FIRE);
        waitFor("save deleted", 3000, () -> phone.records("saveOK") == null && phone.records("savegame") == null);
        assertEquals(1, i(g, "level"));
        assertEquals(5, i(g, "score"));
        assertEquals(1, i(g, "diamondsCollected"));
        assertEquals("dug path kept", 0, cell(g, 3, 2));
        walk(phone, RIGHT, 6, 2);
        assertEquals(10, i(g, "score"));
    }

    /**
     * J18: the phone pauses the app in a cave and resumes it: the cave is saved with no name entry,
     * the menu stays through another pause, and Continue brings the cave back.
     */
    @Test
    public void phonePausingSavesTheCave() throws Exception {
        phone = startCave(false, 0);
        Object g = waitPlay(phone, 2);
        walk(phone, RIGHT, 4, 2);
        phone.pauseAndResumeCave();
        assertNotNull(phone.records("saveOK"));
        phone.press(DOWN);
        phone.press(FIRE);
        g = waitPlay(phone, 2);
        assertEquals(1, i(g, "level"));
        assertEquals(4, i(g, "playerX"));
        assertEquals(5, i(g, "score"));
    }

    /** J18 before play: a pause at a hint card, then at Continue's PRESS ANY KEY, each keep a save that plays. */
    @Test
    public void phonePausingBeforePlayKeepsAPlayableSave() throws Exception {
        phone = startCave(true, 0);
        waitHint(phone);
        phone.pauseApp();
        waitIn("BoulderDashCanvas", "runMenu", 5000);
        phone.press(DOWN);
        phone.press(FIRE);
        waitPlay(phone, 2);
        phone.pauseApp();
        waitIn("BoulderDashCanvas", "runMenu", 5000);
        phone.press(DOWN);
        phone.press(FIRE);
        Object g = waitPlay(phone, 2);
        phone.press(FIRE);
        walk(phone, RIGHT, 3, 2);
        assertTrue(b(g, "bonusMode"));
    }
}
