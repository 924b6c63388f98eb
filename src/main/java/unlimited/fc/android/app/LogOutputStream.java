/*
 * Collects written bytes into lines and sends each completed line to the Android log under the
 * given tag and priority, without its newline; flush and close emit any partial line, and an empty
 * buffer logs nothing.
 */
package unlimited.fc.android.app;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LogOutputStream extends OutputStream {
	private String tag;
	private int level;
	private ByteArrayOutputStream bos = new ByteArrayOutputStream();

	public LogOutputStream(String tag, int level) {
		this.tag = tag;
		this.level = level;
	}

	@Override
	public void write(int b) throws IOException {
		if (b == '\n') {
			String s = new String(bos.toByteArray());
			Log.println(level, tag, s);
			bos = new ByteArrayOutputStream();
		} else {
			bos.write(b);
		}
	}

	@Override
	public void flush() throws IOException {
		if (bos.size() > 0)
			write('\n');
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}
