package unnamed;

import Main.MORANGE;

import java.util.Vector;

// The application log (MORANGE.log): keeps the last MAX_LINES lines and echoes them to the console.
public final class DebugScreen {
    private static final int MAX_LINES = 100;
    private final Vector lines = new Vector();

    public DebugScreen() {
    }

    public final synchronized void logMessage(String message) {
        String line = TimeUtils.formatDefault(System.currentTimeMillis()) + " " + message;
        if (lines.size() >= MAX_LINES) {
            lines.removeElementAt(0);
        }
        lines.addElement(line);
        System.out.println(line);
    }

    public final void info(String message) {
        logMessage(message);
    }

    public final void error(String message) {
        logMessage("E: " + message);
    }

    public final void record(Throwable t) {
        logMessage("E: " + t);
    }

    // logs a message for the user and, in debug mode, shows it on the current page
    public final void showMessage(String message) {
        logMessage(message);
        if (MORANGE.instance.debugMode && Config.instance != null
                && Config.instance.activeScreen != null) {
            Config.instance.activeScreen.showStatus(message);
        }
    }
}
