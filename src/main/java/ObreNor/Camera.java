package ObreNor;

/**
 * The view point of the 3D view: x and y in map units (256 to a cell side) and the heading, with
 * 21600 to a full turn: 0 faces -y, 5400 +x, 10800 +y and 16200 -x.
 */
class Camera {
  public int x;
  public int y;
  public int angle;

  /**
   * The sine of an angle, 65536 standing for 1.
   */
  public static final int sin(int a) {
    // 21600 units map to 2 pi, so sin(5400) is 65536; the cast truncates toward zero.
    return (int) (Math.sin(a * Math.PI / 10800) * 65536);
  }

  public static final int cos(int a) {
    return sin(a + 5400);
  }

  public final int normalizeAngle(int a) {
    // Java's % keeps the sign of a, so -60 leaves -60 here and becomes 21540.
    a %= 21600;
    return a < 0 ? a + 21600 : a;
  }

  public final void moveForward(int d) {
    // The shift binds looser than the multiply: (d * sin) >> 16, which overflows an int once d
    // reaches 32768.
    this.x += d * sin(this.angle) >> 16;
    // y is subtracted because heading 0 faces -y.
    this.y -= d * cos(this.angle) >> 16;
  }

  public final void moveBackward(int d) {
    moveForward(-d);
  }

  public final void turnRight(int a) {
    this.angle = normalizeAngle(this.angle + a);
  }

  public final void turnLeft(int a) {
    this.angle = normalizeAngle(this.angle - a);
  }
}
