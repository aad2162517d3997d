/*
 * Builds a regex from the name part of the pattern and deletes the matching plain files in its
 * parent folder; subfolders are never touched.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Deletes the files of a folder whose names match a wildcard, e.g. "dir/config/*.zip".
 */
public class DeleteFile {

	public static void deleteFileWithSign(String pathWithSign) {
		File pattern = new File(pathWithSign);
		File dir = pattern.getParentFile();
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		StringBuilder regex = new StringBuilder();
		// The -1 limit keeps empty ends: "*.zip" gives "" and ".zip", which are quoted and joined
		// by ".*".
		String[] parts = pattern.getName().split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
		}
		Pattern match = Pattern.compile(regex.toString());
		for (File file : files) {
			if (file.isFile() && match.matcher(file.getName()).matches()) {
				file.delete();
			}
		}
	}
}
