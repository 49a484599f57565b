/*
 * Checks two ways play leaves the room. In the first, a thorn tile under a one-life player ends
 * the game, and the main menu follows the game over banner. In the second, Back pauses; Continue
 * must bring back the same board, position and tick count, and Start game must then reset
 * everything. Room setup happens only while paused, so the game loop cannot move anything
 * mid-edit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathAndPauseTest {
    @Test
    public void atLifeZeroTheGameOverBannerShowsThenTheMainMenu() {
        GameCanvas canvas = Phone.newGame(0);
        Phone.pause();
        Phone.emptyRoom(99);
        // Life 1 and code 16 at tile 6, 6 make one thorn hit fatal, and emptyRoom leaves no
        // monster to hit first; 6, 6 is the start tile because 432 / 72 = 6.
        canvas.sprites[0].life = 1;
        canvas.board.tiles[6][6] = 16;
        Phone.resume();
        // Game state 2 is the banner, and life must land exactly on 0, not below, after the single
        // hit.
        Phone.waitFor("the game over banner", () -> canvas.gameState == 2);
        assertEquals(0, canvas.sprites[0].life);
        // After death the menu opens on row 1, Start game, not on the pause menu's row 0.
        Phone.waitFor("the main menu", Phone::inMenu);
        assertEquals(1, canvas.menuSelection);
        assertTrue(Phone.commands().contains(canvas.cmdSelect));
    }

    @Test
    public void backPausesContinueResumesAndStartGameStillWorks() {
        GameCanvas canvas = Phone.newGame(1);
        canvas.keyPressed(Phone.DOWN);
        // Down is held until y passes 444, two units of x / 6 below the start, so the later
        // equality shows that the pause kept a moved position instead of resetting it.
        Phone.waitFor("a step", () -> canvas.sprites[0].y > 432 + 12);
        canvas.keyReleased(Phone.DOWN);
        Board board = canvas.board;
        Phone.pause();
        // Pause opens the menu on row 0, which resume uses as Continue.
        assertEquals(0, canvas.menuSelection);
        assertTrue(Phone.commands().contains(canvas.cmdSelect));
        int y = canvas.sprites[0].y;
        long ticks = canvas.playTicks;
        Phone.resume();
        Phone.ticks(3);
        // Continue keeps the very same Board object and the player's y, and a rising playTicks
        // shows the loop runs again.
        assertSame(board, canvas.board);
        assertEquals(y, canvas.sprites[0].y);
        assertTrue(canvas.playTicks > ticks);

        // Start game from the pause menu.
        Phone.newGame(1);
        // Start game from the pause menu rebuilds room 1 with the player back on 432.
        assertEquals(432, canvas.sprites[0].y);
        assertEquals(1, canvas.level);
    }
}
