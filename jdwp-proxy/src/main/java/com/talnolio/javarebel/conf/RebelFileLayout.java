/*
 * Finds the directory used for metadata files and checks that it can be written. The location is
 * computed on the first call of getPreferredMetaDataDir through a holder class. The
 * rebel.metadata.path system property is used if that directory is writable. Otherwise the base
 * directory is taken from rebel.base, then the REBEL_BASE environment variable, then a
 * dot-directory under user.home, and created if missing. validatePreferredMetadataDir ends the JVM
 * when the chosen directory fails the write probe.
 */
package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.IOException;

public class RebelFileLayout {

	/**
	 * Holder idiom: the JVM initializes this nested class only on first access, so the directory
	 * is resolved once, and class-initialization locking covers concurrent first calls.
	 */
	private static final class LazyMetaDataDir {
		private static final File preferredMetaDataDir = getMetadataDir();
	}

	private static File getMetadataDir() {
		File metadataDir = toFile(System.getProperty(RebelProperties.PROPERTY_REBEL_METADATA_PATH));
		if (metadataDir != null && canWriteToDir(metadataDir)) {
			return metadataDir;
		}

		return findBaseDir();
	}

	private static File findBaseDir() {
		File baseDir = getBaseDirLocation();
		if (!baseDir.exists()) {
			// The mkdirs result is not checked here; writability is only tested by
			// validatePreferredMetadataDir.
			baseDir.mkdirs();
		}

		return baseDir;
	}

	public static void validatePreferredMetadataDir() {
		File dir = getPreferredMetaDataDir();
		if (!canWriteToDir(dir)) {
			String message = "JREBEL: ERROR Couldn't write to %s. " +
				"Please make sure that this location exists and is writable, " +
				"or specify another location by setting the " + RebelProperties.ENV_VARIABLE_REBEL_BASE + " " +
				"system environment variable.";
			// Reports on stderr and exits with status 1 instead of throwing.
			exit(String.format(message, dir.getAbsolutePath()));
		}
	}

	private static File getBaseDirLocation() {
		File baseDir = toFile(System.getProperty(RebelProperties.PROPERTY_REBEL_BASE));
		if (baseDir == null) {
			baseDir = toFile(System.getenv(RebelProperties.ENV_VARIABLE_REBEL_BASE));
		}

		if (baseDir == null) {
			baseDir = new File(System.getProperty("user.home"), ".jrebel");
		}

		return baseDir;
	}

	public static File getPreferredMetaDataDir() {
		return LazyMetaDataDir.preferredMetaDataDir;
	}

	private static File toFile(final String path)  {
		// Relative paths are resolved against the current working directory.
		return path == null ? null : new File(path).getAbsoluteFile();
	}

	private static void exit(String message) {
		System.err.println(message);
		System.exit(1);
	}

	static boolean canWriteToDir(File dir) {
		if (dir == null) {
			return false;
		}

		// A missing directory is created on the spot; the check returns false if creation fails.
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}

		if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
			return false;
		}

		// Creating a real file tests what the permission flags above may not reflect; the
		// timestamp and random suffix make a clash with an existing name unlikely.
		String tempFileName = "permissions_check_" + System.currentTimeMillis() + "_" + Math.random();
		File tempFile = new File(dir, tempFileName);

		boolean readWritable = false;
		try {
			tempFile.createNewFile();
			readWritable = tempFile.canRead() && tempFile.canWrite();
		} catch (IOException e) {
			readWritable = false;
		} catch (SecurityException e) {
			readWritable = false;
		} finally {
			// try to delete, no matter if not successful
			try { tempFile.delete(); } catch (Exception e) {}
		}

		return readWritable;
	}
}
