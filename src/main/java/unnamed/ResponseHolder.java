/*
 * Holds a response's named fields in a Hashtable, plus its parsed body Handler.
 */
package unnamed;

import java.util.Hashtable;

public final class ResponseHolder {
	public Hashtable fields = new Hashtable();
	public Handler body;
}
