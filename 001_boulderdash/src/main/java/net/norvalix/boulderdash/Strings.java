package net.norvalix.boulderdash;

import java.io.InputStream;

public final class Strings {

    //
    // singleton
    //
    private static Strings instance = new Strings();
    /**
     * Holds exactly 149 lines, the most any build reads (003 reads up to 148); indices 0 to 148
     * are the only valid ones for getString.
     */
    private String[] strings = new String[149];

    private Strings() {
        // load file
        try {
            InputStream is = getClass().getResourceAsStream("/lang/strings.txt");
            int c, pos = 0, count = 0;
            byte[] temp = new byte[1024];
            StringBuffer sb;
            String text;
            lines:
            for (int i = 0; i < 149; i++) {
                sb = new StringBuffer();
                c = 0;
                do {
                    // Refills the 1024-byte buffer when it is used up; at end of file the
                    // remaining strings stay null.
                    if (pos == count) {
                        count = is.read(temp);
                        pos = 0;
                        if (-1 == count) {
                            break lines;
                        }
                    }
                    c = temp[pos] & 0xff;
                    pos++;
                    // Control characters other than '\n', such as '\r', are dropped, so files with
                    // CRLF line endings also load.
                    if (c >= 32) {
                        // append char to string buffer
                        sb.append((char) c);
                    } else if (c == '\n') {
                        text = sb.toString();
                        // A line that reads exactly NULL is stored as null; callers such as the
                        // credits check for it.
                        if (0 == "NULL".compareTo(text)) {
                            text = null;
                        }
                        strings[i] = text;
                        break;
                    }
                } while (true);
            }
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Strings getInstance() {
        return instance;
    }

    public String getString(int index) {
        return strings[index];
    }
}
