package com.sellefen.easytools.plugin.release.impl.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class FileUtil {

	/**
	 * @param dir
	 * @return the files and folders in dir
	 */
	public static List<File> getAllFiles(File dir) {
		return Arrays.asList(dir.listFiles());
	}

	/**
	 * Copy all bytes of in to out, then close both streams.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
