package com.ixvatro.common.util;

/**
 * Follows a longer operation from its start to its end.
 */
public interface IGenericProgressListener {
	public void onStarted();

	public void onProgress(long progress, long total);

	public void onFinished(boolean successful, String error);
}
