package unnamed;

/** The phone book as the browser writes to it (see PimSupport). */
public final class ContactStore {
	public static boolean isWritable() {
		return PimSupport.isPimSupported() && PimSupport.getPimImpl() != null;
	}

	public static StatusMessages getInstance() {
		return PimSupport.getPimImpl();
	}
}
