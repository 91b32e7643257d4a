/*
 * Checked exception with no message or data; callers must catch or declare it.
 */
package es.renvara.android.tinaglight.model.exception;

public class PageNotFoundException extends Exception {
}
