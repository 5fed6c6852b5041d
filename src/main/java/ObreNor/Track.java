package ObreNor;

import javax.microedition.lcdui.Graphics;

/**
 * The 3D view of the maze: a ray cast from the camera over a map of cells whose walls lie on the
 * cell edges (type 1 along the top edge of a cell, type 2 along its left edge), with the two robot
 * cars drawn where they are in sight. The view plane spans two thirds of the distance to it on each
 * side, and the eye is at half the walls' height.
 */
class Track {
  private static final int[] CAR_COLORS = { 16715520, 4095 };
  public Camera camera = new Camera();
  public int detail = 1;
  public int primaryColor;
  public int secondaryColor;
  public int topColor;
  public int sideColor;
  public int groundColor;
  private boolean color;
  private int viewWidth;
  private int viewHeight;
  private int mapWidth;
  private int mapHeight;
  private int cellSize;
  private int wallHeight;
  private byte[][] walls;
  private int columns;
  private int[] wallDepth;
  private byte[] wallType;
  private int[] carX = new int[2];
  private int[] carY = new int[2];
  private boolean[] carShown = { true, true };
  private int[] carDepth = new int[2];
  private int[] carCentre = new int[2];
  private int moveX;
  private int moveY;

  public Track(boolean color, int numColors) {
    this.color = color;
  }

  public final void setViewWidth(int width) {
    this.viewWidth = width;
  }

  public final void setViewHeight(int height) {
    this.viewHeight = height;
  }

  public final void createMap(int width, int height, int cellSize, int wallHeight) {
    this.mapWidth = width;
    this.mapHeight = height;
    this.cellSize = cellSize;
    this.wallHeight = wallHeight;
    this.walls = new byte[width][height];
  }

  public final void addWall(int x, int y, byte type) {
    this.walls[x][y] |= type;
  }

  public final void setCarPosition(int car, int x, int y) {
    this.carX[car] = x;
    this.carY[car] = y;
  }

  public final int getCarX(int car) {
    return this.carX[car];
  }

  public final int getCarY(int car) {
    return this.carY[car];
  }

  /**
   * Says whether the car is drawn: the camera does not see the car that it rides.
   */
  public final void setCarShown(int car, boolean shown) {
    this.carShown[car] = shown;
  }

  public final void prepare() {
    // Rounds up, so a partial last column still gets a ray: 176 pixels at detail 3 give 59
    // columns. Run again whenever the view width or detail changes.
    this.columns = (this.viewWidth + this.detail - 1) / this.detail;
    this.wallDepth = new int[this.columns];
    this.wallType = new byte[this.columns];
  }

  /**
   * Casts one ray through the middle of each column of detail pixels and places the cars.
   */
  public final void render() {
    int s = Camera.sin(this.camera.angle);
    int c = Camera.cos(this.camera.angle);
    int w = this.viewWidth;

    for (int i = 0; i < this.columns; i++) {
      // p is the column centre's offset from the view's middle in half pixels, between -w and w.
      // The ray is the heading (s, -c) plus p / w times two thirds of the right vector (c, s).
      // With w 176 and detail 1, column 0 has p -175, a sideways part of about -0.66.
      int p = (2 * i + 1) * this.detail - w;
      cast(i, s + c * p * 2 / (3 * w), -c + s * p * 2 / (3 * w));
    }

    for (int car = 0; car < 2; car++) {
      int rx = this.carX[car] - this.camera.x;
      int ry = this.carY[car] - this.camera.y;
      // Depth along the heading and offset to the right, in map units; long keeps the offset times
      // 65536 from overflowing.
      int depth = (int) (((long) rx * s - (long) ry * c) >> 16);
      int side = (int) (((long) rx * c + (long) ry * s) >> 16);
      // A depth of 0 marks a car that is hidden, behind the camera or nearer than an eighth of a
      // cell, which also keeps the projection from dividing by a tiny depth.
      this.carDepth[car] = (this.carShown[car]) && (depth > this.cellSize / 8) ? depth : 0;
      if (this.carDepth[car] > 0) {
        // Focal length 3w / 4: a half width of w / 2 over a view plane two thirds out. With w 176
        // that is 132.
        this.carCentre[car] = w / 2 + side * (w * 3 / 4) / depth;
      }
    }
  }

