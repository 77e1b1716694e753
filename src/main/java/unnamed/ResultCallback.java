package unnamed;

import java.util.Vector;

// Receives the items chosen in a PickerForm.
public interface ResultCallback {
    void onResult(Vector items);
}
