/*
 * Reads the system partition's build.prop into a Properties table once per load() call and answers
 * key lookups from it, using a default supplied by the caller.
 */
package app.lock.core;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProp {
	private final Properties props = new Properties();

	private BuildProp() throws IOException {
		// Throws IOException when the file cannot be opened, and load passes that on to its
		// caller. The finally block closes the stream even if parsing fails.
		FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
		try {
			props.load(in);
		} finally {
			in.close();
		}
	}

	public String getProperty(String name, String defaultValue) {
		return props.getProperty(name, defaultValue);
	}

	public static BuildProp load() throws IOException {
		return new BuildProp();
	}
}
