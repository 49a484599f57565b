/**
 * Holds one monster's position, four sprite frames, hit offsets, and a set of stats and flags, all
 * as package-private fields with no accessors. The constructor gives neutral defaults with started
 * false. configure stamps a type onto the instance: it resets the flags, runs one branch of a long
 * if chain keyed on type, then scales count by three quarters and stores stage. configure
 * overwrites fields instead of creating a new object, so an instance reused across types carries
 * over any field the chosen branch leaves untouched.
 */
class Monster {
    int x;
    int y;
    int stage;
    int pathIndex;
    int count;
    int tier;
    int level;
    int mode;
    int step;
    int delay;
    int grace;
    /**
     * Four frame values. configure writes into this same array rather than allocating a new one,
     * so a reference held elsewhere sees the new values. Most types repeat one value four times;
     * only types 1, 9, 18 and 19 mix values.
     */
    int[] frames;
    int phase;
    /**
     * hitTop, hitLeft, hitBottom and hitRight are set together by every known type. For example,
     * type 1 gives 1, 3, 11 and 10.
     */
    int hitTop;
    int hitLeft;
    /**
     * configure never assigns speed, so it keeps the constructor's 0 unless it is changed
     * elsewhere.
     */
    int speed;
    int hitBottom;
    int hitRight;
    /**
     * Set by every known type, mostly to 0 or 1. Type 1 alone uses 6, type 9 alone uses 2 and type
     * 19 alone uses 3.
     */
    int shape;
    /**
     * Stays false after construction; the first configure call sets it true.
     */
    boolean started;
    boolean visible;
    /**
     * configure clears boss, armored, immune and flying before each branch, so only the chosen
     * type can raise them. boss is raised for types 9, 17, 19 and 20, immune only for 15, and
     * flying only for 16.
     */
    boolean boss;
    boolean alive;
    /**
     * Raised by types 11, 12 and 14 through 20. Type 13 lies between them but stays unarmored.
     */
    boolean armored;
    boolean immune;
    boolean flying;
    int bonus;
    int life;
    int burst;
    int health;
    int points;
    int kind;
    /**
     * Starts at 15 and is reset to 15 on every configure call. Types 2, 3, 10, 18 and 20 lower it
     * to 13.
     */
    int hitbox;
    public Monster() {
        // Allocated once here with exactly four slots, matching the four frame writes in every
        // configure branch.
        this.frames = new int[4];
        this.x = 0;
        this.y = 0;
        this.stage = 0;
        this.pathIndex = 0;
        this.count = 0;
        this.tier = 0;
        this.level = 0;
        this.mode = 0;
        this.step = 0;
        this.delay = 0;
        this.grace = 0;
        this.phase = 0;
        this.health = 0;
        this.life = 0;
        this.shape = 0;
        this.hitTop = 0;
        this.hitLeft = 0;
        this.speed = 0;
        this.hitBottom = 0;
        this.hitRight = 0;
        this.bonus = 0;
        this.burst = 0;
        this.points = 0;
        this.kind = 0;
        this.hitbox = 15;
        this.started = false;
        // A fresh instance is visible and alive but not yet configured, with every numeric field 0
        // except hitbox.
        this.visible = true;
        this.boss = false;
        this.alive = true;
        this.armored = false;
        this.immune = false;
        this.flying = false;
    }

