package unnamed;

/**
 * Filter state of a list: a selected value and a search text.
 */
public final class PendingRequest
{

    public Object  value      = null;
    private long    timestamp = -1;
    private String  tag       = null;

    public String  text      = null;
    
    
    /**
     * A new value clears tag and timestamp.
     */
    public final void setValue(Object value)
    {
        tag = null;
        timestamp = -1;
        this.value = value;
    }

    /**
     * @return True if nothing is set: no text, value, timestamp
     * or tag.
     */
    public static boolean isEmpty(PendingRequest state)
    {
        // A null state counts as empty.
        return ((state == null) || (
            (StringUtil.isEmpty(state.text)) &&
            (state.value == null) &&
            (state.timestamp == -1) &&
            (StringUtil.isEmpty(state.tag))));
    }

    /**
     * Tells whether the origin contains the filter's text.
     * An empty filter matches everything.
     * @param origin  The text to search in.
     * @param isWordStart True if the match must be in a word's
     * beginning.
     */
    public static boolean matches(PendingRequest state,
                                  String       origin,
                                  boolean   isWordStart)
    {
        if (isEmpty(state)) {
            return true;
        }

        // Each search starts one past the last hit, so every occurrence is tried. For example,
        // "an" in "Joan Anne" fails at index 2 (after 'o') and matches at 5 (after a space).
        int start = -1;
        String filter = state.text;
        do {
            start = StringUtil.indexOfIgnoreCase(origin, filter, start + 1);
            if (start < 0) {
                return false;
            }
            else if (start == 0) {
                return true;
            }
            else if (isWordStart == false ||
                     filter.startsWith(" ") ||
                     origin.charAt(start - 1) == ' ')
            {
                return true;
            }

        }
        while (start >= 0);

        return false;
    }

}