  /**
   * Follows the ray (dx, dy), 65536 to the heading's length, from cell edge to cell edge until it
   * meets a wall or leaves the map; the distance is measured along the heading.
   */
  private final void cast(int column, int dx, int dy) {
    int size = this.cellSize;
    int x = this.camera.x;
    int y = this.camera.y;
    // 0 means no wall in this column; draw leaves it as sky and floor.
    this.wallDepth[column] = 0;
    // A camera off the map casts nothing.
    if ((x < 0) || (y < 0) || (x >= this.mapWidth * size) || (y >= this.mapHeight * size)) {
      return;
    }

    int cx = x / size;
    int cy = y / size;
    int stepX = dx > 0 ? 1 : -1;
    int stepY = dy > 0 ? 1 : -1;
    // Distance along the heading to cross one cell on this axis: size * 65536 / |dx|. With size
    // 256 and dx 65536 it is 256. The shift needs size below 32768.
    int deltaX = dx == 0 ? Integer.MAX_VALUE : (size << 16) / Math.abs(dx);
    int deltaY = dy == 0 ? Integer.MAX_VALUE : (size << 16) / Math.abs(dy);
    // Distance along the heading to the first cell edge on this axis.
    int nextX = dx == 0 ? Integer.MAX_VALUE : ((dx > 0 ? (cx + 1) * size - x : x - cx * size) << 16) / Math.abs(dx);
    int nextY = dy == 0 ? Integer.MAX_VALUE : ((dy > 0 ? (cy + 1) * size - y : y - cy * size) << 16) / Math.abs(dy);

    while (true) {
      // On a tie the horizontal edge is tested first.
      if (nextX < nextY) {
        int edge = dx > 0 ? cx + 1 : cx;
        // A vertical wall is the left-edge bit of the cell to its right; the edge at mapWidth has
        // no cell, so the ray leaves there instead.
        if ((edge < this.mapWidth) && ((this.walls[edge][cy] & 2) != 0)) {
          // Clamped to 1 so that 0 still means no wall and draw never divides by zero.
          this.wallDepth[column] = nextX < 1 ? 1 : nextX;
          this.wallType[column] = 2;
          return;
        }
        cx += stepX;
        // Leaving the map leaves the depth at 0.
        if ((cx < 0) || (cx >= this.mapWidth)) return;
        nextX += deltaX;
      } else {
        int edge = dy > 0 ? cy + 1 : cy;
        if ((edge < this.mapHeight) && ((this.walls[cx][edge] & 1) != 0)) {
          this.wallDepth[column] = nextY < 1 ? 1 : nextY;
          this.wallType[column] = 1;
          return;
        }
        cy += stepY;
        if ((cy < 0) || (cy >= this.mapHeight)) return;
        nextY += deltaY;
      }
    }
  }

