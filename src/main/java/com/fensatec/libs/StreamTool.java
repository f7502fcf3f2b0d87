/*
 * Reads a whole input stream into a byte array. Callers share one lazily created instance;
 * FileUtils, HttpGet and ResourceUtils all read through it.
 */
package com.fensatec.libs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTool {

	private static StreamTool instance = null;

	public static StreamTool getInstance() {
		if (instance == null) {
			instance = new StreamTool();
		}
		return instance;
	}

	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public byte[] InputStream2Bytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// read may fill less than the buffer, so only its first n bytes are copied out.
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
