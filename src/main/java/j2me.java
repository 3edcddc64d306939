import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class j2me {
	/**
	 * Writes data to the file at url, creating it when absent; an existing file is cut to zero
	 * first so nothing of its old content stays behind the new bytes. A failure is thrown to the
	 * caller.
	 */
	void writefile(String url, byte[] data) throws IOException {
		// Each open gets its own connection; the finally block below releases it.
		FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
		try {
			if (!fc.exists()) {
				fc.create();
			} else {
				fc.truncate(0);
			}
			OutputStream os = fc.openOutputStream();
			os.write(data);
			os.close();
		} finally {
			// This runs even when create, truncate or write throws, so the exception reaches the
			// caller only after the connection is closed.
			fc.close();
		}
	}
}
