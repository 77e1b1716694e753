package unnamed;

// Time stamps of chat lines: the time for today, date and time otherwise.
public final class DateUtil {

	private DateUtil() {
	}

	public static String formatTime(long time) {
		if (TimeUtils.isSameDay(time, System.currentTimeMillis())) {
			return TimeUtils.formatTime(time, false);
		}
		return TimeUtils.formatDefault(time);
	}
}
