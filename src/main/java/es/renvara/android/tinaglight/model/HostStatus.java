package es.renvara.android.tinaglight.model;

import es.renvara.android.tinaglight.R;

/**
 * The order is read by the filters and the tactical page: DOWN, UNREACHABLE, UP, PENDING, then
 * FAULTY, which stands for DOWN and UNREACHABLE together.
 */
public enum HostStatus {
	/**
	 * Keep this order: filter arrays are indexed by ordinal. FAULTY shares DOWN's error colour.
	 */
	DOWN(R.color.bgColorError), UNREACHABLE(R.color.bgColorWarn), UP(R.color.bgColorOk), PENDING(R.color.bgColorPending), FAULTY(R.color.bgColorError);

	private final int color;

	private HostStatus(int color) {
		this.color = color;
	}

	/**
	 * The colour resource the state is painted with.
	 */
	public int getColor() {
		return color;
	}
}
