/*
 * Receives response bodies with their source and form page, plus a separate done notice.
 */
package unnamed;

public interface ResponseHandler {

    void onResponse(Object source, FormPage page, byte[] bodyData);

    void onDone();
}
