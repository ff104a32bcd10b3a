package com.gardevik.gtxl;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	/**
	 * Permission string must match the application package, since it is built from it.
	 */
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.gardevik.gtxl.permission.JPUSH_MESSAGE";
	}
}
