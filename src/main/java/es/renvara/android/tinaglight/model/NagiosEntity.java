package es.renvara.android.tinaglight.model;

/**
 * A named object of the monitoring server: the base of Host and Service.
 */
public abstract class NagiosEntity {

	private final String name;

	/**
	 * The name is set once here and never changes.
	 */
	public NagiosEntity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
