package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs played in a cave, through the real 96x65 MIDlet. */
public class CaveJobsTest extends Phone96 {

    /** J02 and J04: cave 1 from the list; dig, collect the quota, the exit opens, the view follows. */
    @Test
    public void newGamePlaysCaveOne() throws Exception {
        toMenu();
        Object game = newGame(0, 0);
        assertEquals(1, integer(game, "level"));
        assertEquals(20, integer(game, "mapWidth"));
        int time = (Integer) call(game, "gemsRemaining");
        int view = integer(game, "viewX");
        walk(game, RIGHT, "playerX", 12);
        assertEquals(0, cell(game, 3, 2));
        assertEquals(5, integer(game, "gemsPicked"));
        assertEquals(25, integer(game, "score"));
        assertTrue("exit open", (Boolean) get(game, "exitOpen"));
        assertTrue("view follows", integer(game, "viewX") > view);
        assertTrue("time runs", (Integer) call(game, "gemsRemaining") < time);
    }
}
