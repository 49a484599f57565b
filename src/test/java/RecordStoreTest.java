/*
 * Reads the single Scores record the game writes on start and checks its field order and defaults.
 * It then saves changed values and builds a second GameCanvas, whose start reads them back.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordStoreTest {
    @Test
    public void aNewStoreGetsTheDefaultsAndTheNextStartReadsWhatWasSaved() throws Exception {
        GameCanvas canvas = Phone.toMenu();
        RecordStore store = RecordStore.openRecordStore("Scores", false);
        assertEquals(1, store.getNumRecords());
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
        store.closeRecordStore();
        // Field order is version int, top score long 3000, level int 1, lives int 10, then score
        // long, difficulty int and play time long, all zero.
        assertEquals(GameCanvas.SAVE_VERSION, record.readInt());
        assertEquals(3000L, record.readLong());
        assertEquals(1, record.readInt());
        assertEquals(10, record.readInt());
        assertEquals(0L, record.readLong());
        assertEquals(0, record.readInt());
        assertEquals(0L, record.readLong());

        canvas.savedLevel = 7;
        canvas.savedLives = 5;
        canvas.savedScore = 4321L;
        canvas.savedDifficulty = 2;
        canvas.savedPlayTime = 99L;
        // A score of 4321 beats the stored 3000, so the next start must read 4321 as the top
        // score.
        GameCanvas.score = 4321L;
        canvas.saveScores();

        // Building a fresh canvas reads the store again, so its fields show exactly what
        // saveScores wrote.
        GameCanvas next = new GameCanvas(Phone.midlet);
        assertEquals(4321L, GameCanvas.highScore);
        assertEquals(7, next.savedLevel);
        assertEquals(5, next.savedLives);
        assertEquals(4321L, next.savedScore);
        assertEquals(2, next.savedDifficulty);
        assertEquals(99L, next.savedPlayTime);
    }
}
