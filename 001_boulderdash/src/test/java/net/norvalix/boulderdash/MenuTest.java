/*
 * Drives the main menu of the emulated MIDlet with key presses and checks the result by reflection
 * on the current screen and its record stores. Each test starts a fresh phone with toMenu(null).
 * toMenu(phone) restarts the same phone and keeps its records, which is how settings and saves are
 * checked across restarts. key waits for the menu's own frame counter to move, so it is used while
 * a menu stays on screen. tap is used for a press that leaves the menu for a cave, since that menu
 * may draw no further frames.
 */
package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static net.norvalix.boulderdash.ScoresTest.key;
import static net.norvalix.boulderdash.ScoresTest.tap;
import static net.norvalix.boulderdash.ScoresTest.toMenu;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J12 options, J13 story and help, J14 credits, J16 secret cave, Continue with a save: the main menu. */
public class MenuTest {

    private Emulator phone;

    @After
    public void tearDown() {
        // Null when a test failed before its phone started.
        if (phone != null) {
            phone.stop();
        }
    }

    private boolean game() {
        // The play screen is told apart from the menu screen by its class name alone.
        return phone.current().getClass().getSimpleName().equals("BoulderDashCanvas2");
    }

    /** Opens the options (row 4; Continue is skipped), flips sound, leaves by the back row. */
    private void toggleSound() throws Exception {
        key(phone, DOWN);
        key(phone, DOWN);
        key(phone, DOWN);
        key(phone, FIRE);
        assertTrue(running("BoulderDashCanvas", "runOptionsMenu"));
        key(phone, FIRE);
        key(phone, DOWN);
        key(phone, FIRE);
        assertTrue(running("BoulderDashCanvas", "runMenu"));
    }

    @Test
    public void soundSwitchedInOptionsIsKeptAcrossRestart() throws Exception {
        phone = toMenu(null);
        toggleSound();
        assertFalse((Boolean) get(get(phone.current(), "settings"), "soundEnabled"));
        // The first byte of options record 0 holds the sound flag: 0 after switching it off here,
        // 1 after switching it back.
        assertEquals(0, phone.records("options").get(0)[0]);

        // A restart keeps the records, so the setting must come back from the store rather than
        // from memory.
        toMenu(phone);
        assertFalse((Boolean) get(get(phone.current(), "settings"), "soundEnabled"));
        toggleSound();
        assertEquals(1, phone.records("options").get(0)[0]);
        toMenu(phone);
        assertTrue((Boolean) get(get(phone.current(), "settings"), "soundEnabled"));
    }

    /** Steps through every page of a story and closes it. */
    private void pages(int count) throws Exception {
        key(phone, FIRE);
        // The loop runs count + 1 times, so pages(8) checks nine pages before the closing FIRE.
        for (int i = 0; i <= count; i++) {
            assertTrue("page " + i, running("BoulderDashCanvas", "showSlides"));
            key(phone, RIGHT);
        }
        key(phone, FIRE);
        assertFalse(running("BoulderDashCanvas", "showSlides"));
    }

    @Test
    public void storyPagesHelpAndBonusList() throws Exception {
        phone = toMenu(null);
        // The help screen is two rows up from the row the menu starts on.
        key(phone, UP);
        key(phone, UP);
        key(phone, FIRE);
        assertTrue(running("BoulderDashCanvas", "showHelp"));
        key(phone, FIRE);
        assertTrue(running("BoulderDashCanvas", "runMenu"));

        key(phone, DOWN);
        key(phone, DOWN);
        key(phone, FIRE);
        pages(8);
        // One row down in the same list is the second story, with seven pages.
        key(phone, DOWN);
        pages(6);
        // The third row lists the ten bonus caves; the third of them starts with its hint.
        key(phone, DOWN);
        key(phone, DOWN);
        key(phone, FIRE);
        key(phone, DOWN);
        key(phone, DOWN);
        // tap, not key: this press leaves the menu for the cave, so there is no further menu frame
        // to wait for.
        tap(phone, FIRE);
        waitFor("the bonus cave", 5000, this::game);
        assertTrue((Boolean) get(phone.current(), "isBonus"));
        assertEquals(3, get(phone.current(), "levelNumber"));
    }

    @Test
    public void keyOnTheCreditsGoesToTheMenu() throws Exception {
        // The splash helper skips the logo and then the credits with keys, well before their 4 s.
        long t = System.currentTimeMillis();
        phone = toMenu(null);
        // Under 3 s shows that keys cut both screens short.
        assertTrue(System.currentTimeMillis() - t < 3000);
    }

    @Test
    public void eightKeyCodeOpensTheSecretCave() throws Exception {
        phone = toMenu(null);
        for (char c : "76253673".toCharArray()) {
            // press, not key: the digits are sent without waiting for menu frames between them.
            phone.press(c);
        }
        waitFor("the secret cave", 5000, this::game);
        // 240 is the level number the secret cave is played as.
        assertEquals(240, get(phone.current(), "levelNumber"));
        waitFor("the player", 10000, () -> (Boolean) get(phone.current(), "alive"));
    }

    @Test
    public void continueIsOfferedOnceAGameIsSaved() throws Exception {
        phone = toMenu(null);
        key(phone, FIRE);
        key(phone, FIRE);
        tap(phone, FIRE);
        // Lives drop from three to two when the entrance plays, so 2 marks the cave as started.
        waitFor("the cave", 10000, () -> game() && (Integer) get(phone.current(), "lives") == 2);
        ScoresTest.pause(phone);
        // Save & exit is four rows down in the pause menu.
        for (int i = 0; i < 4; i++) {
            tap(phone, DOWN);
        }
        tap(phone, FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 10000);
        assertNotNull(phone.records("savegame"));

        toMenu(phone);
        // With a save present, Continue is enabled as the second row.
        key(phone, DOWN);
        tap(phone, FIRE);
        waitFor("the saved cave 1", 5000,
            () -> game() && (Integer) get(phone.current(), "levelNumber") == 1);
    }
}
