/*
 * Pairs a ResponseListener with a value; matches is true only when both fields equal the arguments
 * under StreamUtil.equalsSafe.
 */
package unnamed;

public final class KeyPair {

    public ResponseListener key;
    public Object value;

    public KeyPair(ResponseListener key, Object value) {
        this.key = key;
        this.value = value;
    }

    public final boolean matches(ResponseListener key, Object value) {
        return (StreamUtil.equalsSafe(this.key, key) && StreamUtil.equalsSafe(this.value, value));
    }
}
