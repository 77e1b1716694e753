package unnamed;

/** Receives the phone contacts chosen for upload, as application/mocontacts bytes ([i32 count][Contact...]). */
public interface ContactReceiver extends RecordListener {
}
