package com.iflytek.cloud;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the speech SDK's cloud recognizer and the device microphone. It keeps its
 * parameters; the microphone hears silence, so on stop it saves that silence as a 16-bit mono WAV at
 * ASR_AUDIO_PATH, reports the end of speech, then error 10118 (no speech). Cancel reports nothing.
 */
public class SpeechRecognizer {
	private static SpeechRecognizer recognizer;
	private final Map<String, String> params = new HashMap<String, String>();
	private RecognizerListener listener;
	private long startedAt;

	public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
		recognizer = new SpeechRecognizer();
		initListener.onInit(ErrorCode.SUCCESS);
		return recognizer;
	}

	public static SpeechRecognizer getRecognizer() {
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public String getParameter(String key) {
		return params.get(key);
	}

	public int startListening(RecognizerListener listener) {
		this.listener = listener;
		startedAt = System.currentTimeMillis();
		listener.onBeginOfSpeech();
		return ErrorCode.SUCCESS;
	}

	public boolean isListening() {
		return listener != null;
	}

	public void stopListening() {
		RecognizerListener l = listener;
		listener = null;
		String rate = params.get("sample_rate");
		int sampleRate = rate == null ? 16000 : Integer.parseInt(rate);
		int bytes = (int) ((System.currentTimeMillis() - startedAt) * sampleRate / 1000) * 2;
		try {
			saveWav(params.get(SpeechConstant.ASR_AUDIO_PATH), sampleRate, bytes);
		} catch (IOException e) {
			l.onError(new SpeechError(10102, "audio save failed: " + e));
			return;
		}
		l.onEndOfSpeech();
		// Every stop here ends in error 10118 after onEndOfSpeech, so onResult is never called,
		// while the real recognizer delivers recognised text through it.
		l.onError(new SpeechError(10118, "no speech detected"));
	}

	public void cancel() {
		listener = null;
	}

	private static void saveWav(String path, int sampleRate, int bytes) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
		try {
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(36 + bytes));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeInt(Integer.reverseBytes(sampleRate));
			out.writeInt(Integer.reverseBytes(sampleRate * 2));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(bytes));
			out.write(new byte[bytes]);
		} finally {
			out.close();
		}
	}
}
