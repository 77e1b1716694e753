package unnamed;

/** The origin of a result passed to EmptyListener.onResult. */
public interface ResultSource {
}
