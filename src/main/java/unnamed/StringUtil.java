/*
 * Static string helpers: null-tolerant checks, UTF-8 conversion that falls back to the platform
 * encoding, case-insensitive matching, URL percent-encoding, key=value parsing, and width-aware
 * cutting of text with a "..." suffix for drawing. The static initializer reads the language code
 * and measures the ellipsis with Resources.font when the class loads, so both must be available
 * before the first use of any method.
 */
package unnamed;

import Main.MORANGE;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** higher-level string parsing and formatting helpers */
public final class StringUtil
{
    /**
     * Read once at class load; nothing here updates it later.
     */
    public static String langCode;

    /// width of the "..." ellipsis in the standard font
    public static final int ellipsisWidth;

    static
    {
        langCode = MORANGE.currentLangCode();
        ellipsisWidth = Resources.font.stringWidth("...");
    }


    /**
     * housekeeping for arrays
    */
    public static void clearArray(String[] array)
    {
        // A null array is ignored, and each entry is set to "" rather than null.
        if (null == array)
        {
            return;
        }
        for (int i = 0; i < array.length; i ++)
        {
            array[i] = "";
        }
    }

    public static boolean isEmpty(String s)
    {
        // Only null and "" count as empty; a string of spaces does not.
        return (s == null || "".equals(s));
    }

    public static String nullToEmpty(String s)
    {
        return s == null ? "" : s;
    }

    public static String defaultIfEmpty(String s, String ifEmpty)
    {
        return isEmpty(s) ? ifEmpty : s;
    }

    public static boolean startsWith(byte[] responseStream, byte[] mark)
    {
        // False when either array is null or when mark is longer than the stream.
        return matchesAt(responseStream, mark, 0);
    }

    public static boolean startsWith(String string, String prefix)
    {
        return string != null && prefix != null && string.startsWith(prefix);
    }


    /**
     * searches for an array start at specified index
    */
    public static boolean matchesAt(byte[] theStream, byte[] toBeFound, int atPos)
    {
        // The bounds check comes first, so the loop never reads past the end. An empty toBeFound
        // matches at any position up to the stream length.
        if (null == theStream || null == toBeFound ||
            atPos + toBeFound.length > theStream.length)
        {
            return false;
        }
        for (int i = 0; i < toBeFound.length; i ++)
        {
            if (theStream[i + atPos] != toBeFound[i])
            {
                return false;
            }
        }
        return true;
    }


	//#########################################################################
    //# encoding methods
    //#########################################################################

    // returns a string from a byte[]
    public static String decodeUtf8(byte[] value, int offset, int size)
    {
        // A null array gives "" rather than null. Any exception from the UTF-8 decode leads to a
        // retry in the platform default encoding.
        if (value == null)
        {
            return "";
        }

        String result = null;
        try
        {
            result = new String(value, offset, StreamUtil.checkLength(size), "UTF-8");
        }
        catch (Exception e)
        {
            result = new String(value, offset, StreamUtil.checkLength(size));
        }
        return result;
    }

    public static String decodeUtf8(byte[] value)
    {
        if (value == null)
        {
            return "";
        }
        return decodeUtf8(value, 0, value.length);
    }

    /**
     * fromBytes and decodeUtf8Range just call decodeUtf8.
     */
    public static String fromBytes(byte[] value)
    {
        return decodeUtf8(value);
    }

    public static String fromBytes(byte[] value, int offset, int size)
    {
        return decodeUtf8(value, offset, size);
    }

    public static String decodeUtf8Range(byte[] value, int offset, int size)
    {
        return decodeUtf8(value, offset, size);
    }

    public static byte[] encodeUtf8(String value)
    {
        return getBytes(value, "UTF-8");
    }

    /**
     * Unlike decoding, a null string gives null here. An unsupported encoding falls back to the
     * platform default bytes.
     */
    private static byte[] getBytes(String value, String encoding)
    {
        if (value == null)
        {
            return null;
        }
        byte[] result = null;
        try
        {
            result = value.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            result = value.getBytes();
        }
        return result;
    }

