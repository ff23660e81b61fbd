/*
 * Starts the game as a MIDlet: the first startApp shows the canvas and runs its loop on a new
 * thread, then destroys the app when the loop returns.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class eraser extends MIDlet {
    private SCanvas c;
    public void startApp() {
        if (c != null) return;
        c = new SCanvas();
        Display d = Display.getDisplay(this);
        d.setCurrent(c);
        new Thread() {
            public void run() {
                c.run();
                notifyDestroyed();
            }
        }.start();
    }
    public void pauseApp() {}
    public void destroyApp(boolean b) {}
}
