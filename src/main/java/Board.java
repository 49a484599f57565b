/**
 * Builds a fixed 14 by 14 grid of tile codes: 2 on the top row, 4 on the left column, 8 on the
 * bottom row, 6 on the right column and 15 inside. The constructor stores level, sets depth to 4
 * and then builds the grid.
 */
class Board {
    int rows;
    int cols;
    int level;
    int depth;
    int[][] tiles;

    public Board(int num) {
        level = num;
        cols = 14;
        rows = 14;
        depth = 4;

        buildGrid();
    }

    public final void buildGrid() {
        tiles = new int[rows][cols];

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (row == 0) {
                    tiles[row][col] = 2;
                }
                else if (col == 0) {
                    tiles[row][col] = 4;
                }
                else if (row == (rows - 1)) {
                    tiles[row][col] = 8;
                }
                else if (col == (cols - 1)) {
                    tiles[row][col] = 6;
                }
                else {
                    tiles[row][col] = 15;
                }
            }
        }

        // The loop leaves the corners at 2, 2, 4 and 8, because the row tests come first. These
        // four writes replace them.
        tiles[0][0] = 1;
        tiles[0][cols - 1] = 3;
        tiles[rows - 1][0] = 7;
        tiles[rows - 1][cols - 1] = 9;
    }

    final int getDepth() {
        return depth;
    }
}
