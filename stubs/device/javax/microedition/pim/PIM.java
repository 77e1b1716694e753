/* Stand-in for JSR-75 PIM, which MicroEmulator 2.0.4 lacks: only the members Quillmoor uses. The contacts live in the
 * plain file named by the system property quillmoor.pim.file (default pim-contacts.txt), see FileContactList. */
package javax.microedition.pim;

public abstract class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	private static PIM instance;

	protected PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PIM() {
				public PIMList openPIMList(int pimListType, int mode) throws PIMException {
					if (pimListType != CONTACT_LIST) {
						throw new PIMException("only contact lists are supported");
					}
					if (mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE) {
						throw new IllegalArgumentException("mode " + mode);
					}
					return new FileContactList(System.getProperty("quillmoor.pim.file", "pim-contacts.txt"), mode);
				}
			};
		}
		return instance;
	}

	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
