package es.renvara.android.tinaglight;

/* Automatically generated constants at build time */
public final class BuildConfig {
    public final static boolean DEBUG =  true;
}
