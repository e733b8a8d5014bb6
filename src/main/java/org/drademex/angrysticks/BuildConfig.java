package org.drademex.angrysticks;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
