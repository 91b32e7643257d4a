package es.renvara.android.tinaglight.controller.async;

/**
 * Tells the system how to identify and methods to call this threats
 * 
 */
public interface AsyncMethod {

	// id of the thread;
	int uid();

	// thread identifie
	String identify();

	// metod to invoke
	void method();

	// get error message
	String getErrorMessage();
}
