package com.ixvatro.common.http;

/**
 * Receives each object as soon as it is parsed, before the whole answer is in.
 */
public interface LiveUpdateListener {
	public void onContentUpdate(Object source, Object newContent);
}
