package unnamed;

public final class NamedValue {

    public String name;
    public int code;
    public String value;
    public int size;

    public NamedValue(String n, int c, String v, int s) {
        this.name = n;
        this.code = c;
        this.value = v;
        this.size = s;
    }

    public final String toString() {
        return name;
    }

    public final boolean equals(Object o) {
        if (o instanceof NamedValue) {
            return StringUtil.isSameText(name,
                    ((NamedValue) o).name);
        }

        return super.equals(o);
    }
}
