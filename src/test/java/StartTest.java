/*
 * Steps through the splash and cover screens with the 0 key, with introStartTime pushed far ahead
 * so that only the key moves them on. It then checks the main menu's commands and its first row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenCoverThenMainMenuEachSkippedByAKey() {
        GameCanvas canvas = Phone.start();
        // Without a key each intro screen would stay for 4 seconds; here only a key moves on.
        canvas.introStartTime = Long.MAX_VALUE / 2;
        assertTrue(canvas.introShown);
        canvas.keyPressed(Phone.ANY);
        // introShown marks the splash, and loading marks the cover.
        Phone.waitFor("the cover", () -> canvas.loading);
        assertFalse(canvas.introShown);
        canvas.introStartTime = Long.MAX_VALUE / 2;
        canvas.keyPressed(Phone.ANY);
        Phone.waitFor("the main menu", Phone::inMenu);
        assertTrue(Phone.commands().contains(canvas.cmdSelect));
        assertTrue(Phone.commands().contains(canvas.cmdExit));
        // The main menu opens on row 1.
        assertEquals(1, canvas.menuSelection);
    }
}
