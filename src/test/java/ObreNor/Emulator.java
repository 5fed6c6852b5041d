package ObreNor;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, started once per JVM, drives it through its own
 * command and key handlers, and waits on its screens.
 */
final class Emulator {
  static final String TITLE = "ЛАБИРИНТ 3Д";
  private static boolean started;

  static synchronized void start() throws Exception {
    if (!started) {
      // The system class loader gives the MIDlet the test's own classes, so static fields such as
      // StrangeMaze.instance are shared; the in-memory record store keeps nothing between runs.
      Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "ObreNor.StrangeMaze" });
      started = true;
      // The MIDlet's first screen is its demo canvas.
      waitFor(MazeCanvas.class, null);
    }
  }

  /** The running MIDlet, showing its main menu after it has left the demo or the game shown. */
  static StrangeMaze menu() throws Exception {
    start();
    StrangeMaze maze = StrangeMaze.instance;
    if (current() instanceof MazeCanvas) {
      // The demo is left by its start command and a game by its exit command; either may be unset.
      Command leave = ((MazeCanvas) current()).demo ? maze.ml_start : maze.ml_exit;
      // The command goes through the MIDlet's own handler, as a soft key would.
      if (leave != null) maze.commandAction(leave, current());
    }
    maze.showMainMenu();
    waitFor(List.class, TITLE);
    return maze;
  }

  /** Destroys the running MIDlet and starts a new one, the way the host starts a MIDlet. */
  static StrangeMaze restart() throws Exception {
    start();
    // startMidlet is not public, so it is reached by reflection.
    Method startMidlet = MIDletBridge.getMicroEmulator().getClass().getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    startMidlet.setAccessible(true);
    startMidlet.invoke(MIDletBridge.getMicroEmulator(), StrangeMaze.class, MIDletBridge.getMIDletAccess());
    waitFor(MazeCanvas.class, null);
    return StrangeMaze.instance;
  }

  /** Starts a game from the main menu (0 New game) and waits for play to begin. */
  static MazeCanvas newGame() throws Exception {
    menu();
    select(0);
    MazeCanvas canvas = waitFor(MazeCanvas.class, null);
    while (canvas.showingMessage) Thread.sleep(10);
    return canvas;
  }

  /** Chooses entry choice of the Settings entry item and waits for its alert, then for the menu. */
  static void setting(int item, int choice) throws Exception {
    menu();
    select(2);
    waitFor(List.class, "Настройки");
    select(item);
    // The list's title follows the item picked: 0, 1 or 2.
    waitFor(List.class, new String[] { "Авто вперед", "Тип игр", "Графика" }[item]);
    select(choice);
    // Each choice is confirmed by an alert, after which Settings shows again.
    waitFor(Alert.class, null);
    waitFor(List.class, "Настройки");
    command("Назад");
    waitFor(List.class, TITLE);
  }

  static Displayable current() {
    return Display.getDisplay(StrangeMaze.instance).getCurrent();
  }

  /** Waits up to five seconds for a screen of that type, titled so where a title is given. */
  static <T> T waitFor(Class<T> type, String title) throws InterruptedException {
    // 500 tries 10 ms apart make five seconds.
    for (int i = 0; i < 500; i++) {
      Displayable d = current();
      if (type.isInstance(d) && (title == null || title.equals(d.getTitle()))) return type.cast(d);
      Thread.sleep(10);
    }
    throw new AssertionError("no " + type.getSimpleName() + " " + title + " shown, but " + current());
  }

  /** Picks entry i of the list shown, as its select key does. */
  static void select(int i) throws InterruptedException {
    List list = waitFor(List.class, null);
    // Select the entry first, then send SELECT_COMMAND, as the select key does.
    list.setSelectedIndex(i, true);
    StrangeMaze.instance.commandAction(List.SELECT_COMMAND, list);
  }

  /** Runs the command of that label once the screen shown has it. */
  static void command(String label) throws Exception {
    // getCommands is not public, so it is read by reflection.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    for (int i = 0; i < 500; i++) {
      Displayable d = current();
      // Read again on every try, since commands may be added after the screen is shown.
      for (Object c : (java.util.Vector<?>) commands.invoke(d)) {
        if (((Command) c).getLabel().equals(label)) {
          StrangeMaze.instance.commandAction((Command) c, d);
          return;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no command " + label + " on " + current());
  }

  /** A field of the object, declared in its class or in MazeCanvas. */
  static Object get(Object o, String name) throws Exception {
    Field f;
    try {
      f = o.getClass().getDeclaredField(name);
    } catch (NoSuchFieldException e) {
      // getDeclaredField does not see inherited fields, so a subclass of MazeCanvas is looked up
      // in MazeCanvas.
      f = MazeCanvas.class.getDeclaredField(name);
    }
    f.setAccessible(true);
    return f.get(o);
  }

  /** Waits up to 30 seconds for the condition. */
  static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
    // 3000 tries 10 ms apart make 30 seconds.
    for (int i = 0; !condition.call(); i++) {
      if (i == 3000) throw new AssertionError("waited 30 s for " + what);
      Thread.sleep(10);
    }
  }

  static Track track(MazeCanvas game) throws Exception {
    return (Track) get(game, "track");
  }

  /** The canvas as the emulated phone's screen shows it now. */
  static BufferedImage screen() {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    Rectangle r = display.getDisplayPaintable();
    BufferedImage image = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    // The display image is the whole device window; the paintable rectangle is the canvas's part
    // of it.
    return image.getSubimage(r.x, r.y, r.width, r.height);
  }
}