  /**
   * Paints the last rendered view at g's translation: sky, floor, the walls with their edges in the
   * other wall colour (so that they stand out on a mono screen), then the cars, farther one first,
   * in the columns where no nearer wall hides them.
   */
  public final void draw(Graphics g) {
    int w = this.viewWidth;
    int h = this.viewHeight;
    int mid = h / 2;
    int focal = w * 3 / 4;

    g.setColor(this.topColor);
    g.fillRect(0, 0, w, mid);
    g.setColor(this.groundColor);
    g.fillRect(0, mid, w, h - mid);

    for (int i = 0; i < this.columns; i++) {
      if (this.wallDepth[i] > 0) {
        // The wall's height on screen: a height of 196 at depth 256 with focal 132 is 101 pixels.
        int size = this.wallHeight * focal / this.wallDepth[i];
        // Centred on the middle row, since the eye is at half the walls' height.
        int top = mid - size / 2;
        int bottom = top + size;
        boolean primary = this.wallType[i] == 1;
        g.setColor(primary ? this.primaryColor : this.secondaryColor);
        g.fillRect(i * this.detail, Math.max(top, 0), this.detail, Math.min(bottom, h) - Math.max(top, 0));
        g.setColor(primary ? this.secondaryColor : this.primaryColor);
        // Edge lines are drawn only where they fall inside the view.
        if (top >= 0) g.fillRect(i * this.detail, top, this.detail, 1);
        if (bottom <= h) g.fillRect(i * this.detail, bottom - 1, this.detail, 1);
      }
    }

    // On equal depths car 0 is drawn first.
    int far = this.carDepth[0] >= this.carDepth[1] ? 0 : 1;
    for (int n = 0; n < 2; n++) {
      int car = n == 0 ? far : 1 - far;
      int depth = this.carDepth[car];
      if (depth > 0) {
        // a car is 3/16 of a cell wide on each side of its centre and a third of a wall high
        int half = this.cellSize * 3 / 16 * focal / depth;
        // The floor at that depth lies half a wall's height below the eye.
        int bottom = mid + this.wallHeight / 2 * focal / depth;
        int top = Math.max(bottom - this.wallHeight / 3 * focal / depth, 0);
        bottom = Math.min(bottom, h);
        g.setColor(this.color ? CAR_COLORS[car] : 0);
        for (int x = Math.max(this.carCentre[car] - half, 0); x < Math.min(this.carCentre[car] + half, w); x++) {
          // x / detail is the ray column that holds pixel x; both depths are measured along the
          // heading, so they compare directly.
          int wall = this.wallDepth[x / this.detail];
          if ((wall == 0) || (depth < wall)) {
            g.fillRect(x, top, 1, bottom - top);
          }
        }
      }
    }
  }

  /**
   * Paints, with no translation, the part of a screen height pixels tall that lies above the view.
   */
  public final void drawBackground(Graphics g, int height) {
    g.setColor(this.sideColor);
    // The strip above the view: the screen's height less the view's height.
    g.fillRect(0, 0, this.viewWidth, height - this.viewHeight);
  }

  public final void beginMove() {
    this.moveX = this.camera.x;
    this.moveY = this.camera.y;
  }

  /**
   * Undoes the part of the move since beginMove that brought the camera nearer than a quarter of a
   * cell to a wall or to the map's edge, one axis at a time, so that it slides along walls.
   */
  public final void endMove() {
    // The y reached by the move, kept while x is checked at the old y.
    int y = this.camera.y;
    // The new x is tested at the old y; if that is blocked, only x is undone.
    if (blocked(this.camera.x, this.moveY)) this.camera.x = this.moveX;
    // The new y is tested at the x that was kept, so a move into a corner undoes both.
    if (blocked(this.camera.x, y)) this.camera.y = this.moveY;
  }

  private final boolean blocked(int x, int y) {
    int size = this.cellSize;
    // A quarter of a cell: 64 for a cell of 256.
    int margin = size / 4;
    // The map's outer edges block even where no wall is set.
    if ((x < margin) || (y < margin) || (x > this.mapWidth * size - margin) || (y > this.mapHeight * size - margin)) {
      return true;
    }
    int cx = x / size;
    int cy = y / size;
    int fx = x - cx * size;
    int fy = y - cy * size;
    // The left wall of this cell, the left wall of the next cell (this cell's right side, if one
    // exists), this cell's top and the next row's top (this cell's bottom).
    return ((fx < margin) && ((this.walls[cx][cy] & 2) != 0))
      || ((fx > size - margin) && (cx + 1 < this.mapWidth) && ((this.walls[cx + 1][cy] & 2) != 0))
      || ((fy < margin) && ((this.walls[cx][cy] & 1) != 0))
      || ((fy > size - margin) && (cy + 1 < this.mapHeight) && ((this.walls[cx][cy + 1] & 1) != 0));
  }

  public final void dispose() {
    this.walls = null;
    this.wallDepth = null;
    this.wallType = null;
  }
}
