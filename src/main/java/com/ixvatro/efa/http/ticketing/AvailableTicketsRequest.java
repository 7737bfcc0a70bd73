/*
 * An HTTP GET request that implements the listener callbacks itself. On a response, it parses the
 * XML body into its tickets list with AvailableTicketsResponseHandler and then passes the event on
 * to the optional outer listener. run starts the inherited request on a new thread after a
 * 2-second pause, so the caller is not blocked.
 */
package com.ixvatro.efa.http.ticketing;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Ticket;

import java.util.ArrayList;
import java.util.List;

public class AvailableTicketsRequest extends HttpGetRequest implements IHttpListener {

	private IHttpListener listener = null;
	private AvailableTicketsResponseHandler handler;
	/**
	 * setTickets swaps in the list that the next response will fill.
	 */
	private List<Ticket> tickets = new ArrayList<Ticket>();
	
	public AvailableTicketsRequest(IHttpListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		if (listener!=null)
			listener.onAborted(request);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// A new handler each time, but it is given the same tickets list, so a second response
		// appends to the tickets of the first.
		handler = new AvailableTicketsResponseHandler(tickets);
		parseXmlResponse(request.getInputStream(), handler);
		if (listener!=null)
			listener.onResponseReceived(request);
	}
	
	@Override
	public void run() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// If the thread is interrupted during this pause, the trace is printed and the
					// request is never sent.
					Thread.sleep(2000);
					AvailableTicketsRequest.super.run();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}
		});
		t.start();
	}

	public List<Ticket> getTickets() {
		return tickets;
	}

	public void setTickets(List<Ticket> tickets) {
		this.tickets = tickets;
	}

}
