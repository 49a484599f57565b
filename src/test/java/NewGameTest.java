/*
 * Drives Start game into the New Game screen and steps its difficulty list to both ends. It then
 * starts room 1 and checks the room count for each difficulty, the player's start tile, how the
 * first layout fills the board, and that monsters stand only on tiles coded 15 or higher. It ends
 * by starting over twice through Phone.newGame, which pauses play before returning to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void difficultyChoosesTheNumberOfRoomsAndRoomOneIsBuilt() {
        GameCanvas canvas = Phone.toMenu();
        Phone.command(canvas.cmdSelect);
        // Select on row 1 opens game state 9, where Up and Down change difficulty instead of the
        // menu row.
        Phone.waitFor("the New Game screen", () -> canvas.gameState == 9);
        // Difficulty stops at 0 and 3, and the test leaves it on 2 before Fire starts the game.
        Phone.menuKey(Phone.UP);
        assertEquals(0, canvas.difficulty);
        for (int row = 1; row <= 3; ++row) {
            Phone.menuKey(Phone.DOWN);
            assertEquals(row, canvas.difficulty);
        }
        Phone.menuKey(Phone.DOWN);
        assertEquals(3, canvas.difficulty);
        Phone.menuKey(Phone.UP);
        assertEquals(2, canvas.difficulty);
        Phone.command(canvas.cmdFire);
        Phone.waitFor("room 1", () -> canvas.gameState == 3);
        // Difficulty 2 gives 30 rooms; the loop below expects 10 rooms for difficulty 0 and 20 for
        // difficulty 1.
        assertEquals(30, canvas.maxLevel);
        assertEquals(1, canvas.level);
        // 432 is tile 6 on both axes, at 72 units per tile.
        assertEquals(432, canvas.sprites[0].x);
        assertEquals(432, canvas.sprites[0].y);
        // Room 1 lays layout 1 into each of the four 6x6 quadrants inside the wall.
        LevelMap layout = new LevelMap();
        layout.loadLevel(0, canvas.levelLayouts[0][0]);
        for (int row = 0; row < 12; ++row) {
            for (int col = 0; col < 12; ++col) {
                // Board tile r, c inside the wall holds layout cell (r - 1) mod 6, (c - 1) mod 6,
                // so board tile 8, 3 holds layout cell 1, 2.
                assertEquals(layout.codes[row % 6][col % 6], canvas.board.tiles[row + 1][col + 1]);
            }
        }
        Phone.waitFor("a monster", () -> canvas.aliveMonsters > 0);
        for (int slot = 10; slot < 18; ++slot) {
            Monster monster = canvas.sprites[slot];
            if (monster.started) {
                // Monsters use slots 10 to 17; position / 72 gives the tile under each started
                // monster's origin.
                assertTrue(canvas.board.tiles[monster.y / 72][monster.x / 72] >= 15);
            }
        }

        // Back pauses; Start game from the pause menu starts over with the chosen difficulty.
        int[] rooms = {10, 20};
        for (int difficulty = 0; difficulty < 2; ++difficulty) {
            Phone.newGame(difficulty);
            assertEquals(rooms[difficulty], canvas.maxLevel);
            assertEquals(1, canvas.level);
        }
    }
}
