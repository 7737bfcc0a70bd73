/*
 * Queries a coordinate service for objects around an Odv's position and collects the parsed
 * matches in foundMatches via a CoordResponseHandler. Callers add numbered type filters with
 * addFilter or addHierarchy before start. Each filter puts its type and this request's radius,
 * plus optional draw classes, POI hierarchies or excluded layers, into the additional-parameter
 * map that generateUrl appends. During parsing, handler updates are forwarded to the outer
 * listener as content updates. The final response callback is skipped if the handler was aborted.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CoordRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

    public CoordRequest(Odv odv, int radius, IHttpListener listener, Context context) {
        super(null);

        this.odv = odv;
        this.radius = radius;
        this.listener = listener;
        this.context = context;

        // An empty map is installed up front so the filter methods can put entries through
        // getAdditionalParameters without a null check.
        HashMap<String, String> params = new HashMap<String, String>();
        this.setAdditionalParameters(params);
    }

    private final ArrayList<Odv> foundMatches = new ArrayList<Odv>();
    /**
     * Sent as the max URL parameter; the default is 50 results.
     */
    private int maxObjectNum = 50;
    private final Odv odv;
    private final int radius;
    private final IHttpListener listener;
    private CoordResponseHandler handler;
    /**
     * Shared by all filter and hierarchy methods so each adds a distinct suffix starting at 1.
     */
    private int numberOfFilters;
    private final Context context;

    public static final String TYPE_STREETNAME = "STREETNAME";
    public static final String TYPE_POI_AREA = "POI_AREA";
    public static final String TYPE_STREET = "STREET";
    public static final String TYPE_GIS_AREA = "GIS_AREA";
    public static final String TYPE_STOP = "STOP";
    public static final String TYPE_GIS_POINT = "GIS_POINT";
    public static final String TYPE_POI_POINT = "POI_POINT";
    public static final String TYPE_BUS_POINT = "BUS_POINT";
    public static final String TYPE_ENTRANCE = "ENTRANCE";
    public static final String TYPE_ANY_STOP = "ANY_STOP";
    public static final String TYPE_CALL_A_BIKE = "CALL_A_BIKE";
    public static final String TYPE_ANY_POI = "ANY_POI";


    @Override
    public void abort() {
        super.abort();
        if (this.handler != null)
            this.handler.abort();
    }

    public void addFilter(String type) {
        this.numberOfFilters++;
        // Example: with radius 500, a first addFilter(TYPE_STOP) stores type_1=STOP and
        // radius_1=500; the next call uses suffix _2.
        this.getAdditionalParameters().put("type_" + this.numberOfFilters, type);
        this.getAdditionalParameters().put("radius_" + this.numberOfFilters, ""+this.radius);
    }

    public void addFilter(String type, String drawClasses) {
        this.numberOfFilters++;
        this.getAdditionalParameters().put("type_" + this.numberOfFilters, type);
        this.getAdditionalParameters().put("radius_" + this.numberOfFilters, ""+this.radius);
        this.getAdditionalParameters().put("inclDrawClasses_" + this.numberOfFilters, drawClasses);
    }

    public void addHierarchy(String type, String poiHierarchies) {
        this.numberOfFilters++;
        this.getAdditionalParameters().put("type_" + this.numberOfFilters, type);
        this.getAdditionalParameters().put("radius_" + this.numberOfFilters, String.valueOf(this.radius));
        // Uses the same counter as the filters, so a hierarchy entry takes the next free suffix
        // rather than a separate numbering.
        this.getAdditionalParameters().put("inclPOIH_" + this.numberOfFilters, poiHierarchies);
    }

    public void addFilter(String type, String drawClasses, String excludedLayers) {
        this.numberOfFilters++;
        this.getAdditionalParameters().put("type_" + this.numberOfFilters, type);
        this.getAdditionalParameters().put("radius_" + this.numberOfFilters, ""+this.radius);
        this.getAdditionalParameters().put("inclDrawClasses_" + this.numberOfFilters, drawClasses);
        // The exclLayers entry is omitted for null or empty input, so no empty parameter is sent.
        if (excludedLayers != null && excludedLayers.length() > 0) {
            this.getAdditionalParameters().put("exclLayers_" + this.numberOfFilters, excludedLayers);
        }
    }

    @Override
    public String generateUrl() {

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        String url = AppConfig.getInstance().EfaConfigs.get(efaKey).CoordRequest_BaseUrl;
        if (url == null) url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;

        if (!url.endsWith("/")) url += "/";

        url += "XML_COORD_REQUEST?";

        // %3A is the URL-encoded colon; x 10, y 20 and map M give coord=10%3A20%3AM%3A, ending
        // with a colon.
        url += "coord=" + this.odv.getCoordX() + "%3A" + this.odv.getCoordY() + "%3A" + this.odv.getMapName() + "%3A";

        url += "&coordListOutputFormat=STRING";
        url += "&max=" + this.maxObjectNum;

        // Turns on the numbered type_N/radius_N filter parameters added through the filter
        // methods.
        url += "&inclFilter=1"; //use filters

        String additional = generateAdditionalParameterString();
        if ((additional != null) && (additional.length() > 0)) {
            url += "&";
            url += additional;
        }
        
        String additionalParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).CoordRequest_AdditionalParameters;
        if (additionalParameters != null) {
            // Adds the separator only when the configured extra parameters lack their own leading
            // "&".
            if (!additionalParameters.startsWith("&")) {
                url += "&";
            }
            url += additionalParameters;
        }

        return url;
    }

    /**
     * @return the found matches
     */
    public synchronized ArrayList<Odv> getFoundMatches() {
        // Returns the list the handler fills, not a copy, so its contents change while parsing
        // runs.
        return foundMatches;
    }

    /**
     * @return the maxObjectNum
     */
    public int getMaxObjectNum() {
        return maxObjectNum;
    }

    /**
     * HTTP-level aborts are not forwarded, so the outer listener gets no callback when the
     * transfer fails.
     */
    public void onAborted(HttpRequest request) {
    }

    public void onContentUpdate(HttpRequest request) {
    }

    public void onContentUpdate(Object source, Object newContent) {

        // Only updates coming from a CoordResponseHandler are forwarded, and they are reported
        // with this request as the source.
        if ((source instanceof CoordResponseHandler) && (this.listener != null))
            this.listener.onContentUpdate(this);

    }

    public void onResponseReceived(HttpRequest request) {
        if (this.isActive()) {
            // This request is passed in as well, and as a LiveUpdateListener it receives the
            // handler's updates through onContentUpdate(Object, Object).
            this.handler = new CoordResponseHandler(this.foundMatches, this, context);
            handler.setLiveListener(this.getLiveListener());

            try {
                parseXmlResponse(request.getInputStream(), this.handler);
            } catch (Exception e) {
                // Parse errors are only printed; if the handler is still active, the listener is
                // still told of a response, with whatever matches were collected.
                e.printStackTrace();
            }
            if (handler.isActive()) {
                if (this.listener != null)
                    this.listener.onResponseReceived(this);
            }
        }
    }

    /**
     * @param maxObjectNum the maxObjectNum to set
     */
    public void setMaxObjectNum(int maxObjectNum) {
        // Only affects URLs built afterwards, so it must be called before start.
        this.maxObjectNum = maxObjectNum;
    }

    public void start() {
        String url = this.generateUrl();
        // Set before sending so that onResponseReceived accepts the reply.
        this.setActive(true);
        HttpRequest.request(url, this);
    }
}
