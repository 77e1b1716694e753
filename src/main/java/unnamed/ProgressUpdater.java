package unnamed;

// Writes "label: received / total" into a progress bar's caption.
public final class ProgressUpdater {
    public static void updateProgress(ProgressBarItem bar, String label,
            int position, int total) {
        if (bar == null) {
            return;
        }
        bar.setCaption(label + ": " + sizeText(position) + " / " + sizeText(total));
    }

    private static String sizeText(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        return (bytes / 1024) + " KB";
    }
}
