package unnamed;

// String tokenizer (CLDC has no StringTokenizer): tokens are the non-empty runs between delimiter characters.
public final class LineTokenizer {

	private final String text;
	private final String delimiters;
	private int position;

	public LineTokenizer(String text, String delimiters) {
		this.text = text == null ? "" : text;
		this.delimiters = delimiters;
		this.position = 0;
	}

	private boolean isDelimiter(char c) {
		return delimiters.indexOf(c) >= 0;
	}

	private int skipDelimiters(int pos) {
		while (pos < text.length() && isDelimiter(text.charAt(pos))) {
			pos++;
		}
		return pos;
	}

	public boolean hasMoreTokens() {
		return skipDelimiters(position) < text.length();
	}

	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	public String nextToken() {
		int start = skipDelimiters(position);
		if (start >= text.length()) {
			throw new java.util.NoSuchElementException();
		}
		int end = start;
		while (end < text.length() && !isDelimiter(text.charAt(end))) {
			end++;
		}
		position = end;
		return text.substring(start, end);
	}

	public int countTokens() {
		int count = 0;
		int pos = position;
		while (true) {
			pos = skipDelimiters(pos);
			if (pos >= text.length()) {
				return count;
			}
			count++;
			while (pos < text.length() && !isDelimiter(text.charAt(pos))) {
				pos++;
			}
		}
	}
}
