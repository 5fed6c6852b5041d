/*
 * Plays levels through the emulator: a race against the robot cars won and lost, practice without
 * robots, the stop with its map, auto forward up to a wall, and the colours of the rendered 3D
 * view. The tests reach the canvas's Grid and Track by reflection and set the camera directly to
 * skip the maze. They press keys on the canvas; setting and menu first choose race or practice
 * mode. Helpers read the view drawn off screen or sample the emulated screen.
 */
package ObreNor;

import static ObreNor.Emulator.get;
import static ObreNor.Emulator.menu;
import static ObreNor.Emulator.newGame;
import static ObreNor.Emulator.screen;
import static ObreNor.Emulator.setting;
import static ObreNor.Emulator.track;
import static ObreNor.Emulator.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** New game, map and stop, practice, and the 3D view of a level that MazeCanvas builds. */
public class GameTest {
  /**
   * Reads the canvas's private grid field by reflection.
   */
  private static Grid grid(MazeCanvas game) throws Exception {
    return (Grid) get(game, "grid");
  }

  private static void press(MazeCanvas game, char key) {
    game.keyPressed(key);
    game.keyReleased(key);
  }

  /** Puts the player in the maze's last cell facing the exit, and drives out. */
  private static void driveOut(MazeCanvas game) throws Exception {
    Track track = track(game);
    byte[][] cells = grid(game).cells;
    // Shift binds looser than minus, so x is (cols << 8) + 128, the middle of the last maze column
    // at 256 units to a cell. y is likewise the middle of the last row. Heading 5400 faces +x,
    // toward the exit into the goal cell.
    track.camera.x = (cells.length - 2 << 8) + 128;
    track.camera.y = (cells[0].length - 2 << 8) + 128;
    track.camera.angle = 5400;
    press(game, '2');
  }

  /** The view as the track draws it now, w x h RGB values. */
  private static int[] view(MazeCanvas game, int w, int h) throws Exception {
    Image image = Image.createImage(w, h);
    // Renders before drawing, since draw paints only the last rendered view.
    track(game).render();
    track(game).draw(image.getGraphics());
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    // Drops the alpha byte so pixels compare equal to the 24-bit colour fields.
    for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
    return rgb;
  }

  private static boolean shows(int[] view, int color) {
    for (int rgb : view) if (rgb == color) return true;
    return false;
  }

  @Test
  public void reachingTheExitFirstWinsAndUnlocksTheNextLevel() throws Exception {
    StrangeMaze maze = menu();
    setting(1, 0);
    int unlocked = maze.initial_level;
    // Forces the new game to start at level 1; the unlock state is put back at the end of the
    // test.
    maze.initial_level = 1;
    MazeCanvas game = newGame();
    assertTrue(game.raceMode && !game.demo);
    assertEquals(1, game.level);
    Track track = track(game);
    int robotX = track.getCarX(0);
    // The cell count of level 1, which the next level's maze must exceed.
    int cells = grid(game).cells.length * grid(game).cells[0].length;

    press(game, '4');
    // Waits for car 0 to leave its place after the key press, so the race is running before the
    // player is moved out.
    waitUntil("the robots to start", () -> track.getCarX(0) != robotX);
    driveOut(game);
    waitUntil("the result", () -> game.showingMessage);
    assertEquals(2, game.level);
    assertTrue((Boolean) get(game, "playerWon"));
    assertTrue(grid(game).cells.length * grid(game).cells[0].length > cells);
    assertEquals(2, maze.initial_level);
    assertEquals(2, maze.current_level);
    // Restores the earlier unlock state for later tests, keeping at least the level this test
    // unlocked.
    maze.initial_level = Math.max(unlocked, 2);
  }

  @Test
  public void aRobotFirstLosesAndTheLevelIsPlayedAgain() throws Exception {
    setting(1, 0);
    MazeCanvas game = newGame();
    Track track = track(game);
    // The x of the goal column's middle: cells.length - 1 is cols + 1.
    int goal = (grid(game).cells.length - 1 << 8) + 128;
    press(game, '4');
    // A car past the goal column's middle has reached the goal before the player drives out.
    waitUntil("a robot to pass the goal", () -> track.getCarX(0) > goal || track.getCarX(1) > goal);
    driveOut(game);
    waitUntil("the result", () -> game.showingMessage);
    assertFalse((Boolean) get(game, "playerWon"));
    assertEquals(1, game.level);
  }

