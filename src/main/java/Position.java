/**
 * A point with an index. setPosition marks it active and sets limit to 100, while a new instance
 * starts inactive with every number 0.
 */
class Position {
    int x;
    int y;
    int index;
    int limit;
    boolean active;

    public Position() {
        limit = 0;
        index = 0;
        x = 0;
        y = 0;
        active = false;
    }

    public final void setPosition(int xCoord, int yCoord, int value) {
        active = true;
        x = xCoord;
        y = yCoord;
        index = value;
        limit = 100;
    }
}
