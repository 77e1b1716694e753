/*
 * Implements every listed interface with no behavior, so it can be passed wherever any of these
 * callbacks, views, sources or layouts is required. Each method either has an empty body or
 * returns a fixed value. Objects and arrays come back as null, most numbers and tests as 0 or
 * false, the three index getters as -1, and isEnabled as true. The class has no fields, so calls
 * leave nothing behind and can be made in any order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class EmptyListener implements
        ChatView,
        StorageHandler,
        AppListener,
        MediaSource,
        ContactView,
        StatusListener,
        ResultListener,
        ValueStore,
        LifecycleListener,
        RecordReader,
        EntryView,
        UploadHandler,
        ImageSink,
        ProgressListener,
        PixelRenderer,
        SessionListener,
        DataCallback,
        EventReceiver,
        CompletionListener,
        ScreenListener,
        RecordLayout,
        Selectable,
        IndexSource,
        PairMatcher,
        FileListener,
        Candidate,
        ResultCallback,
        OptionSource,
        StateSource,
        TextSource,
        NavigationListener,
        ProfileSource,
        TickListener,
        ImageSource,
        Comparer,
        RequestSender,
        StreamUploader,
        ResponseHandler,
        RecordListener,
        Labeled2,
        Attachable,
        ItemListener,
        PositionListener,
        ReadyState,
        StatusSource,
        VectorCallback,
        ContentHolder,
        ItemImagesTarget,
        DisplayHandler,
        TimestampSource,
        ValueListener {

    public final void initialize() {

    }

    public final void setMode(int mode) {

    }

    /**
     * Reports zero items, so loops bounded by this count run no iterations.
     */
    public final int getCount() {
        return 0;
    }

    public final int getTotal() {
        return 0;
    }

    /**
     * Progress values are discarded.
     */
    public final void onProgress(int progress) {

    }

    /**
     * The data is not stored, so getData still returns null afterwards.
     */
    public final void setData(byte[] data) {

    }

    public final byte[] getData() {
        // Returns null rather than an empty array, so callers reading the bytes must handle null.
        return null;
    }

    public final byte[] getExtraData() {
        return null;
    }

    public final void setTime(long time) {

    }

    public final void handleMessage(VectorRecord record) {

    }

    /**
     * Reads nothing from the stream and returns null, leaving the stream where it was.
     */
    public final Record read(int serviceType, InputStream in) throws IOException {
        return null;
    }

    /**
     * The record is dropped, and nothing is kept under the request id.
     */
    public final void store(String requestId, Record record) {

    }

    public final void start() {

    }

    public final void showStatus(String username) {

    }

    public final void onResume() {

    }

    public final void onPause() {

    }

    public final void onStop() {

    }

    /**
     * Returns a null label, so a caller displaying it must supply its own text.
     */
    public final String getLabel() {
        return null;
    }

    public final void setChatTitle(Object entry, String title, String subtitle) {

    }

    /**
     * Returns null even when a fallback is given, so callers see every key as absent.
     */
    public final Object findEntry(String key, Object fallback) {
        return null;
    }

    public final void setStatus(Object entry, String text, int status) {

    }

    /**
     * Builds no entry and returns null, so any later call passed that result gets null as its
     * entry. The entry methods here ignore it anyway.
     */
    public final Object createEntry(String key, String name, boolean online, Object data) {
        return null;
    }

    public final void setSubtitle(Object entry, String subtitle) {

    }

    public final void setAvatar(Object entry, Image image, byte[] data, boolean small) {

    }

    public final void setOnline(Object entry, boolean online) {

    }

    public final void removeEntry(Object entry) {

    }

    public final void setMembers(Object entry, Vector members) {

    }

    public final void setDetail(Object entry, String detail) {

    }

    public final void setHighlighted(Object entry, boolean highlighted) {

    }

    public final void setFlag(Object entry, byte flag) {

    }

    public final void refreshEntry(Object entry) {

    }

    public final StatusListener getStatusListener() {
        return null;
    }

    public final void onTextSubmitted(String key, Object value) {

    }

    public final void selectEntry(Object entry) {

    }

    public final void openEntry(Object entry) {

    }

    public final void addMessage(Object entry, String sender, String text) {

    }

    public final void setAvatarData(Object entry, byte[] data, String type) {

    }

    public final void onDetails(String first, String second, String third, String fourth, String fifth) {

    }

    /**
     * The listener is not kept and is never called.
     */
    public final void setResultListener(ResultListener listener) {

    }

    public final void setNote(Object entry, String note) {

    }

    public final void attach(Attachable target, boolean enabled) {

    }

    public final void setCompletionListener(CompletionListener listener) {

    }

    public final void setVectorCallback(VectorCallback callback) {

    }

    public final void setState(Object entry, byte state) {

    }

    public final void setMessage(Object entry, String message) {

    }

    public final void clearEntry(Object entry) {

    }

    public final void select(int index) {

    }

    public final void setProgressListener(ProgressListener listener) {

    }

    /**
     * Returns null in place of a chunk, whatever the size, source or pixel buffer.
     */
    public final byte[] nextChunk(int width, int height, Object source, int[] pixels) {
        return null;
    }

    public final void onFilePicked(FileEntry entry) {

    }

    public final void onUploadFilePicked(FileEntry entry) {

    }

    /**
     * Sends nothing and reports status 0 for every chunk.
     */
    public final byte sendChunk(String key, String name, String type, int offset, int length, byte[] data, Object context) {
        return 0;
    }

    public final void onTransferDone(String key, String name, byte value) {

    }

    /**
     * The callback passed in is never called, so code waiting on it gets no result.
     */
    public final void deliver(DataCallback callback, String key, int code, Object[] values) {

    }

    public final void deliverList(DataCallback callback, String[] items, int code) {

    }

    public final void deliverOptions(DataCallback callback, String[] items, int code) {

    }

    public final void deliverText(DataCallback callback, String key, int code, String text) {

    }

    public final void sendValues(String key, Object[] values) {

    }

    public final void putValues(String key, Object[] values) {

    }

    public final void complete(CompletionListener listener, Object result) {

    }

    /**
     * Reports inactive on every call.
     */
    public final boolean isActive() {
        return false;
    }

    public final void reset() {

    }

    public final byte getType() {
        return 0;
    }

    public final void pause() {

    }

    public final void onComplete(String first, String second, String third, String fourth, String fifth) {

    }

    /**
     * Returns -1, the same as getFocusIndex and getScrollIndex, an index outside any array.
     */
    public final int getSelectedIndex() {
        return -1;
    }

    public final int getFocusIndex() {
        return -1;
    }

    public final int getScrollIndex() {
        return -1;
    }

    public final void showScreen() {

    }

    public final void hideScreen() {

    }

    public final void moveTo(int x, int y) {

    }

    /**
     * The only boolean method here that returns true.
     */
    public final boolean isEnabled() {
        return true;
    }

    public final void onEvent(String first, String second, String third, String fourth, String fifth) {

    }

    public final boolean onConfirm(String first, String second, String third, String fourth, String fifth) {
        // The five strings are ignored and the answer is false.
        return false;
    }

    /**
     * Writes no bytes, so a stream saved through it gains nothing for this object.
     */
    public final void save(OutputStream stream) throws IOException {

    }

    /**
     * All six layout counts return zero. A DataRecord built with this layout therefore gets empty
     * arrays, and its clear, copyFrom and mergeFrom loops do no work.
     */
    public final byte stringCount() {
        return 0;
    }

    public final byte intCount() {
        return 0;
    }

    public final byte longCount() {
        return 0;
    }

    public final byte byteCount() {
        return 0;
    }

    public final byte boolCount() {
        return 0;
    }

    public final byte objectCount() {
        return 0;
    }

    /**
     * Every tag is ignored, so fields fed in from a stream leave no trace.
     */
    public final void readField(byte tag, byte[] data) throws IOException {

    }

    /**
     * Reports failure for both postStream and putStream without reading the stream.
     */
    public final boolean postStream(InputStream stream, String name, int length) {
        return false;
    }

    public final boolean putStream(InputStream stream, String name, int length) {
        return false;
    }

    public final void destroy() {

    }

    public final void flush() {

    }

    public final void update() {

    }

    public final void setRecordListener(RecordListener listener) {

    }

    public final void hide() {

    }

    public final boolean isOpen() {
        return false;
    }

    /**
     * No message is sent, and the false result matches the failure value SmsSender2 returns.
     */
    public final boolean sendSms(String phoneNumber, String text) {
        return false;
    }

    /**
     * Rejects every candidate.
     */
    public final boolean accept(Candidate candidate) {
        return false;
    }

    public final void close() {

    }

    public final String getName() {
        return null;
    }

    public final void setImage(byte[] data, Image image) {

    }

    public final void onResult(Vector items) {

    }

    public final void handleEvent(int event, Object data) {

    }

    public final void refresh() {

    }

    public final boolean contains(String text) {
        return false;
    }

    public final void clear() {

    }

    /**
     * Returns null even when create is true, and nothing is created or looked up.
     */
    public final Object lookup(Object source, String key, boolean create, boolean recursive) {
        return null;
    }

    public final Object getAttribute(Object source, String key) {
        return null;
    }

    public final void setValue(Object value) {

    }

    public final String getDescription() {
        return null;
    }

    public final Profile getProfile() {
        return null;
    }

    public final void setProfile(Profile profile) {

    }

    public final boolean isValid() {
        return false;
    }

    /**
     * Compares equal to any other comparer, including null.
     */
    public final int compareWith(Comparer other) {
        return 0;
    }

    /**
     * Timestamp 0 for every call.
     */
    public final long getTimestamp() {
        return 0L;
    }

    public final void onResult(ResultSource source, Object result) {

    }

    public final void onResponse(Object source, FormPage page, byte[] body) {

    }

    public final void onDone() {

    }

    public final void onRecorded(byte[] data, String fileId) {

    }

    public final String getText() {
        return null;
    }

    public final boolean isEmpty() {
        return false;
    }

    public final void setContent(byte[] content) {

    }

    public final boolean isLoaded() {
        return false;
    }

    public final void tick() {

    }

    /**
     * Status code 0, whatever the response vector holds.
     */
    public final byte getStatusCode(Vector response) {
        return 0;
    }

    public final void onVector(Vector data) {

    }

    /**
     * No icon at either size.
     */
    public final Image getIcon(boolean small) {
        return null;
    }

    public final void setItemImages(ItemImages images) {

    }

    /**
     * The display methods from here on keep no viewport, title or listener, and they trigger no
     * painting.
     */
    public final void setScreen(Viewport viewport) {

    }

    /**
     * Maps every key code to game action 0.
     */
    public final int getGameAction(int keyCode) {
        return 0;
    }

    public final String getKeyName(int keyCode) {
        return null;
    }

    public final void setFullScreenMode(boolean fullscreen) {

    }

    public final void repaint() {

    }

    public final void serviceRepaints() {

    }

    /**
     * Reports that pointer events are unsupported.
     */
    public final boolean hasPointerEvents() {
        return false;
    }

    public final void setCommandListener(CommandListener listener) {

    }

    public final void setTitle(String title) {

    }

    /**
     * Index 0 here, unlike the -1 returned by the selection index getters above.
     */
    public final int getIndex() {
        return 0;
    }

    public final String getTitle() {
        return null;
    }

    public final Profile getDefaultProfile() {
        return null;
    }

    public final boolean isVisible() {
        return false;
    }

    public final boolean isBusy() {
        return false;
    }

    public final Image getImage() {
        return null;
    }

    public final boolean isSelected() {
        return false;
    }

    /**
     * Offset and length are both zero, an empty range.
     */
    public final int getOffset() {
        return 0;
    }

    public final int getLength() {
        return 0;
    }

    public final boolean isChecked() {
        return false;
    }

    public final boolean isExpanded() {
        return false;
    }

    public final String getUrl() {
        return null;
    }

    public final String getPath() {
        return null;
    }

    public final void setText(String text) {

    }

    /**
     * Returns false, like every other state test except isEnabled.
     */
    public final boolean isReady() {
        return false;
    }
}
