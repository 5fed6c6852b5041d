/*
 * Runs a maze race on a MIDP canvas: start() builds the first level and starts a loop thread, and
 * run() then moves the player's camera and the two computer-driven cars and checks for the level's
 * end. Drawing goes through paint() or, when splash.isDirect() is false, straight into
 * splash.buffer from the loop thread. initLevel() sizes a Grid maze to the screen, copies its
 * walls into a Track with buildWalls(), and resets cars, camera and keys; run() calls it again
 * each time the camera passes the exit cell. Key events set the keyHeld and keyFree flags, drive
 * and playing, and updateSteering() turns the flags into motion on the next pass. Positions are
 * fixed-point with 256 units per maze cell, so shifting right by 8 gives the cell. The maze field
 * must be set before start(), which reads maze.fps, and stop() ends the loop by clearing running.
 */
package ObreNor;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MazeCanvas extends Canvas implements Runnable {
  private boolean loaded = false;
  private boolean commandAdded = false;
  private SplashScreen splash;
  public boolean started = false;
  public boolean ready = false;
  /**
   * 0xFFFFFF in the 0xRRGGBB form that Graphics.setColor(int) takes.
   */
  private static final int WHITE = 16777215;
  private static final int BLACK = 0;
  public StrangeMaze maze;
  /**
   * Stays -1 until start() copies maze.fps; run() sleeps 20 ms per pass once it is 600 or more,
   * and the demo's first rival step replaces it with a measured value.
   */
  private int fpsCap = -1;
  public boolean suspended = false;
  public boolean showingMessage = false;
  public boolean dirty = false;
  public boolean autoPlay = false;
  public boolean demo = false;
  private boolean finished = false;
  public boolean raceMode = true;
  public int speedLevel = 0;
  public int graphicsLevel = 0;
  public boolean autoForward = false;
  public boolean soundOn = false;
  public boolean hintsOn = false;
  /**
   * Goes up by one for each frame that shows the level caption, and is set back to zero when a
   * level ends.
   */
  private int levelProgress = 0;
  private boolean doubleBuffered;
  /**
   * Set by initLevel so that the first message frame wipes the screen once; drawScreen resets it
   * after filling.
   */
  private boolean needsClear = true;
  private boolean speedMeasured = true;
  /**
   * When true, the next drawScreen fills the whole canvas white and clears wallsDrawn and
   * carsDrawn, so the map and the view are drawn again too.
   */
  public boolean needsFullRepaint = true;
  /**
   * Lets drawMaze skip the wall lines; it is cleared when the screen is wiped, when a level
   * restarts, or when the fire key stops play.
   */
  public boolean wallsDrawn = false;
  /**
   * Lets the stopped 3D view be rendered and drawn once instead of on every frame.
   */
  public boolean carsDrawn = false;
  private long frameInterval = 100L;
  private long now;
  private long previousTime;
  /**
   * Gap in ms between the last two loop passes; run() picks the camera's move and turn step from
   * it in 128 ms buckets.
   */
  private long frameTime;
  private long lastEventTime = 0L;
  private long mark = 0L;
  private boolean levelCompleted = false;
  private boolean playerWon = false;
  private static final byte STATE_NONE = 0;
  private static final byte STATE_PLAY = 1;
  private static final byte STATE_END = 2;
  private static final byte STATE_EXTRA = 3;
  /**
   * start() fills this with 8, 16, 32, 64 and 128. Each entry divides 256, so a car moving from
   * one cell centre to the next lands exactly on its target, which run() tests with ==.
   */
  private int[] speeds = new int[5];
  private int stepSize = 1;
  private int turnStep = 300;
  /**
   * Point the first car is heading for: the x part sits 128 and the y part 64 units into its cell.
   */
  private int targetX;
  private int targetY;
  /**
   * Amount the first car moves on each playing pass; it is zero while the car waits or is parked.
   */
  private int deltaX;
  private int deltaY;
  /**
   * Rival car's target; its y part sits 192 units into the cell, or 128 under autoPlay.
   */
  private int rivalTargetX;
  private int rivalTargetY;
  private boolean restarted = false;
  private int rivalDeltaX;
  private int rivalDeltaY;
  private long lastTick = 0L;
  /**
   * Before this time drawScreen shows the result text; for the next 1000 ms it shows the level
   * caption, and after that the message ends.
   */
  private long messageEndTime;
  public int level;
  private int mazeCols;
  private int mazeRows;
  /**
   * Exit cell, set by initLevel to one column right of the maze on its last row.
   */
  private int goalX = -1;
  private int goalY = -1;
  private int spareA = 0;
  private int spareB = 0;
  private int spareC = 0;
  private int spareD = 0;
  private boolean playing = false;
  private boolean color;
  private int numColors;
  private Track track;
  private Grid grid;
  private Image logo = null;
  private Image background;
  private Random random = new Random();
  public int canvasWidth;
  public int canvasHeight;
  /**
   * 3D view size: the full width, and a height of 10/12 of that width capped at the screen height
   * and at 250.
   */
  private int drawWidth;
  private int drawHeight;
  /**
   * Top-left of the 3D view; initLevel puts the view at the bottom of the screen.
   */
  private int offsetY = 0;
  private int offsetX = 0;
  private int turn = 0;
  private int drive = 0;
  private boolean running = false;
  private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
  private static final byte MODE_ONE = 1;
  private static final byte MODE_TWO = 2;
  public static final int KEY_UP = 0;
  public static final int KEY_DOWN = 1;
  public static final int KEY_LEFT = 2;
  public static final int KEY_RIGHT = 3;
  public static final int KEY_FIRE = 4;
  /**
   * Digit-key codes for up, down, left, right and fire. In MIDP a number key's keyCode equals its
   * character code, so '2' is 50.
   */
  private int[] keyCodes = { '2', '8', '4', '6', '5' };
  private int keyCount = 5;
  /**
   * keyHeld marks a key still to be acted on, and keyFree is true once it has been released;
   * updateSteering keeps keyHeld set only while keyFree is false.
   */
  private boolean[] keyHeld = new boolean[this.keyCount];
  private boolean[] keyFree = new boolean[this.keyCount];

  /**
   * color and numColors are passed to each Track that initLevel builds; isDoubleBuffered() is read
   * only once, here.
   */
  public MazeCanvas(boolean color, int numColors) {
    this.color = color;
    this.numColors = numColors;
    this.doubleBuffered = isDoubleBuffered();
  }

  /**
   * Must follow setting maze. In demo mode the message starts with a 2000 ms result phase;
   * otherwise messageEndTime is about the current time, so the first screen is the level caption
   * for about 1000 ms.
   */
  public final void start() {

    this.fpsCap = this.maze.fps;
    int speed = 8;
    // speed doubles on each pass, filling speeds with 8, 16, 32, 64, 128.
    for (int idx = 0; idx < this.speeds.length; idx++)
    {
      this.speeds[idx] = speed;
      speed <<= 1;
    }

    initLevel();
    this.messageEndTime = (System.currentTimeMillis() + (this.demo ? 2000L : 0L));
    startThread();
  }

  /**
   * Clearing running ends run()'s while loop and makes paint and drawScreen return at once; no
   * join is made, and Thread.yield only gives the loop thread a chance to run.
   */
  public final void stop() {

    try
    {
      this.suspended = true;
      this.showingMessage = true;
      this.running = false;
      Thread.yield();
    }
    catch (Exception ex) {
    }
  }

  /**
   * Draws only while running. splash.begin and splash.end wrap every call, but drawScreen is
   * called here only when splash.isDirect() is true; otherwise run() draws into splash.buffer
   * itself.
   */
  public final synchronized void paint(Graphics g)
  {
    if (!this.running)
      return;
    try
    {
      this.splash.begin(g);
      if (this.splash.isDirect())
        drawScreen(this.splash.buffer);
      this.splash.end();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Draws one frame in two phases chosen by showingMessage and messageEndTime: first the message
   * screen, then the game. In the game phase the 3D view is drawn every frame while playing; when
   * play is stopped it is drawn once and the map goes over it. Demo mode shows the logo instead of
   * result text and puts maze.title at the top.
   */
  private final synchronized void drawScreen(Graphics g) {
    int width = this.canvasWidth;
    int height = this.canvasHeight;
    boolean showing = false;
    String text = "";

    if (!this.running) {
      return;
    }
    try {
      // Wipes the canvas and resets both drawn flags, so every later part of this frame is drawn
      // from scratch.
      if (this.needsFullRepaint) {
        g.setColor(WHITE);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        g.setColor(BLACK);
        this.needsFullRepaint = false;

        this.carsDrawn = false;
        this.wallsDrawn = false;
      }

      if (this.showingMessage) {
        // The message phase lasts until 1000 ms after messageEndTime; after that the else branch
        // ends it.
        if (this.now < this.messageEndTime + 1000L) {
          if (this.demo) {
            // Graphics.translate adds to the current origin, so translating by the negated current
            // offsets puts the origin back at (0, 0).
            g.translate(-g.getTranslateX(), 
              -g.getTranslateY());
            if (this.needsClear) {
              g.setColor(WHITE);
              g.fillRect(0, 0, this.drawWidth, 
                this.drawHeight);
              this.needsClear = false;
            }

            g.setColor(BLACK);
            Font font = g.getFont();
            int lineHeight = font.getHeight();

            // A failed load leaves logo null, so the load is tried again on the next frame.
            if (this.logo == null) {
              try {
                this.logo = Image.createImage("/l.png");
              }
              catch (Exception e)
              {
              }
            }

            g.setColor(WHITE);
            g.fillRect(0, 0, this.canvasWidth, 
              this.canvasHeight);
            g.setColor(BLACK);

            int logoY;
            if (this.logo != null) {
              // Centres the logo together with one text line below it and a 2 px gap; for example,
              // drawHeight 146, logo height 40 and lineHeight 15 give logoY (146 - 57) / 2 = 44.
              int logoX = (this.drawWidth - this.logo.getWidth()) / 2;
              logoY = (this.drawHeight - (this.logo.getHeight() + lineHeight + 2)) / 2;
              g.drawImage(this.logo, logoX, logoY, ANCHOR);
            } else {
              // Without an image the same 61 by 25 space is kept, so logoY does not change.
              int logoWidth = 61;
              int logoHeight = 25;
              int logoX = (this.drawWidth - logoWidth) / 2;
              logoY = (this.drawHeight - (logoHeight + lineHeight + 2)) / 2;
            }

            int textY = logoY + 29;
          } else {
            g.translate(-g.getTranslateX(), 
              -g.getTranslateY());

            // During the level caption the screen is wiped every frame; during the result text it
            // is wiped only once, through needsClear.
            if ((this.now >= this.messageEndTime) || (this.needsClear))
            {
              g.setColor(WHITE);
              g.fillRect(0, 0, width, height);
              this.needsClear = false;
            }

            g.setColor(BLACK);

            // Draws the background image in all four corners, set one pixel in from the right and
            // bottom edges.
            if (this.background != null) {
              g.drawImage(this.background, 0, 0, ANCHOR);

              g.drawImage(this.background, width - this.background.getWidth() - 1, 0, ANCHOR);

              g.drawImage(this.background, 0, height - this.background.getHeight() - 1, ANCHOR);

              g.drawImage(this.background, width - this.background.getWidth() - 1, height - this.background.getHeight() - 1, 
                ANCHOR);
            }

            Font font = g.getFont();
            int lineHeight = font.getHeight();
            // Shift binds more loosely than minus, so this is (height - (2 * lineHeight + 3)) / 2,
            // which centres two lines; height 208 and lineHeight 15 give 87.
            int line2Y = height - (lineHeight * 2 + 3) >> 1;
            String line1;
            // Result phase: the text depends on playerWon, and in practice mode without autoPlay
            // the first line only says the level is done.
            if (this.now < this.messageEndTime) {
              if ((this.raceMode) || (this.autoPlay)) {
                line1 = this.playerWon ? "Вы победили." : "Вы проиграли.";
              }
              else
              {
                line1 = "Завершено.";
              }
              drawCentered(g, font, line1, line2Y);
              line2Y += lineHeight + 3;
              String line2;
              if (this.playerWon)
                line2 = "Следующий уровень.";
              else {
                line2 = "Попробуйте еще раз.";
              }
              drawCentered(g, font, line2, 
                line2Y);
              line2Y += lineHeight + 3;
            }
            else {
              // Caption phase, which shows the level number and the mode.
              this.levelProgress += 1;
              line1 = "Уровень" + this.level;
              drawCentered(g, font, line1, 
                line2Y);
              line2Y += lineHeight + 3;
              String mode = "Практика";
              if (this.raceMode) {
                mode = "Гонки";
              }
              drawCentered(g, font, mode, 
                line2Y);
            }

            g.translate(-g.getTranslateX(), 
              -g.getTranslateY());
          }
        }
        else {
          // The message has run its full time; in demo mode finished is set, which keeps play
          // going and makes the next key press send ml_start.
          this.showingMessage = false;
          if (this.demo) {
            this.finished = true;
          }
        }
      }

      // Game phase; a finished demo is drawn here even while showingMessage is set again.
      if ((!this.showingMessage) || (this.finished)) {
        if (this.playing)
        {
          g.translate(-g.getTranslateX(), 
            -g.getTranslateY());

          // The background is drawn with the origin at (0, 0) and given the full screen height.
          this.track.drawBackground(g, height);

          // Sets the origin to exactly (offsetX, offsetY), the top-left of the 3D view, whatever
          // the translation was before.
          g.translate(this.offsetX - g.getTranslateX(), 
            this.offsetY - g.getTranslateY());

          this.track.draw(g);

          g.translate(-g.getTranslateX(), 
            -g.getTranslateY());
        }
        else
        {
          // When play is stopped the view is drawn only once, and the map below is laid over it.
          if (!this.carsDrawn) {
            g.translate(-g.getTranslateX(), 
              -g.getTranslateY());

            this.track.drawBackground(g, height);

            g.translate(this.offsetX - g.getTranslateX(), 
              this.offsetY - g.getTranslateY());

            this.track.draw(g);

            g.translate(-g.getTranslateX(), 
              -g.getTranslateY());

            this.carsDrawn = true;
          }

          if (!this.demo) {
            // drawMaze redraws the walls only while wallsDrawn is false, but it draws the markers
            // every frame.
            drawMaze(g, this.mazeCols, this.mazeRows, this.grid.cells);
          }

        }

        if (this.demo) {
          text = this.maze.title;
          showing = true;
        }

        // maze.title is drawn in black one pixel right and down, and on colour screens in white on
        // top of it, giving a shadow.
        if (showing) {
          g.translate(-g.getTranslateX(), 
            g.getTranslateY());
          Font font = g.getFont();
          int lineHeight = font.getHeight() + 2;
          int textW = font.stringWidth(text) + 2;
          g.setColor(BLACK);
          g.drawString(text, (this.drawWidth - textW >> 1) + 1, 1, ANCHOR);
          if (this.color) {
            g.setColor(WHITE);
            g.drawString(text, this.drawWidth - textW >> 1, 0, ANCHOR);
          }

          g.translate(-g.getTranslateX(), 
            -g.getTranslateY());
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * (drawWidth - w) / 2 + 1 centres the text; with drawWidth 176 and a 60 px string, w is 62 and x
   * is 58.
   */
  private final void drawCentered(Graphics g, Font font, String text, int y) {
    int w = font.stringWidth(text) + 2;
    g.drawString(text, (this.drawWidth - w >> 1) + 1, y, ANCHOR);
  }

  /**
   * running must be true before the thread starts, or run()'s while test fails at once. The
   * caller's priority is lowered, and run() raises its own to the maximum.
   */
  private final void startThread()
  {
    this.splash = new SplashScreen(this);
    this.now = System.currentTimeMillis();
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    this.running = true;
    new Thread(this).start();
  }

  /**
   * Resets everything for this.level: clamps it to 1..100, sizes the maze to the screen, builds
   * the track and grid, and places both cars and the camera at the start. It holds the canvas's
   * lock, as paint does, so that no frame is drawn from a track or grid half built.
   */
  private final synchronized void initLevel() {
    if (this.level == 0) {
      this.level = 1;
    }
    if (this.level > 100) {
      this.level = 100;
    }
    // Drops the previous level's grid and track, disposing the track, and runs the collector
    // before the new ones are allocated.
    this.grid = null;
    if (this.track != null) {
      this.track.dispose();
    }
    this.track = null;
    this.background = null;
    System.gc();
    try
    {
      // If loading fails, background stays null and drawScreen skips the corner images.
      this.background = Image.createImage("/s.png");
    }
    catch (Exception e)
    {
    }

    // Every level starts in the message phase.
    this.showingMessage = true;

    this.drawWidth = (this.canvasWidth = getWidth());
    this.drawHeight = (this.canvasHeight = getHeight());

    if (this.autoPlay) {
      this.playing = true;
    }

    this.drawWidth = this.canvasWidth;
    // For example, a 176 px wide screen gives a height of 146, unless that exceeds the screen
    // height or 250.
    this.drawHeight = (this.drawWidth * 10 / 12);

    if (this.drawHeight > this.canvasHeight) {
      this.drawHeight = this.canvasHeight;
    }

    if (this.drawHeight > 250) {
      this.drawHeight = 250;
    }

    this.offsetX = 0;
    // Puts the view at the bottom of the screen, for example 208 - 146 = 62.
    this.offsetY = (this.canvasHeight - this.drawHeight);

    // Starting from 1 by 2, each level adds a column on odd steps and a row on even steps, so
    // level 3 gives 3 by 3 on a large screen.
    this.mazeCols = 1;
    this.mazeRows = 2;
    boolean fullWidth = false;
    boolean fullHeight = false;
    boolean extendedWidth = false;
    boolean extendedHeight = false;

    // grow the maze one step per level until it fills the available screen
    for (int i = 1; i <= this.level; i++) {
      if ((fullHeight) || (fullWidth))
      {
        if ((fullHeight) && (fullWidth)) {
          if (extendedHeight) {
            this.mazeCols += 1;
          } else if (extendedWidth) {
            this.mazeRows += 1;
          } else if (i % 2 == 1)
            this.mazeCols += 1;
          else {
            this.mazeRows += 1;
          }
        }
        else if (fullHeight) {
          this.mazeCols += 1; } else {
          this.mazeRows += 1;
        }
      }
      else if (i % 2 == 1)
        this.mazeCols += 1;
      else {
        this.mazeRows += 1;
      }

      // At 3 px per cell, fullWidth and fullHeight mark the point where the map no longer fits in
      // half the screen, the test drawMaze uses for double size; after that, growth goes to the
      // other dimension.
      if ((!fullWidth) && ((this.mazeCols + 2) * 3 >= this.canvasWidth >> 1))
      {
        if (!fullHeight)
        {
          this.mazeCols -= 1;
          this.mazeRows += 1;
        }

        fullWidth = true;
      }

      if ((!fullHeight) && ((this.mazeRows + 1) * 3 >= this.canvasHeight >> 1))
      {
        if (!fullWidth)
        {
          this.mazeRows -= 1;
          this.mazeCols += 1;
        }

        fullHeight = true;
      }

      // extendedWidth and extendedHeight mark the point where the map no longer fits the full
      // screen at 3 px per cell; the first dimension to hit this stops growing and the other takes
      // all later steps.
      if ((!extendedWidth) && ((this.mazeCols + 2) * 3 > this.canvasWidth))
      {
        if (!extendedHeight)
        {
          this.mazeCols -= 1;
          this.mazeRows += 1;
        }

        extendedWidth = true;
      }

      if ((!extendedHeight) && ((this.mazeRows + 1) * 3 > this.canvasHeight))
      {
        if (!extendedWidth)
        {
          this.mazeRows -= 1;
          this.mazeCols += 1;
        }

        extendedHeight = true;
      }
    }

    this.needsClear = true;
    this.speedMeasured = true;
    this.track = new Track(this.color, this.numColors);

    // graphicsLevel 0 to 4 maps to a track detail of 8, 6, 4, 2 and 1; other values leave the
    // Track default.
    if (this.graphicsLevel == 0) this.track.detail = 8;
    if (this.graphicsLevel == 1) this.track.detail = 6;
    if (this.graphicsLevel == 2) this.track.detail = 4;
    if (this.graphicsLevel == 3) this.track.detail = 2;
    if (this.graphicsLevel == 4) this.track.detail = 1;

    this.track.setViewWidth(this.drawWidth);
    this.track.setViewHeight(this.drawHeight);

    // Cuts the maze so the 3 px map fits the view; a drawWidth of 176 allows at most 176 / 3 - 3 =
    // 55 columns.
    if ((this.mazeCols + 3) * 3 > this.drawWidth)
    {
      this.mazeCols = (this.drawWidth / 3 - 3);
    }

    if ((this.mazeRows + 1) * 3 > this.drawHeight)
    {
      this.mazeRows = (this.drawHeight / 3 - 1);
    }

    // One border cell on each side, matching the 0 to mazeCols + 1 and 0 to mazeRows + 1 ranges
    // that buildWalls and drawMaze walk.
    this.track.createMap(this.mazeCols + 2, this.mazeRows + 2, 256, 196);

    this.grid = new Grid();
    this.grid.generate(this.mazeCols, this.mazeRows);

    if (this.demo) {
      // Leaves only the 0x1 wall bit at cell (0, 1), dropping its 0x2 wall.
      this.grid.cells[0][1] = 1;
    }

    buildWalls(this.mazeCols, this.mazeRows, this.grid.cells);

    this.goalX = (this.mazeCols + 1);
    this.goalY = this.mazeRows;

    for (int key = 0; key < this.keyCount; key++) {
      this.keyHeld[key] = false;
      this.keyFree[key] = true;
    }

    this.levelCompleted = false;

    // stepSize is 8 below level 10, 16 from level 10, 32 from 20 and 64 from 30. startSpeed is
    // speeds[3], 64, at every level.
    this.stepSize = this.speeds[1];
    this.speedLevel = 0;

    if (this.level >= 10)
      this.speedLevel = 1;
    if (this.level >= 20)
      this.speedLevel = 2;
    if (this.level >= 30) {
      this.speedLevel = 3;
    }
    this.stepSize = this.speeds[this.speedLevel];
    int startSpeed = this.stepSize;
    if (this.speedLevel < 3) {
      startSpeed = this.speeds[3];
    }

    this.grid.firstX = 1;
    this.grid.firstY = 1;
    // Cell (1, 1) gives a target of (384, 320). The car starts at x 128 in cell 0, and with deltaX
    // 64 it reaches the target after 4 passes.
    this.targetX = ((this.grid.firstX << 8) + 128);
    this.targetY = ((this.grid.firstY << 8) + 64);
    this.grid.firstDirection = 0;
    int speed;
    if (this.raceMode) {
      speed = startSpeed;
    } else {
      speed = 0;
    }
    this.deltaX = speed;
    this.deltaY = 0;
    this.grid.firstFinished = false;
    this.grid.firstStopped = false;

    if (this.raceMode) {
      this.track.setCarPosition(0, (this.grid.firstX - 1 << 8) + 128, (
        this.grid.firstY << 8) + 64);
    } else {
      this.track.setCarPosition(0, 0, 0);
    }

    // Under autoPlay the rival starts at x -128, one cell left of column 0, and heads for x 128;
    // without it, it starts beside car 0 with a y offset of 192.
    this.grid.secondX = (this.autoPlay ? 0 : 1);
    this.grid.secondY = 1;
    this.rivalTargetX = ((this.grid.secondX << 8) + 128);
    this.rivalTargetY = ((this.grid.secondY << 8) + (this.autoPlay ? 128 : 192));
    this.grid.secondDirection = 0;

    if (this.raceMode) {
      speed = startSpeed;
    } else {
      speed = 0;
    }
    this.rivalDeltaX = speed;
    this.rivalDeltaY = 0;
    this.grid.secondFinished = false;
    this.grid.secondStopped = false;

    if (this.raceMode) {
      this.track.setCarPosition(1, (this.grid.secondX - 1 << 8) + 128, (
        this.grid.secondY << 8) + (
        this.autoPlay ? 128 : 192));
    } else {
      this.track.setCarPosition(1, 0, 0);
    }

    this.track.prepare();

    // 5400 is the angle run()'s autoPlay code picks to head toward larger x. The camera starts in
    // cell (0, 1), since 384 >> 8 is 1.
    this.track.camera.angle = 5400;

    if (this.autoPlay)
      this.track.camera.x = 128;
    else {
      this.track.camera.x = 64;
    }
    this.track.camera.y = 384;
    this.track.render();
  }

  /**
   * Draws the overview map at 3 px per cell, doubled when it fits in half the screen both ways.
   * The walls are drawn once, then blinking markers for both cars and the camera are drawn on
   * every call.
   */
  private final void drawMaze(Graphics g, int w, int h, byte[][] grid) {
    // Makes the loops cover 0 to mazeCols + 1 and 0 to mazeRows + 1, including the border cells.
    w++;
    h++;
    int scale = 0;

    // draw the overview map at double size when it fits
    if ((this.mazeCols + 2) * 3 < this.canvasWidth >> 1 && (this.mazeRows + 1) * 3 < this.canvasHeight >> 1)
    {
      scale = 1;
    }

    if (!this.wallsDrawn) {
      g.setColor(WHITE);
      g.fillRect(0, 0, (w * 3 + 6 << scale), (h * 3 << scale));

      g.setColor(BLACK);

      for (int x = 0; x <= w; x++) {
        for (int y = 0; y <= h; y++) {
          // With scale 1, cell (2, 1) gives px 14 and py 2; bit 0x1 draws a 6 px horizontal line
          // there and bit 0x2 a vertical one.
          int px = (x * 3 + 1 << scale);
          int py = (y * 3 - 2 << scale);

          if ((grid[x][y] & 0x1) == 1) {
            g.drawLine(px, py, px + (3 << scale), py);
          }

          if ((grid[x][y] & 0x2) == 2) {
            g.drawLine(px, py, px, py + (3 << scale));
          }
        }
      }

      this.wallsDrawn = true;
    }

    // (now >> 9) changes every 512 ms, so the markers switch between colour and white at that
    // rate.
    boolean blink = (this.now >> 9) % 2L == 0L;

    if (this.raceMode) {
      for (int i = 0; i < 2; i++) {
        int x = this.track.getCarX(i);
        int y = this.track.getCarY(i);
        int wx = x >> 8;
        int wy = y >> 8;
        int sx = (wx * 3 + 2 << scale);
        int sy = 0;
        int syAdj = 0;

        if (i == 0) {
          // Car 0's marker sits one map row above car 1's, so the two stay apart when they share a
          // cell.
          sy = (wy * 3 - 1 << scale);
          syAdj = -scale;
          if (blink)
            g.setColor(this.color ? 16715520 : BLACK);
          else
            g.setColor(WHITE);
        }
        else {
          sy = (wy * 3 << scale);
          syAdj = 0;
          if (blink)
            g.setColor(this.color ? 4095 : BLACK);
          else {
            g.setColor(WHITE);
          }
        }
        // The marker is 1 by 1, or 2 by 2 shifted up and left by one pixel at double scale.
        g.fillRect(sx - scale, sy + syAdj, 1 + scale, 1 + scale);
      }
    }

    g.setColor(blink ? BLACK : WHITE);
    int px = this.track.camera.x;
    int py = this.track.camera.y;
    int x = px >> 8;
    int y = py >> 8;
    // The camera marker is 2 by 2, or 3 by 3 at double scale, at the same place car 0's would be.
    int sx = (x * 3 + 2 << scale);
    int sy = (y * 3 - 1 << scale);

    if (0 == scale) {
      g.fillRect(sx, sy, 2, 2);
    } else {
      g.fillRect(sx, sy, 3, 3);
    }

    // Leaves the colour black for the drawing that follows.
    g.setColor(BLACK);
  }

  /**
   * Chooses track colors (fixed colors for levels 1 to 3 on a colour screen, random ones otherwise,
   * monochrome on a mono screen) and copies every grid wall into the track.
   */
  private final void buildWalls(int w, int h, byte[][] grid)
  {
    // Eight channel values to choose from; the random colours take one of them for each of red,
    // green and blue.
    int[] levels = { 0, 36, 73, 109, 146, 182, 219, 255 };

    int rr1 = 0;
    int rg1 = 0;
    int rb1 = 0;
    int rr2 = 0;
    int rg2 = 0;
    int rb2 = 0;
    int levelCount = 8;

    // Three tables indexed together by idx (0 to 4), one value each for the track's top, side and
    // ground colours.
    int[] topColors = { 255, 7171510, 14380288, 36, 9568256 };
    int[] sideColors = { 16730368, 9587017, 11946313, 9289, 11946240 };
    int[] groundColors = { 27904, 4802962, 2387236, 4802925, 14380288 };

    w++;
    h++;

    // Seeded from the clock, so the random colours differ from run to run.
    this.random.setSeed(System.currentTimeMillis());

    if (this.color) {
      // nextInt modulo 6 gives 0 to 5, and 5 is folded into 0, so index 0 comes from two of the
      // six results.
      int idx = Math.abs(this.random.nextInt()) % 6;

      if (idx > 4) {
        idx = 0;
      }

      // Levels 1 to 3 get fixed palettes, and which of the two is used at levels 1 and 3 depends
      // on autoPlay.
      if (((this.level == 1) && (this.autoPlay)) || (
        (this.level == 3) && (!this.autoPlay)))
      {
        idx = 0;
        this.track.primaryColor = 11927552;
        this.track.secondaryColor = 16767744;
      }
      else if (((this.level == 1) && (!this.autoPlay)) || (
        (this.level == 3) && (this.autoPlay)))
      {
        idx = 2;
        this.track.primaryColor = 28159;
        this.track.secondaryColor = 9568256;
      }
      else if (this.level == 2) {
        idx = 1;
        this.track.primaryColor = 9596342;
        this.track.secondaryColor = 7162258;
      }
      else {
        try {
          // The second colour starts equal to the first, so the loop below always draws at least
          // once.
          rr1 = rr2 = levels[(Math.abs(this.random.nextInt()) % levelCount)];
          rg1 = rg2 = levels[(Math.abs(this.random.nextInt()) % levelCount)];
          rb1 = rb2 = levels[(Math.abs(this.random.nextInt()) % levelCount)];
        }
        catch (Exception e) {
        }
        this.track.secondaryColor = (this.track.primaryColor = rr1 << 16 | rg1 << 8 | rb1);

        // pick a second color that differs from the first in every channel
        while ((Math.abs(rr1 - rr2) < 2) || (Math.abs(rg1 - rg2) < 2) || (Math.abs(rb1 - rb2) < 2))
        {
          try
          {
            // Table values are at least 36 apart, so a difference below 2 means the same value; a
            // first colour of (0, 36, 255) keeps redrawing until red is not 0, green not 36 and
            // blue not 255.
            rr2 = levels[(Math.abs(this.random.nextInt()) % levelCount)];
            rg2 = levels[(Math.abs(this.random.nextInt()) % levelCount)];
            rb2 = levels[(Math.abs(this.random.nextInt()) % levelCount)];
          }
          catch (Exception e)
          {
          }

          this.track.secondaryColor = (rr2 << 16 | rg2 << 8 | rb2);
        }

      }

      this.track.topColor = topColors[idx];
      this.track.sideColor = sideColors[idx];
      this.track.groundColor = groundColors[idx];
    }
    else
    {
      // A mono screen gets white everywhere except a black secondary colour.
      this.track.topColor = WHITE;
      this.track.sideColor = WHITE;
      this.track.groundColor = WHITE;
      this.track.primaryColor = WHITE;
      this.track.secondaryColor = BLACK;
    }

    // Copies each 0x1 and 0x2 wall bit of every grid cell, border included, into the track as wall
    // type 1 or 2.
    for (int x = 0; x <= w; x++)
      for (int y = 0; y <= h; y++) {
        if ((grid[x][y] & 0x1) == 1) {
          this.track.addWall(x, y, (byte) 1);
        }
        if ((grid[x][y] & 0x2) == 2)
          this.track.addWall(x, y, (byte) 2);
      }
  }

  /**
   * Turns held keys into drive and turn values of -2, 0 or 2. A held flag is cleared once its
   * key is released, so a quick tap still counts for one update.
   */
  private final synchronized void updateSteering()
  {
    // With autoForward, drive is kept from pass to pass and changed only by keyPressed, one step
    // per press within -2 to 2.
    if (!this.autoForward) {
      this.drive = 0;

      if (this.keyHeld[0]) {
        this.drive = 2;
        this.keyHeld[0] = (!this.keyFree[0]);
      }

      if (this.keyHeld[1]) {
        this.drive = -2;
        this.keyHeld[1] = (!this.keyFree[1]);
      }
    }

    this.turn = 0;

    // Right is tested after left, so if both are flagged, turn ends at 2.
    if (this.keyHeld[2]) {
      this.turn = -2;
      this.keyHeld[2] = (!this.keyFree[2]);
    }

    if (this.keyHeld[3]) {
      this.turn = 2;
      this.keyHeld[3] = (!this.keyFree[3]);
    }
  }

  /**
   * Once finished, any key sends ml_start. Outside demo mode, an expired maze, a level above
   * maze.initial_level in race mode, or a finished game past level 2 sends ml_exit. Otherwise the
   * key is matched against keyCodes and, if none match, against the game actions.
   */
  protected final synchronized void keyPressed(int keyCode)
  {
    boolean handled = false;

    try
    {
      if (this.finished) {
        this.maze.commandAction(this.maze.ml_start, null);
        return;
      }

      if (
        (
        (!this.demo) && (this.maze.expired)) || (
        (!this.demo) && (this.level > this.maze.initial_level) && (this.raceMode)) || ((
        (!this.demo) && (this.maze.finished_game) && (this.level > 2))))
      {
        this.maze.commandAction(this.maze.ml_exit, null);
        return;
      }

      // A direction press starts play and calls resetKeys, so only this direction is held. Under
      // autoForward, drive goes up one step per press, to at most 2.
      if (keyCode == this.keyCodes[0]) {
        if (!this.playing) {
          this.playing = true;
        }
        resetKeys();
        this.keyHeld[0] = true;
        handled = true;
        this.keyFree[0] = false;
        if ((this.autoForward) && (this.drive < 2))
          this.drive += 1;
      }
      if (keyCode == this.keyCodes[1]) {
        if (!this.playing) {
          this.playing = true;
        }
        resetKeys();
        this.keyHeld[1] = true;
        handled = true;
        this.keyFree[1] = false;
        if ((this.autoForward) && (this.drive > -2))
          this.drive -= 1;
      }
      if (keyCode == this.keyCodes[2]) {
        if (!this.playing) {
          this.playing = true;
        }
        resetKeys();
        this.keyHeld[2] = true;
        handled = true;
        this.keyFree[2] = false;
      }
      if (keyCode == this.keyCodes[3]) {
        if (!this.playing) {
          this.playing = true;
        }
        resetKeys();
        this.keyHeld[3] = true;
        handled = true;
        this.keyFree[3] = false;
      }
      // The fire key stops motion and switches between the map and the 3D view; stopping clears
      // wallsDrawn so that the map is redrawn in full.
      if (keyCode == this.keyCodes[4]) {
        resetKeys();
        this.keyHeld[4] = true;
        handled = true;
        this.keyFree[4] = false;
        this.turn = 0;
        this.drive = 0;
        if (this.playing) {
          this.playing = false;
          this.wallsDrawn = false;
        } else {
          this.playing = true;
        }

      }

      if (!handled)
      {
        // If no digit key matched, the game action is used.
        switch (getGameAction(keyCode)) {
        case UP:
          if (!this.playing)
            this.playing = true;
          resetKeys();
          this.keyHeld[0] = true;
          this.keyFree[0] = false;
          if ((this.autoForward) && (this.drive < 2))
            this.drive += 1;
          break;
        case DOWN:
          if (!this.playing)
            this.playing = true;
          resetKeys();
          this.keyHeld[1] = true;
          this.keyFree[1] = false;
          if ((this.autoForward) && (this.drive > -2))
            this.drive -= 1;
          break;
        case LEFT:
          if (!this.playing)
            this.playing = true;
          resetKeys();
          this.keyHeld[2] = true;
          this.keyFree[2] = false;
          break;
        case RIGHT:
          if (!this.playing)
            this.playing = true;
          resetKeys();
          this.keyHeld[3] = true;
          this.keyFree[3] = false;
          break;
        case FIRE:
          resetKeys();
          this.keyHeld[4] = true;
          this.keyFree[4] = false;
          this.turn = 0;
          this.drive = 0;
          if (this.playing) {
            this.playing = false;
            this.wallsDrawn = false;
          } else {
            this.playing = true;
          }
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Only marks keys as released; keyHeld is cleared later by updateSteering. handled starts true,
   * so the game-action switch below runs for every release.
   */
  protected final synchronized void keyReleased(int keyCode)
  {
    boolean handled = true;

    if (keyCode == this.keyCodes[0]) {
      this.keyFree[0] = true;
      handled = true;
    }

    if (keyCode == this.keyCodes[1]) {
      this.keyFree[1] = true;
      handled = true;
    }

    if (keyCode == this.keyCodes[2]) {
      this.keyFree[2] = true;
      handled = true;
    }

    if (keyCode == this.keyCodes[3]) {
      this.keyFree[3] = true;
      handled = true;
    }

    if (keyCode == this.keyCodes[4]) {
      this.keyFree[4] = true;
      handled = true;
    }

    if (handled)
      switch (getGameAction(keyCode)) {
      case UP:
        this.keyFree[0] = true;
        break;
      case DOWN:
        this.keyFree[1] = true;
        break;
      case LEFT:
        this.keyFree[2] = true;
        break;
      case RIGHT:
        this.keyFree[3] = true;
        break;
      case FIRE:
        this.keyFree[4] = true;
      }
  }

  /**
   * Clears the four direction keys and leaves the fire key's flags as they are.
   */
  private final synchronized void resetKeys()
  {
    this.keyHeld[0] = false;
    this.keyFree[0] = true;

    this.keyHeld[1] = false;
    this.keyFree[1] = true;

    this.keyHeld[2] = false;
    this.keyFree[2] = true;

    this.keyHeld[3] = false;
    this.keyFree[3] = true;
  }

  /**
   * Loop thread: each pass that is not suspended updates timing, moves the camera and cars, checks
   * the exit, renders and presents a frame, until running is cleared.
   */
  public final void run()
  {
    boolean firstPass = true;
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    this.now = System.currentTimeMillis();

    int sleep = 4;
    int limit = 10;
    int step = 1;
    try
    {
      while (this.running) {
        if (!this.suspended) {
          this.previousTime = this.now;
          this.now = System.currentTimeMillis();
          this.frameTime = (this.now - this.previousTime);

          // Adds a 20 ms pause per pass when fpsCap is 600 or more, or on screens wider than 170
          // px.
          if (this.fpsCap >= 600)
            Thread.sleep(20L);
          else if (this.canvasWidth > 170) {
            Thread.sleep(20L);
          }

          if ((!this.showingMessage) && (this.autoPlay)) {
            // Under autoPlay the camera waits until 4000 ms after messageEndTime, which is 3000 ms
            // after the message ends.
            if (this.now < this.messageEndTime + 4000L)
              this.playing = false;
            else {
              this.playing = true;
            }
          }
          if (this.finished) {
            this.playing = true;
          }

          if (((!this.showingMessage) || (this.finished)) && (this.playing))
          {
            int delay = 70 - this.levelProgress;
            if (delay < 4) delay = 4;
            if (delay > 16) delay = 16;
            int period = 300 - (this.levelProgress << 1);
            if (period < 80) period = 80;
            if (period > 300) period = 300;

            int driveStep;
            int turnAngle;

            // scale movement by the time the last frame took
            switch ((int)(this.frameTime >> 7)) {
            case 0:
              driveStep = 8;
              turnAngle = 120;
              break;
            case 1:
              driveStep = 10;
              turnAngle = 150;
              break;
            case 2:
              driveStep = 12;
              turnAngle = 180;
              break;
            case 3:
              driveStep = 14;
              turnAngle = 210;
              break;
            case 4:
              driveStep = 16;
              turnAngle = 240;
              break;
            case 5:
              driveStep = 18;
              turnAngle = 270;
              break;
            case 6:
              driveStep = 20;
              turnAngle = 300;
              break;
            case 7:
              driveStep = 22;
              turnAngle = 330;
              break;
            case 8:
              driveStep = 24;
              turnAngle = 360;
              break;
            case 9:
              driveStep = 26;
              turnAngle = 390;
              break;
            default:
              driveStep = 22;
              turnAngle = 330;
              break;
            }

            updateSteering();

            if ((this.track != null) && (this.track.camera != null))
            {
              // Under autoPlay the camera rides on the hidden rival car and turns by turnStep
              // (300) each pass toward the rival's target.
              if (this.autoPlay) {
                // follow the second car and turn the view toward its next target
                this.track.setCarShown(1, false);
                int tx = this.track.getCarX(1);
                int ty = this.track.getCarY(1);
                this.track.camera.x = tx;
                this.track.camera.y = ty;
                int desired = this.track.camera.angle;

                // y is tested last, so when the target differs in both x and y, the y heading
                // wins.
                if (tx < this.rivalTargetX) desired = 5400;
                if (tx > this.rivalTargetX) desired = 16200;
                if (ty < this.rivalTargetY) desired = 10800;
                if (ty > this.rivalTargetY) desired = 0;

                int current = this.track.camera.angle;

                // Differences of up to 10800 turn the short way directly and larger ones turn the
                // other way; from 0 toward 16200 the angle goes to normalizeAngle(-300).
                if (desired < current)
                {
                  if (current - desired <= 10800)
                    this.track.camera.angle = this.track.camera.normalizeAngle(this.track.camera.angle - this.turnStep);
                  else {
                    this.track.camera.angle = this.track.camera.normalizeAngle(this.track.camera.angle + this.turnStep);
                  }
                }

                if (current < desired)
                {
                  if (desired - current <= 10800)
                    this.track.camera.angle = this.track.camera.normalizeAngle(this.track.camera.angle + this.turnStep);
                  else
                    this.track.camera.angle = this.track.camera.normalizeAngle(this.track.camera.angle - this.turnStep);
                }
              }
              else {
                if (this.drive != 0) this.track.beginMove();

                // beginMove/endMove bracket only the moves that change position.
                if (this.drive > 0) this.track.camera.moveForward(this.drive * driveStep);
                // Steps are drive times driveStep, so drive 2 with driveStep 12 moves 24 units.
                if (this.drive < 0) this.track.camera.moveBackward(-this.drive * driveStep);
                // turn 2 with turnAngle 180 turns by 360.
                if (this.turn > 0) this.track.camera.turnRight(this.turn * turnAngle);
                if (this.turn < 0) this.track.camera.turnLeft(-this.turn * turnAngle);

                if (this.drive != 0) this.track.endMove();

              }

              // A car picks a new cell only when it sits exactly on its target. If stepFirst or
              // stepSecond leaves the cell unchanged, the car stops, and otherwise it heads for
              // the new cell at stepSize. After finishing, the target is set two cells ahead so
              // the car drives past the exit; on reaching it, it stops and the target moves back
              // 256, so the == test stays false and the car stays parked.
              if (this.raceMode) {
                int ox = this.track.getCarX(0);
                int oy = this.track.getCarY(0);
                if ((ox == this.targetX) && (oy == this.targetY)) {
                  if (this.grid.firstFinished) {
                    this.deltaX = 0;
                    this.deltaY = 0;
                    this.targetX -= 256;
                  } else {
                    int px = this.grid.firstX;
                    int py = this.grid.firstY;
                    this.grid.stepFirst();
                    if ((px == this.grid.firstX) && (py == this.grid.firstY))
                    {
                      this.deltaX = 0;
                      this.deltaY = 0;
                    }
                    else
                    {
                      this.targetX = ((this.grid.firstX << 8) + 128);
                      this.targetY = ((this.grid.firstY << 8) + 64);
                      this.deltaX = 0;
                      this.deltaY = 0;
                      if (this.grid.firstX > px) this.deltaX = this.stepSize;
                      if (this.grid.firstX < px) this.deltaX = (-this.stepSize);
                      if (this.grid.firstY > py) this.deltaY = this.stepSize;
                      if (this.grid.firstY < py) this.deltaY = (-this.stepSize);

                      if (this.grid.firstFinished) {
                        this.targetX = (ox + 512);
                        this.targetY = oy;
                        this.deltaX = this.stepSize;
                        this.deltaY = 0;
                      }
                    }
                  }
                }
                this.track.setCarPosition(0, ox + this.deltaX, oy + this.deltaY);

                ox = this.track.getCarX(1);
                oy = this.track.getCarY(1);
                if ((ox == this.rivalTargetX) && (oy == this.rivalTargetY))
                {
                  if (this.grid.secondFinished) {
                    this.rivalDeltaX = 0;
                    this.rivalDeltaY = 0;
                    this.rivalTargetX -= 256;
                  }
                  else
                  {
                    // The first time the rival reaches a target in demo mode, maze.fps gets 10000
                    // / frameTime (50 ms gives 200), or 1000 at 10 ms and under, along with the
                    // screen size; show_bmark stops this from happening again.
                    if ((this.demo) && (!this.maze.show_bmark)) {
                      this.maze.show_bmark = true;
                      if (this.frameTime > 10L)
                        this.maze.fps = ((int)(10000L / this.frameTime));
                      else {
                        this.maze.fps = 1000;
                      }
                      this.fpsCap = this.maze.fps;
                      this.maze.scr_width = this.canvasWidth;
                      this.maze.scr_height = this.canvasHeight;
                    }

                    int px = this.grid.secondX;
                    int py = this.grid.secondY;

                    this.grid.stepSecond();

                    if ((px == this.grid.secondX) && (py == this.grid.secondY))
                    {
                      this.rivalDeltaX = 0;
                      this.rivalDeltaY = 0;
                    }
                    else
                    {
                      this.rivalTargetX = ((this.grid.secondX << 8) + 128);
                      this.rivalTargetY = ((this.grid.secondY << 8) + (this.autoPlay ? 128 : 192));
                      this.rivalDeltaX = 0;
                      this.rivalDeltaY = 0;
                      if (this.grid.secondX > px) this.rivalDeltaX = this.stepSize;
                      if (this.grid.secondX < px) this.rivalDeltaX = (-this.stepSize);
                      if (this.grid.secondY > py) this.rivalDeltaY = this.stepSize;
                      if (this.grid.secondY < py) this.rivalDeltaY = (-this.stepSize);

                      if (this.grid.secondFinished) {
                        this.rivalTargetX = (ox + 512);
                        this.rivalTargetY = oy;
                        this.rivalDeltaX = this.stepSize;
                        this.rivalDeltaY = 0;
                      }
                    }
                  }
                }
                this.track.setCarPosition(1, ox + this.rivalDeltaX, oy + this.rivalDeltaY);
              }

              int cellX = this.track.camera.x >> 8;
              int cellY = this.track.camera.y >> 8;

              // the player has passed the exit cell: decide who won and start the next round
              if ((cellX == this.goalX) && (cellY == this.goalY)) {
                // The camera must be more than halfway through the exit cell; with goalX 5 that
                // means camera.x above 1408.
                if (this.track.camera.x - (cellX << 8) > 128)
                {
                  this.grid.firstFinished = false;
                  this.grid.secondFinished = false;

                  // A car counts as finished when it is in the exit row and past the same halfway
                  // line.
                  int carY = this.track.getCarY(0) >> 8;
                  this.grid.firstFinished = ((carY == this.goalY) && (this.track.getCarX(0) > (this.goalX << 8) + 128));

                  carY = this.track.getCarY(1) >> 8;
                  this.grid.secondFinished = ((carY == this.goalY) && (this.track.getCarX(1) > (this.goalX << 8) + 128));

                  // The player wins when neither car is past the line, or under autoPlay when car
                  // 0 is not.
                  if (!this.autoPlay)
                    this.levelCompleted = ((!this.grid.firstFinished) && (!this.grid.secondFinished));
                  else {
                    this.levelCompleted = (!this.grid.firstFinished);
                  }
                  this.playerWon = this.levelCompleted;

                  if (this.demo) {
                    this.finished = false;
                  }

                  if (this.levelCompleted)
                  {
                    this.level += 1;

                    // Under autoPlay, levels past 1000 go back to 2.
                    if ((this.autoPlay) && (this.level > 1000)) {
                      this.level = 2;
                      this.mazeRows = 2;
                      this.mazeCols = 2;
                    }
                    if (this.level % 10 < 5)
                    {
                      if (this.level < 5) {
                        this.mazeCols += 1;
                        this.mazeRows += 1;
                      } else {
                        this.mazeRows += 1;
                      }
                    }
                    else this.mazeCols += 1;

                    if (!this.demo)
                    {
                      // The level saved on maze is capped at 100, the same cap initLevel applies.
                      if ((this.maze.initial_level < this.level) && (this.raceMode) && (!this.autoPlay))
                        this.maze.initial_level = (this.level > 100 ? 100 : this.level);

                      if (this.raceMode)
                        this.maze.current_level = (this.level > 100 ? 100 : this.level);
                    }

                  }

                  // Rebuilds the level, then gives the result text 2000 ms before the caption's
                  // 1000 ms.
                  this.turn = 0;
                  this.drive = 0;
                  this.spareA = 0;
                  this.spareB = 0;
                  this.levelProgress = 0;
                  initLevel();
                  this.now = System.currentTimeMillis();
                  this.messageEndTime = (this.now + 2000L);
                  this.restarted = true;
                  this.showingMessage = true;
                  if (!this.autoPlay) this.playing = false;
                  if (this.demo) this.needsFullRepaint = true;
                  this.wallsDrawn = false;
                  this.carsDrawn = false;
                }
              }
            }

          }

          // While stopped, the view is rendered only until it has been drawn once.
          if ((!this.showingMessage) || (this.finished))
          {
            if (this.playing) {
              this.track.render();
            } else if (!this.carsDrawn) {
              this.track.render();
            }
          }

          // When the splash is not direct, the frame is drawn here on the loop thread, and paint
          // does not call drawScreen.
          if (!this.splash.isDirect()) {
            drawScreen(this.splash.buffer);
          }
          this.splash.present(this, !this.suspended);
          // The command is added once: ml_exit on the first pass outside demo mode, or ml_start
          // once a demo has finished.
          if ((!this.commandAdded) && (((!this.demo) && (firstPass)) || (this.finished)))
          {
            addCommand(this.demo ? this.maze.ml_start : this.maze.ml_exit);
            Thread.sleep(1L);
            Thread.yield();
            this.commandAdded = true;
          }

          if (firstPass) {
            firstPass = false;
          }
        }
        else
        {
          // While suspended the loop only sleeps 1 ms per pass and checks running again.
          Thread.sleep(1L);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Disposes the track and splash, drops the maze and logo references, and removes the command
   * listener.
   */
  public void release() {
    try {
      this.logo = null;
      if (this.track != null)
        this.track.dispose();
      this.track = null;
      this.maze = null;
      if (this.splash != null)
        this.splash.dispose();
      this.splash = null;
      setCommandListener(null);
    }
    catch (Exception e) {
    }
  }
}
