/*
 * Runs a complete tile-based action game on a MIDP Canvas: intro, menus, play, an ending screen
 * and saved progress. A thread started by startGameThread executes run, which no more than once
 * per 120 ms reads the key flags set by keyPressed, keyReleased and commandAction, advances the
 * screen named by gameState and menuState, draws it off screen with renderFrame and then has paint
 * copy it. buildLevel fills a 14 by 14 tile room from LevelMap layouts and pre-draws it into four
 * quadrant images, which drawTile patches when a tile changes. Sprites, effects and pickups live
 * in fixed pools that are reused. saveScores writes the snapshot taken by syncSaveFields, and
 * loadScores reads it back at construction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * One object is the game's only screen, its game loop and its save manager. It extends Canvas for
 * painting and raw key events. It is the Runnable that its own game thread runs. It is also its
 * own CommandListener, so soft-key commands land in the same keyFire and keySoftSelect flags the
 * loop reads. The callbacks and the thread share state through plain fields: callbacks set or
 * clear flags, and the loop clears a flag once it has acted on it.
 */
class GameCanvas
extends Canvas
implements Runnable,
CommandListener {
    /**
     * Board size in tiles. buildLevel sets both to 14. The spawn and exit searches draw random
     * interior positions from 1 to size minus 2, so the outer ring of tiles is not picked.
     */
    int rows;
    int cols;
    final int optionGap = 12;
    boolean pausedFromGame;
    final int optionSpacing = 18;
    final int labelGap = 12;
    final int rowGap = 12;
    private MIDlet midlet;
    /**
     * Screen size, read once in the constructor. It sizes frameBuffer, centres the camera on the
     * player and places the HUD and the menu panels.
     */
    final int screenWidth;
    final int screenHeight;
    final int blinkPeriod = 33;
    final int shakeStep = 3;
    private boolean cycleFlag = false;
    Image panelBackground;
    Image footerImage;
    /**
     * Off-screen frame the size of the screen. renderFrame draws everything into it through
     * backBuffer, and paint only copies it to the display.
     */
    Image frameBuffer;
    Graphics backBuffer;
    /**
     * Pre-drawn board quarters, each 84 by 84 pixels, which is 7 by 7 tiles of 12 pixels. Index 0
     * is the top-left quarter, 1 the top-right, 2 the bottom-left and 3 the bottom-right. This is
     * the same split at row and column 7 that renderBoard and drawTile use. buildLevel replaces
     * both arrays for every room, and renderFrame blits the four images instead of drawing tiles
     * one by one.
     */
    Image[] quadrantImages = new Image[4];
    Graphics[] quadrantGraphics = new Graphics[4];
    /**
     * Image atlases that the load and release methods load and drop in groups. Drawing code cuts
     * single cells out of them with drawSprite.
     */
    Image digitsImage;
    Image bigDigitsImage;
    Image smallTextImage;
    Image text14Image;
    Image tilesImage;
    Image itemsImage;
    Image effectsImage;
    Image playerImage;
    Image monsterImage;
    Image logoImage;
    Image splashImage;
    /**
     * Pixel offset added to board coordinates in renderFrame. During play it is recomputed every
     * tick so that the player's 12 by 18 sprite sits in the middle of the screen.
     */
    int cameraX;
    int cameraY;
    Font smallFont;
    Font titleFont;
    Font bigFont;
    /**
     * Counts the play ticks that actually advanced the room: state 3 with no room banner showing.
     * It is saved in the progress record and turned into the time shown on the ending screen.
     */
    long playTicks;
    /**
     * Snapshot of progress that saveScores writes. syncSaveFields copies it from the live fields.
     * loadSavedGame copies it back, and the Load Game row of the difficulty screen shows its room
     * and difficulty.
     */
    int savedLevel;
    int savedLives;
    long savedScore;
    int savedDifficulty;
    long savedPlayTime;
    /**
     * The game thread and its loop condition; run keeps looping while running is true.
     */
    private Thread gameThread;
    private boolean running;
    /**
     * Set by the loop once a frame is drawn and a repaint requested, and cleared by paint after it
     * copies the frame. run draws no new frame while it is set.
     */
    private boolean paintPending = false;
    /**
     * 0 for the main menu, 1 while a game is in progress, and 2 for the paused menu. The paused
     * menu adds Continue as selection 0 and draws a taller panel.
     */
    private int menuState;
    /**
     * Shared random source for level layouts, spawn spots, monster turns, boss shot delays, the
     * exit spot and pickup drops.
     */
    private Random rng;
    /**
     * Counts down from 16 at the start of each room. While it is above 0, the room banner shows,
     * renderFrame clears every key flag and the play tick does not run.
     */
    int messageTimer;
    /**
     * Counts down from 16 once the player stands on the exit. While it is nonzero, player input is
     * locked and renderFrame draws the collapsing room.
     */
    int clearTimer;
    /**
     * Ticks left until the next spawn attempt. The spawn code reloads it with 30 to 39.
     */
    int spawnTimer;
    /**
     * 0, 1 and 2 are Easy, Normal and Hard and give maxLevel 10, 20 and 30. On the difficulty
     * screen, 3 is the Load Game row.
     */
    int difficulty;
    /**
     * Last room of the chosen difficulty. Reaching the exit in that room leads to the ending
     * screen instead of the next room.
     */
    int maxLevel;
    /**
     * A spawned monster gets kind base plus a random value below count, so base 5 and count 8 give
     * kinds 5 to 12. buildLevel sets both from the level band.
     */
    int monsterKindCount;
    int monsterKindBase;
    /**
     * During play it counts up and wraps at 256, and drives walk frames and pickup bobbing. In
     * states 1 and 2 it is reused as a countdown.
     */
    int animTick;
    /**
     * Screen codes: 0 menu or intro, 1 and 2 after the player's life reaches zero, 3 playing, 4
     * high scores, 5 instructions, 6 about, 7 exit, 8 ending, 9 new game or load, 15 returns to
     * the instructions or the menu, and 99 loading.
     */
    int gameState;
    int bonusTimer;
    int bonusType;
    /**
     * Menu cursor: 0 Continue (only when menuState is 2), 1 Start game, 2 High Scores, 3
     * Instruction, 4 About.
     */
    int menuSelection;
    int levelTimeLimit;
    /**
     * Monsters still to be killed in this room. It starts equal to the spawn budget and drops in
     * the removal pass; when it reaches 0 the exit is placed.
     */
    int remainingEnemies;
    /**
     * Monsters still to be spawned. It drops at each spawn and rises again when a monster's health
     * runs out.
     */
    int spawnsLeft;
    int killCount;
    /**
     * Monsters on the board now, capped by maxAlive (6) when spawning.
     */
    int aliveMonsters;
    int maxAlive;
    /**
     * Current room number, starting at 1. Row level - 1 of levelLayouts supplies the room's
     * layouts.
     */
    int level;
    /**
     * powerType names the active power, 0 for none, and powerTimer counts its remaining ticks.
     * Types 1 to 5 come from pickup items 6 to 10. Types 6 and 7 come from touching immune or
     * flying monsters.
     */
    int powerTimer;
    int powerType;
    /**
     * score is the current run's score, highScore is the best score stored in the record, and
     * lastScore is the value shown as Your Score.
     */
    static long score;
    static long highScore;
    static long lastScore;
    /**
     * board holds the room's tile codes. pattern is scratch space that receives one 6 by 6 layout
     * at a time.
     */
    Board board;
    LevelMap pattern;
    /**
     * Fixed sprite pool: slot 0 is the player, 1 to 4 are the player's shots, 5 to 9 are shots
     * fired by boss sprites, and 10 to 17 are monsters. A slot is in use while its started flag is
     * set. The firing and spawning loops take the first free slot in their range and do nothing
     * when none is free.
     */
    Monster[] sprites;
    /**
     * Twelve effect slots, reused through their active flag. spawnParticle takes the first free
     * one.
     */
    Tower[] particles;
    /**
     * Twelve dropped-item slots, reused through their active flag. Each one expires when its limit
     * count runs out.
     */
    Position[] pickups;
    int levelTier = 0;
    int tick = 0;
    /**
     * Input flags. keyPressed and commandAction set them. keyReleased clears them during play, and
     * the loop clears a flag when it consumes the press, so in menus one press moves the cursor
     * one step.
     */
    boolean keyRight;
    boolean keyLeft;
    boolean keyUp;
    boolean keyDown;
    boolean keyFire;
    boolean keySoftSelect;
    boolean keyAny;
    /**
     * Keeps the exit from being placed more than once per room; buildLevel clears it.
     */
    boolean exitSpawned;
    /**
     * Intro phases: introShown is set while the first splash shows, and loading while the cover
     * and logo show. Either one makes keyPressed ignore everything except setting keyAny.
     */
    boolean introShown;
    boolean loading;
    /**
     * First help line shown on the instruction screen. The loop keeps it between 0 and
     * helpLines.length minus 5.
     */
    int scrollOffset;
    /**
     * Instruction text, drawn five lines at a time starting from scrollOffset.
     */
    String[] helpLines = new String[]{"Journey through", "The Sorcerer's", "Tomb beneath", "The Great", "Mountain", "to recover", "the lost", "magical tome", "called The", "Holy Wand.", "", "Use the", "directional", "pad to move", "your way", "through", "the caverns.", "", "You can fire", "magic balls", "of energy at", "the monsters", "you will", "encounter.", "Your energy", "balls will", "smash boulders", "and fly over", "holes in the", "ground, but", "they can not", "protect you", "from the deadly", "night thorn", "vires.", "", "Monsters are", "made from", "arcane gems", "and magic", "scrolls, and they", "are spelled", "to protect", "The Holy Wand.", "You can collect", "the arcane gems", "for bonus", "points.", "The magic", "scrolls will", "give you", "special powers", "Beware of", "the black", "scroll.  Picking", "it up could", "spell your doom.", "", "The stairways", "that lead you", "to the next", "room will be", "revealed after", "you destroy", "all monsters", "in the room."};
    /**
     * Lines drawn below the time and score on the ending screen.
     */
    String[] endingLines = new String[]{"Thank you for", "returning The", "Holy Wand."};
    /**
     * Soft-key commands of types OK, EXIT, BACK, OK and HELP. commandAction reacts to the type
     * alone, so Select and Fire behave the same.
     */
    final Command cmdSelect = new Command("Select", 4, 1);
    final Command cmdExit = new Command("Exit", 7, 1);
    final Command cmdFire = new Command("Fire", 4, 1);
    final Command cmdBack = new Command("Back", 2, 1);
    final Command cmdNext = new Command("", 5, 1);
    /**
     * One row per room, 30 rows for the 30 rooms of Hard, listing LayoutMap layout numbers.
     * buildLevel draws one entry of the row at random for each quadrant, so quadrants of a room
     * can differ.
     */
    int[][] levelLayouts = new int[][]{{1}, {2}, {0}, {5}, {1, 2, 5}, {1, 2, 5}, {1, 0, 0}, {2, 0}, {0, 5, 0}, {11}, {1, 2, 5}, {3}, {0, 3, 5}, {13}, {4}, {2, 4, 5}, {12}, {6}, {4, 5, 6}, {10}, {0, 2, 5}, {9}, {14}, {2, 4, 6}, {11, 2, 5, 6}, {8}, {2, 4, 5, 6}, {12}, {9, 11}, {10}};
    /**
     * introStartTime marks when the current intro phase began; after 4000 ms, or any key, run
     * moves on. introPhase is 0 for the first splash and 1 for the cover screen.
     */
    long introStartTime;
    int introPhase;
    /**
     * Loop timing. elapsedFrame starts each frame at the time the update and drawing took, and
     * every idle pass adds the time since frameStart, which is reset at the end of each pass.
     */
    long frameStart;
    long elapsedFrame;
    /**
     * RGB colours for menu text, the panels, the highlight bar and the header bars.
     */
    int colorBright = 2100996;
    int colorPanel = 9921662;
    int colorHighlight = 11846156;
    int colorDim = 8860014;
    /**
     * Handle used only inside loadScores; saveScores opens its own.
     */
    RecordStore scoreStore;
    private static final String SCORE_STORE_NAME = "Scores";
    /**
     * Written as the record's first int. loadScores reads the rest of a record only when this
     * value matches.
     */
    public static final int SAVE_VERSION = 2;

    /**
     * Builds everything that lives for the whole run. The frame buffer must exist before anything
     * is drawn. The sprite, effect and pickup pools are filled with objects once, so later code
     * only flips their flags. The game starts on the first intro splash: introShown is set,
     * introStartTime is stamped, and no commands are added until run reaches the menu. The thread
     * is not started here; startGameThread does that.
     */
    public GameCanvas(MIDlet midlet) {
        this.setCommandListener(this);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.frameBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.backBuffer = this.frameBuffer.getGraphics();
        this.loadSplash();
        // Eighteen sprites, twelve effects and twelve pickups are created here. No other code adds
        // more, so these sizes cap what can be on the board at once.
        this.sprites = new Monster[18];
        for (int index = 0; index < 18; ++index) {
            this.sprites[index] = new Monster();
        }
        this.particles = new Tower[12];
        for (int index = 0; index < 12; ++index) {
            this.particles[index] = new Tower();
        }
        this.pickups = new Position[12];
        for (int index = 0; index < 12; ++index) {
            this.pickups[index] = new Position();
        }
        this.rng = new Random();
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.menuState = 0;
        this.gameState = 0;
        this.introStartTime = System.currentTimeMillis();
        // Selection 1 is Start game; 0 can only be reached on the paused menu.
        this.menuSelection = 1;
        this.difficulty = 0;
        this.introShown = true;
        this.midlet = midlet;
        // loadScores writes sprites[0].life, so it has to run after the sprite array is
        // filled.
        this.loadScores();
    }

    /**
     * Clears the flag of a released key, but only in states 1 to 3; in menu screens the loop
     * clears each flag itself after acting on it. In those states any release also clears keyAny.
     * Codes -21 and -20 clear both fire and soft select. The keypad digits 2, 4, 5, 6 and 8 (codes
     * 50 to 56) are checked first. Any other code goes through getGameAction, where 1, 2, 5, 6 and
     * 8 are Canvas UP, LEFT, RIGHT, DOWN and FIRE.
     */
    protected final void keyReleased(int keyCode) {
        if (this.gameState == 1 || this.gameState == 2 || this.gameState == 3) {
            this.keyAny = false;
            switch (keyCode) {
                case -21: 
                case -20: {
                    this.keyFire = false;
                    this.keySoftSelect = false;
                    break;
                }
                case 50: {
                    this.keyUp = false;
                    break;
                }
                case 52: {
                    this.keyLeft = false;
                    break;
                }
                case 53: {
                    this.keyFire = false;
                    break;
                }
                case 54: {
                    this.keyRight = false;
                    break;
                }
                case 56: {
                    this.keyDown = false;
                    break;
                }
                default: {
                    switch (this.getGameAction(keyCode)) {
                        case 1: {
                            this.keyUp = false;
                            break;
                        }
                        case 2: {
                            this.keyLeft = false;
                            break;
                        }
                        case 5: {
                            this.keyRight = false;
                            break;
                        }
                        case 6: {
                            this.keyDown = false;
                            break;
                        }
                        case 8: {
                            this.keyFire = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a press into a flag for the loop. Nothing is recorded on the loading screen (state
     * 99). keyAny is set before the intro check, so any key can skip an intro phase, while the
     * direction and fire flags stay untouched until the menu is up. Digits 2, 4, 5, 6 and 8 mean
     * up, left, fire, right and down. Other codes fall back to their game action.
     */
    protected final void keyPressed(int keyCode) {
        if (this.gameState == 99) {
            return;
        }
        this.keyAny = true;
        if (this.introShown || this.loading) {
            return;
        }
        switch (keyCode) {
            case 50: {
                this.keyUp = true;
                return;
            }
            case 52: {
                this.keyLeft = true;
                return;
            }
            case 53: {
                this.keyFire = true;
                return;
            }
            case 54: {
                this.keyRight = true;
                return;
            }
            case 56: {
                this.keyDown = true;
                return;
            }
        }
        switch (this.getGameAction(keyCode)) {
            case 1: {
                this.keyUp = true;
                return;
            }
            case 2: {
                this.keyLeft = true;
                return;
            }
            case 5: {
                this.keyRight = true;
                return;
            }
            case 6: {
                this.keyDown = true;
                return;
            }
            case 8: {
                this.keyFire = true;
                return;
            }
            default: 
        }
    }

    /**
     * Treats the repeats of a held key as fresh presses. Holding a direction therefore sets its
     * flag again after the loop has consumed it, for example to keep scrolling the help text.
     */
    protected final void keyRepeated(int keyCode) {
        if (this.hasRepeatEvents()) {
            this.keyPressed(keyCode);
        }
    }

    /**
     * Ends the MIDlet through notifyDestroyed. It is reached from gameState 7, which the menu
     * enters when Exit or Back is used there.
     */
    public final void exitGame() {
        this.midlet.notifyDestroyed();
    }

    /**
     * Loads only the first intro image, early in the constructor, so the splash can be drawn
     * before any larger images exist.
     */
    public final void loadSplash() {
        try {
            this.splashImage = Image.createImage("/nyo.png");
        }
        catch (Exception exception) {
            // a missing image is left null
        }
    }

    /**
     * Puts the cover picture in splashImage, replacing the first splash, and loads the logo for
     * the second intro phase. If the first createImage throws, the logo is not loaded.
     */
    public final void loadLogoAssets() {
        try {
            this.splashImage = Image.createImage("/cover.png");
            this.logoImage = Image.createImage("/logo.png");
        }
        catch (Exception exception) {
            // a missing image is left null
        }
    }

    /**
     * Drops the intro images and hints the garbage collector. run calls it before loading the next
     * set, so the old and new pictures are not both referenced.
     */
    public final void releaseLogoAssets() {
        this.logoImage = null;
        this.splashImage = null;
        System.gc();
    }

    /**
     * Loads each menu image whose field is still null, so calling it again costs little. The digit
     * strip is shared with the game set. An exception ends the whole list, leaving any later image
     * null as well.
     */
    public final void loadMenuAssets() {
        try {
            if (this.digitsImage == null) {
                this.digitsImage = Image.createImage("/number7.png");
            }
            if (this.panelBackground == null) {
                this.panelBackground = Image.createImage("/menu.png");
            }
            if (this.logoImage == null) {
                this.logoImage = Image.createImage("/logo.png");
            }
        }
        catch (Exception exception) {
            // a missing image is left null
        }
    }

    /**
     * Drops the menu images, the shared digit strip included; loadGameAssets loads the strip again
     * when play starts.
     */
    public final void releaseMenuAssets() {
        this.logoImage = null;
        this.panelBackground = null;
        this.digitsImage = null;
        System.gc();
    }

    /**
     * Loads every atlas that play and its HUD draw from. It must run before buildLevel, because
     * renderBoard cuts tiles from tilesImage. Each image is created only when its field is null,
     * and an exception ends the rest of the list.
     */
    public final void loadGameAssets() {
        try {
            if (this.tilesImage == null) {
                this.tilesImage = Image.createImage("/tile.png");
            }
            if (this.itemsImage == null) {
                this.itemsImage = Image.createImage("/item.png");
            }
            if (this.effectsImage == null) {
                this.effectsImage = Image.createImage("/efx.png");
            }
            if (this.playerImage == null) {
                this.playerImage = Image.createImage("/player.png");
            }
            if (this.monsterImage == null) {
                this.monsterImage = Image.createImage("/monster.png");
            }
            if (this.digitsImage == null) {
                this.digitsImage = Image.createImage("/number7.png");
            }
            if (this.bigDigitsImage == null) {
                this.bigDigitsImage = Image.createImage("/number14.png");
            }
            if (this.smallTextImage == null) {
                this.smallTextImage = Image.createImage("/text7.png");
            }
            if (this.text14Image == null) {
                this.text14Image = Image.createImage("/text14.png");
            }
            if (this.footerImage == null) {
                this.footerImage = Image.createImage("/console.png");
            }
        }
        catch (Exception exception) {
            // a missing image is left null
        }
    }

    /**
     * Drops all play images, including the digit strip shared with the menus, and hints the
     * garbage collector. The menu paths follow it with loadMenuAssets.
     */
    public final void releaseGameAssets() {
        this.monsterImage = null;
        this.playerImage = null;
        this.effectsImage = null;
        this.itemsImage = null;
        this.tilesImage = null;
        this.footerImage = null;
        this.text14Image = null;
        this.smallTextImage = null;
        this.bigDigitsImage = null;
        this.digitsImage = null;
        System.gc();
    }

    /**
     * Sets running and starts the game thread, creating the Thread object the first time.
     */
    public final void startGameThread() {
        this.running = true;
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
        }
        this.gameThread.start();
    }

    /**
     * Resets the run to room 1 of the chosen difficulty: difficulty 0 gives maxLevel 10, 1 gives
     * 20 and 2 gives 30. Score, play time and counters start at 0. buildLevel runs before the
     * player is configured. configure then places the player at 432, 432 in sprite units, which is
     * pixel 72 and tile 6 on both axes. Its direction argument is 6, the code stage uses for
     * right.
     */
    public final void startNewGame() {
        this.animTick = 0;
        this.messageTimer = 16;
        this.level = 1;
        this.playTicks = 0L;
        if (this.difficulty == 0) {
            this.maxLevel = 10;
        } else if (this.difficulty == 1) {
            this.maxLevel = 20;
        } else if (this.difficulty == 2) {
            this.maxLevel = 30;
        }
        this.exitSpawned = false;
        this.aliveMonsters = 0;
        this.killCount = 0;
        this.spawnTimer = 0;
        this.bonusTimer = 0;
        this.bonusType = 0;
        this.levelTimeLimit = 10000;
        GameCanvas.score = 0L;
        GameCanvas.lastScore = 0L;
        this.buildLevel();
        this.sprites[0].configure(432, 432, 6, 1);
    }

    /**
     * Restores the snapshot that loadScores read: difficulty, room, play time and score. It then
     * rebuilds that room from scratch, so monsters, pickups and broken tiles start over. The saved
     * lives are written after configure, so they replace whatever life configure gave the player.
     */
    public final void loadSavedGame() {
        this.animTick = 0;
        this.messageTimer = 16;
        this.difficulty = this.savedDifficulty;
        if (this.difficulty == 0) {
            this.maxLevel = 10;
        } else if (this.difficulty == 1) {
            this.maxLevel = 20;
        } else if (this.difficulty == 2) {
            this.maxLevel = 30;
        }
        this.exitSpawned = false;
        this.aliveMonsters = 0;
        this.killCount = 0;
        this.spawnTimer = 0;
        this.bonusTimer = 0;
        this.bonusType = 0;
        this.levelTimeLimit = 10000;
        this.level = this.savedLevel;
        this.playTicks = this.savedPlayTime;
        GameCanvas.score = this.savedScore;
        // lastScore, shown on the High Scores screen, starts from the saved score.
        GameCanvas.lastScore = GameCanvas.score;
        this.buildLevel();
        this.sprites[0].configure(432, 432, 6, 1);
        this.sprites[0].life = this.savedLives;
    }

    /**
     * Returns a value from 0 to bound - 1. Random.nextInt can be negative, and % keeps the sign of
     * its left side, so a negative remainder is moved up by bound: with bound 3, a raw -7 gives -1
     * and then 2. bound must be positive.
     */
    private final int randomIndex(int bound) {
        int value = this.rng.nextInt() % bound;
        if (value < 0) {
            value += bound;
        }
        return value;
    }

    /**
     * Prepares the room for the current level. It resets every sprite except the player, every
     * effect and every pickup, and sets the spawn budget. It picks the monster kinds and the Board
     * depth from the level band, fills the inner 12 by 12 tiles from LevelMap layouts and redraws
     * the quadrant images. Callers move the player into place afterwards.
     */
    public final void buildLevel() {
        int depth = 0;
        // The monster budget grows by one every second room: room 1 gives 5, room 7 gives 8 and
        // room 30 gives 20. remainingEnemies starts at the same value.
        this.spawnsLeft = 5 + this.level / 2;
        this.remainingEnemies = this.spawnsLeft;
        this.maxAlive = 6;
        // Slot 0 is left alone, so the player keeps its life from room to room.
        for (int idx = 1; idx < 18; ++idx) {
            this.sprites[idx].started = false;
        }
        for (int idx = 0; idx < 12; ++idx) {
            this.particles[idx].active = false;
        }
        for (int idx = 0; idx < 12; ++idx) {
            this.pickups[idx].active = false;
        }
        // Each band covers two rooms, widening the kind range and at times raising its base. Depth
        // stays 0 up to room 8, is 1 from room 9 to 18, and is 2 from room 19 on. For room 13 the
        // kinds run from 5 to 12.
        if (this.level < 3) {
            this.monsterKindCount = 3;
            this.monsterKindBase = 4;
            depth = 0;
        } else if (this.level < 5 && this.level >= 3) {
            this.monsterKindCount = 4;
            this.monsterKindBase = 4;
        } else if (this.level < 7 && this.level >= 5) {
            this.monsterKindCount = 5;
            this.monsterKindBase = 4;
        } else if (this.level < 9 && this.level >= 7) {
            this.monsterKindCount = 6;
            this.monsterKindBase = 4;
        } else if (this.level < 11 && this.level >= 9) {
            this.monsterKindCount = 7;
            this.monsterKindBase = 4;
            depth = 1;
        } else if (this.level < 13 && this.level >= 11) {
            this.monsterKindCount = 8;
            this.monsterKindBase = 4;
            depth = 1;
        } else if (this.level < 15 && this.level >= 13) {
            this.monsterKindCount = 8;
            this.monsterKindBase = 5;
            depth = 1;
        } else if (this.level < 17 && this.level >= 15) {
            this.monsterKindCount = 9;
            this.monsterKindBase = 5;
            depth = 1;
        } else if (this.level < 19 && this.level >= 17) {
            this.monsterKindCount = 10;
            this.monsterKindBase = 5;
            depth = 1;
        } else if (this.level < 21 && this.level >= 19) {
            this.monsterKindCount = 10;
            this.monsterKindBase = 6;
            depth = 2;
        } else if (this.level < 23 && this.level >= 21) {
            this.monsterKindCount = 11;
            this.monsterKindBase = 6;
            depth = 2;
        } else if (this.level < 25 && this.level >= 23) {
            this.monsterKindCount = 12;
            this.monsterKindBase = 6;
            depth = 2;
        } else if (this.level < 27 && this.level >= 25) {
            this.monsterKindCount = 12;
            this.monsterKindBase = 7;
            depth = 2;
        } else if (this.level < 30 && this.level >= 27) {
            this.monsterKindCount = 13;
            this.monsterKindBase = 7;
            depth = 2;
        } else if (this.level == 30) {
            this.monsterKindCount = 14;
            this.monsterKindBase = 7;
            depth = 2;
        }
        // A new Board with this depth and a new LevelMap for each room. The old quadrant arrays
        // are replaced by empty ones before the gc hint, so the old images can be reclaimed before
        // the new ones are created.
        this.board = new Board(depth);
        this.pattern = new LevelMap();
        this.cols = 14;
        this.rows = 14;
        this.quadrantImages = new Image[4];
        this.quadrantGraphics = new Graphics[4];
        System.gc();
        // One quadrant for each index below board.getDepth(). Each gets a new 84 by 84 image and
        // its own layout, drawn at random from the room's row in levelLayouts. Repeated entries
        // weight the draw: for room 7 the row {1, 0, 0} picks layout 0 two times in three.
        for (int quad = 0; quad < this.board.getDepth(); ++quad) {
            this.quadrantGraphics[quad] = null;
            this.quadrantImages[quad] = null;
            this.quadrantImages[quad] = Image.createImage(84, 84);
            this.quadrantGraphics[quad] = this.quadrantImages[quad].getGraphics();
            this.pattern.loadLevel(quad, this.levelLayouts[this.level - 1][this.randomIndex(this.levelLayouts[this.level - 1].length)]);
            for (int row = 0; row < 6; ++row) {
                for (int col = 0; col < 6; ++col) {
                    // The 6 by 6 codes of each layout land inside the border ring. Quadrant 0
                    // fills rows and columns 1 to 6, quadrant 1 rows 1 to 6 and columns 7 to 12,
                    // quadrant 2 rows 7 to 12 and columns 1 to 6, and quadrant 3 rows and columns
                    // 7 to 12. Rows 0 and 13 and columns 0 and 13 keep what Board put there.
                    switch (quad) {
                        case 0: 
                        case 1: {
                            this.board.tiles[row + 1][col + quad * 6 + 1] = this.pattern.codes[row][col];
                            break;
                        }
                        case 2: 
                        case 3: {
                            this.board.tiles[row + 7][col + (quad - 2) * 6 + 1] = this.pattern.codes[row][col];
                        }
                    }
                }
            }
        }
        // State that must not carry over into the new room: any power ends and the exit is hidden
        // again.
        this.powerTimer = 0;
        this.powerType = 0;
        this.exitSpawned = false;
        // The quadrant images are drawn once here; later tile changes are patched in with
        // drawTile.
        this.renderBoard();
    }

    /**
     * The platform calls this when the canvas leaves the screen. During a game it acts much like
     * Back does in play: game images give way to menu images, the score is copied to lastScore,
     * and the paused menu opens with Continue selected. The commands are left as they are. Room
     * state is kept, so Continue resumes it.
     */
    protected final void hideNotify() {
        if (this.menuState == 1) {
            this.releaseGameAssets();
            this.loadMenuAssets();
            GameCanvas.lastScore = GameCanvas.score;
            this.gameState = 0;
            this.menuState = 2;
            // pausedFromGame lets Back on the difficulty screen return to this paused menu.
            this.pausedFromGame = true;
            this.menuSelection = 0;
        }
    }

    /**
     * Starts an effect in the first inactive effect slot; when all twelve are busy the request is
     * dropped. Callers pass 100 as the fourth argument for an effect that stays where it was made,
     * or a sprite slot number. The update pass in run makes an effect whose lifetime is below 100
     * follow that sprite.
     */
    public final void spawnParticle(int x, int y, int type, int limit) {
        int free = 1;
        for (int idx = 0; idx < 12; ++idx) {
            if (this.particles[idx].active || free == 0) continue;
            this.particles[idx].configure(x, y, type, limit);
            free = 0;
        }
    }

    /**
     * Game loop of the thread started by startGameThread. Each frame first handles the screen
     * named by gameState. While menuState is 1 it then advances the game: timers, spawning, player
     * input, movement and collisions of every sprite, pickups, hits, removals and the exit.
     * Effects and pickups age every frame in any state. Finally the frame is drawn into the back
     * buffer and painted. An exception in a frame is printed, and the loop carries on.
     */
    public final void run() {
        this.frameStart = System.currentTimeMillis();
        while (this.running) {
            // The loop busy-waits. Time keeps adding into elapsedFrame until the last frame has
            // been painted (paint clears paintPending) and more than 120 ms have passed. A tick
            // therefore lasts at least 120 ms, and longer when updating and drawing take more.
            if (this.paintPending || this.elapsedFrame <= 120L) {
                this.elapsedFrame += System.currentTimeMillis() - this.frameStart;
            } else {
                try {
                    // Menu and intro handling. The intro has two phases, each ended by 4000 ms or
                    // by any key. Every key flag is cleared at the switch, so the press that
                    // skipped a phase does nothing else.
                    if (this.gameState == 0) {
                        if (this.introShown || this.loading) {
                            if (System.currentTimeMillis() - this.introStartTime > 4000L || this.keyAny) {
                                this.keySoftSelect = false;
                                this.keyDown = false;
                                this.keyUp = false;
                                this.keyRight = false;
                                this.keyLeft = false;
                                this.keyFire = false;
                                this.keyAny = false;
                                // Phase 0 ends the first splash and shows the cover and logo
                                // (loading). Phase 1 ends the cover, loads the menu images and
                                // adds Select and Exit, which opens the main menu.
                                if (this.introPhase == 0) {
                                    this.releaseLogoAssets();
                                    this.loadLogoAssets();
                                    this.introStartTime = System.currentTimeMillis();
                                    ++this.introPhase;
                                    this.introShown = false;
                                    this.loading = true;
                                } else {
                                    this.releaseLogoAssets();
                                    this.loadMenuAssets();
                                    this.addCommand(this.cmdSelect);
                                    this.addCommand(this.cmdExit);
                                    this.loading = false;
                                }
                            }
                        } else if (this.keyUp) {
                            this.keyUp = false;
                            if (this.menuState == 2) {
                                if (this.menuSelection > 0) {
                                    --this.menuSelection;
                                }
                            } else if (this.menuSelection > 1) {
                                --this.menuSelection;
                            }
                        } else if (this.keyDown) {
                            this.keyDown = false;
                            if (this.menuSelection < 4) {
                                ++this.menuSelection;
                            }
                        } else if (this.keyFire) {
                            this.keyFire = false;
                            this.keySoftSelect = false;
                            // Continue. The loading screen is drawn and pushed to the display at
                            // once with serviceRepaints, so it shows while images are swapped. The
                            // room is not rebuilt, so play resumes where it was paused. The
                            // quadrant images were kept, and tilesImage is loaded again for later
                            // drawTile calls.
                            if (this.menuSelection == 0) {
                                this.gameState = 99;
                                this.renderFrame(0, 0);
                                this.repaint();
                                this.serviceRepaints();
                                this.releaseMenuAssets();
                                this.loadGameAssets();
                                this.gameState = 3;
                                this.menuState = 1;
                                this.removeCommand(this.cmdExit);
                                this.addCommand(this.cmdFire);
                                this.addCommand(this.cmdBack);
                                this.removeCommand(this.cmdSelect);
                            } else if (this.menuSelection == 1) {
                                this.removeCommand(this.cmdExit);
                                this.addCommand(this.cmdBack);
                                this.gameState = 9;
                                this.menuState = 0;
                            } else if (this.menuSelection == 2) {
                                this.removeCommand(this.cmdExit);
                                this.addCommand(this.cmdBack);
                                this.addCommand(this.cmdNext);
                                this.removeCommand(this.cmdSelect);
                                this.gameState = 4;
                            } else if (this.menuSelection == 3) {
                                this.removeCommand(this.cmdExit);
                                this.addCommand(this.cmdBack);
                                this.addCommand(this.cmdNext);
                                this.removeCommand(this.cmdSelect);
                                this.gameState = 5;
                            } else if (this.menuSelection == 4) {
                                this.removeCommand(this.cmdExit);
                                this.addCommand(this.cmdBack);
                                this.addCommand(this.cmdNext);
                                this.removeCommand(this.cmdSelect);
                                this.gameState = 6;
                            }
                        } else if (this.keySoftSelect) {
                            this.keySoftSelect = false;
                            this.gameState = 7;
                        }
                    } else if (this.gameState == 9) {
                        if (this.keyUp) {
                            this.keyUp = false;
                            if (this.difficulty > 0) {
                                --this.difficulty;
                            }
                        } else if (this.keyDown) {
                            this.keyDown = false;
                            if (this.difficulty < 3) {
                                ++this.difficulty;
                            }
                        } else if (this.keyFire) {
                            this.keyFire = false;
                            this.gameState = 99;
                            this.renderFrame(0, 0);
                            this.repaint();
                            this.serviceRepaints();
                            this.releaseMenuAssets();
                            this.loadGameAssets();
                            // Loading a saved game takes the room, lives, score, difficulty and
                            // play time from the saved fields.
                            if (this.difficulty < 3) {
                                this.startNewGame();
                            } else {
                                this.loadSavedGame();
                            }
                            this.removeCommand(this.cmdBack);
                            this.addCommand(this.cmdFire);
                            this.addCommand(this.cmdBack);
                            this.removeCommand(this.cmdSelect);
                            this.gameState = 3;
                            this.menuState = 1;
                            this.pausedFromGame = false;
                        } else if (this.keySoftSelect) {
                            this.removeCommand(this.cmdBack);
                            this.addCommand(this.cmdExit);
                            this.keySoftSelect = false;
                            if (this.pausedFromGame) {
                                this.menuState = 2;
                            }
                            this.gameState = 0;
                        }
                    } else if (this.gameState == 4) {
                        if (this.keySoftSelect) {
                            this.removeCommand(this.cmdNext);
                            this.addCommand(this.cmdSelect);
                            this.addCommand(this.cmdExit);
                            this.removeCommand(this.cmdBack);
                            this.gameState = 0;
                            this.keyFire = false;
                            this.keySoftSelect = false;
                        }
                    } else if (this.gameState == 5) {
                        if (this.keySoftSelect) {
                            this.removeCommand(this.cmdNext);
                            this.addCommand(this.cmdSelect);
                            this.addCommand(this.cmdExit);
                            this.removeCommand(this.cmdBack);
                            this.gameState = 0;
                            this.keySoftSelect = false;
                        } else if (this.keyDown) {
                            // Scrolling stops when five lines remain from the offset, so drawing
                            // reads indexes up to helpLines.length - 1 at most.
                            if (this.helpLines.length - this.scrollOffset > 5) {
                                ++this.scrollOffset;
                            }
                            this.keyDown = false;
                        } else if (this.keyUp) {
                            if (this.scrollOffset > 0) {
                                --this.scrollOffset;
                            }
                            this.keyUp = false;
                        }
                    } else if (this.gameState == 15) {
                        if (this.keyFire) {
                            this.keyFire = false;
                            this.gameState = 5;
                        } else if (this.keySoftSelect) {
                            this.gameState = 0;
                            this.keySoftSelect = false;
                        }
                    } else if (this.gameState == 6) {
                        if (this.keyFire || this.keySoftSelect) {
                            this.removeCommand(this.cmdNext);
                            this.addCommand(this.cmdSelect);
                            this.addCommand(this.cmdExit);
                            this.removeCommand(this.cmdBack);
                            this.gameState = 0;
                            this.keyFire = false;
                            this.keySoftSelect = false;
                        }
                    } else if (this.gameState == 7) {
                        this.exitGame();
                        this.keyFire = false;
                        this.keySoftSelect = false;
                    } else if (this.gameState == 8 && (this.keyFire || this.keySoftSelect)) {
                        this.removeCommand(this.cmdFire);
                        this.gameState = 0;
                        this.keyFire = false;
                        this.keySoftSelect = false;
                    }
                    // Everything from here to the exit placement runs only while a game is in
                    // progress.
                    if (this.menuState == 1) {
                        // State 1 waits out its count, then hides Fire and Back and shows the
                        // state 2 banner for 24 frames. When that ends, game images give way to
                        // menu images, and the main menu opens at Start game without Continue.
                        if (this.gameState == 1) {
                            if (this.animTick > 0) {
                                --this.animTick;
                            } else {
                                this.removeCommand(this.cmdFire);
                                this.removeCommand(this.cmdBack);
                                this.gameState = 2;
                                this.animTick = 24;
                            }
                        } else if (this.gameState == 2) {
                            if (this.animTick > 0) {
                                --this.animTick;
                            } else {
                                this.releaseGameAssets();
                                this.loadMenuAssets();
                                this.addCommand(this.cmdSelect);
                                this.addCommand(this.cmdBack);
                                this.gameState = 0;
                                this.menuState = 0;
                                this.menuSelection = 1;
                            }
                        }
                        // Both counters stop at 0. messageTimer holds play still while the room
                        // banner shows.
                        if (this.messageTimer > 0) {
                            --this.messageTimer;
                        }
                        if (this.clearTimer > 0) {
                            --this.clearTimer;
                        }
                        // clearTimer starts at 16 and has just been decremented, so this branch
                        // runs 15 ticks after the exit was reached. Before the last room the
                        // player gets 2 life back (capped at 10), the next room is built and
                        // progress is saved. After the last room the ending screen, state 8, takes
                        // over and the record is saved once more.
                        if (this.clearTimer == 1) {
                            if (this.level < this.maxLevel) {
                                this.messageTimer = 16;
                                this.sprites[0].life += 2;
                                if (this.sprites[0].life > 10) {
                                    this.sprites[0].life = 10;
                                }
                                ++this.level;
                                this.aliveMonsters = 0;
                                this.buildLevel();
                                this.sprites[0].x = 432;
                                this.sprites[0].y = 432;
                                this.sprites[0].stage = 6;
                                // syncSaveFields must run before saveScores, because saveScores
                                // writes only the saved snapshot. The level stored here is already
                                // the next room, with the restored life.
                                this.syncSaveFields();
                                this.saveScores();
                            } else {
                                this.gameState = 8;
                                this.releaseGameAssets();
                                this.loadMenuAssets();
                                // The ending screen needs the tile atlas for its framed tile and
                                // text14 for its heading, so these two are loaded on top of the
                                // menu set.
                                try {
                                    if (this.tilesImage == null) {
                                        this.tilesImage = Image.createImage("/tile.png");
                                    }
                                    if (this.text14Image == null) {
                                        this.text14Image = Image.createImage("/text14.png");
                                    }
                                }
                                catch (Exception exception) {
                                    // a missing image is left null
                                }
                                this.removeCommand(this.cmdFire);
                                this.syncSaveFields();
                                this.saveScores();
                            }
                        }
                        // One play tick, run only while playing (state 3) and after the room
                        // banner is gone. playTicks counts these ticks, and animTick wraps from
                        // 255 to 0.
                        if (this.gameState == 3 && this.messageTimer == 0) {
                            ++this.playTicks;
                            ++this.animTick;
                            if (this.animTick == 256) {
                                this.animTick = 0;
                            }
                            // A spawn is tried about every 31 to 40 ticks. When spawnTimer is 0 it
                            // is reloaded with 30 to 39, and one monster may appear if fewer than
                            // maxAlive are alive and the budget is not spent.
                            if (this.spawnTimer > 0) {
                                --this.spawnTimer;
                            } else {
                                this.spawnTimer = 30 + Math.abs(this.rng.nextInt()) % 10;
                                if (this.aliveMonsters < this.maxAlive && this.spawnsLeft > 0) {
                                    int slot;
                                    int free = 1;
                                    // Only the first free slot from 10 to 17 is used; the free
                                    // flag stops the rest. The random spot is drawn again until
                                    // its tile code is 15 or more. The tile index is then scaled
                                    // by 72 (12 pixels of 6 units) to sprite units: column 4 gives
                                    // x 288, which is pixel 48. The monster faces down (2), has a
                                    // random kind, starts with 12 ticks of hit grace and counts as
                                    // alive and as spawned.
                                    for (slot = 10; slot < 18; ++slot) {
                                        if (this.sprites[slot].started || free == 0) continue;
                                        int spawnCol = 1 + Math.abs(this.rng.nextInt()) % (this.cols - 2);
                                        int spawnRow = 1 + Math.abs(this.rng.nextInt()) % (this.rows - 2);
                                        while (this.board.tiles[spawnRow][spawnCol] < 15) {
                                            spawnCol = 1 + Math.abs(this.rng.nextInt()) % (this.cols - 2);
                                            spawnRow = 1 + Math.abs(this.rng.nextInt()) % (this.rows - 2);
                                        }
                                        this.sprites[slot].configure(spawnCol * 6 * 12, spawnRow * 6 * 12, 2, this.monsterKindBase + Math.abs(this.rng.nextInt()) % this.monsterKindCount);
                                        this.spawnParticle(spawnCol * 12 * 6, spawnRow * 12 * 6, 3, 100);
                                        this.sprites[slot].grace = 12;
                                        free = 0;
                                        ++this.aliveMonsters;
                                        --this.spawnsLeft;
                                    }
                                }
                            }
                            // Player input is read only when all of these hold: the 12-tick hit
                            // grace is down below 6, no room-clear is running, and the
                            // fire delay in step is over. Each direction key raises speed by 6, up
                            // to 6 * level, and sets stage to 4 left, 6 right, 8 up or 2 down, the
                            // way the numeric keypad is laid out.
                            if (this.sprites[0].grace < 6 && this.clearTimer == 0 && this.sprites[0].step == 0) {
                                // Directions are checked left, right, up, down, and the first held
                                // one wins, so holding two at once moves along the earlier one.
                                // Each tick adds 6 until 6 * level is reached: with level 2 the
                                // player reaches 12 units, 2 pixels a tick, after two ticks.
                                if (this.keyLeft) {
                                    if (this.sprites[0].speed < 6 * this.sprites[0].level) {
                                        this.sprites[0].speed += 6;
                                    }
                                    this.sprites[0].stage = 4;
                                } else if (this.keyRight) {
                                    if (this.sprites[0].speed < 6 * this.sprites[0].level) {
                                        this.sprites[0].speed += 6;
                                    }
                                    this.sprites[0].stage = 6;
                                } else if (this.keyUp) {
                                    if (this.sprites[0].speed < 6 * this.sprites[0].level) {
                                        this.sprites[0].speed += 6;
                                    }
                                    this.sprites[0].stage = 8;
                                } else if (this.keyDown) {
                                    if (this.sprites[0].speed < 6 * this.sprites[0].level) {
                                        this.sprites[0].speed += 6;
                                    }
                                    this.sprites[0].stage = 2;
                                } else if (this.sprites[0].speed > 0) {
                                    this.sprites[0].speed -= 6;
                                }
                                // A shot needs the fire delay to be over and power 7 to be
                                // inactive. keyFire is cleared as soon as a shot is tried, so a
                                // press that finds all shot slots busy is lost. The shot starts at
                                // the player's position in the player's direction. step 5 and its
                                // countdown below keep the player from firing again until it
                                // reaches 0.
                                if (this.keyFire && this.sprites[0].step == 0 && this.powerType != 7) {
                                    this.keyFire = false;
                                    int free = 1;
                                    for (int slot = 0; slot < 5; ++slot) {
                                        if (this.sprites[slot].started || free == 0) continue;
                                        this.sprites[0].step = 5;
                                        this.sprites[slot].configure(this.sprites[0].x, this.sprites[0].y, this.sprites[0].stage, 2);
                                        // Power 2 shots take 4 off the target's life on
                                        // contact and can be fired every 3 ticks. They show frame
                                        // 92 in every phase, which the shot drawing maps to the
                                        // second effect frame.
                                        if (this.powerType == 2) {
                                            this.sprites[slot].bonus = 4;
                                            this.sprites[0].step = 3;
                                            this.sprites[slot].frames[0] = 92;
                                            this.sprites[slot].frames[1] = 92;
                                            this.sprites[slot].frames[2] = 92;
                                            this.sprites[slot].frames[3] = 92;
                                        }
                                        free = 0;
                                    }
                                }
                            }
                            // This slowdown runs whether or not input was read. With no direction
                            // held, the player loses 12 per tick while input is read and 6 while
                            // it is locked. Speed moves in steps of 6 and stops at 0.
                            if (!this.keyLeft && !this.keyRight && !this.keyUp && !this.keyDown && this.sprites[0].speed > 0) {
                                this.sprites[0].speed -= 6;
                            }
                            // Power countdown. The type is cleared one tick after the timer has
                            // reached 0.
                            if (this.powerTimer > 0) {
                                --this.powerTimer;
                            } else {
                                this.powerType = 0;
                            }
                            // Per-sprite update for every started slot, the player included:
                            // counters, despawn by health, power 3 damage, boss shots, turning,
                            // movement with wall collision, tile hazards, the exit and the
                            // animation phase. Moves are made on nextX and nextY and written back
                            // only at the end.
                            for (int slot = 0; slot < 18; ++slot) {
                                if (!this.sprites[slot].started) continue;
                                if (this.sprites[slot].step > 0) {
                                    --this.sprites[slot].step;
                                }
                                if (this.sprites[slot].delay > 0) {
                                    --this.sprites[slot].delay;
                                }
                                // health is a lifetime. When it has counted down to 1, the sprite
                                // vanishes with effect 3 and goes back into the spawn budget, so
                                // it is spawned again instead of counted as killed.
                                if (this.sprites[slot].health > 0) {
                                    --this.sprites[slot].health;
                                }
                                if (this.sprites[slot].health == 1) {
                                    this.sprites[slot].started = false;
                                    --this.aliveMonsters;
                                    ++this.spawnsLeft;
                                    this.spawnParticle(this.sprites[slot].x, this.sprites[slot].y, 3, 100);
                                }
                                // Power 3 lasts 8 ticks. At 7 each monster gets a type 4 effect
                                // that follows it. At 3 every monster loses 2 life and goes
                                // into 12 ticks of hit grace.
                                if (slot >= 10 && this.powerType == 3 && this.powerTimer == 7) {
                                    this.spawnParticle(0, 0, 4, slot);
                                }
                                if (slot >= 10 && this.powerType == 3 && this.powerTimer == 3) {
                                    this.sprites[slot].life -= 2;
                                    this.sprites[slot].grace = 12;
                                }
                                // A boss whose step and delay are both over fires one enemy shot
                                // from the first free slot 5 to 9, in its own direction. It then
                                // waits 30 to 39 ticks before the next. With all five slots busy
                                // it tries again on the next tick.
                                if (this.sprites[slot].step == 0 && this.sprites[slot].delay == 0 && this.sprites[slot].boss) {
                                    int free = 1;
                                    for (int child = 5; child < 10; ++child) {
                                        if (this.sprites[child].started || free == 0) continue;
                                        this.sprites[slot].step = 3;
                                        this.sprites[slot].burst = 0;
                                        this.sprites[slot].delay = 30 + Math.abs(this.rng.nextInt()) % 10;
                                        this.sprites[child].configure(this.sprites[slot].x, this.sprites[slot].y, this.sprites[slot].stage, 2);
                                        free = 0;
                                    }
                                }
                                // grace counts down the window of hit protection.
                                if (this.sprites[slot].grace > 0) {
                                    --this.sprites[slot].grace;
                                }
                                // burst times the next change of direction. When it is already 0
                                // here it is reloaded with 20 to 39. When it is decremented to 0,
                                // the mode 2 turn below runs in this same tick.
                                if (this.sprites[slot].burst > 0) {
                                    --this.sprites[slot].burst;
                                } else {
                                    this.sprites[slot].burst = 20 + Math.abs(this.rng.nextInt()) % 20;
                                }
                                // Power 1 keeps monsters invisible, which sets their speed to 0
                                // below, so they stop.
                                if (slot >= 10 && this.powerType == 1) {
                                    this.sprites[slot].visible = false;
                                }
                                // Every sprite other than the player moves at a fixed speed of
                                // level * 6 while visible and stands still while not.
                                if (slot > 0) {
                                    if (this.sprites[slot].visible) {
                                        this.sprites[slot].speed = this.sprites[slot].level * 6;
                                    } else {
                                        this.sprites[slot].speed = 0;
                                    }
                                }
                                // Power 6 caps the player's speed at level * 4, so the player
                                // moves slower.
                                if (slot == 0 && this.powerType == 6 && this.sprites[slot].speed > this.sprites[slot].level * 4) {
                                    this.sprites[slot].speed = this.sprites[slot].level * 4;
                                }
                                // Candidate position in sprite units, 6 per pixel. A sprite moves
                                // only along its stage direction, and not past 0 or past (size -
                                // 1) * 72, which is 936 for 14 tiles.
                                int nextX = this.sprites[slot].x;
                                int nextY = this.sprites[slot].y;
                                if (this.sprites[slot].stage == 4 && this.sprites[slot].x > 0) {
                                    nextX = this.sprites[slot].x - this.sprites[slot].speed;
                                }
                                if (this.sprites[slot].stage == 6 && this.sprites[slot].x < (this.cols - 1) * 12 * 6) {
                                    nextX = this.sprites[slot].x + this.sprites[slot].speed;
                                }
                                if (this.sprites[slot].stage == 8 && this.sprites[slot].y > 0) {
                                    nextY = this.sprites[slot].y - this.sprites[slot].speed;
                                }
                                if (this.sprites[slot].stage == 2 && this.sprites[slot].y < (this.rows - 1) * 12 * 6) {
                                    nextY = this.sprites[slot].y + this.sprites[slot].speed;
                                }
                                // Example: y 432 is pixel 72. With a hitTop of 6 the top edge is
                                // pixel 78, tile row 6. With a hitBottom of 17 the bottom edge is
                                // pixel 89, tile row 7.
                                int topRow = (nextY / 6 + this.sprites[slot].hitTop) / 12;
                                int leftCol = (nextX / 6 + this.sprites[slot].hitLeft) / 12;
                                int bottomRow = (nextY / 6 + this.sprites[slot].hitBottom) / 12;
                                // The hit edges are added to the pixel position, and each corner
                                // is turned into a tile index. A tile blocks a sprite when its
                                // code is below that sprite's hitbox value.
                                int rightCol = (nextX / 6 + this.sprites[slot].hitRight) / 12;
                                // step back while any corner of the hitbox lies on a blocking tile
                                while (this.board.tiles[topRow][leftCol] < this.sprites[slot].hitbox || this.board.tiles[bottomRow][leftCol] < this.sprites[slot].hitbox || this.board.tiles[topRow][rightCol] < this.sprites[slot].hitbox || this.board.tiles[bottomRow][rightCol] < this.sprites[slot].hitbox) {
                                    // Slots 1 to 4 hold player shots. A shot that still has
                                    // life turns each code-10 tile under one of its corners
                                    // into 15, redraws that tile into its quadrant image and
                                    // leaves effect 2. Its life then drops to 0, so the
                                    // removal pass below takes the shot out.
                                    if (slot > 0 && slot < 5) {
                                        if (this.board.tiles[topRow][leftCol] == 10 && this.sprites[slot].life > 0) {
                                            this.board.tiles[(nextY / 6 + this.sprites[slot].hitTop) / 12][(nextX / 6 + this.sprites[slot].hitLeft) / 12] = 15;
                                            this.drawTile((nextY / 6 + this.sprites[slot].hitTop) / 12, (nextX / 6 + this.sprites[slot].hitLeft) / 12);
                                            this.spawnParticle((nextX / 6 + this.sprites[slot].hitLeft - 6) * 6, (nextY / 6 + this.sprites[slot].hitTop - 6) * 6, 2, 100);
                                            this.sprites[slot].life = 0;
                                        }
                                        if (this.board.tiles[bottomRow][leftCol] == 10 && this.sprites[slot].life > 0) {
                                            this.board.tiles[(nextY / 6 + this.sprites[slot].hitBottom) / 12][(nextX / 6 + this.sprites[slot].hitLeft) / 12] = 15;
                                            this.drawTile((nextY / 6 + this.sprites[slot].hitBottom) / 12, (nextX / 6 + this.sprites[slot].hitLeft) / 12);
                                            this.spawnParticle((nextX / 6 + this.sprites[slot].hitLeft - 6) * 6, (nextY / 6 + this.sprites[slot].hitBottom) * 6 - 12, 2, 100);
                                            this.sprites[slot].life = 0;
                                        }
                                        if (this.board.tiles[topRow][rightCol] == 10 && this.sprites[slot].life > 0) {
                                            this.board.tiles[(nextY / 6 + this.sprites[slot].hitTop) / 12][(nextX / 6 + this.sprites[slot].hitRight) / 12] = 15;
                                            this.drawTile((nextY / 6 + this.sprites[slot].hitTop) / 12, (nextX / 6 + this.sprites[slot].hitRight) / 12);
                                            this.spawnParticle((nextX / 6 + this.sprites[slot].hitRight) * 6 - 12, (nextY / 6 + this.sprites[slot].hitTop - 6) * 6, 2, 100);
                                            this.sprites[slot].life = 0;
                                        }
                                        if (this.board.tiles[bottomRow][rightCol] == 10 && this.sprites[slot].life > 0) {
                                            this.board.tiles[(nextY / 6 + this.sprites[slot].hitBottom) / 12][(nextX / 6 + this.sprites[slot].hitRight) / 12] = 15;
                                            this.drawTile((nextY / 6 + this.sprites[slot].hitBottom) / 12, (nextX / 6 + this.sprites[slot].hitRight) / 12);
                                            this.spawnParticle((nextX / 6 + this.sprites[slot].hitRight) * 6 - 12, (nextY / 6 + this.sprites[slot].hitBottom) * 6 - 12, 2, 100);
                                            this.sprites[slot].life = 0;
                                        }
                                    }
                                    // Each pass backs the sprite off by one pixel (6 units)
                                    // against its direction and recomputes all four corners.
                                    if (this.sprites[slot].stage == 4) {
                                        nextX += 6;
                                    }
                                    if (this.sprites[slot].stage == 6) {
                                        nextX -= 6;
                                    }
                                    if (this.sprites[slot].stage == 8) {
                                        nextY += 6;
                                    }
                                    if (this.sprites[slot].stage == 2) {
                                        nextY -= 6;
                                    }
                                    // A mode 2 sprite picks a new direction right after bumping
                                    // into a wall, because burst 0 triggers the turn below. A mode
                                    // 1 sprite loses its life and is removed in the pass
                                    // below.
                                    if (this.sprites[slot].mode == 2) {
                                        this.sprites[slot].burst = 0;
                                    }
                                    if (this.sprites[slot].mode == 1) {
                                        this.sprites[slot].life = 0;
                                    }
                                    topRow = (nextY / 6 + this.sprites[slot].hitTop) / 12;
                                    leftCol = (nextX / 6 + this.sprites[slot].hitLeft) / 12;
                                    bottomRow = (nextY / 6 + this.sprites[slot].hitBottom) / 12;
                                    rightCol = (nextX / 6 + this.sprites[slot].hitRight) / 12;
                                }
                                if (this.sprites[slot].mode == 2 && this.sprites[slot].burst == 0) {
                                    // turn is one of 0, 2, 4, 6 or 8. A nonzero turn sets the
                                    // direction and makes the sprite visible, so it moves. An
                                    // armored sprite keeps only the axis (2 or 4 horizontal, 6 or
                                    // 8 vertical) and heads toward the player along it. 0 keeps
                                    // the old direction and hides a live sprite, which
                                    // makes it stop.
                                    int turn = Math.abs(this.rng.nextInt()) % 5 * 2;
                                    if (turn > 0) {
                                        this.sprites[slot].stage = turn;
                                        if (this.sprites[slot].armored) {
                                            if (turn < 5) {
                                                if (this.sprites[0].x > this.sprites[slot].x) {
                                                    this.sprites[slot].stage = 6;
                                                } else {
                                                    this.sprites[slot].stage = 4;
                                                }
                                            } else if (this.sprites[0].y > this.sprites[slot].y) {
                                                this.sprites[slot].stage = 2;
                                            } else {
                                                this.sprites[slot].stage = 8;
                                            }
                                        }
                                        this.sprites[slot].visible = true;
                                    } else if (this.sprites[slot].alive) {
                                        this.sprites[slot].visible = false;
                                    }
                                    // A sprite that set off gets a longer run of 20 to 59 ticks;
                                    // one that stopped waits 20 to 29.
                                    if (turn > 0) {
                                        this.sprites[slot].burst = 20 + Math.abs(this.rng.nextInt()) % 40;
                                    } else {
                                        this.sprites[slot].burst = 20 + Math.abs(this.rng.nextInt()) % 10;
                                    }
                                }
                                // Tile 16 under any corner costs the player 1 life and starts
                                // 12 ticks of hit grace. It has no effect while power 4 is active
                                // or a grace period is still running.
                                if (slot == 0 && this.powerType != 4 && this.sprites[slot].grace == 0 && (this.board.tiles[(nextY / 6 + this.sprites[slot].hitTop) / 12][(nextX / 6 + this.sprites[slot].hitLeft) / 12] == 16 || this.board.tiles[(nextY / 6 + this.sprites[slot].hitBottom) / 12][(nextX / 6 + this.sprites[slot].hitLeft) / 12] == 16 || this.board.tiles[(nextY / 6 + this.sprites[slot].hitTop) / 12][(nextX / 6 + this.sprites[slot].hitRight) / 12] == 16 || this.board.tiles[(nextY / 6 + this.sprites[slot].hitBottom) / 12][(nextX / 6 + this.sprites[slot].hitRight) / 12] == 16)) {
                                    --this.sprites[slot].life;
                                    this.sprites[slot].grace = 12;
                                }
                                // The room is left only when all four corners stand on codes of 20
                                // or more. clearTimer 16 starts the collapse effect, and speed 0
                                // stops the player.
                                if (slot == 0 && this.clearTimer == 0 && this.board.tiles[(nextY / 6 + this.sprites[slot].hitTop) / 12][(nextX / 6 + this.sprites[slot].hitLeft) / 12] >= 20 && this.board.tiles[(nextY / 6 + this.sprites[slot].hitBottom) / 12][(nextX / 6 + this.sprites[slot].hitLeft) / 12] >= 20 && this.board.tiles[(nextY / 6 + this.sprites[slot].hitTop) / 12][(nextX / 6 + this.sprites[slot].hitRight) / 12] >= 20 && this.board.tiles[(nextY / 6 + this.sprites[slot].hitBottom) / 12][(nextX / 6 + this.sprites[slot].hitRight) / 12] >= 20) {
                                    this.clearTimer = 16;
                                    this.sprites[0].speed = 0;
                                    this.spawnParticle(nextX, nextY, 3, 100);
                                }
                                // phase selects the animation set: 0 normal, 1 while step runs
                                // after firing, 2 while grace runs after a hit. When both run, the
                                // hit set wins.
                                this.sprites[slot].phase = 0;
                                if (this.sprites[slot].step > 0) {
                                    this.sprites[slot].phase = 1;
                                }
                                if (this.sprites[slot].grace > 0) {
                                    this.sprites[slot].phase = 2;
                                }
                                // The new position is stored after all tile checks, so the hazard
                                // and exit tests above used the spot where the sprite ends up.
                                this.sprites[slot].x = nextX;
                                this.sprites[slot].y = nextY;
                            }
                            // Pickup collision: the player's hitbox is tested against the middle
                            // of the item's 12 pixel cell, pixels 4 to 11 on both axes, and
                            // touching edges count. A collected item is deactivated before its
                            // effect is applied.
                            for (int pick = 0; pick < 12; ++pick) {
                                if (!this.pickups[pick].active || this.sprites[0].x / 6 + this.sprites[0].hitRight < this.pickups[pick].x / 6 + 4 || this.sprites[0].x / 6 + this.sprites[0].hitLeft > this.pickups[pick].x / 6 + 11 || this.sprites[0].y / 6 + this.sprites[0].hitBottom < this.pickups[pick].y / 6 + 4 || this.sprites[0].y / 6 + this.sprites[0].hitTop > this.pickups[pick].y / 6 + 11) continue;
                                this.pickups[pick].active = false;
                                // Indices 0 to 4 add 100, 200, 300, 500 or 1000 points. Index 5
                                // adds 2 life to the player, capped at 10.
                                if (this.pickups[pick].index == 0) {
                                    GameCanvas.score += 100L;
                                } else if (this.pickups[pick].index == 1) {
                                    GameCanvas.score += 200L;
                                } else if (this.pickups[pick].index == 2) {
                                    GameCanvas.score += 300L;
                                } else if (this.pickups[pick].index == 3) {
                                    GameCanvas.score += 500L;
                                } else if (this.pickups[pick].index == 4) {
                                    GameCanvas.score += 1000L;
                                } else if (this.pickups[pick].index == 5) {
                                    this.sprites[0].life += 2;
                                    if (this.sprites[0].life > 10) {
                                        this.sprites[0].life = 10;
                                    }
                                } else if (this.pickups[pick].index == 6) {
                                    this.powerTimer = 100;
                                    this.powerType = 1;
                                } else if (this.pickups[pick].index == 7) {
                                    this.powerTimer = 200;
                                    this.powerType = 2;
                                } else if (this.pickups[pick].index == 8) {
                                    this.powerTimer = 8;
                                    this.powerType = 3;
                                } else if (this.pickups[pick].index == 9) {
                                    this.powerTimer = 150;
                                    this.powerType = 4;
                                } else if (this.pickups[pick].index == 10) {
                                    this.powerTimer = 100;
                                    this.powerType = 5;
                                }
                            }
                            // Player and shots (slots 0 to 4) are tested against enemy shots and
                            // monsters (slots 5 to 17). Both sides must be started and out of hit
                            // grace (grace 0). Under power 4 the player itself is skipped, so only
                            // its shots collide. On contact each side loses the other's bonus from
                            // its life.
                            for (int attacker = 0; attacker < 5; ++attacker) {
                                for (int target = 5; target < 18; ++target) {
                                    // Overlap test in pixels: each hitbox edge is added to the
                                    // sprite's pixel position, and sprites whose edges only touch
                                    // still count as hitting.
                                    if (!this.sprites[attacker].started || !this.sprites[target].started || this.sprites[attacker].grace != 0 || this.sprites[target].grace != 0 || this.powerType == 4 && attacker <= 0 || this.sprites[attacker].x / 6 + this.sprites[attacker].hitRight < this.sprites[target].x / 6 + this.sprites[target].hitLeft || this.sprites[attacker].x / 6 + this.sprites[attacker].hitLeft > this.sprites[target].x / 6 + this.sprites[target].hitRight || this.sprites[attacker].y / 6 + this.sprites[attacker].hitBottom < this.sprites[target].y / 6 + this.sprites[target].hitTop || this.sprites[attacker].y / 6 + this.sprites[attacker].hitTop > this.sprites[target].y / 6 + this.sprites[target].hitBottom) continue;
                                    this.sprites[attacker].life -= this.sprites[target].bonus;
                                    this.sprites[target].life -= this.sprites[attacker].bonus;
                                    // A player who survives the contact gets 12 ticks of hit
                                    // grace. Touching an immune monster starts power 6, which
                                    // slows the player, and touching a flying one starts power 7,
                                    // which blocks firing. Each lasts 80 ticks and replaces the
                                    // current power.
                                    if (this.sprites[attacker].life > 0 && attacker == 0) {
                                        this.sprites[attacker].grace = 12;
                                        if (this.sprites[target].immune) {
                                            this.powerTimer = 80;
                                            this.powerType = 6;
                                        }
                                        if (this.sprites[target].flying) {
                                            this.powerTimer = 80;
                                            this.powerType = 7;
                                        }
                                    }
                                    // A surviving target gets 6 ticks of grace. One at 0 or below
                                    // is left for the removal pass.
                                    if (this.sprites[target].life <= 0) continue;
                                    this.sprites[target].grace = 6;
                                }
                            }
                            // Removal pass: any started sprite with life at zero or below is
                            // taken out and, when tier is above 0, leaves that effect. Only
                            // slots 10 to 17 add points to the score, lower the alive and remaining
                            // counts, count as a kill and may drop a pickup.
                            for (int slot = 0; slot < 18; ++slot) {
                                if (!this.sprites[slot].started) continue;
                                if (this.sprites[slot].life > 0) continue;
                                this.sprites[slot].started = false;
                                if (this.sprites[slot].tier > 0) {
                                    this.spawnParticle(this.sprites[slot].x, this.sprites[slot].y, this.sprites[slot].tier, 100);
                                }
                                if (slot < 10) continue;
                                GameCanvas.score += this.sprites[slot].points;
                                --this.aliveMonsters;
                                ++this.killCount;
                                --this.remainingEnemies;
                                int free = 1;
                                // Drop roll from 0 to 26. 0 to 9 drops nothing. 10 to 21 drops
                                // item (roll - 10) / 2, which is 0 to 5, points or life. 22 to 26
                                // drops item roll - 16, which is 6 to 10, a power. Roll 15 gives
                                // item 2, worth 300 points; roll 24 gives item 8, power 3. The
                                // item appears where the monster died, in the first free pickup
                                // slot.
                                int roll = Math.abs(this.rng.nextInt()) % 27;
                                if (roll >= 10 && roll < 22) {
                                    for (int pick = 0; pick < 12; ++pick) {
                                        if (this.pickups[pick].active || free == 0) continue;
                                        this.pickups[pick].setPosition(this.sprites[slot].x, this.sprites[slot].y, (roll - 10) / 2);
                                        free = 0;
                                    }
                                }
                                if (roll < 22 || roll >= 27) continue;
                                for (int pick = 0; pick < 12; ++pick) {
                                    if (this.pickups[pick].active || free == 0) continue;
                                    this.pickups[pick].setPosition(this.sprites[slot].x, this.sprites[slot].y, roll - 16);
                                    free = 0;
                                }
                            }
                            // Back during play pauses the game. Back and Fire give way to Select
                            // and Exit, game images give way to menu images, and the paused menu
                            // opens with Continue (selection 0) highlighted. The score is copied
                            // to lastScore for the High Scores screen.
                            if (this.keySoftSelect) {
                                this.removeCommand(this.cmdBack);
                                this.addCommand(this.cmdSelect);
                                this.addCommand(this.cmdExit);
                                this.removeCommand(this.cmdFire);
                                this.releaseGameAssets();
                                this.loadMenuAssets();
                                this.keySoftSelect = false;
                                this.gameState = 0;
                                this.menuState = 2;
                                this.pausedFromGame = true;
                                this.menuSelection = 0;
                                GameCanvas.lastScore = GameCanvas.score;
                            }
                            if (this.bonusTimer != 0) {
                                --this.bonusTimer;
                                if (this.bonusTimer == 1) {
                                    if (this.bonusType == 1) {
                                    }
                                    if (this.bonusType == 2) {
                                    }
                                }
                            }
                        }
                        // When the player's life reaches zero, state 1 runs for 12 ticks,
                        // then state 2 shows its banner for 24, then the main menu returns.
                        if (this.sprites[0].life <= 0 && this.gameState == 3) {
                            this.gameState = 1;
                            this.animTick = 12;
                        }
                        // When the last monster is gone, the exit is placed once, on a random
                        // interior tile whose code is exactly 15. Code 20 is the normal exit and
                        // 21 the one in the last room; both are 20 or more, as the exit test
                        // requires. The changed tile is redrawn into its quadrant image, and
                        // effect 3 marks it.
                        if (this.remainingEnemies == 0 && !this.exitSpawned) {
                            this.exitSpawned = true;
                            int exitCol = 1 + Math.abs(this.rng.nextInt()) % (this.cols - 2);
                            int exitRow = 1 + Math.abs(this.rng.nextInt()) % (this.rows - 2);
                            while (this.board.tiles[exitRow][exitCol] != 15) {
                                exitCol = 1 + Math.abs(this.rng.nextInt()) % (this.cols - 2);
                                exitRow = 1 + Math.abs(this.rng.nextInt()) % (this.rows - 2);
                            }
                            this.board.tiles[exitRow][exitCol] = 20;
                            this.drawTile(exitRow, exitCol);
                            if (this.level == this.maxLevel) {
                                this.board.tiles[exitRow][exitCol] = 21;
                                this.drawTile(exitRow, exitCol);
                            }
                            this.spawnParticle(exitCol * 12 * 6, exitRow * 12 * 6, 3, 100);
                        }
                    }
                    // Effect update, every frame in every state. extent counts down, and the
                    // effect ends once it is 0. An effect whose lifetime is a slot number below
                    // 100 moves to that sprite while the sprite is started, so the power 3 effect
                    // follows its monster.
                    for (int idx = 0; idx < 12; ++idx) {
                        if (!this.particles[idx].active) continue;
                        if (this.particles[idx].extent > 0) {
                            this.particles[idx].extent--;
                        } else {
                            this.particles[idx].active = false;
                        }
                        if (this.particles[idx].lifetime >= 100 || !this.sprites[this.particles[idx].lifetime].started) continue;
                        this.particles[idx].x = this.sprites[this.particles[idx].lifetime].x;
                        this.particles[idx].y = this.sprites[this.particles[idx].lifetime].y;
                    }
                    // Pickups count their limit down and vanish at 0. renderFrame makes them blink
                    // over the last 20 counts.
                    for (int idx = 0; idx < 12; ++idx) {
                        if (!this.pickups[idx].active) continue;
                        if (this.pickups[idx].limit > 0) {
                            --this.pickups[idx].limit;
                            continue;
                        }
                        this.pickups[idx].active = false;
                    }
                    // Set before drawing, so the next frame waits for paint to copy this one.
                    this.paintPending = true;
                    // Camera for the play states: the player's pixel position is subtracted from
                    // the middle of the screen. On a 176 pixel wide screen, a player at x 432
                    // (pixel 72) gives cameraX = (176 - 12) / 2 - 72 = 10. Other states draw at
                    // the origin.
                    if (this.gameState == 1 || this.gameState == 2 || this.gameState == 3) {
                        this.cameraX = (this.screenWidth - 12) / 2 - this.sprites[0].x / 6;
                        this.cameraY = (this.screenHeight - 18) / 2 - this.sprites[0].y / 6 + 2;
                        this.renderFrame(this.cameraX, this.cameraY);
                    } else {
                        this.renderFrame(0, 0);
                    }
                    this.repaint();
                    this.serviceRepaints();
                    // The wait for the next frame starts from what this frame already took, so the
                    // busy-wait covers only the rest of the 120 ms.
                    this.elapsedFrame = System.currentTimeMillis() - this.frameStart;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            this.frameStart = System.currentTimeMillis();
        }
    }

    /**
     * Draws a value of 0 or more, right-aligned: the last digit goes at x, and each earlier digit
     * 6 pixels further left. The strip holds 0 to 9 side by side, 5 pixels each, and the clip
     * shows one of them. digit starts at 100 so the loop runs at least once, and 0 prints a single
     * 0. For 305 at x 100, the 5 goes at 100, the 0 at 94 and the 3 at 88.
     */
    public final void drawSmallNumber(int x, int y, int value, Graphics graphics) {
        int posX2 = x;
        int digit = 100;
        while (value > 0 || digit == 100) {
            digit = value % 10;
            graphics.setClip(posX2, y, 5, 7);
            graphics.drawImage(this.digitsImage, posX2 - digit * 5, y, 0);
            value /= 10;
            posX2 -= 6;
        }
    }

    /**
     * Same as drawSmallNumber, for long values such as the score and times.
     */
    public final void drawLongNumber(int x, int y, long value, Graphics graphics) {
        int posX2 = x;
        int digit = 100;
        while (value > 0L || digit == 100) {
            digit = (int)(value % 10L);
            graphics.setClip(posX2, y, 5, 7);
            graphics.drawImage(this.digitsImage, posX2 - digit * 5, y, 0);
            value /= 10L;
            posX2 -= 6;
        }
    }

    /**
     * Like drawSmallNumber, but uses the large digit strip: cells of 11 by 14 pixels, drawn 11
     * pixels apart.
     */
    public final void drawBigNumber(int x, int y, int value, Graphics graphics) {
        int posX2 = x;
        int digit = 100;
        while (value > 0 || digit == 100) {
            digit = value % 10;
            graphics.setClip(posX2, y, 11, 14);
            graphics.drawImage(this.bigDigitsImage, posX2 - digit * 11, y, 0);
            value /= 10;
            posX2 -= 11;
        }
    }

    /**
     * Draws one cell of an atlas. The clip is set to the target rectangle, and the whole image is
     * drawn shifted so that the cell's top-left corner (srcX, srcY) lands on (x, y). The clip is
     * left set, so callers reset it before drawing anything larger.
     */
    public final void drawSprite(Image image, int x, int y, int srcX, int srcY, int clipW, int clipH, Graphics graphics) {
        graphics.setClip(x, y, clipW, clipH);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
    }

    /**
     * Draws every tile with a code above 0 into the quadrant image that holds it. Quadrants split
     * at row and column 7, and 84 pixels are subtracted on the right and lower sides. Codes 1 to 4
     * use columns 0 to 3 of the atlas's top row, 5 to 9 columns 3 to 7 of it, and 10 to 19 columns
     * 0 to 9 of the second row. Code 20 uses pixel 24 and code 21 pixel 84 of the second row. Code
     * 7 is drawn from pixel 60 of the top row.
     */
    public final void renderBoard() {
        int baseX = 0;
        int baseY = 0;
        int srcX = 0;
        int srcY = 0;
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.cols; ++col) {
                if (this.board.tiles[row][col] <= 0) continue;
                int px = baseX + col * 12;
                int py = baseY + row * 12;
                if (this.board.tiles[row][col] < 5) {
                    srcX = (this.board.tiles[row][col] - 1) * 12;
                    srcY = 0;
                } else if (this.board.tiles[row][col] < 10) {
                    srcX = (this.board.tiles[row][col] - 2) * 12;
                    srcY = 0;
                } else if (this.board.tiles[row][col] < 20) {
                    srcX = (this.board.tiles[row][col] - 10) * 12;
                    srcY = 12;
                } else if (this.board.tiles[row][col] == 20) {
                    srcX = 24;
                    srcY = 12;
                } else if (this.board.tiles[row][col] == 21) {
                    srcX = 84;
                    srcY = 12;
                }
                if (row < 7) {
                    if (col < 7) {
                        this.drawSprite(this.tilesImage, px, py, srcX, srcY, 12, 12, this.quadrantGraphics[0]);
                        continue;
                    }
                    this.drawSprite(this.tilesImage, px - 84, py, srcX, srcY, 12, 12, this.quadrantGraphics[1]);
                    continue;
                }
                if (col < 7) {
                    this.drawSprite(this.tilesImage, px, py - 84, srcX, srcY, 12, 12, this.quadrantGraphics[2]);
                    continue;
                }
                this.drawSprite(this.tilesImage, px - 84, py - 84, srcX, srcY, 12, 12, this.quadrantGraphics[3]);
            }
        }
    }

    /**
     * Redraws one tile into its quadrant image, using the same code-to-cell rules as renderBoard.
     * It is called after a shot breaks a tile or the exit appears. Codes of 0 or below draw
     * nothing.
     */
    public final void drawTile(int row, int col) {
        int baseX = 0;
        int baseY = 0;
        int offX = 0;
        int offY = 0;
        int tileRow = row;
        int tileCol = col;
        if (this.board.tiles[tileRow][tileCol] > 0) {
            int px = baseX + tileCol * 12;
            int py = baseY + tileRow * 12;
            if (this.board.tiles[tileRow][tileCol] < 5) {
                offX = (this.board.tiles[tileRow][tileCol] - 1) * 12;
                offY = 0;
            } else if (this.board.tiles[tileRow][tileCol] < 10) {
                offX = (this.board.tiles[tileRow][tileCol] - 2) * 12;
                offY = 0;
            } else if (this.board.tiles[tileRow][tileCol] < 20) {
                offX = (this.board.tiles[tileRow][tileCol] - 10) * 12;
                offY = 12;
            } else if (this.board.tiles[tileRow][tileCol] == 20) {
                offX = 24;
                offY = 12;
            } else if (this.board.tiles[tileRow][tileCol] == 21) {
                offX = 84;
                offY = 12;
            }
            if (tileRow < 7) {
                if (tileCol < 7) {
                    this.drawSprite(this.tilesImage, px, py, offX, offY, 12, 12, this.quadrantGraphics[0]);
                } else {
                    this.drawSprite(this.tilesImage, px - 84, py, offX, offY, 12, 12, this.quadrantGraphics[1]);
                }
            } else if (tileCol < 7) {
                this.drawSprite(this.tilesImage, px, py - 84, offX, offY, 12, 12, this.quadrantGraphics[2]);
            } else {
                this.drawSprite(this.tilesImage, px - 84, py - 84, offX, offY, 12, 12, this.quadrantGraphics[3]);
            }
        }
    }

    /**
     * Draws the current screen into the back buffer. During play, originX and originY shift the
     * board so the camera follows the player; menus pass 0, 0. The play states draw board,
     * pickups, sprites, effects and HUD in that order, so later layers cover earlier ones. Each
     * other state draws its own panel. An exception is printed, and the frame stays as far as it
     * got.
     */
    private final void renderFrame(int originX, int originY) {
        int baseX = 0;
        int baseY = 0;
        Graphics g = this.backBuffer;
        try {
            if (this.gameState == 1 || this.gameState == 2 || this.gameState == 3) {
                int srcX = 0;
                int srcY = 0;
                // The whole screen is cleared to black first, so any area outside the board stays
                // black.
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                // While the room-clear effect runs, tiles are drawn straight from the atlas around
                // the player instead of from the quadrant images, so rows can be cut short. At
                // clearTimer 1 only black is drawn, and the return skips the HUD.
                if (this.clearTimer != 0) {
                    if (this.clearTimer == 1) {
                        g.setColor(0);
                        g.fillRect(this.sprites[0].x / 6 - 66 + originX, this.sprites[0].y / 6 - 66 + originY, this.screenWidth, this.screenHeight);
                        return;
                    }
                    g.setColor(0);
                    g.fillRect(this.sprites[0].x / 6 - 66 + originX, this.sprites[0].y / 6 - 66 + originY, this.screenWidth, this.screenHeight);
                    g.setColor(0, 16, 16);
                    g.setFont(this.smallFont);
                    // Only tiles near the player are drawn: rows from 5 above to 7 below, and
                    // columns from 5 left to 6 right of the player's tile, clamped to the board.
                    int minRow = this.sprites[0].y / 72 - 5;
                    int minCol = this.sprites[0].x / 72 - 5;
                    int maxRow = minRow + 13;
                    int maxCol = minCol + 12;
                    if (minRow < 0) {
                        minRow = 0;
                    }
                    if (minCol < 0) {
                        minCol = 0;
                    }
                    if (maxRow > this.rows) {
                        maxRow = this.rows;
                    }
                    if (maxCol > this.cols) {
                        maxCol = this.cols;
                    }
                    // rows collapse one after another while the room-clear effect runs
                    for (int row = minRow; row < maxRow; ++row) {
                        for (int col = minCol; col < maxCol; ++col) {
                            if (this.board.tiles[row][col] <= 0) continue;
                            int clipH = 12;
                            int clipOff = 0;
                            // A row starts to shrink once clearTimer falls below 21 minus its
                            // index. Its clip height is (clearTimer - 16 + row) * 3, never below
                            // 0, and it is centred by half that height. Row 5 shows 12, 9, 6, 3
                            // and 0 pixels as clearTimer goes from 15 to 11. Row 10 does the same
                            // from 10 to 6, so upper rows vanish first.
                            if (this.clearTimer < 16 - row + 5 && this.clearTimer > 0) {
                                clipH = (this.clearTimer - 16 + row) * 3;
                                clipOff = clipH / 2;
                            }
                            if (clipH < 0) {
                                clipH = 0;
                                clipOff = 0;
                            }
                            int px = baseX + col * 12;
                            int py = baseY + row * 12 + clipOff;
                            if (this.board.tiles[row][col] < 5) {
                                srcX = (this.board.tiles[row][col] - 1) * 12;
                                srcY = 0;
                            } else if (this.board.tiles[row][col] < 10) {
                                srcX = (this.board.tiles[row][col] - 2) * 12;
                                srcY = 0;
                            } else if (this.board.tiles[row][col] < 20) {
                                srcX = (this.board.tiles[row][col] - 10) * 12;
                                srcY = 12;
                            } else if (this.board.tiles[row][col] == 20) {
                                srcX = 24;
                                srcY = 12;
                            } else if (this.board.tiles[row][col] == 21) {
                                srcX = 84;
                                srcY = 12;
                            }
                            this.drawSprite(this.tilesImage, px + originX, py + originY, srcX, srcY, 12, clipH, g);
                        }
                    }
                } else {
                    // Normal case: the four pre-drawn quadrants are placed 84 pixels apart.
                    g.drawImage(this.quadrantImages[0], originX, originY, 0);
                    g.drawImage(this.quadrantImages[1], originX + 84, originY, 0);
                    g.drawImage(this.quadrantImages[2], originX, originY + 84, 0);
                    g.drawImage(this.quadrantImages[3], originX + 84, originY + 84, 0);
                }
                for (int pick = 0; pick < 12; ++pick) {
                    // Pickups blink: with 20 or fewer counts left they are skipped on odd counts.
                    // They bob up by animTick % 3 pixels. Items off screen are culled by overlaps
                    // against the view rectangle, which starts at minus the origin.
                    if (!this.pickups[pick].active || this.pickups[pick].limit <= 20 && this.pickups[pick].limit % 2 != 0) continue;
                    int px = baseX + this.pickups[pick].x / 6;
                    int py = baseY + this.pickups[pick].y / 6 - this.animTick % 3;
                    if (!this.overlaps(px, py, 12, 12, -originX, -originY, this.screenWidth, this.screenHeight)) continue;
                    int itemX;
                    int itemY;
                    // Items 0 to 5 come from the atlas's top row and 6 to 10 from its second row,
                    // one 12 pixel cell each.
                    if (this.pickups[pick].index > 5) {
                        itemX = (this.pickups[pick].index - 6) * 12;
                        itemY = 12;
                    } else {
                        itemX = this.pickups[pick].index * 12;
                        itemY = 0;
                    }
                    this.drawSprite(this.itemsImage, px + originX, py + originY, itemX, itemY, 12, 12, g);
                }
                // Sprites are drawn by scanning pixel rows from top to bottom and drawing those
                // whose y falls on the row, so lower sprites cover higher ones. Sprites in hit
                // grace show only on even grace values. Sprites whose health is counting down
                // blink in its last 24 ticks. Under power 5, sprites above slot 5 appear only 2
                // ticks in every 7.
                for (int lineY = 0; lineY < this.rows * 12; ++lineY) {
                    for (int slot = 0; slot < 18; ++slot) {
                        if (this.sprites[slot].y / 6 != lineY || !this.sprites[slot].started || this.sprites[slot].grace != 0 && this.sprites[slot].grace % 2 != 0 || this.sprites[slot].health != 0 && this.sprites[slot].health <= 24 && this.sprites[slot].health % 2 != 0 || slot > 5 && this.powerType == 5 && this.powerTimer % 7 >= 2) continue;
                        int px = baseX + this.sprites[slot].x / 6;
                        int py = baseY + this.sprites[slot].y / 6 - 6;
                        if (!this.overlaps(px, py, 12, 18, -originX, -originY, this.screenWidth, this.screenHeight)) continue;
                        int drawX = px + originX;
                        int drawY = py + originY;
                        // Kind 2 sprites use frame numbers. In phase 0 the frame advances by one
                        // every 2 ticks over count frames: with count 3 the offset runs 0, 0, 1,
                        // 1, 2, 2. Frames below 6 belong to the player, whose atlas has one 18
                        // pixel row per direction: up at 0, right at 18, down at 36, left at 54.
                        if (this.sprites[slot].kind == 2) {
                            int frameOffset = 0;
                            if (this.sprites[slot].phase == 0) {
                                frameOffset = this.animTick % (2 * this.sprites[slot].count) / 2;
                            }
                            // phase picks the base frame from frames: 0 for normal, 1 after
                            // firing, 2 after a hit.
                            int frame = this.sprites[slot].frames[this.sprites[slot].phase] + frameOffset;
                            if (frame < 6) {
                                if (this.sprites[slot].stage == 4) {
                                    this.drawSprite(this.playerImage, drawX, drawY, frame * 12, 54, 12, 18, g);
                                } else if (this.sprites[slot].stage == 8) {
                                    this.drawSprite(this.playerImage, drawX, drawY, frame * 12, 0, 12, 18, g);
                                } else if (this.sprites[slot].stage == 6) {
                                    this.drawSprite(this.playerImage, drawX, drawY, frame * 12, 18, 12, 18, g);
                                } else if (this.sprites[slot].stage == 2) {
                                    this.drawSprite(this.playerImage, drawX, drawY, frame * 12, 36, 12, 18, g);
                                }
                                // Under power 4 an item cell is drawn beside the player, switching
                                // side and cell each tick as powerTimer changes parity.
                                if (this.powerType == 4) {
                                    if (this.powerTimer % 2 == 0) {
                                        this.drawSprite(this.itemsImage, baseX + this.sprites[slot].x / 6 - 6 + originX, baseY + this.sprites[slot].y / 6 + originY, 48, 24, 12, 12, g);
                                    } else {
                                        this.drawSprite(this.itemsImage, baseX + this.sprites[slot].x / 6 + 6 + originX, baseY + this.sprites[slot].y / 6 + originY, 60, 24, 12, 12, g);
                                    }
                                }
                            } else if (frame < 44) {
                                if (this.sprites[slot].stage == 4) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 26) * 12, 0, 12, 18, g);
                                } else if (this.sprites[slot].stage == 8) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 26 + 1 * this.sprites[slot].shape) * 12, 0, 12, 18, g);
                                } else if (this.sprites[slot].stage == 6) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 26 + 2 * this.sprites[slot].shape) * 12, 0, 12, 18, g);
                                } else if (this.sprites[slot].stage == 2) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 26 + 3 * this.sprites[slot].shape) * 12, 0, 12, 18, g);
                                }
                            } else if (frame < 54) {
                                if (this.sprites[slot].stage == 4) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 44) * 12, 18, 12, 18, g);
                                } else if (this.sprites[slot].stage == 8) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 44 + 1 * this.sprites[slot].shape) * 12, 18, 12, 18, g);
                                } else if (this.sprites[slot].stage == 6) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 44 + 2 * this.sprites[slot].shape) * 12, 18, 12, 18, g);
                                } else if (this.sprites[slot].stage == 2) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 44 + 3 * this.sprites[slot].shape) * 12, 18, 12, 18, g);
                                }
                            } else if (frame < 68) {
                                if (this.sprites[slot].stage == 4) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 54) * 12, 36, 12, 18, g);
                                } else if (this.sprites[slot].stage == 8) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 54 + 1 * this.sprites[slot].shape) * 12, 36, 12, 18, g);
                                } else if (this.sprites[slot].stage == 6) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 54 + 2 * this.sprites[slot].shape) * 12, 36, 12, 18, g);
                                } else if (this.sprites[slot].stage == 2) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 54 + 3 * this.sprites[slot].shape) * 12, 36, 12, 18, g);
                                }
                            } else if (frame < 76) {
                                if (this.sprites[slot].stage == 4) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 60) * 12, 18, 12, 18, g);
                                } else if (this.sprites[slot].stage == 8) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 60 + 1 * this.sprites[slot].shape) * 12, 18, 12, 18, g);
                                } else if (this.sprites[slot].stage == 6) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 60 + 2 * this.sprites[slot].shape) * 12, 18, 12, 18, g);
                                } else if (this.sprites[slot].stage == 2) {
                                    this.drawSprite(this.monsterImage, drawX, drawY, (frame - 60 + 3 * this.sprites[slot].shape) * 12, 18, 12, 18, g);
                                }
                            } else if (this.sprites[slot].stage == 4) {
                                this.drawSprite(this.monsterImage, drawX, drawY, (frame - 76) * 12, 54, 12, 18, g);
                            } else if (this.sprites[slot].stage == 8) {
                                this.drawSprite(this.monsterImage, drawX, drawY, (frame - 76 + 1 * this.sprites[slot].shape) * 12, 54, 12, 18, g);
                            } else if (this.sprites[slot].stage == 6) {
                                this.drawSprite(this.monsterImage, drawX, drawY, (frame - 76 + 2 * this.sprites[slot].shape) * 12, 54, 12, 18, g);
                            } else if (this.sprites[slot].stage == 2) {
                                this.drawSprite(this.monsterImage, drawX, drawY, (frame - 76 + 3 * this.sprites[slot].shape) * 12, 54, 12, 18, g);
                            }
                        }
                        // Kind 1 sprites are drawn as a 12 by 12 effect cell, 6 pixels lower than
                        // an 18 pixel sprite would be. They use the first cell when the phase's
                        // frame number is 24 and the second otherwise.
                        if (this.sprites[slot].kind == 1) {
                            int frame = this.sprites[slot].frames[this.sprites[slot].phase] == 24 ? 0 : 1;
                            this.drawSprite(this.effectsImage, drawX, drawY + 6, frame * 12, 0, 12, 12, g);
                        }
                    }
                }
                // Effects are drawn last on the board. radius picks the atlas row: below 4 row 0,
                // 4 to 8 row 24, 9 to 15 row 12, and 16 and up row 36. radius minus extent picks
                // the column, so the cell moves one column right each tick as extent counts down.
                for (int idx = 0; idx < 12; ++idx) {
                    if (!this.particles[idx].active) continue;
                    int px = baseX + this.particles[idx].x / 6;
                    int py = baseY + this.particles[idx].y / 6;
                    if (!this.overlaps(px, py, 12, 12, -originX, -originY, this.screenWidth, this.screenHeight)) continue;
                    if (this.particles[idx].radius < 4) {
                        srcX = (this.particles[idx].radius - this.particles[idx].extent + 1) * 12;
                        srcY = 0;
                    } else if (this.particles[idx].radius < 9) {
                        srcX = (this.particles[idx].radius - this.particles[idx].extent - 4) * 12;
                        srcY = 24;
                    } else if (this.particles[idx].radius < 16) {
                        srcX = (this.particles[idx].radius - this.particles[idx].extent - 9) * 12;
                        srcY = 12;
                    } else {
                        srcX = (this.particles[idx].radius - this.particles[idx].extent - 17) * 12;
                        srcY = 36;
                    }
                    this.drawSprite(this.effectsImage, px + originX, py + originY, srcX, srcY, 12, 12, g);
                }
                // HUD: the footer image fills the bottom 9 pixels. The room number goes at x 32,
                // the count of monsters still to kill at x 70, and the score right-aligned 8
                // pixels from the right edge.
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.footerImage, 0, this.screenHeight - 9, 0);
                // Power icon and name in the top-left. The icon blinks over the last 8 ticks. The
                // name is a 7 pixel row of smallTextImage, chosen by shifting the image up 7
                // pixels per type.
                if (this.powerType > 0) {
                    if (this.powerTimer > 8 || this.powerTimer % 2 == 0) {
                        if (this.powerType < 6) {
                            this.drawSprite(this.itemsImage, 4, 4, (this.powerType - 1) * 12, 12, 12, 12, g);
                        } else {
                            this.drawSprite(this.itemsImage, 4, 4, (this.powerType - 6) * 12, 24, 12, 12, g);
                        }
                    }
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    if (this.powerType < 8) {
                        g.setClip(18, 4, 43, 7);
                        g.drawImage(this.smallTextImage, 18, 4 + (this.powerType - 1) * -7, 0);
                    }
                }
                this.drawSmallNumber(32, this.screenHeight - 8, this.level, g);
                this.drawSmallNumber(70, this.screenHeight - 8, this.remainingEnemies, g);
                this.drawLongNumber(this.screenWidth - 8, this.screenHeight - 8, GameCanvas.score, g);
                int heart;
                // Life shows as hearts: one full heart per 2 points and a half heart for an
                // odd remainder. 7 gives three full hearts and one half.
                for (heart = 0; heart < this.sprites[0].life / 2; ++heart) {
                    this.drawSprite(this.itemsImage, this.screenWidth - 44 + heart * 8, 4, 24, 24, 12, 12, g);
                }
                if (this.sprites[0].life % 2 == 1) {
                    this.drawSprite(this.itemsImage, this.screenWidth - 44 + heart * 8, 4, 36, 24, 12, 12, g);
                }
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Room banner: one row of text14Image followed by the room number, blinking once 8
                // or fewer ticks remain. Every key flag is cleared while it shows, so presses made
                // then are dropped.
                if (this.messageTimer > 0) {
                    if (this.messageTimer % 2 == 0 || this.messageTimer > 8) {
                        g.setClip(24, 32, 90, 14);
                        g.drawImage(this.text14Image, 24, 18, 0);
                        this.drawBigNumber(92, 32, this.level, g);
                    }
                    this.keyDown = false;
                    this.keyUp = false;
                    this.keyRight = false;
                    this.keyLeft = false;
                    this.keySoftSelect = false;
                    this.keyFire = false;
                } else if (this.gameState == 2) {
                    g.setClip(19, 32, 90, 14);
                    g.drawImage(this.text14Image, 19, 32, 0);
                }
            } else if (this.gameState == 0) {
                if (this.introShown) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.splashImage, this.screenWidth / 2, this.screenHeight / 2, 1 | 2);
                } else if (this.loading) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.splashImage, this.screenWidth, 0, 16 | 8);
                    g.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight - 4, 32 | 1);
                } else {
                    // Rows start at y 64 and step by 12, anchored at their bottom centre. On the
                    // paused menu Continue takes the first row, and the highlight bar sits at 52 +
                    // 12 * selection. On the main menu the bar uses selection - 1, since there is
                    // no Continue row. Selection 2 on the main menu puts the bar at y 64, just
                    // above the bottom of High Scores at 76.
                    g.setFont(this.smallFont);
                    int rowY = 64;
                    int centerX = this.screenWidth / 2;
                    if (this.menuState == 2) {
                        this.drawPanel(8, 50, this.screenWidth - 16, 62, g);
                        this.fillBar(10, 52 + 12 * this.menuSelection, this.screenWidth - 18, 11, g, this.colorHighlight);
                        if (this.menuSelection == 0) {
                            g.setColor(15861255);
                        } else {
                            g.setColor(this.colorBright);
                        }
                        g.drawString("Continue", centerX, rowY, 33);
                        rowY += 12;
                    } else {
                        this.drawPanel(8, 50, this.screenWidth - 16, 50, g);
                        if (this.menuSelection > 0) {
                            this.fillBar(10, 52 + 12 * (this.menuSelection - 1), this.screenWidth - 18, 11, g, this.colorHighlight);
                        }
                    }
                    if (this.menuSelection == 1) {
                        g.setColor(15861255);
                    } else {
                        g.setColor(this.colorBright);
                    }
                    g.drawString("Start game", centerX, rowY, 33);
                    rowY += 12;
                    if (this.menuSelection == 2) {
                        g.setColor(15861255);
                    } else {
                        g.setColor(this.colorBright);
                    }
                    g.drawString("High Scores", centerX, rowY, 33);
                    rowY += 12;
                    if (this.menuSelection == 3) {
                        g.setColor(15861255);
                    } else {
                        g.setColor(this.colorBright);
                    }
                    g.drawString("Instruction", centerX, rowY, 33);
                    rowY += 12;
                    if (this.menuSelection == 4) {
                        g.setColor(15861255);
                    } else {
                        g.setColor(this.colorBright);
                    }
                    g.drawString("About", centerX, rowY, 33);
                    rowY += 12;
                }
            } else if (this.gameState == 4) {
                this.drawPanel(8, 68, this.screenWidth - 16, 50, g);
                this.fillBar(8, 54, this.screenWidth - 16, 11, g, this.colorDim);
                g.setColor(this.colorBright);
                int rowY = 62;
                g.setFont(this.titleFont);
                g.drawString("High Scores", this.screenWidth / 2, rowY + 4, 33);
                rowY += 20;
                g.setFont(this.smallFont);
                g.drawString("Top Score", this.screenWidth / 2, rowY, 33);
                this.drawLongNumber(80, rowY + 2, GameCanvas.highScore, g);
                rowY += 12;
                rowY += 12;
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.drawString("Your Score", this.screenWidth / 2, rowY, 33);
                this.drawLongNumber(80, rowY + 2, GameCanvas.lastScore, g);
            } else if (this.gameState == 5) {
                this.drawPanel(8, 68, this.screenWidth - 16, 62, g);
                this.fillBar(8, 54, this.screenWidth - 16, 11, g, this.colorDim);
                int rowY = 62;
                g.setFont(this.titleFont);
                g.setColor(this.colorBright);
                g.drawString("Instruction", this.screenWidth / 2, rowY + 4, 33);
                rowY += 20;
                for (int line = 0; line < 5; ++line) {
                    g.drawString(this.helpLines[line + this.scrollOffset], this.screenWidth / 2, rowY, 33);
                    rowY += 12;
                }
            } else if (this.gameState == 6) {
                this.drawPanel(8, 68, this.screenWidth - 16, 50, g);
                this.fillBar(8, 54, this.screenWidth - 16, 11, g, this.colorDim);
                g.setColor(this.colorBright);
                g.setFont(this.titleFont);
                int rowY = 62;
                g.drawString("About", this.screenWidth / 2, rowY + 4, 33);
                rowY += 20;
                g.setFont(this.smallFont);
                g.drawString("The Sorcerer's", this.screenWidth / 2, rowY, 33);
                rowY += 12;
                g.drawString("Tomb", this.screenWidth / 2, rowY, 33);
                rowY += 12;
                g.drawString("Version 1.0", this.screenWidth / 2, rowY, 33);
                rowY += 12;
                g.drawString("Quillfen Games", this.screenWidth / 2, rowY, 33);
                rowY += 12;
            } else if (this.gameState == 8) {
                this.releaseGameAssets();
                this.loadMenuAssets();
                try {
                    if (this.tilesImage == null) {
                        this.tilesImage = Image.createImage("/tile.png");
                    }
                    if (this.text14Image == null) {
                        this.text14Image = Image.createImage("/text14.png");
                    }
                }
                catch (Exception exception) {
                    // a missing image is left null
                }
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(this.colorBright);
                g.setFont(this.smallFont);
                this.drawPanel(8, 23, this.screenWidth - 16, 93, g);
                g.setColor(this.colorBright);
                int rowY = 38;
                g.setFont(this.bigFont);
                String levelText = "Level-";
                if (this.difficulty == 0) {
                    levelText = levelText + "Easy";
                } else if (this.difficulty == 1) {
                    levelText = levelText + "Medium";
                } else if (this.difficulty == 2) {
                    levelText = levelText + "Hard";
                }
                g.drawString(levelText, this.screenWidth / 2, rowY, 33);
                rowY += 16;
                g.drawString("Time", 16, rowY, 32 | 4);
                // Time from playTicks times 8, split as / 6000, / 100 % 60 and % 100, in three
                // fields 12 pixels apart. For 1000 ticks, 8000 gives 1, 20 and 0.
                this.drawLongNumber(this.screenWidth - 16 - 24, rowY - 10, this.playTicks * 8L / 6000L, g);
                this.drawLongNumber(this.screenWidth - 16 - 12, rowY - 10, this.playTicks * 8L / 100L % 60L, g);
                this.drawLongNumber(this.screenWidth - 16, rowY - 10, this.playTicks * 8L % 100L, g);
                rowY += 12;
                g.setClip(0, 0, 176, 208);
                g.drawString("Score", 16, rowY, 32 | 4);
                this.drawLongNumber(this.screenWidth - 16, rowY - 10, GameCanvas.score, g);
                rowY += 8;
                g.setClip(0, 0, 176, 208);
                for (int line = 0; line < this.endingLines.length; ++line) {
                    g.drawString(this.endingLines[line], this.screenWidth / 2, rowY, 1 | 16);
                    rowY += 12;
                }
                g.setClip(0, 0, 176, 208);
                // A tile cell framed by a 14 pixel square. The atlas is drawn at 12, 88 under a 12
                // by 12 clip at 96, 100, which shows the cell at pixel 84 of row 12, the same cell
                // as tile code 21.
                g.setColor(16488992);
                g.fillRect(95, 99, 14, 14);
                g.setClip(96, 100, 12, 12);
                g.drawImage(this.tilesImage, 12, 88, 0);
            } else if (this.gameState == 9) {
                this.drawPanel(8, 68, this.screenWidth - 16, 38, g);
                g.setColor(this.colorPanel);
                g.fillRect(8, 120, this.screenWidth - 16, 14);
                g.setColor(this.colorBright);
                g.drawRect(8, 120, this.screenWidth - 16, 14);
                this.fillBar(8, 54, this.screenWidth - 16, 11, g, this.colorDim);
                this.fillBar(8, 108, this.screenWidth - 16, 11, g, this.colorDim);
                int rowY = 62;
                g.setFont(this.titleFont);
                g.setColor(this.colorBright);
                g.drawString("New Game", this.screenWidth / 2, rowY + 4, 33);
                rowY += 20;
                g.setFont(this.smallFont);
                if (this.difficulty == 0) {
                    this.fillBar(10, 70, this.screenWidth - 18, 11, g, this.colorHighlight);
                    g.setColor(16711680);
                } else {
                    g.setColor(this.colorBright);
                }
                g.drawString("Easy", this.screenWidth / 2, rowY, 33);
                rowY += 12;
                if (this.difficulty == 1) {
                    this.fillBar(10, 82, this.screenWidth - 18, 11, g, this.colorHighlight);
                    g.setColor(16711680);
                } else {
                    g.setColor(this.colorBright);
                }
                g.drawString("Normal", this.screenWidth / 2, rowY, 33);
                rowY += 12;
                if (this.difficulty == 2) {
                    this.fillBar(10, 94, this.screenWidth - 18, 11, g, this.colorHighlight);
                    g.setColor(16711680);
                } else {
                    g.setColor(this.colorBright);
                }
                g.drawString("Hard", this.screenWidth / 2, rowY, 33);
                rowY += 14;
                g.setFont(this.titleFont);
                g.setColor(this.colorBright);
                g.drawString("Load Game", this.screenWidth / 2, rowY, 33);
                rowY += 14;
                g.setFont(this.smallFont);
                if (this.difficulty == 3) {
                    this.fillBar(9, 122, this.screenWidth - 18, 11, g, this.colorHighlight);
                    g.setColor(16711680);
                } else {
                    g.setColor(this.colorBright);
                }
                // Saved difficulty 0 to 2 picks the label; any other value shows no row.
                if (this.savedDifficulty == 0) {
                    g.drawString("Room:" + this.savedLevel + " Easy", this.screenWidth / 2, rowY, 33);
                }
                if (this.savedDifficulty == 1) {
                    g.drawString("Room:" + this.savedLevel + " Normal", this.screenWidth / 2, rowY, 33);
                }
                if (this.savedDifficulty == 2) {
                    g.drawString("Room:" + this.savedLevel + " Hard", this.screenWidth / 2, rowY, 33);
                }
            } else if (this.gameState == 99) {
                this.drawPanel(8, 68, this.screenWidth - 16, 14, g);
                int rowY = 62;
                rowY += 20;
                g.setFont(this.smallFont);
                g.setColor(this.colorBright);
                g.drawString("Loading....", this.screenWidth / 2, rowY, 33);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * paint only copies the frame buffer. Clearing paintPending lets the loop draw the next frame.
     */
    public final void paint(Graphics graphics) {
        // While loading, a white 120 by 160 area at the top-left is filled before the frame is
        // copied over the whole screen.
        if (this.gameState == 99) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 120, 160);
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.frameBuffer, 0, 0, 0);
        this.paintPending = false;
    }

    /**
     * Background for the menu-type screens. It clears the whole screen, so it must be the first
     * thing those screens draw. The heading is the logo, or on the ending screen a 14 pixel row of
     * text14Image. The panel rectangle gets a fill and a 1 pixel border, and the clip is left
     * covering the whole screen.
     */
    private final void drawPanel(int x, int y, int w, int h, Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(9389942);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.panelBackground, 0, 0, 0);
        if (this.gameState == 8) {
            graphics.setClip(0, 5, this.screenWidth, 14);
            graphics.drawImage(this.text14Image, this.screenWidth / 2, -23, 1 | 16);
        } else {
            graphics.drawImage(this.logoImage, this.screenWidth / 2, 4, 1 | 16);
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(this.colorPanel);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(this.colorBright);
        graphics.drawRect(x, y, w, h);
    }

    private final void fillBar(int x, int y, int w, int h, Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * True when two rectangles share at least one pixel; touching edges do not count. renderFrame
     * passes the view as the second rectangle, placed at minus the camera offset: with originX 10,
     * the view starts at board pixel -10.
     */
    private final boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax + aw > bx && ax < bx + bw && ay + ah > by && ay < by + bh) {
            return true;
        }
        return false;
    }

    /**
     * Maps commands by type, not by object. BACK (2) and EXIT (7) set keySoftSelect, and OK (4)
     * sets keyFire, so Select on the menus and Fire in play both act like the fire key. The
     * empty-label command is of type HELP (5) and sets nothing.
     */
    public final void commandAction(Command command, Displayable displayable) {
        switch (command.getCommandType()) {
            case 2: 
            case 7: {
                this.keySoftSelect = true;
                return;
            }
            case 4: {
                this.keyFire = true;
                return;
            }
        }
    }

    /**
     * Runs once, from the constructor. It reads the first record of the store into a 128-byte
     * buffer; the 40-byte record fits. With a matching version, the high score and saved progress
     * go into the live fields, and syncSaveFields copies them to the snapshot that loadSavedGame
     * and the difficulty screen use. With another version nothing is read, and the current values
     * are copied. Any failure is printed, and the fields not yet read keep their values.
     */
    private void loadScores() {
        byte[] buffer = new byte[128];
        ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
        DataInputStream stream1 = new DataInputStream(stream);
        try {
            // The store is created if it is missing, so a first run takes the default branch.
            this.scoreStore = RecordStore.openRecordStore(GameCanvas.SCORE_STORE_NAME, true);
            RecordEnumeration enumeration = this.scoreStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                this.scoreStore.getRecord(recordId, buffer, 0);
                // Rewinds the stream to the start of the buffer that getRecord has just filled.
                stream1.reset();
                if (stream1.readInt() == GameCanvas.SAVE_VERSION) {
                    GameCanvas.highScore = stream1.readLong();
                    this.level = stream1.readInt();
                    this.sprites[0].life = stream1.readInt();
                    GameCanvas.score = stream1.readLong();
                    this.difficulty = stream1.readInt();
                    this.playTicks = stream1.readLong();
                }
                this.syncSaveFields();
            } else {
                // With no record yet, the defaults are: high score 3000, room 1, life 10 (five
                // hearts), score 0, Easy. They are written at once so the store exists from then
                // on.
                GameCanvas.highScore = 3000L;
                this.level = 1;
                this.playTicks = 0L;
                this.difficulty = 0;
                this.sprites[0].life = 10;
                GameCanvas.score = 0L;
                this.syncSaveFields();
                this.saveScores();
            }
            this.scoreStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises the high score if this run beat it. It then replaces the whole store with one fresh
     * record holding the high score and the saved snapshot, so loadScores finds that record first.
     * Deleting fails when there is no store yet, and that failure is ignored. The live progress
     * fields are not read here.
     */
    public final void saveScores() {
        if (GameCanvas.score > GameCanvas.highScore) {
            GameCanvas.highScore = GameCanvas.score;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1 = new DataOutputStream(stream);
        try {
            RecordStore.deleteRecordStore(GameCanvas.SCORE_STORE_NAME);
        }
        catch (Exception exception) {
            // the store may not exist yet
        }
        try {
            RecordStore store = RecordStore.openRecordStore(GameCanvas.SCORE_STORE_NAME, true);
            // Record layout, 40 bytes: int version 2, long high score, int level, int lives, long
            // score, int difficulty, long play ticks. loadScores reads the record into a 128-byte
            // buffer in this same order.
            stream1.writeInt(GameCanvas.SAVE_VERSION);
            stream1.writeLong(GameCanvas.highScore);
            stream1.writeInt(this.savedLevel);
            stream1.writeInt(this.savedLives);
            stream1.writeLong(this.savedScore);
            stream1.writeInt(this.savedDifficulty);
            stream1.writeLong(this.savedPlayTime);
            stream1.flush();
            byte[] buffer = stream.toByteArray();
            store.addRecord(buffer, 0, buffer.length);
            store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies room, player life, score, difficulty and play ticks into the saved fields that
     * saveScores writes and loadSavedGame reads.
     */
    private final void syncSaveFields() {
        this.savedLevel = this.level;
        this.savedLives = this.sprites[0].life;
        this.savedScore = GameCanvas.score;
        this.savedDifficulty = this.difficulty;
        this.savedPlayTime = this.playTicks;
    }
}
