/**
 * Turns one of sixteen hard-coded 6 by 6 digit patterns into a grid of codes. The constructor
 * fills every row string with "555555" and every code with 0. loadLevel picks a pattern from its
 * layout argument, overwrites the six row strings, and converts each character into a code. Row
 * strings persist between calls, so a layout outside 0 to 15 reconverts the pattern loaded last,
 * or the all-5 default on a fresh instance.
 */
class LevelMap {
    int rows;
    int columns;
    /**
     * Codes indexed [row][column]. After any loadLevel call each cell holds 10 to 16, since every
     * pattern here, and the default, uses only the digits 0 to 6.
     */
    int[][] codes;
    /**
     * One string per row. loadLevel reads character col of string row for codes[row][col], so each
     * string must be at least six characters long or substring throws
     * StringIndexOutOfBoundsException.
     */
    String[] rowStrings;
    int index;

    public LevelMap() {
        rows = 6;
        columns = 6;
        index = 1;

        // Both arrays are sized from rows and columns, which is why those two assignments come
        // first.
        this.codes = new int[this.rows][this.columns];
        this.rowStrings = new String[this.rows];

        for(int i = 0; i < this.rows; ++i) {
            for(int j = 0; j < this.columns; ++j) {
                this.codes[i][j] = 0;
            }

            // With this all-5 default, a loadLevel call whose layout matches no branch still gives
            // 15 in every cell on a fresh instance.
            this.rowStrings[i] = "555555";
        }
    }

