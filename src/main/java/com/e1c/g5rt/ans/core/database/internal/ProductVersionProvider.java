/*
 * Reads the product version and build from a text file and serves them through DatabaseInfo. The
 * values live in static fields guarded by the loaded flag, so the file is read at most once and
 * every instance shares the result.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.inject.Inject;

public class ProductVersionProvider implements DatabaseInfo {
	private static String version;
	private static String build;
	private static boolean loaded;
	private static final String DEFAULT_VERSION = "0.0.0";

	@Inject
	public ProductVersionProvider() { }

	@Override
	public String getVersion() {
		readVersionFile();
		return version;
	}

	@Override
	public String getBuild() {
		readVersionFile();
		return build;
	}

	@Override
	public String getDefaultVersion() {
		return DEFAULT_VERSION;
	}

	@Override
	public boolean isDevBuild() {
		return DEFAULT_VERSION.equals(getVersion());
	}

	private synchronized void readVersionFile() {
		if (loaded) {
			return;
		}
		try {
			List<String> lines = Files.readAllLines(Paths.get("lib/version"), StandardCharsets.UTF_8);
			if (lines.size() > 0) {
				version = lines.get(0);
			}
			if (lines.size() > 1) {
				build = lines.get(1);
			}
			if (lines.size() > 2) {
				build = build + ", " + lines.get(2);
			}
			loaded = true;
		} catch (IOException e) {
			// When the read fails, the version becomes 0.0.0, which makes isDevBuild true, and
			// build stays null.
			version = DEFAULT_VERSION;
			loaded = true;
		}

	}
}
