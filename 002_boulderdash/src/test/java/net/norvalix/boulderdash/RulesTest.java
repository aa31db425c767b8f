/*
 * Checks the cave rules one scene at a time on a single emulator started once for the class. Each
 * test freezes the running game, writes a small cave over it, thaws it and polls cells until the
 * expected type appears. Cell types are plain numbers, named by the messages: 1 boulder, 18
 * diamond, 0 space. A field changed by one test stays changed for the next unless it is set back,
 * as amoebaLimit is.
 */
package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.Emulator.*;
import static net.norvalix.boulderdash.PlayTest.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the play rests on, each on a small cave written over cave 1 while the pause menu
 * holds the game (see PlayTest.arena for the characters). One phone for the class.
 */
public class RulesTest {

    private static Emulator phone;
    /**
     * The game under test, fetched again on every play, so checks read the game that is running
     * now.
     */
    private static Object g;

    @BeforeClass
    public static void startCave1() throws Exception {
        phone = startCave(false, 0);
        g = waitPlay(phone, 2);
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    /** Freezes the game, writes the cave, plays on. */
    private static void play(String... rows) throws Exception {
        // Freezing first keeps the game loop from moving cells while the rows are written. Lives
        // go back to 5 so each scene starts alike, and the crush test can expect 4 after one loss.
        freeze(phone);
        g = game(phone);
        set(g, "lives", 5);
        arena(g, rows);
        thaw(phone);
    }

    private static void await(String what, final int x, final int y, final int type) throws Exception {
        // Polls for up to 4 s, so rules that take several frames, such as falling, rolling or
        // growing, have time to play out.
        waitFor(what + " (" + x + "," + y + ") = " + type, 4000, () -> cell(g, x, y) == type);
    }

    @Test
    public void bouldersAndDiamondsFallAndRoll() throws Exception {
        play(
            "####################",
            "#R# o  o  d  o  o  #",
            "###          .     #",
            "#              .   #",
            "#      o  w    .o  #",
            "####################");
        await("boulder falls to the floor", 4, 4, 1);
        // (7,1) lands on the boulder at (7,4) and, with (6,3) and (6,4) empty, rolls to (6,4).
        await("boulder rolls off a boulder to the left", 6, 4, 1);
        // The diamond at (10,1) lands on the wall at (10,4) and rolls left to (9,4).
        await("diamond rolls off a wall", 9, 4, 18);
        // (16,1) lands on (16,4); dirt at (15,3) and (15,4) blocks the left, so it rolls to
        // (17,4).
        await("boulder rolls right when the left is blocked", 17, 4, 1);
        assertEquals("boulder stays on dirt", 1, cell(g, 13, 1));
        assertEquals(1, cell(g, 7, 4));
        assertEquals(1, cell(g, 16, 4));
    }

    @Test
    public void fallingBouldersCrushEnemiesAndBombsBlowUp() throws Exception {
        play(
            "####################",
            "#R# o    o   b     #",
            "###w w  w w        #",
            "#  wFw  wBw  .     #",
            "#  www  www        #",
            "####################");
        // The boulder at (4,1) drops through the gap at (4,2) onto the F at (4,3), which explodes
        // into diamonds, walls included.
        await("enemy turning right leaves diamonds", 4, 3, 18);
        await("its walls too", 3, 4, 18);
        await("enemy turning left leaves space", 9, 3, 0);
        assertEquals(0, cell(g, 8, 4));
        // The bomb at (13,1) falls to (13,2) and lands on the dirt at (13,3); the blast clears
        // that cell and (12,2).
        await("landed bomb blew up", 13, 3, 0);
        assertEquals(0, cell(g, 12, 2));
    }

    @Test
    public void fallingBoulderCrushesThePlayer() throws Exception {
        play(
            "#######",
            "#  o  #",
            "#     #",
            "#  R  #",
            "#######");
        waitFor("the player crushed", 4000, () -> !b(g, "playerAlive"));
        // Width 20 shows cave 1 loaded again in place of the 7-wide scene.
        waitFor("the cave restarted", 15000, () -> i(g, "lives") == 4 && i(g, "width") == 20);
    }

    @Test
    public void enemiesMoveAndExplodeAtAmoeba() throws Exception {
        play(
            "####################",
            "#R#   ww   ww  ww  #",
            "###F  ww B ww Fawww#",
            "#     ww   ww  www #",
            "#     ww   wwwwwww #",
            "####################");
        // The F at (14,2) touches the amoeba at (15,2), and the blast turns both cells into
        // diamonds.
        await("enemy at the amoeba left diamonds", 14, 2, 18);
        assertEquals(18, cell(g, 15, 2));
        waitFor("both enemies moved", 3000, () -> cell(g, 3, 2) != 4 && cell(g, 9, 2) != 13);
        int f = 0;
        int b = 0;
        // Counts both enemy types over columns 1 to 11 only, leaving out the one that exploded at
        // column 14.
        for (int y = 1; y < 5; y++) {
            for (int x = 1; x < 12; x++) {
                f += cell(g, x, y) == 4 ? 1 : 0;
                b += cell(g, x, y) == 13 ? 1 : 0;
            }
        }
        assertEquals("each enemy still there", 2, f + b);
    }

    @Test
    public void amoebaGrowsThenTurnsIntoDiamondsOrWhenTooLargeBoulders() throws Exception {
        play(
            "##########",
            "#R#wwwww #",
            "###wa  w #",
            "#  w.www #",
            "#  www   #",
            "##########");
        // The amoeba at (4,2) has room only for (5,2), (6,2) and the dirt at (4,3); once that is
        // filled it becomes diamonds.
        await("grown amoeba shut in turns to diamonds", 4, 2, 18);
        assertEquals(18, cell(g, 6, 2));
        assertEquals(18, cell(g, 4, 3));
        play(
            "##########",
            "#R#      #",
            "###  a   #",
            "#        #",
            "#        #",
            "##########");
        set(g, "amoebaLimit", 4);
        await("too large amoeba turns to boulders", 5, 2, 1);
        set(g, "amoebaLimit", 52);
    }

    @Test
    public void magicWallTurnsBouldersIntoDiamondsWhileActive() throws Exception {
        // Written by hand instead of through play, so the magic wall fields are set while the game
        // is frozen.
        freeze(phone);
        set(g, "magicWallTime", 20);
        set(g, "magicWallActive", false);
        arena(g,
            "##########",
            "#R# o d  #",
            "###      #",
            "#  wmmmw #",
            "#        #",
            "#  wwwww #",
            "##########");
        thaw(phone);
        await("boulder came out a diamond", 4, 4, 18);
        await("diamond came out a boulder", 6, 4, 1);
        assertTrue(b(g, "magicWallActive"));
        freeze(phone);
        set(g, "magicWallTime", 0);
        set(g, "magicWallActive", false);
        arena(g,
            "##########",
            "#R# o    #",
            "###      #",
            "#  wmmmw #",
            "#        #",
            "#  wwwww #",
            "##########");
        thaw(phone);
        // Passes once no boulder remains anywhere in column 4 above the floor.
        waitFor("spent magic wall swallows the boulder", 3000, () -> {
            for (int y = 1; y < 5; y++) {
                if (cell(g, 4, y) == 1) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(0, cell(g, 4, 4));
    }

    @Test
    public void wallsGrowIntoSpace() throws Exception {
        play(
            "####################",
            "#R#wwwwwwwwww      #",
            "###  h      w  v   #",
            "#  wwwwwwwwww      #",
            "#              w   #",
            "####################");
        // h at (5,2) grows along row 2 between the wall rows until it meets the w at (12,2).
        await("horizontal wall grows left", 3, 2, 37);
        await("and right", 11, 2, 37);
        // v at (15,2) grows only up and down: (14,2) stays space and the w at (15,4) stays a wall,
        // type 2.
        await("vertical wall grows up", 15, 1, 39);
        await("and down", 15, 3, 39);
        assertEquals(2, cell(g, 15, 4));
        assertEquals(0, cell(g, 14, 2));
    }
}
