package ru.branono.quiclab;

public final class BuildConfig {
	public static final String BUILD_TYPE = "debug";
	public static final boolean DEBUG = Boolean.parseBoolean("true");
	public static final String APPLICATION_ID = "ru.branono.quiclab";
	public static final String VERSION_NAME = "0.9.5-pre.17";
	public static final int VERSION_CODE = 82;
}
