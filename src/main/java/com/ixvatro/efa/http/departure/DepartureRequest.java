/*
 * Builds a departure-monitor URL for one Odv and sends it with this object as its own HTTP
 * listener. Setters must be called before start(), because generateUrl reads coordOutputFormat,
 * departureTime and isArrival at that moment. onResponseReceived parses the stream with a fresh
 * DepartureResponseHandler and passes along the live listener. Every callback checks isActive(),
 * and abort() reaches the handler, so an aborted request never reaches the listener's
 * onResponseReceived.
 */
package com.ixvatro.efa.http.departure;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

/**
 * Builds an XML_DM_REQUEST URL (departure monitor) for one Odv, sends it and parses the
 * departures, which reach the live listener one by one while parsing; the listener hears this
 * request when the response is done.
 */
public class DepartureRequest extends HttpGetRequest implements IHttpListener {
  private final Odv odv;
  private final IHttpListener listener;
  /**
   * Defaults to the app's map name; setCoordOutputFormat replaces it.
   */
  private String coordOutputFormat = AppConfig.getInstance().Map_Name;
  /** -1 asks for departures from now on. */
  private long departureTime = -1;
  /**
   * Used on its own, separate from departureTime: it adds itdDateTimeDepArr=arr even when no time
   * is set.
   */
  private boolean isArrival = false;
  /**
   * A new handler is made for each response; it is null until the first response, and until then
   * abort() only reaches super.abort().
   */
  private DepartureResponseHandler handler;

  public DepartureRequest(Odv odv, IHttpListener listener) {
    this.odv = odv;
    this.listener = listener;
  }

  @Override
  public void abort() {
    super.abort();
    if (handler != null) {
      // Stops a parse that is still running, so no more departures reach the live listener.
      handler.abort();
    }
  }

  @Override
  public String generateUrl() {
    final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
    final AppConfig.EfaConfig config = AppConfig.getInstance().EfaConfigs.get(efaKey);
    // A profile-specific departure base URL wins over the general BaseUrl.
    String url = config.DepartureRequest_BaseUrl;
    if (url == null) {
      url = config.BaseUrl;
    }
    if (!url.endsWith("/")) {
      url += "/";
    }
    url += "XML_DM_REQUEST?";
    url += "sessionID=0&requestID=0&mode=direct&useRealtime=1&locationServerActive=1";
    url += "&coordOutputFormat=" + coordOutputFormat;
    // Ends with "&" so that the segments that follow can be added without their own separator.
    url += "&limit=20&";
    // Only a positive time is sent, so the default -1 and 0 both leave out itdDate and itdTime.
    if (departureTime > 0) {
      url += "itdDate=" + DateTimeHelper.getDateAsInt(departureTime) + "&";
      // Padded to four digits, so a time value of 905 is sent as "0905".
      url += "itdTime=" + String.format("%04d", DateTimeHelper.getTimeAsInt(departureTime)) + "&";
    }
    if (isArrival) {
      url += "itdDateTimeDepArr=arr&";
    }
    // The odv's own parameter string is added as-is, with the "dm" argument.
    url += odv.getParameterString("dm");
    final String additionalParams = generateAdditionalParameterString();
    // A null or empty string adds nothing, not even a separator.
    if (additionalParams != null && additionalParams.length() > 0) {
      url += "&" + additionalParams;
    }
    // The profile's extra parameters always come last.
    if (config.DepartureRequest_AdditionalParameters != null) {
      url += "&" + config.DepartureRequest_AdditionalParameters;
    }
    return url;
  }

  public void setCoordOutputFormat(String mapName) {
    coordOutputFormat = mapName;
  }

  public void setDepartureTime(long departureTime) {
    // Without a flag the time counts as a departure time.
    setDepartureTime(departureTime, false);
  }

  public void setDepartureTime(long departureTime, boolean isArrival) {
    this.departureTime = departureTime;
    this.isArrival = isArrival;
  }

  public void start() {
    final String url = generateUrl();
    // Active before sending, so that the response is not dropped.
    setActive(true);
    HttpRequest.request(url, this);
  }

  @Override
  public void onAborted(HttpRequest request) {
    // After abort() the listener hears nothing, and the return code is left as it was.
    if (isActive()) {
      setReturnCode(request.getReturnCode());
      if (listener != null) {
        listener.onAborted(this);
      }
    }
  }

  @Override
  public void onContentUpdate(HttpRequest request) {
  }

  @Override
  public void onResponseReceived(HttpRequest request) {
    // A response arriving after abort() is dropped without notifying the listener.
    if (isActive()) {
      handler = new DepartureResponseHandler(new ArrayList<Departure>());
      handler.setLiveListener(getLiveListener());
      parseXmlResponse(request.getInputStream(), handler);
      // False means abort() came in during parsing; the return code is then left as it was and the
      // listener is not told.
      if (handler.isActive()) {
        setReturnCode(request.getReturnCode());
        if (listener != null) {
          listener.onResponseReceived(this);
        }
      }
    }
  }
}
