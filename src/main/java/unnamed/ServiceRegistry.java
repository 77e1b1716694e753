package unnamed;

import java.util.Hashtable;

/** The application's modules, each registered under its own name (getName()). */
public final class ServiceRegistry {
    private static Hashtable modules = new Hashtable();

    public static void register(ChatSink module) {
        modules.put(module.getName(), module);
    }

    public static Object get(String name) {
        if (name == null) {
            return null;
        }

        return modules.get(name);
    }

}
