/**
 * Records an active object at x, y. configure picks a fixed extent and radius pair from a value of
 * 1 to 4.
 */
class Tower {
    int x = 0;
    int y = 0;
    int extent = 0;
    int radius = 0;
    boolean active;
    int lifetime;

    public Tower() {
        active = false;
        lifetime = 100;
    }

    public final void configure(int xCoord, int yCoord, int value, int time) {
        active = true;
        x = xCoord;
        y = yCoord;
        lifetime = 100;
        if(value == 1) {
            extent = 3;
            radius = 3;
        }
        
        if(value == 2) {
            extent = 5;
            radius = 8;
        }
        
        if(value == 3) {
            extent = 7;
            radius = 15;
        }
        
        // Only value 4 uses time. Other values get lifetime 100, and values outside 1 to 4 keep
        // the earlier extent and radius.
        if(value == 4) {
            extent = 17;
            radius = 25;
            lifetime = time;
        }
    }
}
