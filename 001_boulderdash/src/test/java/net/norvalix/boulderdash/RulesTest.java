/*
 * Checks the cave physics directly. One cave is started through the menu and left open in its
 * pause menu, where its frame counter stands still. The tests then place tile types by number and
 * call stepPhysics by hand through method handles. The phone and game are static and shared by
 * every test, so state a test changes, such as score, exit flag or time, carries over unless it is
 * reset. Before each test the inside of the cave is cleared with put, which also wakes every cell,
 * and results are read back as tile types in cells or as counts over the whole tile array.
 */
package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static net.norvalix.boulderdash.PlayTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the play rests on, in 001: cave 1 is started through the MIDlet and paused in its pause
 * menu; each test empties the cave, builds its scene in the cells and runs physics steps.
 */
public class RulesTest {

    /**
     * Set once for the class; every test works on the same cave object.
     */
    private static Emulator phone;
    private static Object game;

    @BeforeClass
    public static void startCave() throws Exception {
        phone = toMenu();
        game = play(phone, 0);
        // Pausing stops the play loop, so only the explicit steps below move cells.
        phone.press(SOFT_RIGHT);
        waitIn("BoulderDashCanvas2", "pauseMenu", 3000);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        end(phone);
    }

    /** An empty cave inside its steel border (20x12), no player. */
    @Before
    public void empty() throws Exception {
        // Rows 1-10 and columns 1-18 are cleared; row 0, row 11 and columns 0 and 19 stay as the
        // steel border.
        for (int y = 1; y < 11; y++) {
            for (int x = 1; x < 19; x++) {
                put(game, x, y, 0);
            }
        }
    }

    private static void step(int n) throws Throwable {
        for (int i = 0; i < n; i++) {
            // Passes false; the timing test below passes true to have its steps count time.
            invoke(game, "stepPhysics", false);
        }
    }

