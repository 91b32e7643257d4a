package es.renvara.android.tinaglight.view.log;

import android.content.Context;
import android.util.Log;

import es.renvara.android.tinaglight.model.LogEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's own log: entries kept in memory while the app runs, saved to a file by writeLog and
 * read back by init, so the log of a crashed run is still there on the next start.
 */
public class ULog {

	private static final String FILENAME = "ulog.txt";
	// Only the newest entries are kept, since every run appends to the log read back from the file.
	private static final int MAX_ENTRIES = 300;

	/**
	 * Shared between threads; every access goes through a synchronized static method.
	 */
	private static List<LogEntry> entries = new ArrayList<LogEntry>();
	private static File file;
	private static String version;

	/**
	 * Reads back the log saved in the app's files folder; each line is "time level text",
	 * separated by tabs.
	 */
	public static synchronized void init(Context context) {
		file = new File(context.getFilesDir(), FILENAME);
		// Cleared first so that a second init replaces the log instead of doubling it.
		entries.clear();
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String line;
			while ((line = in.readLine()) != null) {
				// The limit of 3 keeps tabs inside the text; e.g. "1000\t2\ta\tb" gives the text
				// "a\tb".
				String[] parts = line.split("\t", 3);
				LogEntry entry = new LogEntry(Integer.parseInt(parts[1]));
				entry.setDate(new Date(Long.parseLong(parts[0])));
				entry.setAction(parts[2]);
				entries.add(entry);
			}
			in.close();
		} catch (FileNotFoundException e) {
			Log.d("TiNag", "ULog::init() no log saved yet");
		} catch (IOException e) {
			Log.e("TiNag", "ULog::init() can't read log", e);
		}
	}

	public static void debug(String text) {
		add(LogEntry.DEBUG, text);
	}

	public static void info(String text) {
		add(LogEntry.INFO, text);
	}

	public static void error(String text) {
		add(LogEntry.ERROR, text);
	}

	public static void error(Throwable ex) {
		// Only the throwable's toString is kept, with no stack trace.
		add(LogEntry.ERROR, ex.toString());
	}

	public static void setVersion(String v) {
		version = v;
	}

	private static synchronized void add(int level, String text) {
		LogEntry entry = new LogEntry(level);
		entry.setAction(text);
		entries.add(entry);
		// Drops the oldest entry when the 301st arrives.
		if (entries.size() > MAX_ENTRIES) {
			entries.remove(0);
		}
	}

	/**
	 * A copy of the entries, oldest first.
	 */
	public static synchronized List<LogEntry> getEntries() {
		return new ArrayList<LogEntry>(entries);
	}

	/**
	 * The whole log as text, one entry a line, headed by the Nagios version when it is known.
	 */
	public static synchronized String getLog() {
		DateFormat df = DateFormat.getDateTimeInstance();
		StringBuilder sb = new StringBuilder();
		// The version only heads this text; it is not saved to the file.
		if (version != null) {
			sb.append("Nagios version: " + version + "\n");
		}
		for (LogEntry entry : entries) {
			sb.append(df.format(entry.getDate()) + " " + entry.getSource() + ": " + entry.getAction() + "\n");
		}
		return sb.toString();
	}

	/**
	 * Saves the entries to the file that init reads; line breaks in a text become spaces, since
	 * each entry is one line.
	 */
	public static synchronized void writeLog() {
		try {
			// FileWriter replaces the file, so it holds exactly the entries now in memory.
			PrintWriter out = new PrintWriter(new FileWriter(file));
			for (LogEntry entry : entries) {
				// Fields in the order init reads them: milliseconds, level number, text.
				// String.valueOf writes a null action as "null".
				out.println(entry.getDate().getTime() + "\t" + entry.getLevel() + "\t"
						+ String.valueOf(entry.getAction()).replace('\n', ' ').replace('\r', ' '));
			}
			out.close();
		} catch (IOException e) {
			Log.e("TiNag", "ULog::writeLog() can't write log", e);
		}
	}
}
