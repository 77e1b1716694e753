/*
 * Reports PIM support when the system property "microedition.pim.version" is non-empty. It also
 * creates a ContactExporter by reflection, but only if the PIM class loads; the instance is
 * cached, and any failure leaves the cache null so the next call tries again.
 */
package unnamed;

import Main.MORANGE;

public final class PimSupport {

    private static StatusMessages pimProvider;

    public static boolean isPimSupported() {
        if (!StringUtil.isEmpty(MORANGE.getSystemProperty("microedition.pim.version"))) {
            return true;
        }
        return false;
    }

    public static synchronized StatusMessages getPimImpl() {
        if (pimProvider == null) {
            try {
                Class.forName("javax.microedition.pim.PIM");
                pimProvider = (StatusMessages) Class.forName("unnamed.ContactExporter").newInstance();
            } catch (Throwable t) {
                pimProvider = null;
            }
        }
        return pimProvider;
    }
}
