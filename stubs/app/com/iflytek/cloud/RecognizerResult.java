package com.iflytek.cloud;

/** Stand-in for the speech SDK's recognition result: the recognised text. */
public class RecognizerResult {
	private final String text;

	public RecognizerResult(String text) {
		this.text = text;
	}

	public String getResultString() {
		return text;
	}
}
