package unnamed;

public interface ResultListener {
   void onEvent(String title, String url, String eventType, String eventId, String eventData);

   boolean onConfirm(String title, String message, String confirmType, String confirmId, String confirmData);
}
