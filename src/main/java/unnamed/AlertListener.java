package unnamed;

// Told when the user cancels a progress box shown with showProgress(..., AlertListener, tag).
public interface AlertListener {
	void onCancel(Object tag);
}
