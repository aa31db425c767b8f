/*
 * Drives the real MIDlet from power-on. One test follows the intro, its credits and the menu,
 * checking the music and the text width; the other takes the quit confirmation through NO, then
 * YES. Each test starts its own emulator and stops it afterwards.
 */
package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J01 start and J15 quit, through the real MIDlet. */
public class StartTest {

    private Emulator phone;

    @After
    public void tearDown() {
        // phone stays null if start threw.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void introWithCreditsThenMenuWithMusicTakesKeys() throws Exception {
        phone = Emulator.start(176, 208);
        // The waits follow the screens in order; the credits get 15 s to play through.
        waitIn("IntroCanvas", "run", 5000);
        waitIn("IntroCanvas", "showCredits", 15000);
        waitIn("BoulderDashCanvas", "runMenu", 10000);
        Object menu = get(phone.current(), "screen");
        assertEquals("BoulderDashCanvas", menu.getClass().getSimpleName());
        assertNotNull("music loaded", get(menu, "music"));
        assertTrue("music started", (Boolean) get(menu, "musicStarted"));
        // Centred text is measured as drawChar draws it, lower case as upper case.
        java.lang.reflect.Method width = phone.type("Renderer").getMethod("stringWidth", String.class);
        assertEquals(width.invoke(null, "MENU"), width.invoke(null, "Menu"));
        // Continue is disabled without a save, so one step down lands on the high scores.
        phone.press(DOWN);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "showHighScores", 3000);
    }

    @Test
    public void quitAsksYesNoAndEndsTheMidlet() throws Exception {
        phone = Emulator.start(176, 208).toMenu();
        phone.press(UP);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runConfirm", 3000);
        // DOWN selects NO, and leaving the confirm loop without an end shows the menu took over
        // again.
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the menu again", 3000, () -> !running("BoulderDashCanvas", "runConfirm"));
        assertFalse("NO keeps the MIDlet", phone.ended());
        phone.press(UP);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runConfirm", 3000);
        // FIRE with no move picks the first answer, which ends the MIDlet.
        phone.press(FIRE);
        waitFor("the MIDlet to end", 5000, phone::ended);
    }
}
