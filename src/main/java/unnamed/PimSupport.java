package unnamed;

import Main.MORANGE;

public final class PimSupport {

    private static Task pimProvider;

    public static boolean isPimSupported() {
        if (!StringUtil.isEmpty(MORANGE.getSystemProperty("microedition.pim.version"))) {
            return true;
        }
        return false;
    }

    public static synchronized Task getPimImpl() {
        if (pimProvider == null) {
            try {
                Class.forName("javax.microedition.pim.PIM");
                pimProvider = (Task) (Task) Class.forName("dv").newInstance();
            } catch (Throwable t) {
                pimProvider = null;
            }
        }
        return pimProvider;
    }
}
