package com.ixvatro.common.util;

import com.ixvatro.common.util.MainLoop.HeartbeatListener;

/**
 * A clock that beats at a set period and tells its listeners at each beat.
 */
public interface IMainLoop {
	public void addListener(HeartbeatListener listener);

	public void removeListener(HeartbeatListener listener);

	public void setPeriod(long milliseconds);
}
