import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the MainCanvas and runs its frame thread.
 */
public final class GameMIDlet extends MIDlet {
    private MainCanvas canvas;

    /**
     * Runs again after every resume, but only the first call builds the canvas and starts its
     * frame thread.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Ends the frame loop after the frame in progress.
        canvas.running = false;
    }
}
