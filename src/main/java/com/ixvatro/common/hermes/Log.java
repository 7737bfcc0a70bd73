package com.ixvatro.common.hermes;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * HERMES's log: each message goes to the Android log and is appended to the file hermes.log in the
 * log directory (hermes_log under the temporary directory), so a guided trip can be read back
 * afterwards. HermesControl deletes the directory when it turns off outside debugging mode.
 */
public class Log {
	private static final File LOG_DIR = new File(System.getProperty("java.io.tmpdir"), "hermes_log");
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static int d(String tag, String msg) {
		write("D", tag, msg);
		return android.util.Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		write("I", tag, msg);
		return android.util.Log.i(tag, msg);
	}

	public static int w(String tag, String msg) {
		write("W", tag, msg);
		return android.util.Log.w(tag, msg);
	}

	public static int e(String tag, String msg) {
		write("E", tag, msg);
		return android.util.Log.e(tag, msg);
	}

	public static synchronized void deleteLogDir() {
		File[] files = LOG_DIR.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		LOG_DIR.delete();
	}

	private static synchronized void write(String level, String tag, String msg) {
		LOG_DIR.mkdirs();
		try (FileWriter w = new FileWriter(new File(LOG_DIR, "hermes.log"), true)) {
			w.write(TIME.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException e) {
			android.util.Log.e("HermesLog", e.toString());
		}
	}
}
