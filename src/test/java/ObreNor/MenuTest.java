/*
 * Drives the running game through the Emulator helpers: each test picks menu items or commands,
 * waits for the screen it expects by class and title, then checks what that screen shows or the
 * fields of the game and of StrangeMaze. The tests share one StrangeMaze.instance and its stored
 * settings, so tests that change a setting put it back to 0 at the end. After restart() a test
 * sends ml_start itself, which reads the saved levels and settings from the record store.
 */
package ObreNor;

import static ObreNor.Emulator.TITLE;
import static ObreNor.Emulator.command;
import static ObreNor.Emulator.current;
import static ObreNor.Emulator.menu;
import static ObreNor.Emulator.newGame;
import static ObreNor.Emulator.restart;
import static ObreNor.Emulator.select;
import static ObreNor.Emulator.setting;
import static ObreNor.Emulator.track;
import static ObreNor.Emulator.waitFor;
import static ObreNor.Emulator.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Levels, Settings, Instructions, leaving a game, exit and restart, pause and resume. */
public class MenuTest {
  /** Opens Levels, the group and the level in it, and waits for that game. */
  private static MazeCanvas level(int group, int level) throws Exception {
    select(1);
    List groups = waitFor(List.class, "Уровни");
    select(group);
    // The group list and the level list share the title "Уровни", so waiting for the title alone
    // could return the old list; waiting for the screen to change avoids that.
    waitUntil("the group's levels", () -> current() != groups);
    select(level);
    return waitFor(MazeCanvas.class, null);
  }

  @Test
  public void levelsStarTheUnlockedOnesAndAPickStartsThatLevel() throws Exception {
    StrangeMaze maze = menu();
    // With 12 unlocked, group 1 (11-20) is starred and group 2 is not; inside it level 12 sits at
    // index 1 and is starred, while 13 at index 2 is not.
    maze.initial_level = 12;
    select(1);
    List groups = waitFor(List.class, "Уровни");
    assertEquals(10, groups.size());
    assertEquals("Уровни11-20 *", groups.getString(1));
    assertEquals("Уровни21-30", groups.getString(2));
    select(1);
    waitUntil("the group's levels", () -> current() != groups);
    List levels = waitFor(List.class, "Уровни");
    assertEquals("Уровни12 *", levels.getString(1));
    assertEquals("Уровни13", levels.getString(2));
    select(1);
    assertEquals(12, waitFor(MazeCanvas.class, null).level);
  }

  @Test
  public void aLockedRaceLevelEndsOnTheFirstKeyWithTheScreenThatSaysSo() throws Exception {
    setting(1, 1);
    menu().initial_level = 1;
    // Group 0, index 4 is level 5, above the unlocked level 1.
    MazeCanvas practice = level(0, 4);
    practice.keyPressed('2');
    // Gives the game time to switch screens; the canvas still being current shows that the key did
    // not end the level.
    Thread.sleep(200);
    assertSame("practice plays any level", practice, current());

    setting(1, 0);
    level(0, 4).keyPressed('2');
    Form locked = waitFor(Form.class, TITLE);
    String text = ((StringItem) locked.get(0)).getText();
    // The text names the picked level 5 and the unlocked level 1.
    assertTrue(text, text.contains("уровня5 ") && text.endsWith("на уровне  1."));
    command("Назад");
    waitFor(List.class, TITLE);
  }

  @Test
  public void exitOnTheGameScreenGoesBackToTheMainMenu() throws Exception {
    MazeCanvas game = newGame();
    command("Выход");
    waitFor(List.class, TITLE);
    assertFalse((Boolean) Emulator.get(game, "running"));
  }

