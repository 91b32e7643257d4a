package es.renvara.android.tinaglight.model;

/**
 * One graph of the extra page: the image path, the service it shows, its time span and dates.
 */
public class GraphInfo {

	private final String path;
	private final String service;
	private final String timeSpan;
	private final String dates;

	/**
	 * All four values are kept as given; nothing is parsed or checked.
	 */
	public GraphInfo(String path, String service, String timeSpan, String dates) {
		this.path = path;
		this.service = service;
		this.timeSpan = timeSpan;
		this.dates = dates;
	}

	public String getPath() {
		return path;
	}

	public String getService() {
		return service;
	}

	public String getTimeSpan() {
		return timeSpan;
	}

	public String getDates() {
		return dates;
	}
}