    /**
	 * returns int representation of a string or the
	 * specified default if
	 * value is not a number
	 */
    public static int parseInt(String value, int radix, int defaultValue)
    {
        // A leading "#" is stripped, so "#ff" with radix 16 gives 255. Any failure, including a
        // null value, returns defaultValue.
        int result = defaultValue;
        try
        {
            if (value.startsWith("#"))
            {
                result = Integer.parseInt(value.substring(1), radix);
            }
            else
            {
                result = Integer.parseInt(value, radix);
            }
        }
        catch (Exception e)
        {
            /// ignore and return result (default)
        }
        return result;
    }


    //#########################################################################
    //# string utility methods
    //#########################################################################
    public static String[] split(String text, String delimiter)
    {
        // The array is sized from the token count before tokens are read, so it holds exactly
        // countTokens() entries.
        LineTokenizer t = new LineTokenizer(text, delimiter);
        String[] result = new String[t.countTokens()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = t.nextToken();
        }
        return result;
    }

    /**
     * for word wrap; this finds how much can fit within a space,
	 * leaving room for an ellipsis at the end
	 */
    public static int fitText(String fragment, int start, int end, Font theFont, int containerW, int[] partW)
    {
        // Measures the whole fragment, not just start..end. If it fits, end is returned and partW
        // gets its full width.
        int len = theFont.stringWidth(fragment);
        if (isEmpty(fragment) || len <= containerW)
        {
            if (partW != null)
            {
                partW[0] = len;
            }
            return end;
        }

        // Grows a prefix from start until its width plus the ellipsis would overflow, then returns
        // the index before that. With 8 pixel characters, a 9 pixel ellipsis and containerW 50,
        // five characters (40+9=49) fit and the sixth fails (48+9=57), so start+5 is returned and
        // partW holds 40.
        for (int i = start; i < end; i ++)
        {
            int optimalLen;
            if ((optimalLen = theFont.substringWidth(fragment, start, i - start)) + ellipsisWidth > containerW)
            {
                return i - 1;
            }
            if (partW != null)
            {
                partW[0] = optimalLen;
            }
        }
        /// not limited, just stop at the end
        return end;
    }

    /**
     * truncate and show ellipses
    */
    public static void drawTruncated(String s, int start, int end, int containerW, Graphics g,int xoffset,int pos,int aligns)
    {
        if (isEmpty(s))
        {
            return;
        }
        Font f = g.getFont();
        int[] sizes = new int[1];
        int fitEnd = fitText(s, start, end, f, containerW, sizes);
        // Bit 8 is the value of Graphics.RIGHT. With it set, xoffset moves so the kept text ends
        // one pixel inside the right edge.
        if ((aligns & 8) != 0)
        {
            xoffset += containerW - sizes[0] - 1;
        }

        Patch.drawSegment(
                   g,
                   s,
                   start,
                   fitEnd - start,
                   containerW,
                   xoffset,
                   pos,
                   -1, -1, -1, -1,        //no colors
                   aligns);

        // Right-aligned text gets the dots just left of xoffset; otherwise they go straight after
        // the drawn width.
        int dotPos = ((aligns & 8) != 0) ?
                     xoffset - ellipsisWidth : xoffset + sizes[0];

        /// only add the ellipsis if the text was cut
        if (fitEnd < end)
        {
            g.drawString("...", dotPos, pos, 0);
        }
    }


    public static int compareIgnoreCase(String string, String other)
    {
        // Null is treated as "", so null and "" compare equal.
        string = nullToEmpty(string);
        other = nullToEmpty(other);

        int lenString = string.length();
        int lenOther = other.length();
        int lim = Math.min(lenString, lenOther);

        int k = 0;
        while (k < lim)
        {
            int diff = Character.toLowerCase(string.charAt(k)) - Character.toLowerCase(other.charAt(k));
            if (diff != 0)
            {
                return diff;
            }
            k++;
        }
        // When one string is a prefix of the other ignoring case, the shorter sorts first; "abc"
        // against "ABCD" gives -1.
        return lenString - lenOther;
    }

