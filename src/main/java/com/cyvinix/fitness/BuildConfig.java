package com.cyvinix.fitness;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
