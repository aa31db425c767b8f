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
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void splashWithCreditsThenMenuWithMusicTakesKeys() throws Exception {
        phone = Emulator.start(128, 128);
        waitIn("SplashCanvas", "run", 5000);
        waitIn("SplashCanvas", "showCredits", 15000);
        // The credits stay up until a key or their time is over.
        sleep(1000);
        assertTrue("credits still shown", running("SplashCanvas", "showCredits"));
        waitIn("BoulderDashCanvas", "runMenu", 10000);
        Object menu = phone.current();
        assertEquals("BoulderDashCanvas", menu.getClass().getSimpleName());
        assertNotNull("music loaded", get(menu, "sound"));
        assertTrue("sound on", (Boolean) get(get(menu, "settings"), "soundEnabled"));
        // Centred text is measured as drawGlyph draws it, lower case as upper case.
        java.lang.reflect.Method width = phone.type("Painter").getMethod("textWidth", String.class);
        assertEquals(width.invoke(null, "MENU"), width.invoke(null, "Menu"));
        // Continue is disabled without a save, so one step down lands on the high scores.
        phone.press(DOWN);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "showHighScores", 3000);
    }

    @Test
    public void quitAsksYesNoAndEndsTheMidlet() throws Exception {
        phone = Emulator.start(128, 128).toMenu();
        phone.press(UP);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runConfirmDialog", 3000);
        phone.press(DOWN);
        phone.press(FIRE);
        waitFor("the menu again", 3000, () -> !running("BoulderDashCanvas", "runConfirmDialog"));
        assertFalse("NO keeps the MIDlet", phone.ended());
        phone.press(UP);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runConfirmDialog", 3000);
        phone.press(FIRE);
        waitFor("the MIDlet to end", 5000, phone::ended);
    }
}
