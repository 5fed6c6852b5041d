/*
 * Checks Grid's mazes and robots without the emulator. Mazes of several sizes must be perfect and
 * walled all round except at the entrance and exit. The right-hand and left-hand robots must each
 * step cell by cell through open edges until they reach the goal cell, and somewhere their routes
 * must differ.
 */
package ObreNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GridTest {
  private static boolean wall(byte[][] cells, int x, int y, int bit) {
    return (cells[x][y] & bit) != 0;
  }

  /** Whether the edge from (x, y) to the neighbouring cell (nx, ny) is open. */
  private static boolean open(byte[][] cells, int x, int y, int nx, int ny) {
    // Side-by-side cells share the left edge of the right one (bit 2); stacked cells share the top
    // edge of the lower one (bit 1).
    return ny == y ? !wall(cells, Math.max(x, nx), y, 2) : !wall(cells, x, Math.max(y, ny), 1);
  }

  @Test
  public void generatesPerfectMazesWalledButForEntranceAndExit() {
    // The sizes include a single column; all stay under 256 so the queue's 8-bit packing of y
    // holds.
    int[][] sizes = { { 2, 2 }, { 5, 3 }, { 1, 7 }, { 55, 47 } };
    for (int[] size : sizes) {
      int cols = size[0];
      int rows = size[1];
      Grid grid = new Grid();
      grid.generate(cols, rows);
      byte[][] cells = grid.cells;
      assertEquals(cols + 2, cells.length);
      assertEquals(rows + 2, cells[0].length);

      // a perfect maze is a tree: all cells reached from (1, 1), through cells - 1 open edges
      int edges = 0;
      for (int x = 1; x <= cols; x++) {
        for (int y = 1; y <= rows; y++) {
          if (x < cols && open(cells, x, y, x + 1, y)) edges++;
          if (y < rows && open(cells, x, y, x, y + 1)) edges++;
        }
      }
      // A connected graph of cols * rows cells with cols * rows - 1 edges is a tree, so this count
      // and the search below together prove the maze perfect.
      assertEquals(cols * rows - 1, edges);
      boolean[][] reached = new boolean[cols + 2][rows + 2];
      int[] queue = new int[cols * rows];
      int head = 0;
      int tail = 0;
      queue[tail++] = 1 << 8 | 1;
      reached[1][1] = true;
      while (head < tail) {
        int x = queue[head] >> 8;
        int y = queue[head++] & 255;
        int[][] next = { { x + 1, y }, { x - 1, y }, { x, y + 1 }, { x, y - 1 } };
        for (int[] n : next) {
          if (n[0] >= 1 && n[0] <= cols && n[1] >= 1 && n[1] <= rows && !reached[n[0]][n[1]] && open(cells, x, y, n[0], n[1])) {
            reached[n[0]][n[1]] = true;
            queue[tail++] = n[0] << 8 | n[1];
          }
        }
      }
      // tail counts the cells put in the queue, so every cell was reached from (1, 1).
      assertEquals(cols * rows, tail);

      for (int x = 1; x <= cols; x++) {
        // The top of row 1 and the top of row rows + 1, which is the maze's bottom edge, are
        // walled in every column.
        assertTrue(wall(cells, x, 1, 1) && wall(cells, x, rows + 1, 1));
      }
      for (int y = 1; y <= rows; y++) {
        // The left side is open only at the entrance in row 1, and the right side only at the exit
        // in row rows.
        assertEquals(y != 1, wall(cells, 1, y, 2));
        assertEquals(y != rows, wall(cells, cols + 1, y, 2));
      }
      // The start cell is walled above and below, and so is the goal cell.
      assertTrue(wall(cells, 0, 1, 1) && wall(cells, 0, 2, 1));
      assertTrue(wall(cells, cols + 1, rows, 1) && wall(cells, cols + 1, rows + 1, 1));
    }
  }

  @Test
  public void bothRobotsReachTheGoalByTheirOwnRoutes() {
    boolean routesDiffer = false;
    for (int n = 0; n < 50; n++) {
      // Sizes run from 2 to 10 columns and from 2 to 8 rows.
      int cols = 2 + n % 9;
      int rows = 2 + n % 7;
      Grid grid = new Grid();
      grid.generate(cols, rows);
      grid.firstX = grid.firstY = grid.secondY = 1;
      // Odd n starts the second robot in the maze's first cell, even n in the start cell (0, 1).
      grid.secondX = n % 2;
      StringBuilder first = new StringBuilder();
      StringBuilder second = new StringBuilder();
      for (int robot = 0; robot < 2; robot++) {
        int steps = 0;
        while (robot == 0 ? !grid.firstFinished : !grid.secondFinished) {
          int x = robot == 0 ? grid.firstX : grid.secondX;
          int y = robot == 0 ? grid.firstY : grid.secondY;
          if (robot == 0) grid.stepFirst(); else grid.stepSecond();
          int nx = robot == 0 ? grid.firstX : grid.secondX;
          int ny = robot == 0 ? grid.firstY : grid.secondY;
          assertEquals(1, Math.abs(nx - x) + Math.abs(ny - y));
          assertTrue(open(grid.cells, x, y, nx, ny));
          // The walk stays in the ring's columns 0 to cols + 1 and never leaves rows 1 to rows.
          assertTrue(nx >= 0 && nx <= cols + 1 && ny >= 1 && ny <= rows);
          (robot == 0 ? first : second).append(nx).append(',').append(ny).append(' ');
          // A hand-on-wall walk in a tree crosses each open edge at most once each way, the
          // entrance edge included, which this bound covers.
          assertTrue(++steps <= 2 * cols * rows + 2);
        }
        assertEquals(cols + 1, robot == 0 ? grid.firstX : grid.secondX);
        assertEquals(rows, robot == 0 ? grid.firstY : grid.secondY);
      }
      routesDiffer |= !first.toString().equals(second.toString());
    }
    // At least one of the 50 mazes sends the two robots by different routes.
    assertTrue(routesDiffer);
  }
}
