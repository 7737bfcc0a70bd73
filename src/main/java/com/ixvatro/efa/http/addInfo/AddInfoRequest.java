/*
 * Builds an XML_ADDINFO_REQUEST URL from the active profile's configuration and the current date,
 * sends it with this object as its own HTTP listener, and parses the reply into a list of notes
 * through an AddInfoResponseHandler. start must run first, because onResponseReceived ignores
 * replies unless the request is active. The notes list is shared with the handler, which appends
 * to it during parsing. The outer listener hears of a response only if neither this request nor
 * the handler was aborted.
 */
package com.ixvatro.efa.http.addInfo;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;

public class AddInfoRequest extends HttpGetRequest implements IHttpListener {

    private final String coordOutputFormat = "WGS84[DD.ddddd]";
    private IHttpListener listener = null;
    /**
     * Handed to every handler created here and returned as-is by getNotes; nothing here clears it,
     * so notes from repeated responses accumulate.
     */
    private final ArrayList<Note> notes = new ArrayList<Note>();
    /**
     * Null until the first response arrives, hence the null check in abort.
     */
    private AddInfoResponseHandler handler;

    public AddInfoRequest(IHttpListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void abort() {
        super.abort();
        // Stopping the handler makes it ignore further SAX events and report inactive, so
        // onResponseReceived skips the listener callback.
        if (this.handler != null)
            this.handler.abort();
    }


    @Override
    public String generateUrl() {

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        String url = AppConfig.getInstance().EfaConfigs.get(efaKey).AddInfo_BaseUrl;
        // Falls back to the general base URL when no add-info URL is configured; a config entry
        // for the active key must exist, or get returns null.
        if (url==null) url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;

        if (!url.endsWith("/")) url+="/";

        url+="XML_ADDINFO_REQUEST?";

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar months are zero-based, so 1 is added to get the calendar month.
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String y = ""+year;
        // Zero-pads to DD-MM-YYYY: day 5 of month 3 gives "05" and "03", and the year is padded to
        // four digits.
        while ( y.length() < 4 ) { y = "0" + y;}
        String m = ""+month;
        if ( m.length() < 2 ) { m = "0" + m;}
        String d = ""+day;
        if ( d.length() < 2 ) { d = "0" + d;}

        url += "filterDateValid="+d+"-"+m+"-"+y;
        String additional = generateAdditionalParameterString();
        if ((additional!=null)&&(additional.length()>0)) {
            url += "&";
            url += additional;
        }

        url += "&filterPublicationStatus=current";

        String additionalParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).AddInfo_AdditionalParameters;
        if (additionalParameters != null) {
            // The configured extra parameters may or may not start with "&"; the separator is
            // added only when missing.
            if (!additionalParameters.startsWith("&")) {
                url += "&";
            }
            url += additionalParameters;
        }

        return url;
    }

    /**
     * @return the notes
     */
    public ArrayList<Note> getNotes() {
        return notes;
    }

    public void onAborted(HttpRequest request) {
        // Copies the failed inner request's return code so callers reading this request's code see
        // the failure.
        this.setReturnCode(request.getReturnCode());
        if(this.listener!=null)
            this.listener.onAborted(this);


    }

    public void onContentUpdate(HttpRequest request) {
        if(this.listener!=null)
            this.listener.onContentUpdate(this);

    }

    public void onResponseReceived(HttpRequest request) {
        if(this.isActive())
        {

            handler = new AddInfoResponseHandler(this.notes);
            // Passing the live listener lets each note be pushed to the UI as soon as its element
            // closes, before parsing finishes.
            handler.setLiveListener(this.getLiveListener());
            long time = System.currentTimeMillis();

            parseXmlResponse( request.getInputStream() , handler );
            // An abort during parsing leaves the handler inactive, so no response is reported.
            if(handler.isActive())
            {
                time = System.currentTimeMillis() - time;
                Log.v("AddInfoRequest","Parsing took "+time+"ms.");

                if(this.listener!=null)
                    this.listener.onResponseReceived(this);
            }
        }
    }

    public void start()
    {
        String url = this.generateUrl();
        // Must be set before the request is sent, or the response callback would discard the
        // reply.
        this.setActive(true);
        HttpRequest.request( url, this );
    }
}
