package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Handler of one service: parses its records and takes the parsed replies. */
public interface StreamLoader {
    Record read(int serviceType, InputStream in) throws IOException;

    void store(String requestId, Record record);
}
