/*
 * Clears rooms through their stairways and checks what follows: the next room, the save written as
 * it starts, loading that save from difficulty row 3 after another game, and the ending after the
 * last room. takeTheStairway pauses and sets zero enemies left, which lets the room count as
 * cleared. It waits for the stairway to appear, then places the player on it. record opens the
 * single Scores record and reads past its version.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RoomTest {
    /** Kills off the room; returns the stairway's tile code once the player stands on it. */
    private static int takeTheStairway(GameCanvas canvas) {
        Phone.pause();
        Phone.emptyRoom(0);
        // A copy of every row, taken before the stairway exists, shows which tile it replaced.
        int[][] before = new int[14][];
        for (int row = 0; row < 14; ++row) {
            before[row] = canvas.board.tiles[row].clone();
        }
        Phone.resume();
        Phone.waitFor("the stairway", () -> canvas.exitSpawned);
        Phone.pause();
        for (int row = 0; row < 14; ++row) {
            for (int col = 0; col < 14; ++col) {
                if (canvas.board.tiles[row][col] >= 20) {
                    // The stairway, any code of 20 or above, must replace a floor tile, 15.
                    assertEquals(15, before[row][col]);
                    // Multiplying column and row by 72 puts the player on the tile's top-left
                    // corner.
                    canvas.sprites[0].x = col * 72;
                    canvas.sprites[0].y = row * 72;
                    Phone.resume();
                    return canvas.board.tiles[row][col];
                }
            }
        }
        // Reached only if no tile of code 20 or above appeared.
        throw new AssertionError("no stairway");
    }

    private static DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Scores", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(GameCanvas.SAVE_VERSION, stream.readInt());
        return stream;
    }

    @Test
    public void aClearedRoomsStairwayLeadsToTheNextRoomAndSaves() throws Exception {
        GameCanvas canvas = Phone.newGame(1);
        canvas.sprites[0].life = 7;
        GameCanvas.score = 1234;
        // A room before the last gives code 20.
        assertEquals(20, takeTheStairway(canvas));
        Phone.waitFor("room 2", () -> canvas.level == 2);
        Phone.waitFor("the next room", () -> canvas.messageTimer == 0);
        // Starting room 2 raised life from 7 to 9 and put the player back on 432, 432.
        assertEquals(9, canvas.sprites[0].life);
        assertEquals(432, canvas.sprites[0].x);
        assertEquals(432, canvas.sprites[0].y);
        assertEquals(6, canvas.remainingEnemies);
        LevelMap layout = new LevelMap();
        layout.loadLevel(0, canvas.levelLayouts[1][0]);
        // Room 2 uses the second layout, so board tile 1, 2 holds its cell 0, 1.
        assertEquals(layout.codes[0][1], canvas.board.tiles[1][2]);
        DataInputStream record = record();
        // The top score is skipped; the rest is level 2, lives 9, score 1234 and difficulty 1, the
        // state room 2 started with.
        record.readLong();
        assertEquals(2, record.readInt());
        assertEquals(9, record.readInt());
        assertEquals(1234L, record.readLong());
        assertEquals(1, record.readInt());
    }

    @Test
    public void loadGameResumesTheSavedRoomAfterAnotherGame() {
        GameCanvas canvas = Phone.newGame(2);
        canvas.sprites[0].life = 5;
        GameCanvas.score = 777;
        takeTheStairway(canvas);
        // Waiting for room 2 ensures its save is written before another game starts.
        Phone.waitFor("room 2", () -> canvas.level == 2);
        // A new difficulty 0 game resets level and score but leaves the saved fields untouched.
        Phone.newGame(0);
        assertEquals(1, canvas.level);
        assertEquals(0L, GameCanvas.score);
        assertEquals(2, canvas.savedLevel);
        assertEquals(2, canvas.savedDifficulty);
        // Row 3 loads the save: room 2 at difficulty 2 with its 30 rooms, life 7 (5 plus the 2
        // gained on entering room 2) and score 777.
        Phone.newGame(3);
        assertEquals(2, canvas.level);
        assertEquals(2, canvas.difficulty);
        assertEquals(30, canvas.maxLevel);
        assertEquals(7, canvas.sprites[0].life);
        assertEquals(777L, GameCanvas.score);
    }

    @Test
    public void theLastRoomEndsTheGameAndRaisesTheTopScore() throws Exception {
        GameCanvas canvas = Phone.newGame(0);
        Phone.pause();
        // Setting level to maxLevel while paused makes this stairway the last one, code 21.
        canvas.level = canvas.maxLevel;
        GameCanvas.score = 5000;
        Phone.resume();
        assertEquals(21, takeTheStairway(canvas));
        Phone.waitFor("the ending", () -> canvas.gameState == 8);
        // The ending raises the top score to this game's 5000.
        Phone.waitFor("the new top score", () -> GameCanvas.highScore == 5000L);
        Phone.command(canvas.cmdBack);
        Phone.waitFor("the menu", Phone::inMenu);
        DataInputStream record = record();
        assertEquals(5000L, record.readLong());
        // The saved level stays 10, difficulty 0's last room; the lives field is skipped, and the
        // score is 5000.
        assertEquals(10, record.readInt());
        record.readInt();
        assertEquals(5000L, record.readLong());
    }
}
