/*
 * Plays rooms through real key presses and soft commands: movement, walls and thorns, the player's
 * balls against tile codes, monster spawning, kills and damage, pickups, and sprite drawing in the
 * frame buffer. Several tests start from openRoom. It pauses a fresh difficulty 0 game, clears
 * every monster, shot and pickup, and lays floor along row 6 and column 6, so any tile a test sets
 * is the only thing in the way. Positions use 72 units per tile: x / 6 is in the units of the
 * hitbox offsets, 12 of them per tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
    /** A new game, paused, with no monsters and floor along the player's row and column. */
    private static GameCanvas openRoom() {
        GameCanvas canvas = Phone.newGame(0);
        Phone.pause();
        // With 99 enemies left the room does not count as cleared while the test runs.
        Phone.emptyRoom(99);
        Phone.openCross();
        return canvas;
    }

    /**
     * The key is released only after the condition holds, so it stays down for as many ticks as
     * the condition needs.
     */
    private static void hold(GameCanvas canvas, int keyCode, String what, BooleanSupplier until) {
        canvas.keyPressed(keyCode);
        Phone.waitFor(what, until);
        canvas.keyReleased(keyCode);
    }

    @Test
    public void directionKeysMoveTheWallsStopAndThornsHurt() {
        GameCanvas canvas = openRoom();
        Monster player = canvas.sprites[0];
        // Code 11 at column 9 is the wall the player later walks into, three tiles right of the
        // start.
        canvas.board.tiles[6][9] = 11;
        Phone.resume();

        int y = player.y;
        // 432 + 24 is 4 units of x / 6 to the right; stage 6 goes with facing right here, and 4
        // with facing left below.
        hold(canvas, Phone.RIGHT, "a step right", () -> player.x > 432 + 24);
        assertEquals(6, player.stage);
        assertEquals(y, player.y);
        // After the release the player slows to speed 0, and five more ticks show that x no longer
        // changes.
        Phone.waitFor("the player to stop", () -> player.speed == 0);
        int x = player.x;
        Phone.ticks(5);
        assertEquals(x, player.x);

        // Right into the wall at column 9: the hitbox's right edge stays in column 8.
        canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor("the wall", () -> player.x == 97 * 6);
        // Right stays held for five ticks at 582, which shows that the wall holds against pressing
        // and is not just reached.
        Phone.ticks(5);
        canvas.keyReleased(Phone.RIGHT);
        assertEquals(97 * 6, player.x);

        // The arrow keys work through the game actions.
        hold(canvas, canvas.getKeyCode(Canvas.LEFT), "a step left", () -> player.x < 97 * 6 - 12);
        assertEquals(4, player.stage);

        // A new game starts the player on 10 life.
        assertEquals(10, player.life);
        Phone.pause();
        // The tile is at row y / 72 and column (x / 6 + 5) / 12. For x = 564 that is 99 / 12 = 8,
        // and code 16 there should cost exactly one life.
        canvas.board.tiles[player.y / 72][(player.x / 6 + 5) / 12] = 16;
        Phone.resume();
        Phone.waitFor("the thorns", () -> player.life == 9);
    }

    @Test
    public void aBallFliesOverHolesSmashesABoulderAndEndsAtAWall() {
        GameCanvas canvas = openRoom();
        Monster ball = canvas.sprites[1];
        // Codes 13 and 14 on columns 7 and 8, and 10 on column 9, lie in the ball's path to the
        // right.
        canvas.board.tiles[6][7] = 13;
        canvas.board.tiles[6][8] = 14;
        canvas.board.tiles[6][9] = 10;
        Phone.resume();

        // The player starts facing right.
        canvas.keyPressed(Phone.FIRE);
        // Slot 1 takes the first ball, and its stage 6 copies the player's facing.
        Phone.waitFor("the ball", () -> ball.started);
        canvas.keyReleased(Phone.FIRE);
        assertEquals(6, ball.stage);
        Phone.waitFor("the ball to end", () -> !ball.started);
        // The ball leaves 13 and 14 as they were, turns 10 into 15, then stops.
        assertEquals(13, canvas.board.tiles[6][7]);
        assertEquals(14, canvas.board.tiles[6][8]);
        assertEquals(15, canvas.board.tiles[6][9]);

        // With column 9 now floor, a second ball fired by the soft command flies on to the outer
        // wall.
        Phone.command(canvas.cmdFire);
        Phone.waitFor("the ball", () -> ball.started);
        // A one-element array lets the lambda keep the largest x the ball reached.
        int[] farthest = {0};
        Phone.waitFor("the ball to end", () -> {
            farthest[0] = Math.max(farthest[0], ball.x);
            return !ball.started;
        });
        // The ball's right edge, (x / 6 + hitRight) / 12, gets no further than column 12, the last
        // column inside the wall.
        assertEquals(12, (farthest[0] / 6 + ball.hitRight) / 12);

        // Power 7 stops firing.
        canvas.powerType = 7;
        // A long timer keeps power 7 active through ten ticks of held Fire, and none of ball slots
        // 1 to 4 may start.
        canvas.powerTimer = 1000;
        canvas.keyPressed(Phone.FIRE);
        Phone.ticks(10);
        canvas.keyReleased(Phone.FIRE);
        for (int slot = 1; slot < 5; ++slot) {
            assertFalse(canvas.sprites[slot].started);
        }
    }

    @Test
    public void monstersAppearUpToSixBallsKillThemAndTouchesHurt() {
        GameCanvas canvas = Phone.newGame(0);
        Monster player = canvas.sprites[0];
        Phone.pause();
        Phone.emptyRoom(8);
        // emptyRoom(8) plus spawnsLeft 8 queue exactly eight monsters.
        canvas.spawnsLeft = 8;
        // The shield keeps the monsters off the player while they gather.
        canvas.powerType = 4;
        canvas.powerTimer = 100000;
        Phone.resume();
        // The spawn timer is run down so that the monsters come at once.
        Phone.waitFor("six monsters", () -> {
            // Zeroing spawnTimer on every poll lets a monster come as soon as the loop allows.
            canvas.spawnTimer = 0;
            return canvas.aliveMonsters == 6;
        });
        // Five more rounds with a zeroed timer still leave six alive and two waiting, so at most
        // six are out at once.
        for (int i = 0; i < 5; ++i) {
            canvas.spawnTimer = 0;
            Phone.ticks(2);
        }
        assertEquals(6, canvas.aliveMonsters);
        assertEquals(2, canvas.spawnsLeft);
        int started = 0;
        for (int slot = 10; slot < 18; ++slot) {
            Monster monster = canvas.sprites[slot];
            if (monster.started) {
                ++started;
                // The tile under each hitbox's top-left corner, (x / 6 + hitLeft) / 12 across and
                // (y / 6 + hitTop) / 12 down, must be coded 15 or higher.
                assertTrue(canvas.board.tiles[(monster.y / 6 + monster.hitTop) / 12][(monster.x / 6 + monster.hitLeft) / 12] >= 15);
            }
        }
        assertEquals(6, started);

        // A type 6 monster, frozen by power 1, three tiles right of the player: it takes two balls.
        Phone.pause();
        Phone.emptyRoom(5);
        Phone.openCross();
        Monster monster = canvas.sprites[10];
        // The monster stands on the floor of row 6 laid by openCross, and grace 0 lets the first
        // ball count at once.
        monster.configure(432 + 3 * 72, 432, 4, 6);
        monster.grace = 0;
        // aliveMonsters has to match the one started slot, since emptyRoom set it to 0.
        canvas.aliveMonsters = 1;
        canvas.powerType = 1;
        long score = GameCanvas.score;
        Phone.resume();
        Phone.command(canvas.cmdFire);
        Phone.waitFor("the first hit", () -> monster.life == 2);
        assertTrue(monster.started);
        // Before the second shot the test waits for the monster's grace from the first hit to run
        // out by itself, and for the player's step to be 0.
        Phone.waitFor("the monster's grace", () -> monster.grace == 0 && player.step == 0);
        Phone.command(canvas.cmdFire);
        Phone.waitFor("the kill", () -> !monster.started);
        // The kill adds 500 to the static score, takes remainingEnemies from 5 to 4, and counts
        // one kill.
        assertEquals(score + 500, GameCanvas.score);
        assertEquals(4, canvas.remainingEnemies);
        assertEquals(0, canvas.aliveMonsters);
        assertEquals(1, canvas.killCount);

        // Touching a monster costs its bonus, 1; a boss's ball costs 2.
        Phone.pause();
        // The same slot is placed on the player's own position, and the touch takes life from 10
        // to 9.
        monster.configure(player.x, player.y, 4, 4);
        monster.grace = 0;
        canvas.aliveMonsters = 1;
        Phone.resume();
        Phone.waitFor("the touch", () -> player.life == 9);
        Phone.pause();
        monster.started = false;
        canvas.aliveMonsters = 0;
        // Slot 5 is outside ball slots 1 to 4; its hit takes life from 9 to 7.
        canvas.sprites[5].configure(player.x + 4 * 72, player.y, 4, 2);
        player.grace = 0;
        Phone.resume();
        Phone.waitFor("the boss's ball", () -> player.life == 7);
    }

    /** Lays pickup index on the player and waits until the player has taken it. */
    private static void pickUp(GameCanvas canvas, int index) {
        // Every call reuses pickups[0] at the player's position and waits for the game to clear
        // active.
        Position pickup = canvas.pickups[0];
        pickup.x = canvas.sprites[0].x;
        pickup.y = canvas.sprites[0].y;
        pickup.index = index;
        pickup.limit = 100;
        pickup.active = true;
        Phone.waitFor("the pickup", () -> !pickup.active);
    }

    @Test
    public void gemsScoreTheHeartHealsAndScrollsStartPowers() {
        GameCanvas canvas = Phone.newGame(0);
        Phone.pause();
        Phone.emptyRoom(99);
        Phone.resume();
        // Indices 0 to 4 score the listed points, 5 heals, and 6 to 10 start powers 1 to 5.
        long[] gems = {100, 200, 300, 500, 1000};
        for (int index = 0; index < 5; ++index) {
            long score = GameCanvas.score;
            pickUp(canvas, index);
            assertEquals(score + gems[index], GameCanvas.score);
        }
        canvas.sprites[0].life = 5;
        pickUp(canvas, 5);
        // The heart adds 2, taking 5 to 7, but life tops out at 10, so 9 becomes 10.
        assertEquals(7, canvas.sprites[0].life);
        canvas.sprites[0].life = 9;
        pickUp(canvas, 5);
        assertEquals(10, canvas.sprites[0].life);
        for (int power = 1; power <= 5; ++power) {
            pickUp(canvas, power + 5);
            assertEquals(power, canvas.powerType);
        }
    }

    private static int pixel(GameCanvas canvas, int x, int y) {
        int[] rgb = new int[1];
        canvas.frameBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Dropping the alpha byte lets the value compare with plain RGB constants.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void thePlayerMonstersAndBallsAreDrawnFromTheirOwnSheets() {
        GameCanvas canvas = openRoom();
        // Two tiles right is 24 pixels, and power 1 with a long timer keeps the monster there
        // while frames are drawn.
        canvas.sprites[10].configure(432 + 2 * 72, 432, 4, 4);
        canvas.sprites[10].grace = 0;
        canvas.powerType = 1;
        canvas.powerTimer = 100000;
        Phone.resume();
        Phone.command(canvas.cmdFire);
        // The camera keeps the player's 12x18 sprite at the middle of the screen.
        int left = (canvas.getWidth() - 12) / 2;
        // The sprite's top row is (height - 18) / 2 - 4, and adding 9, half its height, gives its
        // middle row. On a 208-high screen that is 95 - 4 + 9 = 100.
        int middle = (canvas.getHeight() - 18) / 2 - 4 + 9;
        // Each check polls, because the game loop draws the frame some time after the command.
        Phone.waitFor("the player from the player sheet", () -> pixel(canvas, left + 6, middle) == 0x28A03C);
        Phone.waitFor("the monster from the monster sheet", () -> pixel(canvas, left + 24 + 6, middle) == 0xAA2828);
        // ball.x / 6 - 72 is the ball's pixel offset from the player, who sits at 432 / 6 = 72.
        Phone.waitFor("the ball from the effect sheet", () -> pixel(canvas, left + canvas.sprites[1].x / 6 - 72 + 6, middle + 3) == 0xFA8C28);
    }
}
