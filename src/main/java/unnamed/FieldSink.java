package unnamed;

// A field receiver that collects raw data chunks (StreamUtil.copy).
public interface FieldSink extends Selectable {
}
