/*
 * Keeps one shared instance that records moves between named app states. It counts each "previous
 * > next" pair in a map and stores the counts in a private file through save and load.
 * startGoogleAnalytics and stopGoogleAnalytics share a reference count, so only the first start
 * creates and starts the tracker and only the stop that brings the count to zero stops it. Until a
 * start, changeToState still counts transitions but sends no page views, and trackEvent does
 * nothing.
 */
package com.ixvatro.common.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.acra.ErrorReporter;

/**
 * Tracks the states the application has been in and can persist the state changes. It can be restored from the persisted data.
 * 
 * 
 */
public class StateManager 
{
	private static final String FILENAME = "stateChanges.txt";
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static StateManager instance = null;
	
	/**
	 * Number of starts not yet matched by a stop.
	 */
	private int analyticsReferenceCount = 0;
	private GoogleAnalyticsTracker analyticsTracker = null;
	/**
	 * Initial state, so the first counted transition key begins with "root > ".
	 */
	private String currentState = "root";
	private boolean isGoogleAnalyticsRunning = false;
	private final HashMap<String, Integer> stateChangeCount = new HashMap<String, Integer>();
	/**
	 * Time in milliseconds of the last counted change, also set when analytics starts. It drives
	 * the ten-minute session restart.
	 */
	private long lastStateChange = 0L;
	
	/**
	 * Kept from the first start so that changeToState can restart the tracker session with the
	 * same arguments.
	 */
	private String uaNumber;
	private Context context;
	
	
	public static StateManager getInstance()
	{
		if(instance == null)
		{
			instance = new StateManager();
		}
		
		return instance;
	}

	private StateManager()
	{
		
	}
	
	public void changeToState(String toState)
	{
		final long now = System.currentTimeMillis();
		
		// After more than 600000 ms idle, with a tracker running and a non-null state, the session
		// is restarted and the change is recorded even if the state is unchanged. Otherwise a null
		// state or a repeat of the current state is ignored.
		if (now - lastStateChange > 600000 && analyticsTracker != null && toState != null) { // 10 minute timeout
			
			// we effectively restart the session
			
			analyticsTracker.stop();
			analyticsTracker.start(uaNumber, context);
			
		} else {
			
			// only track changes after the session has begun anew
			
			if (toState == null || currentState.equals(toState))
				return;
		
		}
		
		// Updated before tracking, so the timeout measures the gap between recorded changes.
		lastStateChange = now;
		
		try
		{
			if (analyticsTracker != null)
			{
				analyticsTracker.trackPageView(toState);
			}
			
			// Example: moving from "root" to "search" gives the key "root > search". An absent key
			// starts at 0 and is stored as 1.
			String key = currentState + " > " + toState;
			Integer count;
			
			if (!stateChangeCount.containsKey(key))
			{
				count = new Integer(0);
				stateChangeCount.put(key, count);
			}
			else
			{
				count = stateChangeCount.get(key);
			}
			
			int newCount = count.intValue() + 1;
			stateChangeCount.put(key, newCount);
			
			// Set only after counting succeeds; if anything above throws, the current state stays
			// as it was.
			currentState = toState;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

	}
	
	
	public boolean isGoogleAnalyticsRunning()
	{		
		return isGoogleAnalyticsRunning;
	}	
	
	
	/**
	 * Clears the counts first, so a missing file leaves them empty. Each line must look like
	 * "key=count". An empty file splits into one empty line with no second column, which throws
	 * and leaves the map empty. A bad line stops parsing, but earlier lines stay loaded. State
	 * names containing '=' or a newline would not read back correctly.
	 */
	public void load(Context context)
	{
		stateChangeCount.clear();		
		BufferedReader reader = null;
		FileInputStream in = null;
		
		try
		{
			in = context.openFileInput(FILENAME);
			int bytesRead = 0;
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			while (bytesRead > -1)
			{
				bytesRead = in.read(buffer);
				if (bytesRead > 0)
				{
					bytes.write(buffer, 0, bytesRead);
				}
			}
			// Decoded with the platform default charset, the same one save uses to encode.
			String content = new String(bytes.toByteArray());
			
			String[] lines = content.split("\n");
			
			for (String line : lines)
			{
				String[] cols = line.split("=");
				int count = Integer.parseInt(cols[1]);
				stateChangeCount.put(cols[0], count);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(reader!=null)
			{
				try
				{
					reader.close();
				} 
				catch (IOException e)
				{
				}
			}
			if(in!=null)
			{
				try
				{
					in.close();
				} 
				catch (IOException e)
				{
				}
			}
		}
		
	}
	
	
	/**
	 * Writes one "key=count" line per map entry. HashMap order is undefined, so the line order can
	 * vary, but load does not depend on it.
	 */
	public void save(Context context)
	{
		FileOutputStream out = null;
		
		try
		{
			// In private mode the file is replaced, not appended to.
			out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			Iterator<String> iter = stateChangeCount.keySet().iterator();
			
			while(iter.hasNext())
			{
				String key = iter.next();
				Integer count = stateChangeCount.get(key);
				String s = key + "=" + count + "\n";
				byte b[] = s.getBytes();				
				out.write(b, 0, b.length);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(out!=null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}

	}
	
	
	/**
	 * Start GoogleAnalytics by using a UA number
	 * 
	 * Uses a reference counter to prevent multiple and unclosed running attempts
	 */
	public void startGoogleAnalytics(String uaNumber, Context context)
	{
		// Only the first start creates the tracker. Later calls just add a reference, and their
		// uaNumber and context are not used.
		if(analyticsReferenceCount == 0)
		{
			
			analyticsTracker = GoogleAnalyticsTracker.getInstance();
			analyticsTracker.start(uaNumber, context);
			isGoogleAnalyticsRunning = true;
			String v = (String) GlobalDataManager.getInstance().getGlobalValue("Version");
			
			analyticsTracker.setCustomVar(1, "AppVersion", v, 1);
			
			this.uaNumber = uaNumber;
			this.context = context;
			
			// Resetting the timestamp keeps the first state change after a start from triggering
			// the idle-session restart.
			lastStateChange = System.currentTimeMillis();
		}
		
		analyticsReferenceCount++;		
	}	
	
	
	/**
	 * Stop GoogleAnalytics
	 * 
	 * Uses a reference counter to prevent multiple and unclosed running attempts
	 * 
	 */
	public void stopGoogleAnalytics()
	{
		analyticsReferenceCount--;
		
		try
		{
			if (analyticsTracker != null)
			{	
				// Dispatched on every stop, including ones that leave the session running.
				analyticsTracker.dispatch();
				
				if(analyticsReferenceCount <= 0)
				{
					analyticsTracker.stop();
					analyticsReferenceCount = 0;
					isGoogleAnalyticsRunning = false;
					analyticsTracker = null;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Repeated outside the try so the state is reset even if stopping threw. It also clamps
		// the count at zero when stop is called more often than start.
		if(analyticsReferenceCount <= 0)
		{
			analyticsReferenceCount = 0;
			isGoogleAnalyticsRunning = false;
			analyticsTracker = null;				
		}		
	}	
	
	
	/**
	 * A no-op until analytics is started. Failures are printed and also passed to the ACRA error
	 * reporter.
	 */
	public void trackEvent(String category, String action, String label, int value)
	{	
		try
		{
			if (analyticsTracker!=null)
			{
				analyticsTracker.trackEvent(category, action, label, value);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ErrorReporter.getInstance().handleException(e);
		}
	}		
}
