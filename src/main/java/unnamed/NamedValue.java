/*
 * Holds a name with a code, value and size. toString shows only the name, and two NamedValues are
 * equal when StringUtil.isSameText accepts their names.
 */
package unnamed;

public final class NamedValue {

    public String name;
    public int code;
    public String value;
    public int size;

    public NamedValue(String name, int code, String value, int size) {
        this.name = name;
        this.code = code;
        this.value = value;
        this.size = size;
    }

    public final String toString() {
        return name;
    }

    public final boolean equals(Object o) {
        if (o instanceof NamedValue) {
            return StringUtil.isSameText(name,
                    ((NamedValue) o).name);
        }

        // Other objects fall back to identity comparison.
        return super.equals(o);
    }
}
