package unnamed;

// Receives the date/time chosen in a DatePickerForm.
public interface DateCallback {
    void onDateSelected(long time);
}
