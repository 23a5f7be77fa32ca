/*
 * MIDP entry point that hands the screen to one GameView; showing it starts the game thread, while
 * pauseApp and destroyApp stop it.
 */
package app.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Vmidlet extends MIDlet {

  /**
   * Created with the MIDlet, so the canvas exists before startApp makes it current.
   */
  GameView view = new GameView(this, "golf.Golf");

  protected final void destroyApp(final boolean unconditional) {
    view.destroy();
  }

  protected final void pauseApp() {
    view.pause();
  }

  protected final void startApp() {
    Display.getDisplay (this).setCurrent (view);
  }

}
