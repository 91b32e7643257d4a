package es.renvara.android.tinaglight.model;

import java.io.Serializable;
import java.util.Date;

import es.renvara.android.tinaglight.R;

/**
 * One entry of the in-app log: its time, its level and its text.
 */
public class LogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int ERROR = 2;

	/**
	 * Indexed by level, so it must follow DEBUG=0, INFO=1, ERROR=2; any other level makes
	 * getSource throw.
	 */
	private static final String[] LEVEL_NAMES = { "DEBUG", "INFO", "ERROR" };

	/**
	 * Defaults to the creation time; ULog.init overwrites it with the saved time.
	 */
	private Date date = new Date();
	private int level;
	private String action;

	public LogEntry(int level) {
		this.level = level;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getLevel() {
		return level;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Where the entry comes from; a plain entry shows its level name.
	 */
	public String getSource() {
		return LEVEL_NAMES[level];
	}

	/**
	 * The colour resource the entry is painted with, or 0 for none; only errors are coloured.
	 */
	public int getColor() {
		return level == ERROR ? R.color.bgColorError : 0;
	}
}
