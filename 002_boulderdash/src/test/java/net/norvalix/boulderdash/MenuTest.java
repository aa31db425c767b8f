/*
 * Drives the real MIDlet through Emulator key presses and reads its live state by reflection, with
 * helpers imported statically from Emulator and ScoresTest. The tests check several menu features:
 * that the sound setting is kept in the "options" record store and shared by the main and pause
 * menus, the help, story and bonus screens, the intro credits, the secret key code, and that
 * CONTINUE appears only once a "saveOK" record exists. Each test starts its own emulator, and
 * tearDown ends it through ScoresTest.stop.
 */
package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static net.norvalix.boulderdash.ScoresTest.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** J12 options, J13 story and help, J14 credits, J16 secret code, through the real MIDlet. */
public class MenuTest {

    private Emulator phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            ScoresTest.stop(phone);
        }
    }

    /**
     * Reads the field on the Settings object held in the static "instance", so it gives the value
     * the running MIDlet uses rather than what was stored.
     */
    private boolean soundEnabled() throws Exception {
        return (Boolean) get(phone.getStatic("Settings", "instance"), "soundEnabled");
    }

    /**
     * First byte of the first record in "options"; the tests expect 0 for sound off and 1 for
     * sound on.
     */
    private int soundRecord() throws Exception {
        return phone.records("options").get(0)[0];
    }

    @Test
    public void soundOffFromMainMenuIsKeptAndThePauseMenuTurnsTheSameSettingOn() throws Exception {
        phone = Emulator.start(176, 208).toMenu();
        assertTrue((Boolean) get(screen(phone), "musicStarted"));
        phone.press(DOWN, 3);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runOptionsMenu", 3000);
        // In the options menu, FIRE, DOWN, FIRE switches sound off and returns to the main menu,
        // as the asserts below check.
        phone.press(FIRE);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the menu", 3000, () -> !running("BoulderDashCanvas", "runOptionsMenu"));
        assertFalse(soundEnabled());
        assertEquals(0, soundRecord());
        assertFalse("music stopped", (Boolean) get(screen(phone), "musicStarted"));

        // After a restart the setting must still be off, so it has to be read back from the record
        // store.
        menuAfterRestart(phone);
        assertFalse(soundEnabled());
        assertFalse("no music with sound off", (Boolean) get(screen(phone), "musicStarted"));
        Object game = playCave1(phone);
        pauseMenu(phone);
        phone.press(DOWN, 3);
        phone.press(FIRE);
        waitIn("GameCanvas", "showOptionsMenu", 3000);
        // Entry 0 of optionValues is what the pause menu shows for sound, and it must match the
        // setting saved from the main menu.
        assertFalse("the pause menu shows it off", ((boolean[]) get(game, "optionValues"))[0]);
        phone.press(FIRE);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the pause menu", 3000, () -> !running("GameCanvas", "showOptionsMenu"));
        assertTrue(soundEnabled());
        assertEquals(1, soundRecord());
    }

    @Test
    public void soundThatFailsToLoadTurnsSoundOffAndSavesIt() throws Exception {
        phone = Emulator.start(176, 208).toMenu();
        // A resource that cannot be loaded must switch sound off and also write 0 to the store.
        call(screen(phone), "loadMusic", "/music/missing.ott");
        assertFalse(soundEnabled());
        assertEquals(0, soundRecord());
    }

    @Test
    public void helpStoryAndEndingPagesAndBonusList() throws Exception {
        phone = Emulator.start(176, 208).toMenu();
        phone.press(UP, 2);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "showHelp", 3000);
        phone.press(FIRE);
        waitFor("the menu", 3000, () -> !running("BoulderDashCanvas", "showHelp"));
        phone.press(DOWN, 2);
        phone.press(FIRE);
        // STORY: THE STORY (5 pages), THE ENDING (3 pages), each page drawn in turn, then back.
        int[] pages = {5, 3};
        for (int i = 0; i < pages.length; i++) {
            phone.press(DOWN, i);
            phone.press(FIRE);
            waitIn("BoulderDashCanvas", "showScrollingText", 3000);
            for (int page = 0; page < pages[i]; page++) {
                phone.hold(DOWN, 300);
                phone.press(RIGHT);
            }
            assertTrue(running("BoulderDashCanvas", "showScrollingText"));
            phone.press(FIRE);
            waitFor("the story menu", 3000, () -> !running("BoulderDashCanvas", "showScrollingText")
                && running("BoulderDashCanvas", "runMenu"));
        }
        // BONUS CAVES: the list of ten, the last one picked plays bonus cave 10 with its hint.
        phone.press(DOWN, 2);
        phone.press(FIRE);
        phone.press(UP, 2);
        phone.press(FIRE);
        waitFor("bonus cave 10", 5000, () -> screen(phone).getClass().getSimpleName().equals("GameCanvas"));
        assertEquals(10, get(screen(phone), "level"));
        assertEquals(true, get(screen(phone), "bonusMode"));
    }

    @Test
    public void creditsStayAfterTheLogoUntilAKey() throws Exception {
        phone = Emulator.start(176, 208);
        waitIn("IntroCanvas", "showCredits", 15000);
        // The credits do not time out within 1.5 s; only the key press moves on to the menu.
        sleep(1500);
        assertTrue("credits still shown", running("IntroCanvas", "showCredits"));
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 2000);
    }

    @Test
    public void secretCodeOnTheMainMenuOpensTheSecretCave() throws Exception {
        phone = Emulator.start(176, 208).toMenu();
        // Each digit is sent as its character code, one press per digit.
        int[] code = {'7', '6', '2', '5', '3', '6', '7', '3'};
        for (int key : code) {
            phone.press(key);
        }
        // A life count of 2 marks play under way, as PlayTest's waitPlay also assumes, so this
        // passes only once the cave has begun.
        waitFor("the secret cave", 8000, () -> screen(phone).getClass().getSimpleName().equals("GameCanvas")
            && (Integer) get(screen(phone), "lives") == 2);
        assertEquals(240, get(screen(phone), "level"));
        assertEquals(false, get(screen(phone), "bonusMode"));
    }

    @Test
    public void continueIsOfferedOnlyWithASave() throws Exception {
        phone = Emulator.start(176, 208).toMenu();
        // No save: one step down skips CONTINUE and lands on HIGH SCORES.
        phone.press(DOWN);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "showHighScores", 3000);
        // Writing a one-byte "saveOK" record from the test is enough to make the menu offer
        // CONTINUE the next time it is shown.
        RecordStore rs = RecordStore.openRecordStore("saveOK", true);
        rs.addRecord(new byte[] {1}, 0, 1);
        rs.closeRecordStore();
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 3000);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the game to resume", 5000, () -> screen(phone).getClass().getSimpleName().equals("GameCanvas"));
        // Confirms that DOWN picked CONTINUE this time rather than HIGH SCORES.
        assertFalse(running("BoulderDashCanvas", "showHighScores"));
    }
}
