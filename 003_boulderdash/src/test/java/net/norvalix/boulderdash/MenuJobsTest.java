/*
 * Tests each job of the main menu on a fresh 96x65 phone from Phone96. Each test presses keys,
 * waits until the game thread runs the screen method it expects, and reads or sets game fields by
 * reflection. Record stores are read through phone.records or opened directly. They are wiped by
 * each start but kept by phone.restart, so a value seen again after a restart must have been
 * saved.
 */
package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs of the main menu, through the real 96x65 MIDlet. */
public class MenuJobsTest extends Phone96 {

    /** J01: no splash, the main menu with music; without a save Continue is left out. */
    @Test
    public void startsOnTheMenuWithMusic() throws Exception {
        toMenu();
        Object menu = phone.current();
        assertEquals("BoulderDashCanvas", menu.getClass().getSimpleName());
        try {
            // type throws ClassNotFoundException when the build has no such class, so reaching
            // fail means a splash class exists.
            phone.type("SplashCanvas");
            fail("a splash in 003");
        } catch (ClassNotFoundException e) {
        }
        assertEquals("music loaded", 1, call(get(menu, "music"), "getState"));
        assertTrue("sound on", (Boolean) get(get(menu, "settings"), "soundEnabled"));
        assertEquals(6, ((Object[]) call(menu, "visibleMenuItems")).length);
    }

    /** J11 and the 5-entry table: a qualifying score is named, takes its place, the lowest drops, kept across a restart. */
    @Test
    public void highScoreEntryInTheFiveEntryTable() throws Exception {
        toMenu();
        // Fresh stores are empty, so true creates the table. The loop stores five name/score
        // record pairs with scores 50, 40, 30, 20 and 10.
        RecordStore rs = RecordStore.openRecordStore("hiscores", true);
        for (int i = 0; i < 5; i++) {
            rs.addRecord("OLD".getBytes(), 0, 3);
            byte[] score = String.valueOf(50 - 10 * i).getBytes();
            rs.addRecord(score, 0, score.length);
        }
        rs.closeRecordStore();
        Object game = newGame(0, 0);
        walk(game, RIGHT, "playerX", 8);
        assertEquals(15, integer(game, "score"));
        set(game, "lives", 0);
        // With no lives left, row 1 of the pause menu must lead to the name entry that the next
        // line waits for.
        pauseMenu(1);
        waitIn("BoulderDashCanvas", "enterHighScoreName", 10000);
        // These five presses must yield the name "AB", stored as eight bytes padded with spaces,
        // as the later check shows.
        phone.press(FIRE);
        phone.press(RIGHT);
        phone.press(FIRE);
        phone.press(LEFT, 2);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "showHighScores", 3000);
        List<byte[]> table = phone.records("hiscores");
        // The table is still ten records, five pairs. Score 15 beats 10, so it becomes the fifth
        // pair (indexes 8 and 9), 20 stays fourth at index 7, and 10 drops out.
        assertEquals(10, table.size());
        assertEquals("AB      ", new String(table.get(8)));
        assertEquals("15", new String(table.get(9)));
        assertEquals("20", new String(table.get(7)));
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 3000);
        phone.restart();
        waitIn("BoulderDashCanvas", "runMenu", 10000);
        // After the restart the menu has read the table back, and the fifth score is still 15.
        assertEquals(15, ((int[]) get(phone.current(), "highScores"))[4]);
        phone.press(DOWN);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "showHighScores", 3000);
    }

    /** J12 from the main menu: sound off and vibration on are saved and kept across a restart. */
    @Test
    public void optionsKeptAcrossRestart() throws Exception {
        toMenu();
        // From the first menu row, three presses up select options, reached again on the second
        // phone of this test.
        phone.press(UP, 3);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runOptionsMenu", 3000);
        phone.press(FIRE);
        phone.press(DOWN);
        phone.press(FIRE);
        phone.press(DOWN);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 3000);
        List<byte[]> options = phone.records("options");
        // Record 1 holds the sound flag and record 2 the vibration flag, one byte each: 0 off, 1
        // on.
        assertEquals(0, options.get(0)[0]);
        assertEquals(1, options.get(1)[0]);
        phone.restart();
        waitIn("BoulderDashCanvas", "runMenu", 10000);
        Object settings = get(phone.current(), "settings");
        assertFalse((Boolean) get(settings, "soundEnabled"));
        assertTrue((Boolean) get(settings, "vibrationEnabled"));
    }

    /** J13: both help sets page through all their pages; the bonus list starts bonus cave 10. */
    @Test
    public void helpSetsAndBonusList() throws Exception {
        toMenu();
        phone.press(DOWN, 2);
        phone.press(FIRE);
        // DOWN is pressed set times to pick help set 0 or 1. Set 0 gets 8 page turns and set 1
        // gets 6.
        for (int set = 0; set < 2; set++) {
            phone.press(DOWN, set);
            phone.press(FIRE);
            waitIn("BoulderDashCanvas", "showHelpPages", 3000);
            phone.press(RIGHT, 8 - 2 * set);
            // The last page turn must leave the help screen open. Only FIRE returns to the menu.
            assertTrue("still in help", running("BoulderDashCanvas", "showHelpPages"));
            phone.press(FIRE);
            waitIn("BoulderDashCanvas", "runMenu", 3000);
        }
        phone.press(DOWN, 2);
        phone.press(FIRE);
        // Nine presses down reach the tenth row of the bonus list, which the wait expects as level
        // 10.
        phone.press(DOWN, 9);
        phone.press(FIRE);
        waitFor("bonus cave 10", 5000, () -> 10 == integer(phone.current(), "level"));
        assertTrue((Boolean) get(phone.current(), "bonusCaves"));
    }

    /** J14: credits from the main menu scroll until a key. */
    @Test
    public void credits() throws Exception {
        toMenu();
        phone.press(UP, 2);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "showCredits", 3000);
        // After a second the credits must still show, because only a key ends them.
        sleep(1000);
        assertTrue(running("BoulderDashCanvas", "showCredits"));
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 3000);
        assertFalse(running("BoulderDashCanvas", "showCredits"));
    }

    /** J15: quit asks YES/NO; NO stays, YES ends the MIDlet. */
    @Test
    public void quitAsksYesNo() throws Exception {
        toMenu();
        phone.press(UP);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runConfirmScreen", 3000);
        // DOWN moves to NO. FIRE on YES, the row selected on entry, ends the MIDlet later.
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the menu again", 3000, () -> !running("BoulderDashCanvas", "runConfirmScreen"));
        assertFalse(phone.ended());
        phone.press(UP);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runConfirmScreen", 3000);
        phone.press(FIRE);
        waitFor("the MIDlet to end", 5000, phone::ended);
    }

    /** J16: 7 6 2 5 3 6 7 3 on the main menu opens the secret cave. */
    @Test
    public void codeOpensSecretCave() throws Exception {
        toMenu();
        // These are the key codes of the digits 7 6 2 5 3 6 7 3, pressed one by one.
        for (int k : new int[] {55, 54, 50, 53, 51, 54, 55, 51}) {
            phone.press(k);
        }
        Object game = playing(2);
        assertEquals(240, integer(game, "level"));
        assertEquals(32, integer(game, "mapWidth"));
    }
}
