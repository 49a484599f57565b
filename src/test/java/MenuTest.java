/*
 * Walks the main menu's rows 1 to 4 with Up and Down, and opens each information screen through
 * the helpers open and back, which also check the soft commands each screen carries. open moves
 * the selection one key at a time and waits for a target game state. Its row and state pairs (2
 * and 4, 3 and 5, 4 and 6) tie each menu row to its screen. back checks that returning swaps Back
 * out for Select and Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void upAndDownMoveBetweenStartGameAndAboutAndStopAtTheEnds() {
        GameCanvas canvas = Phone.toMenu();
        while (canvas.menuSelection > 1) {
            Phone.menuKey(Phone.UP);
        }
        // One extra Up at row 1 must not move the selection past the top.
        Phone.menuKey(Phone.UP);
        assertEquals(1, canvas.menuSelection);
        // Each Down steps one row, and a further Down at row 4 leaves it there; the four Ups that
        // follow take 4 to 3, 2, 1 and then 1 again.
        for (int row = 2; row <= 4; ++row) {
            Phone.menuKey(Phone.DOWN);
            assertEquals(row, canvas.menuSelection);
        }
        Phone.menuKey(Phone.DOWN);
        assertEquals(4, canvas.menuSelection);
        Phone.menuKey(Phone.UP);
        Phone.menuKey(Phone.UP);
        Phone.menuKey(Phone.UP);
        Phone.menuKey(Phone.UP);
        assertEquals(1, canvas.menuSelection);
    }

    /**
     * Steps in whichever direction is needed, so it works from any starting row.
     */
    private static void open(GameCanvas canvas, int row, int state) {
        while (canvas.menuSelection > row) {
            Phone.menuKey(Phone.UP);
        }
        while (canvas.menuSelection < row) {
            Phone.menuKey(Phone.DOWN);
        }
        Phone.command(canvas.cmdSelect);
        Phone.waitFor("the screen", () -> canvas.gameState == state);
        assertTrue(Phone.commands().contains(canvas.cmdBack));
    }

    private static void back(GameCanvas canvas) {
        Phone.command(canvas.cmdBack);
        Phone.waitFor("the main menu", Phone::inMenu);
        assertTrue(Phone.commands().contains(canvas.cmdSelect));
        assertTrue(Phone.commands().contains(canvas.cmdExit));
        // Back belongs only to the information screens, never to the main menu.
        assertFalse(Phone.commands().contains(canvas.cmdBack));
    }

    @Test
    public void highScoresShowTheDefaultTopScoreAndBackReturns() {
        GameCanvas canvas = Phone.toMenu();
        open(canvas, 2, 4);
        // The test expects the stored top score to be its default, 3000.
        assertEquals(3000L, GameCanvas.highScore);
        back(canvas);
    }

    @Test
    public void instructionScrollsAndStopsAtBothEnds() {
        GameCanvas canvas = Phone.toMenu();
        open(canvas, 3, 5);
        Phone.menuKey(Phone.UP);
        assertEquals(0, canvas.scrollOffset);
        // The offset runs from 0 up to helpLines.length - 5. For 12 help lines the last offset is
        // 7, and 10 Down presses must still end at 7.
        int last = canvas.helpLines.length - 5;
        for (int i = 0; i < last + 3; ++i) {
            Phone.menuKey(Phone.DOWN);
        }
        assertEquals(last, canvas.scrollOffset);
        for (int i = 0; i < last + 3; ++i) {
            Phone.menuKey(Phone.UP);
        }
        assertEquals(0, canvas.scrollOffset);
        back(canvas);
    }

    @Test
    public void aboutShowsAndBackReturns() {
        GameCanvas canvas = Phone.toMenu();
        // Row 4 opens state 6; only opening and leaving it are checked.
        open(canvas, 4, 6);
        back(canvas);
    }
}
