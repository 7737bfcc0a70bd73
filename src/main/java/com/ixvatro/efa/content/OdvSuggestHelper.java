/*
 * Fetches location suggestions for a typed search string and passes each match, reranked on the
 * client, to an OdvSuggestListener. requestMatches aborts any running request, first feeds
 * matching contact addresses and then starts a StopFinderRequest whose live updates arrive through
 * onContentUpdate, while completion and failure arrive through onResponseReceived and onAborted.
 * Callbacks from any request other than the current stopFinderRequest are ignored, so results of
 * an aborted search do not mix into a new one. prepareForSearch supplies the reference point for
 * the distance bonus.
 */
package com.ixvatro.efa.content;

import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;

public class OdvSuggestHelper implements IHttpListener, LiveUpdateListener
{
	// interface
	public interface OdvSuggestListener
	{
        void onOdvSuggestNewMatch(String searchString, Odv match);
        void onOdvSuggestFinished();
		void onOdvSuggestError(String searchString, String errorMessage);
	}

	// data
	private final OdvSuggestListener listener;
	private ContactManager contactManager = null;
	private String lastSearchString;
	private StopFinderRequest stopFinderRequest;
	/**
	 * Ranking mode: CLIENT_GUESS adds bonuses, ADDRESSES_FIRST overwrites the quality by type, and
	 * any other value leaves the quality untouched.
	 */
	private String sortBy;
	/**
	 * Reference point for the distance bonus; it holds -1, -1 until a position is known.
	 */
	private final Odv odvSuggestSearchPoint = new Odv();
	

	// construction
	public OdvSuggestHelper(OdvSuggestListener listener)
	{
		this.listener = listener;
		this.sortBy = AppConfig.getInstance().OdvSuggest_SortedBy;
		if (this.sortBy == null)
			this.sortBy = "CLIENT_GUESS";
	}

	// methods
	public void abort()
	{
		if (this.stopFinderRequest != null)
		{
			this.stopFinderRequest.abort();
			// Dropping the reference makes later callbacks from the old request fail the identity
			// checks.
			this.stopFinderRequest = null;			
		}
	}

	public void onAborted(HttpRequest connection)
	{
		if ((connection == this.stopFinderRequest) && (this.listener != null))
		{
			// -2 means no connection, -4 a parsing error, and -3 or 400 to 499 a client error; 500
			// and up means a server error. Any other code, such as -1, is reported as the bare
			// number.
			String errorMessage = connection.getReturnCode() + "";
			if (connection.getReturnCode() == -2)
				errorMessage = I18n.get("Error_NoConnectionToServer.Header");
			else if (connection.getReturnCode() == -4)
				errorMessage = I18n.get("Error_Parsing.Header");
			else if ((connection.getReturnCode() == -3) || ((connection.getReturnCode() >= 400) && (connection.getReturnCode() < 500)))
				errorMessage = I18n.get("Error_Http4xx.Header");
			else if (connection.getReturnCode() >= 500)
				errorMessage = I18n.get("Error_Http5xx.Header");
			this.listener.onOdvSuggestError(this.lastSearchString, errorMessage);					
		}	
	}

	public void onContentUpdate(HttpRequest connection)
	{}

	public void onContentUpdate(Object requestId, Object newObject)
	{
		if ((requestId == this.stopFinderRequest) && (this.listener != null))
		{
			Odv newMatch = (Odv)newObject;
			
			// this is the OdvSuggest way of calculating the ranking:
			if ((this.sortBy != null) && (this.sortBy.equals("CLIENT_GUESS")))
			{
		        // rank by distance ...
		        int dist = this.odvSuggestSearchPoint.distanceTo(newMatch);
		        // Example: a stop 5000 away whose name starts with the search text gains 100 + 100
		        // + 100 = 300. At 50000 away it gains 225. A distance of zero or less, or of
		        // 100000 or more, adds no distance bonus.
		        if (dist > 0)
		        {
		            if (dist < 10000)
		            	newMatch.setMatchQuality(newMatch.getMatchQuality() + 100);
		            else if (dist < 100000)
		            	newMatch.setMatchQuality(newMatch.getMatchQuality() + 25);
		        }
		        
		        // rank by akutal match ...
		        if (newMatch.getName().toUpperCase().startsWith(this.lastSearchString.toUpperCase()))
		        	newMatch.setMatchQuality(newMatch.getMatchQuality() + 100);

		        // rank by response type ...
		        if (newMatch.getType().equals(Odv.TYPE_ODV_STOP) || newMatch.getType().equals(Odv.TYPE_ODV_ANY_STOP))
		        	newMatch.setMatchQuality(newMatch.getMatchQuality() + 100);
			}
			else if ((this.sortBy != null) && (this.sortBy.equals("ADDRESSES_FIRST")))
			{
				// rank by address first
				if (newMatch.getType().equals("loc"))
					newMatch.setMatchQuality(1000);
				else if (newMatch.getType().equals(Odv.TYPE_ODV_POI))
				    newMatch.setMatchQuality(1);
				else if (newMatch.getType().equals(Odv.TYPE_ODV_STOP))
					newMatch.setMatchQuality(0);
			}
			
			this.listener.onOdvSuggestNewMatch(this.lastSearchString, newMatch);			
		}
	}

	public void onResponseReceived(HttpRequest connection)
	{
		if ((connection == this.stopFinderRequest) && (this.listener != null))
			this.listener.onOdvSuggestFinished();
	}
	
	public void prepareForSearch()
	{
		Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
    	if (currentOdv.hasValidCoordinates())
    	{
    		this.odvSuggestSearchPoint.setCoords(-1, -1);
    		this.odvSuggestSearchPoint.setCoords(currentOdv.getCoordX(), currentOdv.getCoordY());
    	}
    	else
    	{
    		this.odvSuggestSearchPoint.setCoords(-1, -1);
    		// Without a valid position, the point stays at -1, -1 until the first location update
    		// arrives. The listener then removes itself, so only that first fix is used.
    		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener()
    		{
				public void onNewCurrentOdv(Odv currentOdv)
				{
					OdvSuggestHelper.this.odvSuggestSearchPoint.setCoords(currentOdv.getCoordX(), currentOdv.getCoordY());
					GlobalDataManager.getInstance().removeLocationListener(this);
				}
				public void onUpdatesStopped() {}
    		}, 500L);
    	}
	}
	
	public void requestMatches(String searchString)
	{
		abort();
		lastSearchString = searchString;
        
		// Created before the contact loop because contact matches are passed with this request as
		// id and would otherwise fail the identity check in onContentUpdate.
		stopFinderRequest = new StopFinderRequest(searchString, this);
        
		// matching contact addresses are delivered before the server results
        if (this.contactManager != null)
        {
            ArrayList<Odv> matchingContactAddresses = this.contactManager.getMatchingContactAddresses(searchString);
            for (Odv contactAddress : matchingContactAddresses)
            	this.onContentUpdate(this.stopFinderRequest, contactAddress);
		}
        
        // Short searches such as "ab" are capped at 10 server results.
        if (searchString.length() < 3)
            this.stopFinderRequest.setMaxNumberOfResults(10);
        
        this.stopFinderRequest.setLiveListener(this);
        this.stopFinderRequest.start();
	}

	// filters
	public void setContactManager(ContactManager contactManager)
	{
		this.contactManager = contactManager;
	}
}
