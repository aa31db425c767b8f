/*
 * Loads up to 144 lines of a bundled text resource once, at class initialization, and serves them
 * by index through one shared instance.
 */
package net.norvalix.boulderdash;

import java.io.InputStream;

/**
 * Singleton instance of internationalization strings
 */
public final class LanguageStrings {
	private static LanguageStrings instance = new LanguageStrings();

	private String[] strings = new String[144];

	private LanguageStrings() {
		try {
			// load
			InputStream inputStream = this.getClass().getResourceAsStream("/lang/strings.txt");
			byte[] buffer = new byte[1024];
			int bufCount = 0;
			int bufPos = 0;
			lines:
			for (int i = 0; i < 144; ++i) {
				StringBuffer stringBuf = new StringBuffer();
				while (true) {
					if (bufPos == bufCount) {
						bufCount = inputStream.read(buffer);
						bufPos = 0;
						// At end of file the remaining strings stay null.
						if (-1 == bufCount) {
							break lines;
						}
					}
					// Each byte becomes one char from 0 to 255, so multi-byte encodings are not
					// decoded.
					char ch = (char) (buffer[bufPos++] & 0xff);
					// Control characters other than newline, such as a carriage return, are
					// dropped.
					if (ch < ' ') {
						if (ch == '\n') {
							break;
						} // if
					} else {
						stringBuf.append(ch);
					} // else
				} // while
				String str = stringBuf.toString();
				// A line reading exactly NULL is stored as null.
				if (0 == "NULL".compareTo(str)) {
					str = null;
				} // if
				strings[i] = str;
			} // for
			inputStream.close();
		} catch (Exception ex) {
			// After any failure, entries not yet read stay null.
			ex.printStackTrace();
		} // catch
	}

	public static LanguageStrings getInstance() {
		return instance;
	}

	/**
	 * Indexes outside 0 to 143 throw ArrayIndexOutOfBoundsException.
	 */
	public String getString(int i) {
		return strings[i];
	}
}
