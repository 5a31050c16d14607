package wellarel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StartGame extends MIDlet {

    static StartGame instance = null;
    static GameCanvas gameCanvas = new GameCanvas();

    public StartGame() {
        instance = this;
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Needs instance set by the constructor, and clears it once the MIDlet has reported that it is
     * destroyed.
     */
    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
