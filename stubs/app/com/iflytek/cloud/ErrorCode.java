package com.iflytek.cloud;

/** Stand-in for the speech SDK's error codes: only the one the app reads. */
public class ErrorCode {
	public static final int SUCCESS = 0;
}
