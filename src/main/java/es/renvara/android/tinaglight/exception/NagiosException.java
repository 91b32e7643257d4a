/*
 * Common checked base class that the six other exceptions here extend; it adds nothing to
 * Exception.
 */
package es.renvara.android.tinaglight.exception;

public class NagiosException extends Exception {

}
