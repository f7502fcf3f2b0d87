/*
 * Static file helpers. Text reads and writes go through streams, with writeFile(File, InputStream)
 * doing the copying and creating parent folders. moveFile replaces its target, and deleteFile
 * removes a tree depth first. Failures are printed and turned into false or an empty result
 * instead of being thrown.
 */
package com.fensatec.utils.utils;

import com.fensatec.libs.StreamTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtils {

	public static boolean isFileExist(String path) {
		// A null path, or one naming a folder, counts as missing.
		return path != null && new File(path).isFile();
	}

	/**
	 * The file's text; empty when it cannot be read.
	 */
	public static StringBuilder readFile(String path, String charset) {
		StringBuilder sb = new StringBuilder();
		try {
			FileInputStream fis = new FileInputStream(path);
			sb.append(new String(StreamTool.getInstance().InputStream2Bytes(fis), charset));
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb;
	}

	public static boolean writeFile(String path, String text) {
		try {
			// The text is encoded as UTF-8 and written through the stream overload, so it gets the
			// same folder creation.
			return writeFile(new File(path), new java.io.ByteArrayInputStream(text.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies the stream into the file, creating its folder; the caller closes the stream.
	 */
	public static boolean writeFile(File file, InputStream is) {
		try {
			// A bare file name has no parent, so there is no folder to make.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			// An existing file is truncated and overwritten.
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				fos.write(buf, 0, n);
			}
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean moveFile(String from, String to) {
		File dest = new File(to);
		// Clears any existing target so it does not block the rename. The delete's own result is
		// ignored, and only the rename decides the return value.
		dest.delete();
		return new File(from).renameTo(dest);
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	private static boolean deleteFile(File file) {
		// listFiles gives null for a plain file, which ends the recursion. A folder's children go
		// first because a non-empty folder cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// Only the top-level delete decides the result; a child that failed to go shows up here as
		// a folder that cannot be removed.
		return file.delete();
	}
}
