/*
 * Runs a departure search for one stop on its own thread and reports the result to a
 * KernelCalculationListener. The constructor accepts only stop-type odvs and resolves the stop in
 * the DataManager by its numeric ID. run() waits for the data to be ready and converts the
 * requested time to local wall-clock time. It then asks the Kernel for departures and converts
 * each result back. setDepartureTime and setNumberOfResults only take effect if called before
 * start(), because run() reads them once.
 */
package com.ixvatro.offline.calculation;

import com.ixvatro.common.util.StateManager;
import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.kernel.Kernel;
import com.ixvatro.offline.kernel.KernelCalculationListener;

import java.util.ArrayList;
import java.util.Calendar;

public class OfflineDepartureCalculation extends Thread
{
	private int calculationID;
	private final Odv odv;
	/**
	 * -1 means "now": run() uses the current time for any value that is not positive.
	 */
	private long departureTime = -1;
	private int numberOfResults = 10;
	private final KernelCalculationListener listener;

	public OfflineDepartureCalculation(com.ixvatro.efa.basic.Odv odv, KernelCalculationListener listener)
	{
		if ((!odv.getType().equals(com.ixvatro.efa.basic.Odv.TYPE_ODV_STOP)) && !odv.getType().equals(com.ixvatro.efa.basic.Odv.TYPE_ODV_ANY_STOP))
			throw new IllegalArgumentException("Departures can only be calculated from odvs of type 'stop'");
		// getID() must be a decimal integer or parseInt throws; a stop the DataManager does not
		// know leaves odv null, which run() reports as a null result.
		this.odv = DataManager.getInstance().getStop(Integer.parseInt(odv.getID()));
		this.listener = listener;
	}

	public long getDepartureTime()
	{
		return departureTime;
	}

	public int getNumberOfResults()
	{
		return numberOfResults;
	}

	@Override
	public void run()
	{
		if (odv == null)
		{
			// No calculation ID is drawn on this path, so the listener receives 0.
			if (listener != null)
				listener.onCalculationFinished(calculationID, null);
		}
		else
		{
			StateManager.getInstance().trackEvent("DepartureCalculation", "Origin", odv.name + " [stop;" + odv.id +"]", 1);
		
			// Polls once a second; an interrupt is only printed and the wait continues.
			while (!DataManager.getInstance().isReadyForUse())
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
			long time = System.currentTimeMillis();
			if (departureTime > 0)
				time = departureTime;
			
			Calendar cal = Calendar.getInstance();
			// With a zone one hour ahead of UTC, 3,600,000 ms are added here and subtracted from
			// every departure below, so the kernel works in local time and the listener gets UTC
			// millis again.
			long offset = cal.getTimeZone().getOffset(time);
			time += offset;
	
			Kernel.getInstance().setListener(listener);
			calculationID = Kernel.getInstance().getNextCalculationID();
	
			ArrayList result = new ArrayList();
			try
			{
				result = Kernel.getInstance().searchDepartures(odv, time, numberOfResults);
				for (int i = 0; i < result.size(); i++)
				{
					FirstDepartures.Departure dep = (FirstDepartures.Departure) result.get(i);
					dep.departureTime -= offset; 
				}
				if (listener != null)
					listener.onCalculationFinished(calculationID, result);
			}
			catch (MobileOfflineJPException e)
			{
				e.printStackTrace();
				if (listener != null)
					listener.onCalculationFinished(calculationID, null);
			}
		}
	}

	public void setDepartureTime(long departureTime)
	{
		this.departureTime = departureTime;
	}

	public void setNumberOfResults(int numberOfResults)
	{
		this.numberOfResults = numberOfResults;
	}
}
