package app.midp;

import graphics.Component;
import graphics.Display2;
import graphics.FixedMath;
import graphics.GameHost;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import java.util.Random;

class GameView extends Canvas implements GameHost, Runnable {

  boolean painted;
  boolean running;
  int height;
  int width;
  Display2 display;
  MIDlet midlet;
  Player player;
  Random random = new Random ();

  String platform = System.getProperty ("microedition.platform");

  final void destroy () {
    pause ();
  }

  public final boolean decodeImage (final byte[] bytes, final int offset, final int length, final int [] dest, final int destOffset) {
    try {
      final Image image = Image.createImage(bytes, offset, length);
      final int w = image.getWidth();
      image.getRGB (dest, destOffset, w, 0, 0, w, image.getHeight());
      return true;
    }
    catch (final Throwable e) {
      return false;
    }
  }

  protected final void hideNotify () {
    // Showing the view that is already current hides and shows it again: the loop goes on
    if (!isShown ()) pause ();
  }

  public final boolean supportsWav () {
    try {
      final String [] types = Manager.getSupportedContentTypes (null);
      for (int i = 0; i < types.length; i++) {
        if (types [i].equals ("audio/x-wav")) {
          return true;
        }
      }
      return false;
    }
    catch (final Exception e) {
      return false;
    }
  }

  // Maps game actions to the engine's internal key codes; other keys pass through
  private char mapKey (int key) {
    if (key < 0) {
      try {
        key = getGameAction (key);
      }
      catch (final Exception e) {
      }
    }
    switch (key) {
      case Canvas.UP:
        return '\u0003';
      case Canvas.DOWN:
        return '\u0004';
      case Canvas.LEFT:
        return '\u0001';
      case Canvas.RIGHT:
        return '\u0002';
      case Canvas.FIRE:
        return '\u0005';
    }
    return (char) (key <= 0 ? '\u0005' : key);
  }

  protected final void keyPressed (final int key) {
    display.pushChar (mapKey (key));
  }

  protected final void keyReleased (final int key) {
    display.releaseKey (mapKey (key));
  }

  public final boolean loadRecord (final String name, final byte [] record) {
    try {
      final RecordStore rs = RecordStore.openRecordStore (name, false);
      try {
        return rs.getRecord (1, record, 0) == record.length;
      }
      finally {
        rs.closeRecordStore();
      }
    }
    catch (final RecordStoreException e) {
      return false;
    }
  }

  public final void paint (final Graphics g) {
    final int[] pixels = display.pixels;
    if (pixels != null) {
      if (!FixedMath.paintInStrips) {
        final int w = display.getWidth();
        g.drawRGB (pixels, 0, w, 0, 0, w, display.getHeight(), false);
      }
      else {
        // Draw only the clip area, in strips of at most 32 rows
        final int clipX = g.getClipX();
        int y = g.getClipY();
        final int w = g.getClipWidth();
        final int h = g.getClipHeight();
        final int w2 = display.getWidth();
        final int bottom = y + h;
        while (y < bottom) {
          int chunk = bottom - y;
          if (chunk > 32) chunk = 32;
          g.drawRGB (pixels, y * w2 + clipX, w2, clipX, y, w, chunk, false);
          y += chunk;
        }
      }
    }
    painted = true;
  }

  public final boolean saveRecord (final String name, final byte[] bytes) {
    try {
      final RecordStore rs = RecordStore.openRecordStore (name, true);
      try {
        if (rs.getNumRecords() == 0) {
          rs.addRecord (bytes, 0, bytes.length);
        }
        else {
          rs.setRecord (1, bytes, 0, bytes.length);
        }
      }
      finally {
        rs.closeRecordStore();
      }
      return true;
    }
    catch (final RecordStoreException e) {
      return false;
    }
  }

  public final boolean playSound (final String name)
  {
    try {
      if (player != null) {
        player.stop ();
        player.deallocate ();
        player = null;
      }
      player = Manager.createPlayer (getClass().getResourceAsStream ("/" + name + ".wav"), "audio/x-wav");
      player.start();
      return true;
    }
    catch (final Exception e) {
      return false;
    }
  }

  public final void repaintRegion (final int x, final int y, final int x2, final int y2) {
    if (x2 > 0 && y < height && y2 > 0) {
      final int w = x2 - x;
      final int h = y2 - y;
      painted = false;
      repaint (x, y, w, h);
      serviceRepaints ();
      // Wait up to about a second for paint() to run
      for (int countDown = 100 ; --countDown >= 0 && !painted; ) sleep (10);
    }
  }

  public final void run () {
    if (display.output == null) {
      final int screenHeight = getHeight ();
      if (screenHeight != height) {
        height = screenHeight;
        if (platform.length() == 0) {
          platform = "Moto";
          FixedMath.paintInStrips = true;
        }
      }
      display.setOutput (this);
      display.setSize (width, height);
    }
    display.reset ();
    display.stopped = false;
    running = false;
  }

  protected final void showNotify () {
    startRunner ();
  }

  private final void startRunner () {
    running = true;
    new Thread (this).start ();
  }

  final void pause () {
    if (running) display.stopped = true;
  }

  public final int random () {
    return random.nextInt ();
  }

  public final int currentTime () {
    return (int) System.currentTimeMillis ();
  }

  GameView (final Vmidlet midlet, final String main) {
    if (platform == null) platform = "";
    FixedMath.retryAllocation = platform.startsWith ("SonyEric");
    this.midlet = midlet;
    setFullScreenMode (true);
    width = getWidth();
    height = getHeight();
    display = (Display2) Component.create (main);
  }

  public final void exit() {
    destroy();
    midlet.notifyDestroyed();
  }

  public final void sleep (final int delay) {
    if (delay > 0) try {
      Thread.sleep (delay);
    }
    catch (final InterruptedException e) {
    }
  }

}