    /**
     * The conversion loop runs on every call, whether or not a layout branch matched, so codes
     * always reflects the current row strings.
     */
    public final void loadLevel(int stage, int layout) {
        if (layout == 0) {
            this.rowStrings[0] = "115445";
            this.rowStrings[1] = "555355";
            this.rowStrings[2] = "455555";
            this.rowStrings[3] = "351154";
            this.rowStrings[4] = "555155";
            this.rowStrings[5] = "555155";
        } else if (layout == 1) {
            this.rowStrings[0] = "115115";
            this.rowStrings[1] = "555155";
            this.rowStrings[2] = "155555";
            this.rowStrings[3] = "151151";
            this.rowStrings[4] = "555155";
            this.rowStrings[5] = "555155";
        } else if (layout == 2) {
            this.rowStrings[0] = "110115";
            this.rowStrings[1] = "550105";
            this.rowStrings[2] = "100000";
            this.rowStrings[3] = "101101";
            this.rowStrings[4] = "500105";
            this.rowStrings[5] = "500155";
        } else if (layout == 3) {
            this.rowStrings[0] = "544140";
            this.rowStrings[1] = "500105";
            this.rowStrings[2] = "400055";
            this.rowStrings[3] = "304454";
            this.rowStrings[4] = "550050";
            this.rowStrings[5] = "500155";
        } else if (layout == 4) {
            this.rowStrings[0] = "000555";
            this.rowStrings[1] = "004455";
            this.rowStrings[2] = "400344";
            this.rowStrings[3] = "305000";
            this.rowStrings[4] = "500450";
            this.rowStrings[5] = "440355";
        } else if (layout == 5) {
            this.rowStrings[0] = "115111";
            this.rowStrings[1] = "555155";
            this.rowStrings[2] = "655555";
            this.rowStrings[3] = "151156";
            this.rowStrings[4] = "655155";
            this.rowStrings[5] = "555155";
        } else if (layout == 6) {
            this.rowStrings[0] = "600550";
            this.rowStrings[1] = "004510";
            this.rowStrings[2] = "560016";
            this.rowStrings[3] = "555645";
            this.rowStrings[4] = "540055";
            this.rowStrings[5] = "115505";
        } else if (layout == 7) {
            this.rowStrings[0] = "110115";
            this.rowStrings[1] = "155515";
            this.rowStrings[2] = "054505";
            this.rowStrings[3] = "155511";
            this.rowStrings[4] = "100015";
            this.rowStrings[5] = "110115";
        } else if (layout == 8) {
            this.rowStrings[0] = "111110";
            this.rowStrings[1] = "144410";
            this.rowStrings[2] = "133310";
            this.rowStrings[3] = "133310";
            this.rowStrings[4] = "111110";
            this.rowStrings[5] = "000005";
        } else if (layout == 9) {
            this.rowStrings[0] = "500055";
            this.rowStrings[1] = "060565";
            this.rowStrings[2] = "004400";
            this.rowStrings[3] = "053300";
            this.rowStrings[4] = "560060";
            this.rowStrings[5] = "550055";
        } else if (layout == 10) {
            this.rowStrings[0] = "660665";
            this.rowStrings[1] = "505645";
            this.rowStrings[2] = "655500";
            this.rowStrings[3] = "656656";
            this.rowStrings[4] = "004605";
            this.rowStrings[5] = "500655";
        } else if (layout == 11) {
            this.rowStrings[0] = "650644";
            this.rowStrings[1] = "005556";
            this.rowStrings[2] = "560560";
            this.rowStrings[3] = "645000";
            this.rowStrings[4] = "536060";
            this.rowStrings[5] = "505005";
        } else if (layout == 12) {
            this.rowStrings[0] = "600400";
            this.rowStrings[1] = "400060";
            this.rowStrings[2] = "006005";
            this.rowStrings[3] = "050064";
            this.rowStrings[4] = "604050";
            this.rowStrings[5] = "400065";
        } else if (layout == 13) {
            this.rowStrings[0] = "006000";
            this.rowStrings[1] = "000040";
            this.rowStrings[2] = "500000";
            this.rowStrings[3] = "004000";
            this.rowStrings[4] = "000060";
            this.rowStrings[5] = "000005";
        } else if (layout == 14) {
            this.rowStrings[0] = "000060";
            this.rowStrings[1] = "600000";
            this.rowStrings[2] = "006000";
            this.rowStrings[3] = "000006";
            this.rowStrings[4] = "000600";
            this.rowStrings[5] = "060005";
        } else if (layout == 15) {
            // Layout 15 restores the same pattern the constructor sets, so every cell converts to
            // 15.
            this.rowStrings[0] = "555555";
            this.rowStrings[1] = "555555";
            this.rowStrings[2] = "555555";
            this.rowStrings[3] = "555555";
            this.rowStrings[4] = "555555";
            this.rowStrings[5] = "555555";
        }

        // Each digit 0-6 of a row string becomes tile code 10-16
        for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.columns; ++col) {
                // Each test takes a one-character substring and compares it to a digit string;
                // compareTo returns 0 only on an exact match. For example, layout 0 row 0 "115445"
                // gives 11, 11, 15, 14, 14, 15.
                if (this.rowStrings[row].substring(col, col + 1).compareTo("0") == 0) {
                    this.codes[row][col] = 10;
                } else if (this.rowStrings[row].substring(col, col + 1).compareTo("1") == 0) {
                    this.codes[row][col] = 11;
                } else if (this.rowStrings[row].substring(col, col + 1).compareTo("2") == 0) {
                    this.codes[row][col] = 12;
                } else if (this.rowStrings[row].substring(col, col + 1).compareTo("3") == 0) {
                    this.codes[row][col] = 13;
                } else if (this.rowStrings[row].substring(col, col + 1).compareTo("4") == 0) {
                    this.codes[row][col] = 14;
                } else if (this.rowStrings[row].substring(col, col + 1).compareTo("5") == 0) {
                    this.codes[row][col] = 15;
                } else if (this.rowStrings[row].substring(col, col + 1).compareTo("6") == 0) {
                    // A character outside 0 to 6 matches no branch, so that cell keeps its earlier
                    // code: 0 on a fresh instance, otherwise the value from the previous load.
                    this.codes[row][col] = 16;
                }
            }
        }
    }
}
