/*
 * Three account states; NagiosAccount reports ERROR whenever no host is configured.
 */
package es.renvara.android.tinaglight.model;

public enum AccountStatus {UNKNOWN, OK, ERROR};
