package ObreNor;

/**
 * Times a short, fixed piece of the game's own work the first time the result is asked for: a turn
 * on the spot in a walled room of a small Track, rendered at every step.
 */
class Benchmark {
  /**
   * Runs when the class is first initialised, so the first read of result pays for the whole
   * measurement.
   */
  public static String result = measure();

  private static String measure() {
    Track track = new Track(true, 256);
    track.setViewWidth(176);
    track.setViewHeight(146);
    track.createMap(4, 4, 256, 196);
    for (int i = 0; i < 4; i++) {
      track.addWall(i, 0, (byte) 1);
      track.addWall(0, i, (byte) 2);
    }
    track.prepare();
    // The middle of the 4 by 4 map, which is 1024 units a side.
    track.camera.x = 512;
    track.camera.y = 512;

    long start = System.currentTimeMillis();
    // 360 turns of 60 make 21600, one full turn, so the camera ends facing as it began.
    for (int i = 0; i < 360; i++) {
      track.camera.turnRight(60);
      track.render();
    }
    // Wall-clock milliseconds, so the figure includes anything else the device does meanwhile.
    return " " + (System.currentTimeMillis() - start) + " ms";
  }
}
