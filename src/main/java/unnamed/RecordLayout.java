package unnamed;

// Slot counts of a DataRecord.
public interface RecordLayout {

	byte stringCount();

	byte intCount();

	byte longCount();

	byte byteCount();

	byte boolCount();

	byte objectCount();
}
