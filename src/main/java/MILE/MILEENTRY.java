/*
 * Serves as the MIDlet entry point: startApp records the running instance, starts the shared
 * GameCanvas and shows it, while the static exitApp uses the recorded instance to shut down.
 */
package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MILEENTRY extends MIDlet {
  public MILEENTRY() {
  }
  protected final void startApp() throws MIDletStateChangeException {
    MILEENTRY.instance = this;
    GameCanvas.instance.start();
    Display.getDisplay(this).setCurrent(GameCanvas.instance);
  }
  protected final void pauseApp() {
  }
  protected final void destroyApp(final boolean n) throws MIDletStateChangeException {
    GameCanvas.instance = null;
    this.notifyDestroyed();
  }
  public static final void exitApp() {
    try {
      MILEENTRY.instance.destroyApp(true);
    } catch (Exception ex) {}
    // notifyDestroyed is called here even though destroyApp already called it; exceptions from
    // destroyApp are ignored.
    MILEENTRY.instance.notifyDestroyed();
    MILEENTRY.instance = null;
  }
  /**
   * Set in startApp and read by exitApp, which clears it only after its last notifyDestroyed call
   * because that call needs the instance.
   */
  static MILEENTRY instance;
}
