package com.google.zxing.qrcode.a;

/** Mask penalty rules and data mask conditions for QR codes. */
final class d {

  /**
   * The minimum number of successive modules of the same color is five, horizontally and vertically.
   *
   * Each such run scores 3, plus one for every module after the first five.
   */
  static int a(b_2 bitMatrix) {
    // Rows and columns are scanned separately and their penalties are added.
    return a(bitMatrix, true) + a(bitMatrix, false);
  }

  /**
   * Each two by two block of modules of the same color scores 3.
   */
  static int b(b_2 bitMatrix) {
    byte[][] matrix = bitMatrix.c();
    int width = bitMatrix.b();
    int height = bitMatrix.a();
    // 匹配模式：1个方格块数2*2的面积   从而得出3的上升评分  获取具体2*2的面积的数量
    int penalty = 0;
    // The loops stop one short of the last row and column because each block reaches y+1 and x+1.
    // Blocks overlap, so a 3x3 single-color area holds 4 blocks and scores 12.
    for (int y = 0; y < height - 1; y++) {
      // 获取具体某行的数据
      byte[] arr = matrix[y];
      for (int x = 0; x < width - 1; x++) {
          byte value1 = arr[x];
          byte value2 = arr[x + 1];
          if (value1 == value2 && value1 == matrix[y+1][x] && value1 == matrix[y+1][x+1]) {
              penalty++;
          }
      }
    }
    return 3*penalty;
  }

  /**
   * If there exist four consecutive white modules on the left (-)
   * or right (+) of a black finder-like pattern,
   * a score of 40 will be given for each such pattern.
   */
  static int c(b_2 bitMatrix) {
    byte[][] matrix = bitMatrix.c();
    int width = bitMatrix.b();
    int height = bitMatrix.a();
    int penalty = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        byte[] arr = matrix[y];
        // Matches the dark/light sequence 1011101 starting at x, and x+6<width keeps it in range.
        // Horizontal and vertical matches at the same cell count separately.
        if (x + 6 < width &&
            arr[x] == 1 &&
            arr[x + 1] == 0 &&
            arr[x + 2] == 1 &&
            arr[x + 3] == 1 &&
            arr[x + 4] == 1 &&
            arr[x + 5] == 0 &&
            arr[x + 6] == 1 &&
            (a(arr, x - 4, x) || a(arr, x + 7, x + 11))) {
          penalty++;
        }
        if (y + 6 < height &&
            matrix[y][x] == 1 &&
            matrix[y+1][x] == 0 &&
            matrix[y+2][x] == 1 &&
            matrix[y+3][x] == 1 &&
            matrix[y+4][x] == 1 &&
            matrix[y+5][x] == 0 &&
            matrix[y+6][x] == 1 &&
            (a(matrix, x, y - 4, y) || a(matrix, x, y + 7, y + 11))) {
          penalty++;
        }
      }
    }
    return penalty*40;
  }

  /**
   * True when no cell in [from, to) is 1. Bounds are clamped to the array, so a range running off
   * an edge checks only the part inside, and an empty range gives true.
   */
  private static boolean a(byte[] array, int from, int to) {
    from = Math.max(from, 0);
    to = Math.min(to, array.length);
    for (int i = from; i < to; i++) {
      if (array[i] == 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same check as above, but down one column across rows [from, to).
   */
  private static boolean a(byte[][] array, int column, int from, int to) {
    from = Math.max(from, 0);
    to = Math.min(to, array.length);
    for (int i = from; i < to; i++) {
      if (array[i][column] == 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Scores 10 for every full ten percent that the share of dark modules
   * deviates from fifty percent.
   */
  static int d(b_2 bitMatrix) {
    byte[][] matrix = bitMatrix.c();
    int width = bitMatrix.b();
    int height = bitMatrix.a();
    int numDarkCells = 0;
    for (int y = 0; y < height; y++) {
      byte[] arr = matrix[y];
      for (int x = 0; x < width; x++) {
        if (arr[x] == 1) {
          numDarkCells++;
        }
      }
    }
    // numTotalCells must be nonzero. The division truncates before the final *10. Example: 63 dark
    // of 100 gives |126-100|=26, then 26*10/100=2, for a score of 20.
    int numTotalCells = bitMatrix.a() * bitMatrix.b();
    int darkRatio = (numDarkCells << 1) - numTotalCells;
    return Math.abs(darkRatio) * 10 / numTotalCells * 10;
  }

  /**
   * Returns whether cell (i, j) is selected by mask pattern 0 to 7; any other pattern throws.
   * Integer division and % assume nonnegative coordinates. Example for case 5: i*j=6 gives 0+0, so
   * the cell is selected.
   */
  static boolean a(int maskPattern, int i, int j) {
    boolean res = false;

    switch (maskPattern) {

      case 0:
        res = ((i + j) & 0x01) == 0x00;
        break;

      case 1:
        res = (j & 0x01) == 0x00;
        break;

      case 2:
        // In Java, the % operator does not obey proper modular arithmetic for negative values,
        // but coordinates here are never negative.
        res = i % 3 == 0x00;
        break;

      case 3:
        res = (i + j) % 3 == 0x00;
        break;

      case 4:
        res = (((j / 2) + (i / 3)) & 0x01) == 0x00;
        break;

      case 5:
        res = ((i * j) & 0x01) + ((i * j) % 3) == 0x00;
        break;

      case 6:
        res = (((((i * j) & 0x01) + ((i * j) % 3)) & 0x01)) == 0x00;
        break;

      case 7:
        res = ((((i * j) % 3) + ((i + j) & 0x01)) & 0x01) == 0x00;
        break;

      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
    }

    return res;
  }

  /**
   * Utility method that applies the rule to determine the score(penalty).
   */
  private static int a(b_2 bitMatrix, boolean isHorizontal) {
    // A horizontal scan walks matrix[i] along j. A vertical scan swaps the indices, so
    // matrix[j][i] walks down a column.
    int iLimit = isHorizontal ? bitMatrix.a() : bitMatrix.b();
    int jLimit = isHorizontal ? bitMatrix.b() : bitMatrix.a();

    byte[][] matrix = bitMatrix.c();
    int penalty = 0;

    for (int i = 0; i < iLimit; i++) {
      // Starting at -1 makes the first cell of each line open a new run.
      int prevBit = -1;
      int numSameBitCells = 0;
      for (int j = 0; j < jLimit; j++) {
        int bit = isHorizontal ? matrix[i][j] : matrix[j][i];
        if (bit == prevBit) {
          numSameBitCells++;
        } else {
          if (numSameBitCells >= 5) {
            penalty += 3 + (numSameBitCells - 5);
          }
          numSameBitCells = 1; // Include the cell itself.
          prevBit = bit;
        }
      }
      // A run that reaches the end of a line is never closed by a color change, so it is scored
      // here. Example: a run of 7 scores 3+2=5.
      if (numSameBitCells >= 5) {
        penalty += 3 + (numSameBitCells - 5);
      }
    }
    return penalty;
  }

}
