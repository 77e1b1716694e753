package unnamed;

/** Callback role implemented by EmptyListener. */
public interface ContentHolder {
}