    public static boolean equalsIgnoreCase(String string, String other)
    {
        return compareIgnoreCase(string, other) == 0;
    }

	public static boolean equalsMaybeIgnoreCase(String string, String other, boolean ignoreCase)
    {
		// Returns false when either side is empty, even if both are.
		if (isEmpty(string) || isEmpty(other))
        {
			return false;
        }
		return ignoreCase ? equalsIgnoreCase(string, other) : string.equals(other);
	}

    public static boolean isSameText(String string, String other)
    {
        // Case-sensitive, and two empty strings do not count as the same text.
        return equalsMaybeIgnoreCase(string, other, false);
    }

    // case-insensitive check for match
    public static boolean endsWithIgnoreCase(String string, String suffix)
    {
        return !isEmpty(string) && !isEmpty(suffix) && string.length() >= suffix.length() && string.regionMatches(true, string.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean startsWithIgnoreCase(String string, String prefix)
    {
        return !isEmpty(string) && !isEmpty(prefix) && string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }

	public static int indexOfIgnoreCase(String string, String substring, int startIndex)
    {
		if (isEmpty(string))
		{
			// An empty string matches only an empty substring, at 0. An empty substring returns 0
			// whatever startIndex is.
			return isEmpty(substring)?
				0 :
				-1;
		}
		if (isEmpty(substring))
		{
			return 0;
		}
		if (string.length() < substring.length())
		{
			return -1;
		}
        // regionMatches returns false once the substring would run past the end, so late positions
        // fail without an exception.
        for (int i = startIndex; i < string.length(); i ++)
		{
        	 if (string.regionMatches(true, i, substring, 0, substring.length()))
			 {
        	 	return i;
			 }
		}
		return -1;
	}

    // case-insensitive trim from the end
    public static String removeSuffix(String s, String suffix)
    {
        // A null or empty s is returned as is, because endsWithIgnoreCase is false for it.
        return endsWithIgnoreCase(s, suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }
    // case-insensitive trim from the beginning
    public static String removePrefix(String s, String prefix)
    {
        return startsWithIgnoreCase(s, prefix) ? s.substring(prefix.length()) : s;
    }

    public static String repeat(char c, int count)
    {
        // A negative count makes the StringBuffer constructor throw NegativeArraySizeException,
        // and zero gives "".
        StringBuffer sb = new StringBuffer(count);
        for (int i = 0; i < count; i ++)
        {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * returns the last path segment; a path ending in "/" is returned whole
    */
    public static String getFileName(String s)
    {
        if (isEmpty(s))
        {
            return "";
        }
        // Without any "/", lastIndexOf gives -1 and the whole string is returned; "a/b/c.png"
        // gives "c.png".
        if (s.endsWith("/"))
        {
            return s;
        }
        else
        {
            return s.substring(s.lastIndexOf('/')+1);
        }
    }

    /**
     * replacing one string with another.
     * @param original original string
     * @param matching what to replace
     * @param replaced what to replace with
	 */
    public static String replaceAll(String original, String matching, String replaced)
    {
		if (matching == null || replaced == null)
        {
			return original;
        }
		// Each search resumes just past the inserted replacement, so the new text is never scanned
		// again. For example, replacing "a" with "ab" in "aa" gives "aba", then searches from 2
		// and gives "abab".
		int start = original.indexOf(matching);
		String result = original;
        int diff = replaced.length() - matching.length();
		while (start >= 0)
        {
			result = result.substring(0, start) +
                     replaced + result.substring(start + matching.length());
			start = result.indexOf(matching, start + matching.length() + diff);
		}
		return result;
	}

    public static String retainChars(String text, String characters)
    {
        StringBuffer result = new StringBuffer();
        // Keeps the characters of text that appear in characters, in their original order,
        // duplicates included.
        for (int i = 0; i < text.length(); i ++)
        {
            if (characters.indexOf(text.charAt(i)) >= 0)
            {
                result.append(text.charAt(i));
            }
        }
        return result.toString();
    }

    // check if all characters in the string are digits
    public static boolean isDigits(String text)
    {
        // An empty string returns true, because the loop has nothing to reject.
        for (int i = 0; i < text.length(); i ++)
        {
            if (!Character.isDigit(text.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

	// escape a string for url
	public static String urlEncode(String value)
    {
        return urlEncodeWith(value, "UTF-8");
	}

    /**
     * URL encode a string using the given character encoding.
     * @param value string to encode
     * @param encoding character encoding for non-ASCII characters
     * @return encoded string
     */
	private static String urlEncodeWith(String value, String encoding)
    {
		StringBuffer sb = new StringBuffer();
		appendUrlEncoded(value, encoding, sb);
		return sb.toString();

	}

    public static StringBuffer appendUrlEncoded(String value, String encoding, StringBuffer sb)
    {
		for (int i = 0; i < value.length(); i ++)
        {
			char c = value.charAt(i);
			// Unreserved characters pass through unchanged. Every other character becomes
			// lowercase hex escapes, since Integer.toHexString produces lowercase.
			if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.~"
                .indexOf(c) >= 0)
            {
				sb.append(c);
            }
			else if (c >= 0 && c <  0x10)
            {
				// Codes below 0x10 get a leading zero so each escape has two digits; "\n" becomes
				// "%0a".
				sb.append("%").append('0').append(Integer.toHexString(c));
            }
			else if (c >= 0x7f && " +'\"<>#%{}\\^[]?&!*;:$,/@`".indexOf(c) < 0)
            {
				/// Encode UTF-8 character as multiple % escaped octets
				byte[] bytes = getBytes(String.valueOf(c), encoding);
				for (int j = 0; j < bytes.length; j ++)
                {
					sb.append("%").append(Integer.toHexString(0x00ff & bytes[j]));
                }
			}
            else
            {
				// Remaining ASCII characters are escaped by their code; a space becomes "%20" and
				// "/" becomes "%2f".
				sb.append("%").append(Integer.toHexString(c));
            }
		}
        return sb;
	}


    //#########################################################################
    //# key value utilities
    //#########################################################################
    public static void parseKeyValues(String query, Hashtable keyVals, String delimiter)
    {
        // Keys keep their case unless the four-argument form is called with toUpper true.
        parseKeyValues(query, keyVals, delimiter, false);
    }

    /**
     * convert a string to key-value pairs
	 */
    public static void parseKeyValues(String query, Hashtable keyVals, String delimiter, boolean toUpper)
    {
        LineTokenizer tokenizer = new LineTokenizer(query, delimiter);
        while (tokenizer.hasMoreTokens())
        {
            String keyValue = tokenizer.nextToken();
            int i = keyValue.indexOf('=');
            // Tokens with no "=" or with an empty value are skipped. Splitting happens at the
            // first "=", so values may contain "=". A repeated key keeps its last value, so
            // "A=1\tB=\tC=x=y" gives A→"1" and C→"x=y".
            if (i >= 0 && i != keyValue.length() - 1)
            {
                String theKey = keyValue.substring(0, i);
                if (toUpper)
                {
                    /// keys are stored in uppercase
                    theKey = theKey.toUpperCase();
                }

                keyVals.put(
                    theKey,
                    keyValue.substring(i + 1));
            }
        }
    }

    /**
     * returns the first non-empty entry, or null
    */
    public static String firstNonEmpty(String[] list)
    {
        // A null array and an array of only null or "" entries both give null.
        if (list == null)
        {
            return null;
        }
        for (int i = 0; i < list.length; i ++)
        {
            if (!isEmpty(list[i]))
            {
                return list[i];
            }
        }
        return null;
    }

    public static String truncate(String s, int maxlen)
    {
        // A maxlen of zero or less, an empty string, or a string shorter than maxlen comes back
        // unchanged; otherwise the first maxlen characters are kept.
        if (maxlen <= 0 || isEmpty(s) || s.length() < maxlen)
        {
            return s;
        }

        return s.substring(0, maxlen);
    }
}