    /**
     * Prepares this instance for a given type. Flags and hitbox are reset first, but each branch
     * sets only its own list of stats. Types 1, 2 and 3 leave health and points from any earlier
     * configure, and types 2 and 3 also leave tier. PathIndex, step, delay, grace and phase are
     * never reset here. An unknown type sets no stats at all and leaves level equal to type.
     */
    public final void configure(int x, int y, int stage, int type) {
        // These flags are reset before the type is read, so a reused instance drops a previous
        // type's boss, armored, immune or flying state.
        this.started = true;
        this.visible = true;
        this.boss = false;
        this.alive = true;
        this.armored = false;
        this.immune = false;
        this.flying = false;
        this.x = x;
        this.y = y;
        // The chain below tests level, which now equals type. Most branches then overwrite level
        // with 1, but type 2 never does. Afterwards level is 1 for types 1 and 3 to 20, and 2 for
        // type 2.
        this.level = type;
        this.hitbox = 15;
        if (this.level == 1) {
            // Type 1 is the only type with mode 0. It sets life 10, tier 4 and count 4, which the
            // final scaling turns into 3.
            this.frames[0] = 0;
            this.frames[1] = 4;
            this.frames[2] = 5;
            this.frames[3] = 5;
            this.shape = 6;
            this.hitTop = 1;
            this.hitRight = 10;
            this.hitLeft = 3;
            this.hitBottom = 11;
            this.tier = 4;
            this.count = 4;
            this.mode = 0;
            this.bonus = 0;
            this.life = 10;
            this.level = 1;
            this.kind = 2;
        } else if (this.level == 2) {
            // Types 2 and 3 are the only ones with mode 1 and kind 1. They differ in frame, hit
            // offsets, count, bonus, and in whether level is reset.
            this.frames[0] = 24;
            this.frames[1] = 24;
            this.frames[2] = 24;
            this.frames[3] = 24;
            this.shape = 1;
            this.hitTop = 3;
            this.hitRight = 7;
            this.hitLeft = 3;
            this.hitBottom = 7;
            this.count = 10;
            this.mode = 1;
            this.bonus = 2;
            this.life = 1;
            this.kind = 1;
            this.hitbox = 13;
        } else if (this.level == 3) {
            this.frames[0] = 25;
            this.frames[1] = 25;
            this.frames[2] = 25;
            this.frames[3] = 25;
            this.shape = 1;
            this.hitTop = 2;
            this.hitRight = 8;
            this.hitLeft = 2;
            this.hitBottom = 8;
            this.count = 7;
            this.mode = 1;
            this.bonus = 1;
            this.life = 1;
            this.level = 1;
            this.kind = 1;
            this.hitbox = 13;
        } else if (this.level == 4) {
            // Types 4, 5 and 6 share tier, shape, hit offsets and health 300. They differ in
            // frame, count, bonus, life and points.
            this.frames[0] = 26;
            this.frames[1] = 26;
            this.frames[2] = 26;
            this.frames[3] = 26;
            this.tier = 2;
            this.shape = 0;
            this.hitTop = 2;
            this.hitRight = 9;
            this.hitLeft = 3;
            this.hitBottom = 11;
            this.count = 2;
            this.mode = 2;
            this.bonus = 1;
            this.life = 2;
            this.level = 1;
            this.health = 300;
            this.points = 200;
            this.kind = 2;
        } else if (this.level == 5) {
            this.frames[0] = 28;
            this.frames[1] = 28;
            this.frames[2] = 28;
            this.frames[3] = 28;
            this.tier = 2;
            this.shape = 0;
            this.hitTop = 2;
            this.hitRight = 9;
            this.hitLeft = 3;
            this.hitBottom = 11;
            this.count = 2;
            this.mode = 2;
            this.bonus = 1;
            this.life = 4;
            this.level = 1;
            this.health = 300;
            this.points = 250;
            this.kind = 2;
        } else if (this.level == 6) {
            this.frames[0] = 30;
            this.frames[1] = 30;
            this.frames[2] = 30;
            this.frames[3] = 30;
            this.tier = 2;
            this.shape = 0;
            this.hitTop = 2;
            this.hitRight = 9;
            this.hitLeft = 3;
            this.hitBottom = 11;
            this.count = 3;
            this.mode = 2;
            this.bonus = 2;
            this.life = 4;
            this.level = 1;
            this.health = 300;
            this.points = 500;
            this.kind = 2;
        } else if (this.level == 7) {
            // Types 7 and 8 match in every field, frame 32 included, except life (6 versus 8) and
            // points (750 versus 800).
            this.frames[0] = 32;
            this.frames[1] = 32;
            this.frames[2] = 32;
            this.frames[3] = 32;
            this.tier = 1;
            this.shape = 1;
            this.hitTop = 0;
            this.hitRight = 10;
            this.hitLeft = 2;
            this.hitBottom = 11;
            this.count = 2;
            this.mode = 2;
            this.bonus = 1;
            this.life = 6;
            this.level = 1;
            this.health = 300;
            this.points = 750;
            this.kind = 2;
        } else if (this.level == 8) {
            this.frames[0] = 32;
            this.frames[1] = 32;
            this.frames[2] = 32;
            this.frames[3] = 32;
            this.tier = 1;
            this.shape = 1;
            this.hitTop = 0;
            this.hitRight = 10;
            this.hitLeft = 2;
            this.hitBottom = 11;
            this.count = 2;
            this.mode = 2;
            this.bonus = 1;
            this.life = 8;
            this.level = 1;
            this.health = 300;
            this.points = 800;
            this.kind = 2;
        } else if (this.level == 9) {
            // Type 9 is the only type whose count is 0, and the scaling keeps it at 0. Its second
            // frame differs from the other three.
            this.frames[0] = 36;
            this.frames[1] = 37;
            this.frames[2] = 36;
            this.frames[3] = 36;
            this.tier = 1;
            this.shape = 2;
            this.hitTop = 0;
            this.hitRight = 11;
            this.hitLeft = 1;
            this.hitBottom = 11;
            this.count = 0;
            this.mode = 2;
            this.bonus = 1;
            this.life = 4;
            this.level = 1;
            this.health = 300;
            this.points = 600;
            this.kind = 2;
            this.boss = true;
        } else if (this.level == 10) {
            // Types 10 to 12 use health 260 instead of 300. Types 11 and 12 also take tier 3 and
            // the armored flag.
            this.frames[0] = 44;
            this.frames[1] = 44;
            this.frames[2] = 44;
            this.frames[3] = 44;
            this.tier = 1;
            this.shape = 1;
            this.hitTop = 1;
            this.hitRight = 10;
            this.hitLeft = 3;
            this.hitBottom = 10;
            this.count = 4;
            this.mode = 2;
            this.bonus = 1;
            this.life = 4;
            this.level = 1;
            this.health = 260;
            this.points = 400;
            this.kind = 2;
            this.hitbox = 13;
        } else if (this.level == 11) {
            this.frames[0] = 48;
            this.frames[1] = 48;
            this.frames[2] = 48;
            this.frames[3] = 48;
            this.tier = 3;
            this.shape = 0;
            this.hitTop = 2;
            this.hitRight = 9;
            this.hitLeft = 3;
            this.hitBottom = 10;
            this.count = 2;
            this.mode = 2;
            this.bonus = 1;
            this.life = 4;
            this.level = 1;
            this.health = 260;
            this.points = 450;
            this.kind = 2;
            this.armored = true;
        } else if (this.level == 12) {
            this.frames[0] = 51;
            this.frames[1] = 51;
            this.frames[2] = 51;
            this.frames[3] = 51;
            this.tier = 3;
            this.shape = 0;
            this.hitTop = 2;
            this.hitRight = 9;
            this.hitLeft = 3;
            this.hitBottom = 10;
            this.count = 3;
            this.mode = 2;
            this.bonus = 1;
            this.life = 6;
            this.level = 1;
            this.health = 260;
            this.points = 950;
            this.kind = 2;
            this.armored = true;
        } else if (this.level == 13) {
            this.frames[0] = 54;
            this.frames[1] = 54;
            this.frames[2] = 54;
            this.frames[3] = 54;
            this.tier = 1;
            this.shape = 1;
            this.hitTop = 0;
            this.hitRight = 11;
            this.hitLeft = 4;
            this.hitBottom = 10;
            this.count = 3;
            this.mode = 2;
            this.bonus = 1;
            this.life = 4;
            this.level = 1;
            this.health = 300;
            this.points = 620;
            this.kind = 2;
        } else if (this.level == 14) {
            this.frames[0] = 58;
            this.frames[1] = 58;
            this.frames[2] = 58;
            this.frames[3] = 58;
            this.tier = 1;
            this.shape = 1;
            this.hitTop = 0;
            this.hitRight = 11;
            this.hitLeft = 4;
            this.hitBottom = 10;
            this.count = 4;
            this.mode = 2;
            this.bonus = 2;
            this.life = 4;
            this.level = 1;
            this.health = 300;
            this.points = 870;
            this.kind = 2;
            this.armored = true;
        } else if (this.level == 15) {
            this.frames[0] = 62;
            this.frames[1] = 62;
            this.frames[2] = 62;
            this.frames[3] = 62;
            this.tier = 1;
            this.shape = 1;
            this.hitTop = 0;
            this.hitRight = 11;
            this.hitLeft = 4;
            this.hitBottom = 10;
            this.count = 4;
            this.mode = 2;
            this.bonus = 1;
            this.life = 4;
            this.level = 1;
            this.health = 300;
            this.points = 1050;
            this.kind = 2;
            this.armored = true;
            this.immune = true;
        } else if (this.level == 16) {
            // Type 16 repeats type 15's stats apart from the frame, points 1050 included, and
            // swaps immune for flying.
            this.frames[0] = 66;
            this.frames[1] = 66;
            this.frames[2] = 66;
            this.frames[3] = 66;
            this.tier = 1;
            this.shape = 1;
            this.hitTop = 0;
            this.hitRight = 11;
            this.hitLeft = 4;
            this.hitBottom = 10;
            this.count = 4;
            this.mode = 2;
            this.bonus = 1;
            this.life = 4;
            this.level = 1;
            this.health = 300;
            this.points = 1050;
            this.kind = 2;
            this.armored = true;
            this.flying = true;
        } else if (this.level == 17) {
            this.frames[0] = 70;
            this.frames[1] = 70;
            this.frames[2] = 70;
            this.frames[3] = 70;
            this.tier = 1;
            this.shape = 1;
            this.hitTop = 0;
            this.hitRight = 11;
            this.hitLeft = 3;
            this.hitBottom = 10;
            this.count = 3;
            this.mode = 2;
            this.bonus = 1;
            this.life = 4;
            this.level = 1;
            this.health = 300;
            this.points = 1200;
            this.kind = 2;
            this.armored = true;
            this.boss = true;
        } else if (this.level == 18) {
            this.frames[0] = 74;
            this.frames[1] = 74;
            this.frames[2] = 75;
            this.frames[3] = 75;
            this.tier = 1;
            this.shape = 0;
            this.hitTop = 1;
            this.hitRight = 10;
            this.hitLeft = 3;
            this.hitBottom = 10;
            this.count = 2;
            this.mode = 2;
            this.bonus = 2;
            this.life = 12;
            this.level = 1;
            this.health = 300;
            this.points = 1420;
            this.kind = 2;
            this.armored = true;
            this.hitbox = 13;
        } else if (this.level == 19) {
            System.out.println(19);
            // Health 600 here and 700 for type 20 are the only values above 300. Both types also
            // set boss and armored.
            this.frames[0] = 76;
            this.frames[1] = 78;
            this.frames[2] = 78;
            this.frames[3] = 78;
            this.shape = 3;
            this.hitTop = 0;
            this.hitRight = 11;
            this.hitLeft = 3;
            this.hitBottom = 10;
            this.tier = 2;
            this.count = 2;
            this.mode = 2;
            this.bonus = 2;
            this.life = 8;
            this.level = 1;
            this.health = 600;
            this.points = 1800;
            this.kind = 2;
            this.armored = true;
            this.boss = true;
        } else if (this.level == 20) {
            // Type 20 shares tier 4 only with type 1, and its 1840 points are the highest of any
            // type.
            this.frames[0] = 88;
            this.frames[1] = 88;
            this.frames[2] = 88;
            this.frames[3] = 88;
            this.tier = 4;
            this.shape = 0;
            this.hitTop = 1;
            this.hitRight = 10;
            this.hitLeft = 3;
            this.hitBottom = 11;
            this.count = 3;
            this.mode = 2;
            this.bonus = 2;
            this.life = 12;
            this.level = 1;
            this.health = 700;
            this.points = 1840;
            this.kind = 2;
            this.armored = true;
            this.boss = true;
            this.hitbox = 13;
        }

        // Integer scaling applied after whichever branch ran, rounding down: 10 becomes 7, 7
        // becomes 5, 4 becomes 3, 3 becomes 2 and 2 becomes 1. An unmatched type skips every
        // branch, so the count left from before shrinks again on each call, for example 4, 3, 2,
        // 1, 0.
        this.count = this.count * 3 / 4;
        // stage is stored last and read by no branch, so any value is accepted.
        this.stage = stage;
    }
}
