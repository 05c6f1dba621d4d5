package com.iflytek.cloud;

/** Stand-in for the speech SDK's parameter names: only those the app sets. */
public class SpeechConstant {
	public static final String AUDIO_FORMAT = "audio_format";
	public static final String VAD_ENABLE = "vad_enable";
	public static final String VAD_BOS = "vad_bos";
	public static final String VAD_EOS = "vad_eos";
	public static final String CLOUD_GRAMMAR = "cloud_grammar";
	public static final String SUBJECT = "subject";
	public static final String RESULT_TYPE = "result_type";
	public static final String ENGINE_TYPE = "engine_type";
	public static final String AUDIO_SOURCE = "audio_source";
	public static final String ASR_AUDIO_PATH = "asr_audio_path";
	public static final String LANGUAGE = "language";
	public static final String ACCENT = "accent";
}
