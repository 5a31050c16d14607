/*
 * MIDlet entry point: the constructor builds the single GameCanvas, startApp shows it and exitGame
 * shuts the app down.
 */
package wellarel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StartGame extends MIDlet {

    static StartGame instance = null;
    static GameCanvas gameCanvas;

    public StartGame() {
        instance = this;
        // Made here, once the MIDlet is registered, so the phone finds its images.
        gameCanvas = new GameCanvas();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Uses the stored instance, so it works only after construction.
     */
    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
