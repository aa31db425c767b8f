package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** J11 high scores: a finished game's score reaches the menu, the name entry and the table. */
public class ScoresTest {

    private Emulator phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Starts the MIDlet afresh, or restarts it keeping its records, and skips the splash. */
    static Emulator toMenu(Emulator phone) throws Exception {
        return (phone == null ? Emulator.start(128, 128) : phone.restart()).toMenu();
    }

    /**
     * Presses a key long enough for a loop that polls its flags between slow frames (any release
     * clears every flag).
     */
    static void tap(Emulator phone, int code) {
        phone.hold(code, 300);
        sleep(100);
    }

    /** Presses a key on a menu and waits until the menu loop has taken it and drawn again. */
    static void key(Emulator phone, int code) throws Exception {
        final Object menu = phone.current();
        final int frame = (Integer) get(menu, "frameCounter");
        tap(phone, code);
        waitFor("the menu to go on", 3000, () -> (Integer) get(menu, "frameCounter") > frame + 2);
    }

    /**
     * From the main menu plays normal cave 1 with the given score and no lives left, then gives up
     * in the pause menu: the game is over and the MIDlet hands its score to the menu.
     */
    private void playAndGiveUp(int score) throws Exception {
        key(phone, FIRE);
        key(phone, FIRE);
        tap(phone, FIRE);
        waitFor("the cave", 10000, () -> phone.current().getClass().getSimpleName()
            .equals("BoulderDashCanvas2") && (Boolean) get(phone.current(), "alive")
            && (Integer) get(phone.current(), "lives") == 2);
        Object game = phone.current();
        set(game, "score", score);
        set(game, "lives", 0);
        pause(phone);
        tap(phone, DOWN);
        tap(phone, FIRE);
        waitFor("the menu", 15000, () -> phone.current().getClass().getSimpleName()
            .equals("BoulderDashCanvas") && (running("BoulderDashCanvas", "runMenu")
            || running("BoulderDashCanvas", "runNameEntry")));
    }

    /** Opens the pause menu; a key in the moment the cave starts is dropped, so try again. */
    static void pause(Emulator phone) throws Exception {
        for (int i = 0; i < 5 && !running("BoulderDashCanvas2", "pauseMenu"); i++) {
            tap(phone, SOFT_RIGHT);
        }
        waitIn("BoulderDashCanvas2", "pauseMenu", 1000);
    }

    /** Types a name of the first two letters, then selects the END cell. */
    private void enterName() throws Exception {
        key(phone, FIRE);
        key(phone, RIGHT);
        key(phone, FIRE);
        key(phone, LEFT);
        key(phone, LEFT);
        tap(phone, FIRE);
        waitIn("BoulderDashCanvas", "showHighScores", 3000);
        tap(phone, FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 3000);
    }

    @Test
    public void qualifyingScoreIsEnteredShownAndKeptAcrossRestart() throws Exception {
        phone = toMenu(null);
        playAndGiveUp(150);
        waitIn("BoulderDashCanvas", "runNameEntry", 3000);
        enterName();
        List<byte[]> records = phone.records("hiscores");
        assertEquals(20, records.size());
        assertEquals("AB      ", new String(records.get(0)));
        assertEquals("150", new String(records.get(1)));

        toMenu(phone);
        Object menu = phone.current();
        assertEquals(150, ((int[]) get(menu, "scores"))[0]);
        assertEquals("AB      ", ((String[]) get(menu, "playerNames"))[0]);
        key(phone, DOWN);
        tap(phone, FIRE);
        waitIn("BoulderDashCanvas", "showHighScores", 3000);
    }

    /** Writes a full table: entry i scores 1000 - 100 i. */
    private static void writeTable() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("hiscores", true);
        for (int i = 0; i < 10; i++) {
            byte[] name = ("PLAYER" + i + " ").getBytes();
            byte[] score = String.valueOf(1000 - 100 * i).getBytes();
            rs.addRecord(name, 0, name.length);
            rs.addRecord(score, 0, score.length);
        }
        rs.closeRecordStore();
    }

    @Test
    public void onlyAScoreAboveTheLastEntryIsEnteredAndPushesItOut() throws Exception {
        phone = toMenu(null);
        writeTable();
        toMenu(phone);
        // A tie with the tenth entry does not qualify.
        playAndGiveUp(100);
        assertFalse(running("BoulderDashCanvas", "runNameEntry"));
        assertEquals("100", new String(phone.records("hiscores").get(19)));

        playAndGiveUp(450);
        waitIn("BoulderDashCanvas", "runNameEntry", 3000);
        enterName();
        List<byte[]> records = phone.records("hiscores");
        assertEquals("500", new String(records.get(11)));
        assertEquals("AB      ", new String(records.get(12)));
        assertEquals("450", new String(records.get(13)));
        assertEquals("PLAYER8 ", new String(records.get(18)));
        assertEquals("200", new String(records.get(19)));
    }
}
