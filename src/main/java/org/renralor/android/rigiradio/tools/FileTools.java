package org.renralor.android.rigiradio.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileTools {

	/**
	 * Deletes the directory with everything below it. A missing directory is no error.
	 */
	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) deleteDirectory(file);
				else file.delete();
			}
		}
		return dir.delete();
	}

	/**
	 * Copies a file over any file at the target path. A failure is only logged.
	 */
	public static void copyfile(String from, String to) {
		try {
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