  @Test
  public void fireStopsAndShowsTheMapWithBlinkingMarkers() throws Exception {
    setting(1, 0);
    MazeCanvas game = newGame();
    Track track = track(game);
    int robotX = track.getCarX(1);
    press(game, '6');
    waitUntil("the robots to start", () -> track.getCarX(1) != robotX);

    press(game, '5');
    // Lets the stop take effect before car 1's position is recorded.
    Thread.sleep(100);
    int x = track.getCarX(1);
    int y = track.getCarY(1);
    Set<Integer> player = new HashSet<>();
    // Samples the player marker's pixel twelve times over 1.2 s, long enough to catch both blink
    // states.
    for (int i = 0; i < 12; i++) {
      Thread.sleep(100);
      player.add(screen().getRGB(5, 5) & 0xFFFFFF);
    }
    assertEquals(x, track.getCarX(1));
    assertEquals(y, track.getCarY(1));
    assertTrue("player marker blinks", player.contains(0) && player.contains(0xFFFFFF));
    BufferedImage screen = screen();
    assertEquals("the map's top wall", 0, screen.getRGB(10, 2) & 0xFFFFFF);
    // Pixel (88, 175) is the middle of the bottom row of the 176-pixel screen, where the floor of
    // the still view shows.
    assertEquals("the still 3D view", track.groundColor, screen.getRGB(88, 175) & 0xFFFFFF);

    press(game, '8');
    // Key 8 lets the robots move on.
    waitUntil("the robots to go on", () -> track.getCarX(1) != x || track.getCarY(1) != y);
  }

  @Test
  public void practiceHasNoRobotsAndReachingTheExitCompletesTheLevel() throws Exception {
    StrangeMaze maze = menu();
    int unlocked = maze.initial_level;
    setting(1, 1);
    MazeCanvas game = newGame();
    assertFalse(game.raceMode);
    Track track = track(game);
    press(game, '4');
    Thread.sleep(300);
    // All car coordinates are still zero: no robots were placed in practice.
    assertEquals(0, track.getCarX(0) | track.getCarY(0) | track.getCarX(1) | track.getCarY(1));
    driveOut(game);
    waitUntil("the result", () -> game.showingMessage);
    assertEquals(2, game.level);
    // Completing a practice level does not raise the unlocked level.
    assertEquals(unlocked, maze.initial_level);
    // Puts race mode back for the other tests.
    setting(1, 0);
  }

  @Test
  public void forwardEntersTheMazeAndAWallStopsThePlayer() throws Exception {
    setting(0, 0);
    MazeCanvas game = newGame();
    Track track = track(game);
    byte[][] cells = grid(game).cells;
    press(game, '2');
    int x;
    // With auto forward on, one press keeps the player moving, so the loop waits until x stays the
    // same for 300 ms.
    do {
      x = track.camera.x;
      Thread.sleep(300);
    } while (x != track.camera.x);
    int cell = x >> 8;
    assertTrue("entered the maze", cell >= 1);
    // 384 is the middle of row 1 (256 + 128), so the player drove straight along the entrance row.
    assertEquals(384, track.camera.y);
    // Bit 2 of the next cell is the right edge of the cell where the player stopped.
    assertEquals("a wall ahead", 2, cells[cell + 1][1] & 2);
    // The left edges of cells 1 to cell, the entrance included, are all open.
    for (int c = 1; c <= cell; c++) assertEquals("no wall passed", 0, cells[c][1] & 2);
  }

  @Test
  public void theViewShowsSkyFloorWallsAndTheCarsInSight() throws Exception {
    MazeCanvas game = newGame();
    Track track = track(game);
    int w = game.canvasWidth;
    int h = (Integer) get(game, "drawHeight");
    int[] start = view(game, w, h);
    // Top middle is sky and bottom middle floor. At mid height the test expects a type 2 wall
    // straight ahead in the secondary colour, and a type 1 wall at the left edge in the primary
    // colour.
    assertEquals(track.topColor, start[w / 2]);
    assertEquals(track.groundColor, start[w * h - w / 2]);
    assertEquals(track.secondaryColor, start[w * (h / 2) + w / 2]);
    assertEquals(track.primaryColor, start[w * (h / 2)]);

    game.keyPressed('6');
    // Holds key 6 until the heading leaves 5400, then releases it. Key 5 then stops the player so
    // the view stays still.
    waitUntil("a turn", () -> track.camera.angle != 5400);
    game.keyReleased('6');
    press(game, '5');
    Thread.sleep(100);
    assertNotEquals(java.util.Arrays.toString(start), java.util.Arrays.toString(view(game, w, h)));

    // car 0 in the start cell ahead, car 1 behind the first wall along the row
    byte[][] cells = grid(game).cells;
    // Finds the first column from 2 on whose left edge in row 1 has a wall.
    int wall = 2;
    while ((cells[wall][1] & 2) == 0) wall++;
    track.camera.angle = 5400;
    // At heading 5400 the camera faces +x; car 0 at (200, 330) lies in cell (0, 1).
    track.setCarPosition(0, 200, 330);
    // Car 1 sits in the middle of the cell past that wall, so draw skips its columns where the
    // nearer wall hides it.
    track.setCarPosition(1, (wall << 8) + 128, 440);
    int[] cars = view(game, w, h);
    // 16715520 and 4095 are Track's colours for car 0 and car 1.
    assertTrue(shows(cars, 16715520));
    assertFalse(shows(cars, 4095));
    // Moved into cell (0, 1), with no wall between it and the camera, car 1 shows.
    track.setCarPosition(1, 200, 440);
    assertTrue(shows(view(game, w, h), 4095));
  }
}
