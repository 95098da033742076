package com.jalviria.VacronGo;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
