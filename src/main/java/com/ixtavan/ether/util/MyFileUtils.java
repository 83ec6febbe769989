package com.ixtavan.ether.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

/**
 * File helpers for the local (L3) cache.
 */
public class MyFileUtils {

	/**
	 * Creates the directory and its parents when they are missing.
	 */
	public static void ensureDirectory(File dir) {
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new RuntimeException("cannot create directory " + dir.getAbsolutePath());
	}

	/**
	 * Afterwards the directory exists and holds nothing.
	 */
	public static void ensureEmptyDirectory(File dir) {
		ensureDirectory(dir);
		for (File f : dir.listFiles()) {
			if (f.isDirectory())
				ensureEmptyDirectory(f);
			if (!f.delete())
				throw new RuntimeException("cannot delete " + f.getAbsolutePath());
		}
	}

	/**
	 * Replaces the file's content, creating its directory when it is missing.
	 */
	public static void writeByteArrayToFile(File file, byte[] data) throws IOException {
		ensureDirectory(file.getAbsoluteFile().getParentFile());
		Files.write(file.toPath(), data);
	}

	public static byte[] readFileToByteArray(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Adds every file under dir, at any depth, to out.
	 */
	public static void getAllFile(File dir, Set<File> out) {
		File[] fs = dir.listFiles();
		if (fs == null)
			return;
		for (File f : fs) {
			if (f.isDirectory())
				getAllFile(f, out);
			else
				out.add(f);
		}
	}
}