    private static int count(int type) throws Exception {
        int n = 0;
        // Scans the whole tile array, 48 columns wide, not only the 20x12 cave.
        for (byte b : (byte[]) get(game, "tiles")) {
            n += b == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void boulderAndDiamondsFallAndRollOffRoundThings() throws Throwable {
        // The scenes are a free boulder at (3,1), a boulder on a boulder at column 8, a diamond
        // (18) on a wall at column 12, and a boulder on dirt (8) at column 15.
        put(game, 3, 1, 1);
        put(game, 8, 10, 1);
        put(game, 8, 9, 1);
        put(game, 12, 10, 2);
        put(game, 12, 9, 18);
        put(game, 15, 10, 8);
        put(game, 15, 9, 1);
        step(1);
        assertEquals("one cell a step", 1, cell(game, 3, 2));
        assertEquals(0, cell(game, 3, 1));
        // From row 2 the boulder needs eight more steps to reach row 10; twelve steps leave room
        // for the rolls as well.
        step(12);
        assertEquals("lands on the border", 1, cell(game, 3, 10));
        assertEquals("rolls off a boulder", 1, cell(game, 7, 10));
        assertEquals(1, cell(game, 8, 10));
        assertEquals("rolls off a wall", 18, cell(game, 11, 10));
        assertEquals("stays on dirt", 1, cell(game, 15, 9));
    }

    @Test
    public void fallingBoulderCrushesEnemyIntoDiamondsAndThePlayer() throws Throwable {
        put(game, 4, 10, 2);
        put(game, 6, 10, 2);
        // The enemy (4) sits between two walls, with a boulder two rows above it. Its blast, 3
        // wide and 2 high above the floor, leaves six diamonds at columns 4-6, rows 9-10.
        put(game, 5, 10, 4);
        put(game, 5, 8, 1);
        put(game, 12, 10, 42);
        put(game, 12, 7, 1);
        step(6);
        for (int x = 4; x < 7; x++) {
            assertEquals(18, cell(game, x, 9));
            assertEquals(18, cell(game, x, 10));
        }
        step(2);
        assertEquals("the player crushed, into space", 0, cell(game, 12, 10));
        assertEquals(0, cell(game, 12, 9));
        // Still six diamonds: the player's explosion added none.
        assertEquals(6, count(18));
    }

    @Test
    public void enemiesTurnTheirWaysAndExplode() throws Throwable {
        // Right-turning starts up, left-turning starts left.
        put(game, 6, 8, 4);
        put(game, 15, 3, 13);
        step(1);
        assertEquals(4, cell(game, 6, 7));
        assertEquals(13, cell(game, 14, 3));
        // empty() is called by hand to clear the first scene before building the second.
        empty();
        // Touching the player: the left-turning one explodes into space, and sets off a bomb
        // whose blast reaches the wall one further; touching an amoeba: the other into diamonds.
        put(game, 10, 5, 42);
        put(game, 11, 5, 13);
        put(game, 12, 5, 30);
        put(game, 13, 5, 2);
        // A type-4 enemy above an amoeba (22): its 3x3 blast gives the nine diamonds counted
        // below, while the other blasts leave space.
        put(game, 3, 5, 4);
        put(game, 3, 6, 22);
        step(12);
        assertEquals(0, cell(game, 10, 5));
        assertEquals(0, cell(game, 11, 5));
        assertEquals("chain explosion", 0, cell(game, 13, 5));
        assertEquals(9, count(18));
    }

    @Test
    public void amoebaGrowsTurnsToDiamondsWhenShutInAndBouldersWhenTooBig() throws Throwable {
        for (int x = 2; x < 5; x++) {
            put(game, x, 2, 2);
            put(game, x, 4, 2);
        }
        // Walls close all eight cells round (3,3), so the amoeba has no room to grow.
        put(game, 2, 3, 2);
        put(game, 4, 3, 2);
        put(game, 3, 3, 22);
        // Called after the amoeba cells are placed and before any step.
        invoke(game, "scanAmoebas");
        step(1);
        assertEquals("shut in", 18, cell(game, 3, 3));

        empty();
        put(game, 10, 5, 22);
        invoke(game, "scanAmoebas");
        step(20);
        final int grown = count(22);
        assertTrue("grows", grown > 2);
        set(game, "amoebaLimit", grown);
        step(1);
        assertEquals("too big", 0, count(22));
        assertTrue(count(1) >= grown);
    }

    @Test
    public void magicWallTurnsBouldersToDiamondsWhileItRuns() throws Throwable {
        set(game, "magicWallActive", false);
        set(game, "magicWallTime", 0);
        // A magic wall (26) two rows under a boulder: the boulder falls into it within the four
        // steps.
        put(game, 3, 6, 26);
        put(game, 3, 4, 1);
        step(4);
        assertEquals("without magic time it swallows", 0, count(1) + count(18));

        set(game, "magicWallTime", 10);
        put(game, 8, 6, 26);
        put(game, 8, 4, 1);
        step(8);
        assertTrue((Boolean) get(game, "magicWallActive"));
        assertEquals(18, cell(game, 8, 10));
        assertEquals(0, count(1));
    }

    @Test
    public void wallsGrowIntoSpace() throws Throwable {
        // Type 37 grows sideways, three cells each way in three steps (columns 6-12). Type 39
        // grows up and down and is stopped above by the wall at (3,3).
        put(game, 9, 5, 37);
        put(game, 3, 5, 39);
        put(game, 3, 3, 2);
        step(3);
        for (int x = 6; x < 13; x++) {
            assertEquals(37, cell(game, x, 5));
        }
        assertEquals(39, cell(game, 3, 4));
        assertEquals(2, cell(game, 3, 3));
        assertEquals(39, cell(game, 3, 8));
    }

    @Test
    public void quotaOpensTheExitThenDiamondsPayMoreAndTimeRunsOut() throws Throwable {
        set(game, "exitOpen", false);
        set(game, "diamondsCollected", num(game, "diamondsNeeded") - 1);
        int score = num(game, "score");
        // With the count one short of the quota, this diamond opens the exit and pays 5; the next
        // one pays 10.
        invoke(game, "collectDiamond");
        assertTrue((Boolean) get(game, "exitOpen"));
        assertEquals(score + 5, num(game, "score"));
        invoke(game, "collectDiamond");
        assertEquals(score + 15, num(game, "score"));

        // One unit of time is eight steps, and it stops at 0.
        set(game, "timeUsed", num(game, "timeLimit") - 1);
        set(game, "frameCounter", 0);
        // Starting at frame 0 with one unit left, seven steps leave the unit and the eighth uses
        // it up.
        for (int i = 0; i < 7; i++) {
            invoke(game, "stepPhysics", true);
        }
        assertEquals(1, remaining(game));
        invoke(game, "stepPhysics", true);
        assertEquals(0, remaining(game));
        for (int i = 0; i < 8; i++) {
            invoke(game, "stepPhysics", true);
        }
        // The clock stays at 0 rather than going below it; timeUsed is reset next because the cave
        // is shared with the other tests.
        assertEquals(0, remaining(game));
        set(game, "timeUsed", 0);
    }
}
