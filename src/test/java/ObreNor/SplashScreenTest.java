/*
 * Checks that the first frames of a level, a white caption and then the still 3D view under the
 * map, look the same whether the splash draws straight to the screen or through an image.
 * Unbuffered reports no double buffering and is started by hand, which gives the image path; a
 * level opened from the menu gives the direct path.
 */
package ObreNor;

import static ObreNor.Emulator.get;
import static ObreNor.Emulator.menu;
import static ObreNor.Emulator.screen;
import static ObreNor.Emulator.select;
import static ObreNor.Emulator.track;
import static ObreNor.Emulator.waitFor;
import static ObreNor.Emulator.waitUntil;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class SplashScreenTest {
  /** A game canvas on a platform that does not double-buffer it. */
  static class Unbuffered extends MazeCanvas {
    Unbuffered() {
      super(true, 65536);
    }

    public boolean isDoubleBuffered() {
      return false;
    }
  }

  /** The first frames of a level: its caption, then the still 3D view under the map. */
  private static void showsFrames(MazeCanvas game, boolean direct) throws Exception {
    assertEquals(direct, ((SplashScreen) get(game, "splash")).isDirect());
    waitUntil("the caption", () -> screen().getRGB(88, 175) == 0xFFFFFFFF && game.showingMessage);
    waitUntil("the game", () -> !game.showingMessage);
    Thread.sleep(600);
    BufferedImage screen = screen();
    // The alpha byte is masked off so the pixels compare with the track's RGB colours.
    assertEquals(track(game).groundColor, screen.getRGB(88, 175) & 0xFFFFFF);
    assertEquals(track(game).sideColor, screen.getRGB(175, 20) & 0xFFFFFF);
    assertEquals("the map's walls, drawn once, stay", 0, screen.getRGB(10, 2) & 0xFFFFFF);
  }

  @Test
  public void framesReachTheScreenDirectOrThroughTheImage() throws Exception {
    StrangeMaze maze = menu();
    MazeCanvas game = new Unbuffered();
    game.maze = maze;
    // Set only while the hand-made canvas runs, then cleared before the menu is shown again.
    maze.ml_exit = new Command("Выход", Command.SCREEN, 1);
    Display.getDisplay(maze).setCurrent(game);
    game.start();
    showsFrames(game, false);
    game.stop();
    game.release();
    maze.ml_exit = null;
    maze.showMainMenu();

    menu();
    select(0);
    // A game started from the menu on this platform draws direct.
    showsFrames(waitFor(MazeCanvas.class, null), true);
  }
}
