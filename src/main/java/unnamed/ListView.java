package unnamed;

// The dialog a page shows (activeDialog): its alert box and the page it belongs to, if any.
public final class ListView {
	public Page payload;
	public AlertHandle handle;

	public ListView(Page payload, AlertHandle handle) {
		this.payload = payload;
		this.handle = handle;
	}
}
