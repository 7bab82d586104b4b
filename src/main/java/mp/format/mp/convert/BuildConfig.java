package mp.format.mp.convert;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
