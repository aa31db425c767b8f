package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J19 (and J16 on it): a phone whose key 1 reports LEFT gets the numeric key layout. */
public class NumericLayoutTest extends Phone96 {

    static final int K1 = 49, K3 = 51, K4 = 52, K5 = 53, K8 = 56;

    void start() throws Exception {
        phone = Emulator.start(96, 65, "--device", "net/norvalix/boulderdash/numeric-device.xml");
        waitIn("BoulderDashCanvas", "runMenu", 10000);
        assertTrue("numeric layout", (Boolean) get(phone.current(), "numericLayout"));
    }

    /** 5 moves down and 8 selects in the menus and help; 3, 1 walk and 4 takes tool 0 in a cave. */
    @Test
    public void numericKeysInMenusHelpAndGame() throws Exception {
        start();
        phone.press(K5, 2);
        phone.press(K8);
        phone.press(K8);
        waitIn("BoulderDashCanvas", "showHelpPages", 3000);
        phone.press(K5);
        phone.press(FIRE);
        waitIn("BoulderDashCanvas", "runMenu", 3000);
        assertFalse("5 scrolls help", running("BoulderDashCanvas", "showHelpPages"));
        phone.press(SOFT_RIGHT);
        phone.press(K8, 3);
        Object game = playing(2);
        assertTrue((Boolean) get(game, "gameActionMode"));
        walk(game, K3, "playerX", 3);
        walk(game, K1, "playerX", 2);
        sleep(300);
        key(K4, "tool 0 chosen", () -> 0 == integer(game, "selectedTool"));
    }

    /** J16 on the numeric layout: 7 3 2 8 6 3 7 6 opens the secret cave. */
    @Test
    public void codeOpensSecretCave() throws Exception {
        start();
        for (int k : new int[] {55, 51, 50, 56, 54, 51, 55, 54}) {
            phone.press(k);
        }
        Object game = playing(2);
        assertEquals(240, integer(game, "level"));
        assertEquals(32, integer(game, "mapWidth"));
    }
}
