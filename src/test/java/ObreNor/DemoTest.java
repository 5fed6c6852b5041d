/*
 * Drives a freshly started MIDlet in the emulator from its demo to the main menu, then checks what
 * the About form lists. One test lets the demo run until the intro has ended and the benchmark
 * flag is set, then opens the menu with a key. The other presses a key while the demo is at level
 * 2 and leaves the demo by its start command. Both read the About form through about, which
 * returns to the main menu.
 */
package ObreNor;

import static ObreNor.Emulator.TITLE;
import static ObreNor.Emulator.command;
import static ObreNor.Emulator.current;
import static ObreNor.Emulator.get;
import static ObreNor.Emulator.restart;
import static ObreNor.Emulator.screen;
import static ObreNor.Emulator.select;
import static ObreNor.Emulator.track;
import static ObreNor.Emulator.waitFor;
import static ObreNor.Emulator.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start with its demo, and the About screen before and after the demo has measured. */
public class DemoTest {
  /**
   * Opens entry 4 of the main menu and joins the text of every item of the About form in order. It
   * then goes back, so the next step starts from the main menu again.
   */
  private static String about() throws Exception {
    select(4);
    Form about = waitFor(Form.class, "Об игре");
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < about.size(); i++) text.append(((StringItem) about.get(i)).getText());
    command("Назад");
    waitFor(List.class, TITLE);
    return text.toString();
  }

  @Test
  public void theDemoRidesARobotCarUntilAKeyOpensTheMenuAndAboutShowsItsMeasures() throws Exception {
    StrangeMaze maze = restart();
    // Removes record store D, so that finding it after the key press shows it was written during
    // this run.
    if (RecordStore.listRecordStores() != null && Arrays.asList(RecordStore.listRecordStores()).contains("D")) {
      RecordStore.deleteRecordStore("D");
    }
    MazeCanvas demo = waitFor(MazeCanvas.class, null);
    assertTrue(demo.demo && demo.autoPlay);
    waitUntil("the intro to end", () -> (Boolean) get(demo, "finished") && maze.show_bmark);
    Track track = track(demo);
    int x = track.getCarX(1);
    int y = track.getCarY(1);
    // The camera rides car 1: it must be within 64 units, a quarter of a cell, of that car on each
    // axis.
    assertTrue(Math.abs(track.camera.x - x) <= 64 && Math.abs(track.camera.y - y) <= 64);
    waitUntil("the robot to drive on", () -> track.getCarX(1) != x || track.getCarY(1) != y);
    // The test expects row 14 to lie in the strip above the view, which drawBackground paints in
    // the side colour.
    assertEquals(track.sideColor, screen().getRGB(0, 14) & 0xFFFFFF);

    demo.keyPressed('2');
    waitFor(List.class, TITLE);
    assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("D"));
    String text = about();
    // The benchmark line carries Benchmark.result, which ends in " ms".
    assertTrue(text, text.contains("v1.09.01") && text.contains("\nBenchmark: ") && text.contains(" ms"));
    assertTrue(text, text.contains("\nFPS = ") && text.contains("\nSize = 176x176"));
  }

  @Test
  public void aKeyBetweenDemoRoundsKeepsTheDemoAndAboutHasNoMeasuresBeforeItMeasured() throws Exception {
    StrangeMaze maze = restart();
    MazeCanvas demo = waitFor(MazeCanvas.class, null);
    demo.level = 2;
    demo.keyPressed('2');
    // Gives the key time to act before checking that the same demo canvas is still the screen
    // shown.
    Thread.sleep(300);
    assertSame(demo, current());
    // Leaves the demo through its start command, as Emulator.menu does for a demo canvas.
    maze.commandAction(maze.ml_start, current());
    waitFor(List.class, TITLE);
    String text = about();
    assertTrue(text, text.contains("v1.09.01"));
    assertFalse(text, text.contains("Benchmark") || text.contains("FPS") || text.contains("Size"));
  }
}