  @Test
  public void settingsAreConfirmedAndBackRestoresTheConfirmedChoice() throws Exception {
    menu();
    select(2);
    waitFor(List.class, "Настройки");
    select(2);
    List graphics = waitFor(List.class, "Графика");
    select(4);
    // Index 4 is the fifth choice, and the alert reports it counted from one.
    assertTrue(waitFor(Alert.class, "Графика").getString().startsWith("5 "));
    waitFor(List.class, "Настройки");
    MIDletAccess host = MIDletBridge.getMIDletAccess(StrangeMaze.instance);
    // Pausing and resuming the host between confirming and reopening shows that the confirmed
    // choice lasts through that cycle.
    host.pauseApp();
    host.startApp();
    select(2);
    // Changes the selection without confirming, so Back must bring the list back to the confirmed
    // index 4.
    waitFor(List.class, "Графика").setSelectedIndex(1, true);
    command("Назад");
    waitFor(List.class, "Настройки");
    assertEquals(4, graphics.getSelectedIndex());
    command("Назад");
    // Graphics choice 4 gives a track detail of 1; choice 0 with setting 0 at 1 gives 8 below.
    assertEquals(1, track(newGame()).detail);

    setting(2, 0);
    setting(0, 1);
    MazeCanvas game = newGame();
    assertEquals(8, track(game).detail);
    assertFalse(game.autoForward);
    setting(0, 0);
  }

  @Test
  public void instructionsListTheKeys() throws Exception {
    menu();
    select(3);
    Form help = waitFor(Form.class, "Инструкция");
    assertEquals(7, help.size());
    assertEquals("5 карта+стоп\n", ((StringItem) help.get(4)).getText());
    command("Назад");
    waitFor(List.class, TITLE);
  }

  @Test
  public void exitSavesLevelsAndSettingsThatTheNextStartRestores() throws Exception {
    StrangeMaze maze = restart();
    maze.commandAction(maze.ml_start, current());
    setting(2, 2);
    maze.initial_level = 7;
    // Set directly, so only the record store can carry them past Exit into the next MIDlet.
    maze.current_level = 6;
    command("Выход");
    StrangeMaze next = restart();
    assertNotSame(maze, next);
    next.commandAction(next.ml_start, current());
    assertEquals(7, next.initial_level);
    assertEquals(6, next.current_level);
    assertEquals(2, newGame().graphicsLevel);
    setting(2, 0);
  }

  @Test
  public void pauseSuspendsTheGameAndResumeRedrawsAndGoesOn() throws Exception {
    MazeCanvas game = newGame();
    Track track = track(game);
    game.keyPressed('6');
    // The camera starts at angle 5400, so any other value means the turn has begun.
    waitUntil("a turn", () -> track.camera.angle != 5400);
    assertTrue(game.carsDrawn);
    MIDletAccess host = MIDletBridge.getMIDletAccess(StrangeMaze.instance);
    host.pauseApp();
    // Lets the game loop see the pause before the angle is sampled; an unchanged angle 300 ms
    // later shows the loop is stopped.
    Thread.sleep(100);
    int angle = track.camera.angle;
    Thread.sleep(300);
    assertEquals(angle, track.camera.angle);
    host.startApp();
    // Both flags are cleared on resume, so the next frame redraws cars and walls.
    assertFalse(game.carsDrawn || game.wallsDrawn);
    waitUntil("the turn to go on", () -> track.camera.angle != angle);
    // Releases the key so the turn does not carry on.
    game.keyReleased('6');
  }

  @Test
  public void aRecordStoreThatCannotBeReadRaisesTheAlert() throws Exception {
    StrangeMaze maze = restart();
    RecordStore store = RecordStore.openRecordStore("D", true);
    // Record 1 is written as 17 zero bytes, through addRecord when the store is empty and
    // setRecord otherwise.
    if (store.getNumRecords() == 0) store.addRecord(new byte[17], 0, 17);
    else store.setRecord(1, new byte[17], 0, 17);
    store.closeRecordStore();
    maze.commandAction(maze.ml_start, current());
    assertTrue(maze.recordsError);
    waitFor(Alert.class, "Внимание");
    // Deleting the store keeps later starts from reading this record.
    RecordStore.deleteRecordStore("D");
  }
}
