/*
 * Constants for the demo build: a demo flag and caps on hosts and services.
 */
package es.renvara.android.tinaglight;

public interface DemoCondition {
    boolean ISDEMOVERSION = true;
    int MAX_HOSTS = 3;
    int MAX_SERVCES = 4;
}
