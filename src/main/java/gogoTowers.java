import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * gogoTowers — The MIDlet. Starts the game canvas and holds the helpers the game calls: the
 * debug log, repaint, quit, sine, random numbers and the saved data.
 */
public class gogoTowers extends MIDlet {
    /**
     * Set by startApp, so repaintScreen and quit need startApp to have run first.
     */
    private static gogoTowers midlet;
    private DiamondGameCanvas canvas;

    // Lines drawn over the screen, 10 px apart, so 20 fill the 208 px height.
    public static String[] debugLines = new String[20];
    public static int debugLineCount;

    private static int mode;
    private static Random random = new Random();

    /**
     * Runs again after a pause, so the canvas and its thread are only made the first time.
     */
    protected void startApp() {
        if (canvas != null) {
            return;
        }
        midlet = this;
        canvas = new DiamondGameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.launch();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Prints the line and keeps it for the overlay; lines past the last slot are only printed.
     */
    public static void logMessage(String message) {
        System.out.println(message);
        if (debugLineCount < debugLines.length) {
            debugLines[debugLineCount++] = message;
        }
    }

    /**
     * Returns once the canvas has painted, so each tick is followed by one draw.
     */
    public static void repaintScreen() {
        midlet.canvas.repaint();
        midlet.canvas.serviceRepaints();
    }

    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * Sine of a whole number of degrees, scaled by 1000.
     */
    public static int sin(int degrees) {
        // The cast truncates toward zero, so a result just under a whole number drops by one;
        // sin(90) gives 1000.
        return (int) (Math.sin(Math.toRadians(degrees)) * 1000);
    }

    /**
     * The same seed replays the same sequence from nextRandom.
     */
    public static void seedRandom(int seed) {
        random.setSeed(seed);
    }

    /**
     * Returns 0 to n-1.
     */
    public static int nextRandom(int n) {
        // n must be above 0, as Random.nextInt throws otherwise.
        return random.nextInt(n);
    }

    /**
     * Fills data from the saved record and returns the bytes read, or 0 when nothing is saved.
     */
    public static int readSaveData(byte[] data) {
        int read = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("gogoTowers", true);
            // Record IDs start at 1, and writeSaveData only ever keeps one record.
            if (store.getNumRecords() > 0) {
                // A data array shorter than the record throws, which is logged, and 0 is returned.
                read = store.getRecord(1, data, 0);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            logMessage("error readSaveData: " + e.toString());
        }
        return read;
    }

    public static void writeSaveData(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("gogoTowers", true);
            // The first write adds the record, which takes ID 1; later writes overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            logMessage("error writeSaveData: " + e.toString());
        }
    }
}
