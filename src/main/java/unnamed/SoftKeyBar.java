package unnamed;

// Height of the soft-key bar at the bottom (and of the title bar).
public final class SoftKeyBar {
	public static short getHeight() {
		return (short) (Resources.font.getHeight() + 4);
	}
}
