package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** J11 high scores, through the real MIDlet: a finished game's score, name entry, the table. */
public class ScoresTest {

    private Emulator phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            stop(phone);
        }
    }

    /**
     * Stops the phone as a phone kills the MIDlet, once its threads have ended: its loop does not
     * go on to the next screen, and no thread of it is left waiting in serviceRepaints of an
     * ended display (one left would look like a running screen to the next test and later end
     * the next MIDlet through notifyDestroyed).
     */
    static void stop(Emulator phone) throws Exception {
        set(phone.midlet(), "running", false);
        phone.pauseApp();
        for (int i = 0; i < 100 && gameThreads(); i++) {
            // A game waiting for "press any key" goes on only after a key.
            if (i % 20 == 19) {
                phone.hold(FIRE, 150);
            }
            sleep(50);
        }
        phone.stop();
    }

    private static boolean gameThreads() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().matches("net\\.norvalix\\.boulderdash\\.[A-Za-z]*(Canvas|MIDlet)")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The screen MainCanvas routes to. */
    static Object screen(Emulator phone) {
        try {
            return get(phone.current(), "screen");
        } catch (Exception e) {
            return null;
        }
    }

    /** Restarts the phone (record stores kept) and skips the intro to the main menu. */
    static void menuAfterRestart(Emulator phone) throws Exception {
        stop(phone);
        phone.restart();
        for (int i = 0; i < 60 && !running("BoulderDashCanvas", "runMenu"); i++) {
            phone.press(FIRE);
        }
        waitIn("BoulderDashCanvas", "runMenu", 5000);
    }

    /** From the main menu: NEW GAME, NORMAL CAVES, CAVE 1; returns the game once the player is in. */
    static Object playCave1(Emulator phone) throws Exception {
        phone.press(FIRE, 3);
        waitFor("cave 1 to start", 10000, () -> screen(phone).getClass().getSimpleName().equals("GameCanvas")
            && (Integer) get(screen(phone), "lives") == 2 && (Boolean) get(screen(phone), "playerAlive"));
        return screen(phone);
    }

    /** Ends cave 1 as a game over with this score: last life, then GIVE UP in the pause menu. */
    static void gameOver(Emulator phone, int score) throws Exception {
        Object game = playCave1(phone);
        set(game, "score", score);
        set(game, "lives", 0);
        pauseMenu(phone);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the menu", 10000, () -> screen(phone).getClass().getSimpleName().equals("BoulderDashCanvas"));
    }

    /** Opens the pause menu; the game loop takes a key only while it is held over a frame. */
    static void pauseMenu(Emulator phone) throws Exception {
        for (int i = 0; i < 5 && !running("GameCanvas", "showMainMenu"); i++) {
            phone.hold(SOFT_RIGHT, 250);
            sleep(150);
        }
        waitIn("GameCanvas", "showMainMenu", 3000);
    }

    /** Types the letters (cells 0-25 of 28; down adds 7, right 1), then OK (cell 27). */
    static void enterName(Emulator phone, String name) {
        int at = 0;
        for (char c : name.toCharArray()) {
            moveBy(phone, c - 'A' - at);
            phone.press(FIRE);
            at = c - 'A';
        }
        moveBy(phone, 27 - at);
        phone.press(FIRE);
    }

    private static void moveBy(Emulator phone, int cells) {
        cells = (cells + 42) % 28 - 14;
        phone.press(cells < 0 ? UP : DOWN, Math.abs(cells / 7));
        phone.press(cells < 0 ? LEFT : RIGHT, Math.abs(cells % 7));
    }

    static String text(byte[] record) {
        return new String(record);
    }

    /** Fills "hiscores" as the menu saves it: entry i scores 1000 - 100 i. */
    static void fullTable() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("hiscores", true);
        for (int i = 0; i < 10; i++) {
            byte[] name = ("P" + i + "      ").getBytes();
            byte[] score = String.valueOf(1000 - 100 * i).getBytes();
            rs.addRecord(name, 0, name.length);
            rs.addRecord(score, 0, score.length);
        }
        rs.closeRecordStore();
    }

    @Test
    public void qualifyingScoreIsNamedShownAndKeptAcrossRestart() throws Exception {
        phone = Emulator.start(176, 208).toMenu();
        gameOver(phone, 1234);
        waitIn("BoulderDashCanvas", "runNameEntry", 3000);
        enterName(phone, "BOB");
        waitIn("BoulderDashCanvas", "showHighScores", 3000);
        Object menu = screen(phone);
        assertEquals("BOB     ", ((String[]) get(menu, "highScoreNames"))[0]);
        assertEquals(1234, ((int[]) get(menu, "highScores"))[0]);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 3000);

        menuAfterRestart(phone);
        List<byte[]> records = phone.records("hiscores");
        assertEquals(20, records.size());
        assertEquals("BOB     ", text(records.get(0)));
        assertEquals("1234", text(records.get(1)));
        assertEquals("0", text(records.get(19)));
        phone.press(DOWN);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "showHighScores", 3000);
        assertEquals("BOB     ", ((String[]) get(screen(phone), "highScoreNames"))[0]);
        assertEquals(1234, ((int[]) get(screen(phone), "highScores"))[0]);
    }

    @Test
    public void fullTableTakesOnlyABetterScoreAndDropsItsLastEntry() throws Exception {
        phone = Emulator.start(176, 208).toMenu();
        fullTable();
        menuAfterRestart(phone);
        // A tie with the last place is not a high score: straight back to the menu.
        gameOver(phone, 100);
        waitIn("BoulderDashCanvas", "runMenu", 3000);
        assertFalse(running("BoulderDashCanvas", "runNameEntry"));
        assertEquals("100", text(phone.records("hiscores").get(19)));

        gameOver(phone, 550);
        waitIn("BoulderDashCanvas", "runNameEntry", 3000);
        enterName(phone, "Z");
        waitIn("BoulderDashCanvas", "showHighScores", 3000);
        List<byte[]> records = phone.records("hiscores");
        assertEquals(20, records.size());
        assertEquals("P4      ", text(records.get(8)));
        assertEquals("Z       ", text(records.get(10)));
        assertEquals("550", text(records.get(11)));
        assertEquals("P8      ", text(records.get(18)));
        assertEquals("200", text(records.get(19)));
    }
}
