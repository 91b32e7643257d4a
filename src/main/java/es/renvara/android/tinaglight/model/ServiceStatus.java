package es.renvara.android.tinaglight.model;

import es.renvara.android.tinaglight.R;

/**
 * The order is read by the filters and the tactical page: CRITICAL, WARN, UNKNOWN, OK, PENDING,
 * then FAULTY, which the service list expands to CRITICAL and WARN.
 */
public enum ServiceStatus {
	/**
	 * Keep this order: filter arrays are indexed by ordinal. UNKNOWN shares WARN's colour, FAULTY
	 * shares CRITICAL's.
	 */
	CRITICAL(R.color.bgColorError), WARN(R.color.bgColorWarn), UNKNOWN(R.color.bgColorWarn), OK(R.color.bgColorOk), PENDING(R.color.bgColorPending), FAULTY(R.color.bgColorError);

	private final int color;

	private ServiceStatus(int color) {
		this.color = color;
	}

	/**
	 * The colour resource the state is painted with.
	 */
	public int getColor() {
		return color;
	}
}
