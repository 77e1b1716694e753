package unnamed;

// Text metrics of the page font.
public final class Metrics {
	public static int getLineHeight() {
		return Resources.font.getHeight() + 2;
	}
}
