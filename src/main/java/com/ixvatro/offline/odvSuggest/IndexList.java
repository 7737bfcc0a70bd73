/*
 * Suggests stops for typed text from a trigram index loaded from an asset file. fill(), or
 * fillInBackground() on a separate thread, reads the index into a map from three-character keys to
 * lists of stop IDs. setFilterText() normalizes the text, splits it into words, raises shouldAbort
 * and, for two or more characters, starts run() on a low-priority thread. run() waits for the
 * DataManager and the index, rates stops by trigram hits in searchTrifix, keeps the best tiers in
 * getSorted and reports each stop as an Odv to the OdvSuggestListener. The flags shouldAbort and
 * isFullyLoaded are shared between these threads as plain fields.
 */
package com.ixvatro.offline.odvSuggest;

import android.content.Context;
import android.content.res.AssetManager;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.OdvSuggestHelper.OdvSuggestListener;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class IndexList implements Runnable
{
	private final Context context;

	private final String dataDir;

	private String filterText = "";
	private String[] filterWords;

	private final String namePattern = "<1>, <2>"; // TODO: Pattern noch imple-
													// mentieren.

	private HashMap index = null;

	/**
	 * Set only by BackgroundLoader after fill() returns; run() polls it, so a search started
	 * before loading simply waits.
	 */
	private boolean isFullyLoaded = false;

	/**
	 * Raised by setFilterText to stop an older search; run() clears it when it starts.
	 */
	private boolean shouldAbort = false;

	private final ArrayList shownEntries = new ArrayList();
	
	/**
	 * Per-search hit counts keyed by stop ID, rebuilt by every searchTrifix call.
	 */
	private final HashMap<Integer, Integer> stopRating = new HashMap();

	private OdvSuggestListener listener = null;

	public IndexList(final Context context, final String dataDir,
			final OdvSuggestListener listener)
	{
		this.context = context;
		this.dataDir = dataDir;
		this.listener = listener;
	}

	public void fill()
	{
		this.index = loadNgramFile(index, this.dataDir + "index.efaoffline");
		if(index != null)
		{
			System.out.println("Loaded " + index.size() + " entries in the index list.");
		}
	}

	public void fillInBackground()
	{
		isFullyLoaded = false;
		final Thread th = new Thread(new BackgroundLoader());
		th.start();
	}

	public String getFilterText()
	{
		return filterText;
	}

	public Object getListEntryData(final int index)
	{
		return (((shownEntries.size() > 0) && (index < shownEntries.size())) ? (Odv) shownEntries
				.get(index)
				: null);
	}

	/**
	 * Keeps the stops with the highest rating and, as a second tier, those with the next lower
	 * rating. A stop outranked by both tiers is dropped. Example: ratings A=3, B=3, C=2, D=1 give
	 * top [A,B] and second [C]. Because 2 < 5 and 1 < 20, the result is [A,B,C]. Order within a
	 * tier follows the HashMap key order.
	 */
	private ArrayList<Integer> getSorted(final HashMap<Integer, Integer> rating)
	{
		int topRating = 0;
		ArrayList<Integer> topRated = new ArrayList();
		int topSecondRating = 0;
		ArrayList<Integer> topSecondRated = new ArrayList();
		
		Object[] stopIDs = rating.keySet().toArray();

		
		for(int i = 0; i < stopIDs.length; i++)
		{
			Integer stopID = (Integer) stopIDs[i];
			Integer quality =  rating.get(stopID);
			
			if(quality > topRating)
			{
				// A new best rating pushes the previous best tier down to second place and
				// discards the old second tier.
				topSecondRated = topRated;
				topSecondRating = topRating;

				topRated = new ArrayList();
				topRating = quality;
				topRated.add(stopID);

			}
			else if(quality == topRating)
			{
				topRated.add(stopID);
			}
			else if(quality > topSecondRating)
			{
				topSecondRated.clear();
				topSecondRating = quality;
				topSecondRated.add(stopID);
			}
			else if(quality == topSecondRating)
			{
				topSecondRated.add(stopID);
			}
		}
		
		// The second tier is appended only when the best tier is small and the second is not too
		// large; otherwise only the best matches are returned.
		if(topRated.size() < 5 && topSecondRated.size() < 20)
		{
			topRated.addAll(topSecondRated);
		}
	

					
		return topRated;
	}

	/**
	 * Record layout: 4-byte key count, then per key a 1-byte length, the key bytes, a 2-byte ID
	 * count and 4-byte IDs. A record that runs past the bytes read throws, and the catch below
	 * refills the buffer and retries it.
	 */
	private HashMap<String, ArrayList<Integer>> loadNgramFile(
			HashMap<String, ArrayList<Integer>> index, final String filename)
	{
		InputStream in = null;
		byte buffer[] = new byte[50000];
		try
		{
			final AssetManager assets = context.getAssets();

			in = assets.open(filename);

			int ix = 0;
			int lastValidIx = 0;

			// Datei vom Anfang an lesen.
			int end = in.read(buffer, 0, buffer.length);

			// Anzahl der Wortfragmente
			int indexKeyCount = (int) DataConverter.getInstance().getDWORD(buffer, ix);
			ix += 4;
			
			if(index == null)
				index = new HashMap(indexKeyCount, (float)100.0);
			
			while (true) {
				try {
					int strLength = buffer[ix++];
					String key 	= new String(buffer, ix, strLength, DataManager.DATA_ENCODING);
					ix += strLength;
					
					ArrayList<Integer> list = new ArrayList();
					
					// Anzahl der IDs für dieses Wortfragment
					int count = DataConverter.getInstance().getWORD(buffer, ix);
					ix += 2;
					for(int j = 0; j < count; j++)
					{
						int stopID = (int) DataConverter.getInstance().getDWORD(buffer, ix);
						ix += 4;
						list.add(new Integer(stopID));						
					}
					
					// A record whose bytes extend past the valid data read so far is rejected, so
					// stale bytes from an earlier fill are never stored.
					if(ix > end)
						throw new IndexOutOfBoundsException();
					index.put(key, list);
					lastValidIx = ix;
				}
				catch (Exception e) {
					// A record that fails at the start of a freshly filled buffer does not fit
					// into the 50000 bytes.
					if(lastValidIx == 0 && ix != 0)
						System.out.println ("We're in trouble: One of the data entries is larger than the read buffer!");
	
					if(ix == 0)
						// Letzter Eintrag! Ende der Datei
						break;
	
					ix = lastValidIx;
					
					// Moves the unparsed tail to the front. Example: with end = 50000 and
					// lastValidIx = 49990, 10 bytes move to offsets 0–9. The read then fills from
					// offset 10, and end becomes 10 plus the count read.
					for(int i = ix; i < buffer.length; i++)
						buffer[i - ix] = buffer[i];
				
					int read = in.read(buffer, end - ix, buffer.length - (end - ix));
					// End of the asset: the loop stops and any partial tail is discarded.
					if(read < 0)
						break;
					end = end - ix + read;
					
					ix = 0;
					lastValidIx = 0;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
					in = null;
				}
				catch (IOException e)
				{
				}
			}
		}
		return index;
	}

	protected String normalizeText(String text)
	{
		// Example: "Park (East)" becomes "PARK  EAST " and then "PARK EAST "; the trailing space
		// yields no extra word when split.
		return text.trim().toUpperCase().replace(",", " ").replace("(", " ").replace(")", " ").replace("  ", " ");
	}

	public void releaseMemory()
	{
		if (index != null)
			index.clear();
		// After this, run() waits again until a new background load sets the flag.
		isFullyLoaded = false;
	}

	public void resetList()
	{
		filterText = "";
		shownEntries.clear();
	}

	/**
	 * Synchronized, so a new search runs only after the previous one has returned.
	 */
	public synchronized void run()
	{
		shouldAbort = false;
		try
		{
			while(!shouldAbort && !DataManager.getInstance().isReadyForUse())
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			while(!shouldAbort && !isFullyLoaded)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			if(!shouldAbort)
			{
				long begin = System.currentTimeMillis();
				ArrayList<Integer> matches = searchTrifix(filterText);
				System.out.println("Found " + matches.size() + " matches in " + (System.currentTimeMillis() - begin) + "ms.");
				
				if(matches.size() == 0 && listener != null)
					listener.onOdvSuggestError(filterText, "Error_NoOdvsFound");
				
				for(int i = 0; i < matches.size() && !shouldAbort; i++)
				{
					Integer stopID = matches.get(i);
					Stop stop = DataManager.getInstance().getStop(stopID.intValue());
					Odv odv  = new Odv();
					odv.setAsStop(stop.name, "" + stop.id);
					odv.setCoords(stop.realX, stop.realY);
					Place p = DataManager.getInstance().getPlace(stop.placeId);
					odv.setPlaceName(p.name);
					
					// Diese ODVs nicht im Profil speichern.
					odv.getTags().add("DONT_SAVE_IN_PROFILE");
					if(listener != null)
						listener.onOdvSuggestNewMatch(filterText, odv);				
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}

	/**
	 * Each word is prefixed with "_" so word starts form their own trigrams. Example: "MAIN" gives
	 * "_MA", "MAI" and "AIN", and every stop listed under one of them gains one point. Words
	 * shorter than two letters add nothing. The method returns null when shouldAbort is raised
	 * mid-search.
	 */
	protected ArrayList<Integer> searchTrifix(final String filterText)
	{
		stopRating.clear();
		
		for(int i = 0; i < filterWords.length; i++)
		{
			String word = filterWords[i];
			word = "_" + word;
			
			for(int j = 0; j < word.length() - 2; j++)
			{
				String trigram = word.substring(j, j+3);
				ArrayList<Integer> list = (ArrayList<Integer>) index.get(trigram);
				if(list != null)
				{
					for(int k = 0; k < list.size(); k++)
					{
						Integer stopID = list.get(k);
					    Integer rating = stopRating.get(stopID);
					    if(rating == null)
					    	rating = new Integer(0);
					    
					    // Für jeden mit dem Trigramm assoziierten Stop wird eine 
					    // Wertung vergeben: Je besser ein Stop passen kann, desto 
					    // höher seine Wertung
					    stopRating.put(stopID, new Integer(rating.intValue() + 1));
					}
				}
				
				if(shouldAbort)
					// Abbruch, weil sich der Filtertext geändert hat.
					return null;
			}
		}
		
		// Die beste Bewertung eines Stops bildet nun das Ergebnis.
		// Stopps, die einen Treffer bei zwei Trigrammen haben sind 
		// eher das was der Nutzer meinte, als Stops, die nur 
		// einen Treffer haben. Somit steht dieser Stop auf oben auf
		// in der Trefferliste.
		return getSorted(stopRating);
	}

	/**
	 * Text shorter than two characters starts no search but still raises shouldAbort, stopping a
	 * search that is running.
	 */
	public void setFilterText(final String filterText)
	{
		final String s = normalizeText(filterText);
		if (!this.filterText.equals(s))
		{
			filterWords = s.split(" ");
			shownEntries.clear();
			shouldAbort = true;
			this.filterText = s;
			System.out.println ("[IndexList] Searching with filter text '" + s + "'.");
			if (this.filterText.length() >= 2)
			{
				Thread th = new Thread(this);
				th.setPriority(Thread.MIN_PRIORITY);
				th.start();
			}
		}
	}

	/**
	 * Wenn im Hintergrund geladen werden soll.
	 * 
	 */

	private class BackgroundLoader implements Runnable
	{
		public void run()
		{
			fill();
			isFullyLoaded = true;
		}
	}

	
}
