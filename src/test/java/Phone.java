import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SorcerersTomb in MicroEmulator without a screen, once per JVM, and drives its canvas
 * the way a player does: keys and soft commands.
 */
class Phone {
    static final int UP = 50;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;
    /** The 0 key, which only sets keyAny. */
    static final int ANY = 48;

    static SorcerersTomb midlet;
    static GameCanvas canvas;

    static GameCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "SorcerersTomb"});
            midlet = (SorcerersTomb) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.canvas;
        }
        return canvas;
    }

    /** Starts the game if needed and skips the splash and the cover with a key each. */
    static GameCanvas toMenu() {
        start();
        while (!inMenu()) {
            canvas.keyPressed(ANY);
            waitFor("the next intro screen", () -> !canvas.keyAny || inMenu());
        }
        return canvas;
    }

    static boolean inMenu() {
        return canvas.gameState == 0 && !canvas.introShown && !canvas.loading;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A menu key: pressed, then handled by the game loop, which clears its flag. */
    static void menuKey(int keyCode) {
        canvas.keyPressed(keyCode);
        waitFor("the key to be handled", () -> !canvas.keyUp && !canvas.keyDown && !canvas.keyFire);
    }

    static void command(Command command) {
        canvas.commandAction(command, canvas);
        waitFor("the command to be handled", () -> !canvas.keySoftSelect && !canvas.keyFire);
    }

    /** Waits until the game has played the given number of ticks. */
    static void ticks(int count) {
        long end = canvas.playTicks + count;
        waitFor(count + " ticks of play", () -> canvas.playTicks >= end);
    }

    /** Starts a new game from wherever the game is and waits for the room banner to go. */
    static GameCanvas newGame(int difficulty) {
        start();
        if (canvas.gameState == 3) {
            pause();
        }
        toMenu();
        while (canvas.menuSelection != 1) {
            menuKey(canvas.menuSelection > 1 ? UP : DOWN);
        }
        command(canvas.cmdSelect);
        waitFor("the New Game screen", () -> canvas.gameState == 9);
        while (canvas.difficulty != difficulty) {
            menuKey(canvas.difficulty > difficulty ? UP : DOWN);
        }
        command(canvas.cmdFire);
        waitFor("the room to start", () -> canvas.gameState == 3 && canvas.messageTimer == 0);
        return canvas;
    }

    /** Back during play: the pause menu, where the room can be set up while nothing moves. */
    static void pause() {
        waitFor("play", () -> canvas.gameState == 3 && canvas.messageTimer == 0);
        command(canvas.cmdBack);
        waitFor("the pause menu", Phone::inMenu);
    }

    /** Continue from the pause menu. */
    static void resume() {
        while (canvas.menuSelection > 0) {
            menuKey(UP);
        }
        command(canvas.cmdSelect);
        waitFor("play", () -> canvas.gameState != 0 && canvas.gameState != 99);
    }

    /** While paused: no monsters, shots or pickups, and none to come. */
    static void emptyRoom(int remainingEnemies) {
        for (int slot = 1; slot < 18; ++slot) {
            canvas.sprites[slot].started = false;
        }
        for (int pick = 0; pick < 12; ++pick) {
            canvas.pickups[pick].active = false;
        }
        canvas.aliveMonsters = 0;
        canvas.spawnsLeft = 0;
        canvas.remainingEnemies = remainingEnemies;
    }

    /** While paused: floor along the player's row and column, which start at tile 6, 6. */
    static void openCross() {
        for (int i = 1; i < 13; ++i) {
            canvas.board.tiles[6][i] = 15;
            canvas.board.tiles[i][6] = 15;
        }
    }

    static Vector commands() {
        try {
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            return (Vector) getCommands.invoke(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
