package com.ixvatro.efa.http.request.wrappers;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Odv;

/**
 * Receives the named point that CurrentPositionNameResolver found for the current position.
 */
public interface ICurrentPositionNameResolverListener {
	public void onResult(Odv odv);

	public void onAborted(HttpRequest request);
}
