/*
 * Checked exception type that extends NagiosException and adds no members.
 */
package es.renvara.android.tinaglight.exception;

public class ParsingException extends NagiosException {

}
