/*
 * What the game asks of the device it runs on: the clock and waiting, drawing a changed screen
 * area, random numbers, the saved record, sound, and leaving. app.midp.GameView answers it on a
 * MIDP phone, and Display2.setOutput hands it to the game.
 */
package graphics;

public interface GameHost {

  /**
   * Milliseconds from any fixed start; only differences are used.
   */
  int currentTime();

  void sleep(int delay);

  /**
   * Shows the display's pixels from x, y up to x2, y2 (exclusive) on the screen.
   */
  void repaintRegion(int x, int y, int x2, int y2);

  int random();

  boolean loadRecord(String name, byte[] record);

  boolean saveRecord(String name, byte[] bytes);

  boolean supportsWav();

  /**
   * Plays the resource name + ".wav"; false when it cannot.
   */
  boolean playSound(String name);

  void exit();
}
