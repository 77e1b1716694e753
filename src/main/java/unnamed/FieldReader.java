package unnamed;

// A form element whose value is submitted with the form.
public interface FieldReader {
    String getValueString();
}
