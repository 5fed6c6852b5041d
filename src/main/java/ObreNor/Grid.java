package ObreNor;

import java.util.Random;

/**
 * The maze of a level and the two robot cars that race through it. cells[x][y] holds bit 1 for a
 * wall along the top edge of cell (x, y) and bit 2 for one along its left edge; the maze is x 1..cols
 * and y 1..rows, inside a ring of cells that holds the start cell (0, 1) and the goal cell
 * (cols + 1, rows). Directions are 0 right, 1 down, 2 left and 3 up.
 */
class Grid {
  private static final int[] DX = { 1, 0, -1, 0 };
  private static final int[] DY = { 0, 1, 0, -1 };
  public byte[][] cells;
  public int firstX;
  public int firstY;
  public int firstDirection;
  public boolean firstFinished;
  public boolean firstStopped;
  public int secondX;
  public int secondY;
  public int secondDirection;
  public boolean secondFinished;
  public boolean secondStopped;
  private int cols;
  private int rows;
  private Random random = new Random();

  /**
   * Builds a new perfect maze by a random depth-first walk: every cell is reached by one path only.
   * Its entrance is the left edge of (1, 1) and its exit the right edge of (cols, rows).
   */
  public final void generate(int cols, int rows) {
    this.cols = cols;
    this.rows = rows;
    // Two more each way than the maze, for the ring that holds the start, the goal and the right
    // and bottom walls.
    this.cells = new byte[cols + 2][rows + 2];

    // every cell of the maze starts walled on top and left; the row below and the column to the
    // right close it at the bottom and on the right
    for (int x = 1; x <= cols + 1; x++) {
      for (int y = 1; y <= rows + 1; y++) {
        this.cells[x][y] = (byte) ((x <= cols ? 1 : 0) | (y <= rows ? 2 : 0));
      }
    }

    boolean[][] visited = new boolean[cols + 2][rows + 2];
    // Each cell is pushed once, being marked visited before its push, so cols * rows entries
    // suffice.
    int[] stack = new int[cols * rows];
    int[] options = new int[4];
    int top = 0;
    // x and y packed into one int, which holds only while rows stays below 65536.
    stack[top++] = (1 << 16) | 1;
    visited[1][1] = true;

    while (top > 0) {
      int x = stack[top - 1] >> 16;
      int y = stack[top - 1] & 0xFFFF;
      int count = 0;

      for (int d = 0; d < 4; d++) {
        int nx = x + DX[d];
        int ny = y + DY[d];
        // Only unvisited cells inside the maze; the ring is never carved.
        if ((nx >= 1) && (nx <= cols) && (ny >= 1) && (ny <= rows) && (!visited[nx][ny])) {
          options[count++] = d;
        }
      }

      if (count == 0) {
        // A dead end: back up to the previous cell and try its other neighbours.
        top--;
      } else {
        int d = options[Math.abs(this.random.nextInt()) % count];
        // The shared edge belongs to the cell right of or below the pair. d 0 clears bit 2 of (x +
        // 1, y), d 1 bit 1 of (x, y + 1), d 2 bit 2 and d 3 bit 1 of (x, y). 2 - (d & 1) gives 2
        // for even d and 1 for odd.
        this.cells[d == 0 ? x + 1 : x][d == 1 ? y + 1 : y] &= ~(2 - (d & 1));
        x += DX[d];
        y += DY[d];
        visited[x][y] = true;
        stack[top++] = (x << 16) | y;
      }
    }

    // the entrance from the start cell and the exit into the goal cell, both walled above and below
    this.cells[1][1] &= ~2;
    this.cells[0][1] = 3;
    this.cells[0][2] = 1;
    this.cells[cols + 1][rows] = 1;
    this.cells[cols + 1][rows + 1] = 1;
  }

  /**
   * One step of the first robot, which keeps its right hand on the wall.
   */
  public final void stepFirst() {
    // hand 1 turns clockwise in these directions, where y grows downward: heading 0 (right) turns
    // to 1 (down).
    this.firstDirection = nextDirection(this.firstX, this.firstY, this.firstDirection, 1);
    this.firstX += DX[this.firstDirection];
    this.firstY += DY[this.firstDirection];
    // Set on every step, so it holds only while the robot stands in the goal cell.
    this.firstFinished = (this.firstX == this.cols + 1) && (this.firstY == this.rows);
  }

  /**
   * One step of the second robot, which keeps its left hand on the wall.
   */
  public final void stepSecond() {
    this.secondDirection = nextDirection(this.secondX, this.secondY, this.secondDirection, -1);
    this.secondX += DX[this.secondDirection];
    this.secondY += DY[this.secondDirection];
    this.secondFinished = (this.secondX == this.cols + 1) && (this.secondY == this.rows);
  }

  /**
   * The first open way out of (x, y) for a robot heading d: toward its hand, ahead, away from its
   * hand, then back.
   */
  private final int nextDirection(int x, int y, int d, int hand) {
    for (int i = 0; i < 3; i++) {
      // i 0 gives d + hand, i 1 gives d, i 2 gives d - hand; & 3 wraps, so (0 - 1) & 3 is 3.
      int next = (d + hand * (1 - i)) & 3;
      // The same edge lookup as in generate: the cell right of or below the pair, bit 2 for a
      // horizontal move and bit 1 for a vertical one.
      if ((this.cells[next == 0 ? x + 1 : x][next == 1 ? y + 1 : y] & (2 - (next & 1))) == 0) {
        return next;
      }
    }
    // Reached only when the other three ways are walled; the way back is taken without a check.
    return (d + 2) & 3;
  }
}
