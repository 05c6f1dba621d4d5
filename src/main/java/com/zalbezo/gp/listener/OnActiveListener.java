package com.zalbezo.gp.listener;

/** The service flags of a server and role. */
public interface OnActiveListener {
	/**
	 * Each flag is true only when the server sent "1" for it.
	 */
	void onSuccess(boolean isFbShow, boolean isMorePayShow, boolean isFbEffectShow, boolean isEvalShow);
}
