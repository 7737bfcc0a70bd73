/*
 * Turns a coordinate into a place name by sending a stop-finder request limited to one result and
 * handing the first match, or a localized unknown-point placeholder, to the listener given at
 * construction. resolveName drops calls that arrive within the update interval of the last request
 * and aborts any request still running before it starts a new one. stop aborts the running request
 * as well. The inner Listener forwards aborts and results to the outer listener.
 */
package com.ixvatro.efa.http.request.wrappers;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

public class CurrentPositionNameResolver {

    StopFinderRequest  runningRequest = null;
    String mapName = null;
    /**
     * Starts at -1, so on the first call the elapsed time is roughly the current epoch time and
     * passes any realistic interval.
     */
    private  long lastRequestTimestamp = -1;
    private  long updateInterval;
    ICurrentPositionNameResolverListener listener;

    public CurrentPositionNameResolver(long updateInterval, ICurrentPositionNameResolverListener listener){
        this.setUpdateInterval(updateInterval);
        mapName = AppConfig.getInstance().Map_Name;
        this.listener = listener;
    }

    public CurrentPositionNameResolver(ICurrentPositionNameResolverListener listener){
        // With an interval of 0, every call whose elapsed time is not negative sends a request.
        this(0, listener);
    }

    public void resolveName(Odv coords) {
        long elapseTime = System.currentTimeMillis() - lastRequestTimestamp;
		// Example: interval 5000 ms, last request at 10000, call at 12000: elapsed 2000 < 5000, so
		// the call returns and the earlier request keeps running.
		if(elapseTime < this.getUpdateInterval())
			return;
		
		if (runningRequest!=null) {
			runningRequest.abort(); runningRequest = null;
		}
		Log.d("CurrentPositionNameResolver","Resolving name for " + coords.toString());
		runningRequest = new StopFinderRequest(coords.getCoordX(), coords.getCoordY(), mapName, true, new Listener());
		runningRequest.setMaxNumberOfResults(1);
		runningRequest.start();
		// Set after start, so the throttle counts from when the latest request was sent, not from
		// when it was answered.
		lastRequestTimestamp = System.currentTimeMillis();
	}

    public  long getUpdateInterval() {
        return updateInterval;
    }

    public  void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    public void stop() {
		if (runningRequest!=null) {
			runningRequest.abort(); runningRequest = null;
		}
	}

    class Listener implements IHttpListener{

        @Override
        public void onAborted(HttpRequest request) {
            listener.onAborted(request);
        }

        @Override
        public void onContentUpdate(HttpRequest request) {

        }

        @Override
        public void onResponseReceived(HttpRequest request) {
            Odv resolvedName = new Odv();
            resolvedName.setName(I18n.get("UnknownPoint"));
            StopFinderRequest sf = (StopFinderRequest)request;

            // A null or empty match list leaves the placeholder Odv, which has only its name set.
            if (sf.getPossibleMatches()!=null&&sf.getPossibleMatches().size()>0) {
                resolvedName = sf.getPossibleMatches().get(0);
            }
            listener.onResult(resolvedName);
        }
    }
}
