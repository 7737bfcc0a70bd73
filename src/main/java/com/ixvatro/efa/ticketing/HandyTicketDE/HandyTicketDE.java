/*
 * Loads the ticket products of every configured traffic network and keeps each network's tables in
 * trafficNetworks: area names mapped to place indexes, places, user types and ticket titles. Those
 * tables turn index numbers into names and back. Tickets from the loaders use 0-based indexes,
 * server tickets use 1-based ones, and the outgoing fbe XML payload carries 1-based validity
 * indexes. Initialization ends when the last per-network loader callback brings a shared counter
 * to zero. That marks the backend initialized and runs the listeners queued by
 * getPurchasedTickets. Ticket option choices come from the tables or from server lookups, and
 * price checks and purchases both send the same fbe payload. initStorageBackend must run before
 * purchased tickets are loaded, saved or deleted.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDE.model.HandyTicketDEOdv;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.OdvNameResolutionRequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PSARequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PSAResponseHandler.HandyTicketDERoute;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PricingTicketRequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PurchaseTicketRequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.SyncTicketStoreRequest;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ITicketingManager.TicketActions;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader.AvailableTicketsLoaderCallback;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class HandyTicketDE extends MobileTicketing {
	public static boolean EXECUTE_REQUESTS_FOR_DEBUGGING_ONLY = true;

	final static String LOG_TAG = "HandyTicketDE";

	/**
	 * Stays null until initStorageBackend runs. PurchaseTicketConfirmationListener also reads it
	 * directly, which is why it is package-private.
	 */
	HandyTicketDEStorage storageBackend = null;
	/**
	 * Set to true only by the loader callback that finishes the last traffic network.
	 */
	boolean isInitialized = false;
	/**
	 * Listeners waiting for initialization to end. They are run in order and removed once all
	 * networks are loaded.
	 */
	List<IGenericProgressListener> initPhaseListeners = Collections.synchronizedList(new ArrayList<IGenericProgressListener>());

	/**
	 * Keyed by traffic network id. Lookups by a ticket's network id expect that network's tickets
	 * to have been loaded already.
	 */
	Map<String, TrafficNetworkData> trafficNetworks = new HashMap<String, TrafficNetworkData>();
	
	/**
	 * An origin or destination option with this value gets its places from an
	 * OdvNameResolutionRequest instead of the static place table, and gets complex search enabled
	 * when loaded.
	 */
	private static final String AREA_DYNAMIC_ODV_RESOLUTION = "ODT:19";
	
	private Map<Ticket, List<HandyTicketDERoute>> routes = new HashMap<Ticket, List<HandyTicketDERoute>>();
	
	/**
	 * Holds the latest lookup only. Each new lookup replaces it, and the handlers compare against
	 * this field, so only the newest request reports to its listener.
	 */
	private OdvNameResolutionRequest odvNameResolutionRequest;
	HandyTicketDESettings settings;
	HandyTicketDEAuthenticator authenticator;
	
	public HandyTicketDE(HandyTicketDESettings settings) {
		super();
		this.settings = settings;
		this.authenticator = new HandyTicketDEAuthenticator(settings);
	}
	
	/**
	 * Replaces any entry already stored under the same id and returns the stored entry.
	 */
	protected TrafficNetworkData addTrafficNetwork(String id, Map<String, List<String>> areas, List<String> places, List<String> users, List<Ticket> availableTickets, List<String> ticketTitles) {
		TrafficNetworkData data = new TrafficNetworkData();
		data.areas = areas;
		data.places = places;
		data.users = users;
		data.availableTickets = availableTickets;
		data.ticketTitles = ticketTitles;
		trafficNetworks.put(id, data);
		return trafficNetworks.get(id);
	}
	
	/**
	 * The position of each key in areas is the area's index, and each value lists the indexes, as
	 * strings, of the area's places in places. Positions in users and ticketTitles are their
	 * indexes. addTrafficNetwork replaces these defaults with the loader's own collections.
	 */
	class TrafficNetworkData {
		public Map<String, List<String>> areas = new LinkedHashMap<String, List<String>>();
		public List<String> places = new ArrayList<String>();
		public List<String> users = new ArrayList<String>();
		public List<Ticket> availableTickets = new ArrayList<Ticket>();
		public List<String> ticketTitles = new ArrayList<String>();
		@Override
		public String toString() {
			return "TrafficNetworkData [areas=" + areas.size() + ", places=" + places.size() + ", users=" + users.size() 
			+ ", availableTickets=" + availableTickets.size() + ", ticketTitles=" + ticketTitles.size() +"]";
		}
	}

	/**
	 * Builds the fbe payload and sends it with a PurchaseTicketRequest. Any exception while
	 * building or starting the request goes to callback.exceptionThrown instead of being thrown.
	 */
	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback callback) {
		try {
			MDVLogger.d(LOG_TAG, "PurchasingTicket: " + ticket.toString());
			XmlElement payload = determineFbeXmlPayload(ticket);
			
			PurchaseTicketRequest purchaseTicketRequest = new PurchaseTicketRequest(settings, ticket, payload, new HttpListenerHelper() {
				@Override
				public void onResponseReceived(HttpRequest request) {
					try {
						// The ticket is stored before ticketPurchased fires. If saving fails, the
						// caller gets exceptionThrown instead, even though the response arrived.
						storageBackend.savePurchasedTicket(ticket);
						callback.ticketPurchased(ticket);
					} catch (TicketingStorageException e) {
						callback.exceptionThrown(new MobileTicketingException("Couldn't save ticket to storage!!!."));
						e.printStackTrace();
					}
				}
				@Override
				public void onAborted(HttpRequest request) {
					callback.exceptionThrown(new MobileTicketingException("PurchaseTicket failed."));
				}
			});
			purchaseTicketRequest.start();
		} catch (Exception e) {
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage(), e);
			callback.exceptionThrown(new MobileTicketingException(e));
		}
	}
	
	public void activateMobile(AuthenticatorCallback callback) {
		authenticator.activateUser(callback);
	}
	
	public void deactivateMobile(AuthenticatorCallback callback) {
		authenticator.deactivateUser(callback);
	}

	@Override
	public boolean userIsAuthenticated() {
		return authenticator.userIsAuthenticated();
	}

	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) throws TicketingStorageException {
		// Must run before getPurchasedTickets, purchaseTicket or deletePurchasedTicket, which all
		// use storageBackend.
		storageBackend = new HandyTicketDEStorage(storageManager.getDatabase(), getName(), R.drawable.handyticket_deutschland);
		storageManager.registerStorageBackend(storageBackend);
	}

	@Override
	public void getPurchasedTickets(final MobileTicketingCallback callback) {
		if (storageBackend == null) {
			callback.exceptionThrown(new PurchasedTicketsLoadingException("Illegal state, storage backend is *NOT* initialized!"));
			return;
		}
		// Syncs with the server once initialization is done. transformServerTickets needs the
		// traffic network tables to turn server indexes into names.
		IGenericProgressListener initPhaseListener = new IGenericProgressListener() {
			@Override
			public void onStarted() {}
			@Override
			public void onProgress(long progress, long total) {}
			@Override
			public void onFinished(boolean successful, String error) {
				// Only a successful finish starts the sync. Every onFinished call in this class
				// passes true.
				if (successful) {
					try {
						final List<Ticket> serverTickets = new ArrayList<Ticket>();
						
						// The request fills serverTickets. After transforming and syncing them,
						// the list is reloaded from storage, so the caller gets the stored set
						// rather than the raw server list.
						SyncTicketStoreRequest stsr = new SyncTicketStoreRequest(serverTickets, settings, new HttpListenerHelper() {
							@Override
							public void onResponseReceived(HttpRequest request) {
								try {
									transformServerTickets(serverTickets);
									storageBackend.syncTickets(serverTickets);
									List<Ticket> tickets = storageBackend.loadPurchasedTickets();
									callback.purchasedTicketsLoaded(tickets);
								} catch (Exception e) {
									// Parse or index errors from transformServerTickets end up
									// here as a PurchasedTicketsLoadingException.
									callback.exceptionThrown(new PurchasedTicketsLoadingException(e));
								}
							}
							@Override
							public void onAborted(HttpRequest request) {
								String error = ((SyncTicketStoreRequest) request).getError();
								if (error == null) {
									error = "SyncTicketStoreRequest failed.";
								}
								callback.exceptionThrown(new PurchasedTicketsLoadingException(error));
							}
						});
						stsr.start();
						
					} catch (Exception e) {
						callback.exceptionThrown(new PurchasedTicketsLoadingException(e));
					}
				}
			}
		};
		if (!isInitialized) {
			// runs once the available tickets of all traffic networks are loaded
			initPhaseListeners.add(initPhaseListener);
		} else {
			// Already initialized, so the sync starts at once on the calling thread.
			initPhaseListener.onFinished(true, null);
		}
		
	}
	
	/**
	 * Removes server tickets of unconfigured networks and replaces index fields with names.
	 * Example: name "2" becomes ticketTitles.get(1), and owner type "1" becomes users.get(0).
	 */
	protected void transformServerTickets(List<Ticket> serverTickets) {
		Iterator<Ticket> iter = serverTickets.iterator();
		while (iter.hasNext()) {
			Ticket ticket = iter.next();
			MDVLogger.v(LOG_TAG, "Transforming ticket: " + ticket.toString());
			
			// Uses the same configured id list as initAvailableTicketsList, so after
			// initialization each ticket that passes here has loaded network data.
			if (!Arrays.asList(AppConfig.getInstance().HandyTicketDETrafficNetworkIDs).contains(ticket.getTrafficNetworkId())) {
				MDVLogger.v(LOG_TAG, "Received a ticket from another traffic network, ignoring it: " + ticket.toString());
				iter.remove();
				continue;
			}
			
			// the server sends 1-based indices, which are mapped to the names of the traffic network
			TrafficNetworkData data = trafficNetworks.get(ticket.getTrafficNetworkId());
			if (ticket.getName() != null) {
				int idx = Integer.valueOf(ticket.getName()) - 1;
				ticket.setName(data.ticketTitles.get(idx));
			}
			if (ticket.getTariffArea() != null) {
				int idx = Integer.valueOf(ticket.getTariffArea()) - 1;
				Iterator<String> areasIter = data.areas.keySet().iterator();
				// Advances the key iterator idx+1 times and keeps the last key, so tariff area "3"
				// becomes the third area name. An index past the end throws
				// NoSuchElementException.
				for(int i = 0; i <= idx; i++) {
					ticket.setTariffArea(areasIter.next());
				}
			}
			if (ticket.getOwnerType() != null) {
				int idx = Integer.valueOf(ticket.getOwnerType()) - 1;
				ticket.setOwnerType(data.users.get(idx));
			}
		}
	}

	@Override
	public void loadAvailableTickets(final AvailableTicketsLoaderCallback callback,
									 final Trip trip, final Context context) {
		callback.onTicketLoadingStarted();
		
		// Before initialization every network is loaded, and the last network callback informs the
		// caller, with or without a trip.
		if (!isInitialized) {
			initAvailableTicketsList(callback, context);
		} else {
			// With a trip, the loader's trip result only triggers the callback.
			// AvailableTicketsLoaderCallBackTripTickets then hands back the cached list.
			if (trip != null) {
				AvailableTicketsLoader loader = new AvailableTicketsLoader(); 
				loader.setCallback(new AvailableTicketsLoaderCallBackTripTickets(callback));
				loader.loadTickets(context, trip);
			} else {
				// No trip: the cached list is returned at once, with no network id and no loader.
				callback.onTicketsLoaded(availableTickets, null, null);
			}
		}
	}

	/**
	 * If no traffic network ids are configured, no loader starts, the callback never receives
	 * tickets and isInitialized stays false.
	 */
	protected void initAvailableTicketsList(final AvailableTicketsLoaderCallback callback,
											final Context context) {
		// one loader per configured traffic network; busyCallbacks counts the ones still running
		int notifyCallback = AppConfig.getInstance().HandyTicketDETrafficNetworkIDs.length;
		// Shared by all loader callbacks. Each one decrements it once, when its network has been
		// loaded.
		AtomicInteger busyCallbacks = new AtomicInteger(notifyCallback);
		
		for (String trafficNetwork: AppConfig.getInstance().HandyTicketDETrafficNetworkIDs) {
			AvailableTicketsLoader loader = new AvailableTicketsLoader();
			loader.setTrafficNetworkId(trafficNetwork);
			loader.setTicketingBackendIconResId(R.drawable.handyticket_deutschland);
		
			loader.setCallback(new AvailableTicketsLoaderCallbackGeneric(callback, busyCallbacks));
			loader.loadTickets(context, null);
		}
	}
	
	/**
	 * Returns a loader that is set up but not started. loadTickets is left to the caller.
	 */
	@Override
	public AvailableTicketsLoader getAvailableTicketsLoader(AvailableTicketsLoaderCallback callback,
															Context context) {
		AvailableTicketsLoader loader = new AvailableTicketsLoader();
		loader.setBackend(this);
		loader.setTicketingBackendIconResId(R.drawable.handyticket_deutschland);
		loader.setCallback(callback);
		
		return loader;
	}	

	/**
	 * Fills the option's choices by type. zone, static origin/destination and user answer right
	 * away, while dynamic origin/destination and via answer from request callbacks.
	 */
	@Override
	public void loadDataForTicketOption(final Ticket ticket, final TicketOption ticketOption, final GenericCollectionLoaderListener listener) {
		listener.onCollectionLoadingStarted();
		TrafficNetworkData data = trafficNetworks.get(ticket.getTrafficNetworkId());
		final List<String> retVal = new ArrayList<String>();
		
		// Collects the distinct area names of available tickets with the same name. Here the zone
		// value is a 0-based index into the area keys. Example: keys [A,B,C] and zone values
		// "0","2","2" give [A,C].
		if (ticketOption.type.equals("zone")) {
			String[] areaKeys = new String[data.areas.keySet().size()];
			data.areas.keySet().toArray(areaKeys);
			String name = ticket.getName();
			for (Ticket t: data.availableTickets) {
				if (name.equals(t.getName())) {
					TicketOption to = t.findTicketOptionByType("zone");
					if (to != null) {
						int idx = Integer.valueOf(to.value);
						if (! retVal.contains(areaKeys[idx])) {
							retVal.add(areaKeys[idx]);
						}
					}
				}
			}
			listener.onCollectionLoadingFinished(retVal);
		} else if (ticketOption.type.equals("origin") || ticketOption.type.equals("destination")) {
			if (ticketOption.value.equals(AREA_DYNAMIC_ODV_RESOLUTION)) {
				// No place or stop entered yet, so the choice list stays empty.
				if (ticketOption.data == null) {
					listener.onCollectionLoadingFinished(retVal);
					return;
				}
				if (odvNameResolutionRequest != null) {
					//prevent old handlers if executed more than once
					odvNameResolutionRequest.setHttpListener(null);
					odvNameResolutionRequest.abort();
				}
				
				Odv odv = new Odv();
				odv.setPlaceName(ticketOption.data.get("place"));
				odv.setName(ticketOption.data.get("stop"));
				odv.setType(Odv.TYPE_ODV_STOP);
				
				odvNameResolutionRequest = new OdvNameResolutionRequest(ticket.getTrafficNetworkId(), ticket.getOrgId(), odv, settings);
				odvNameResolutionRequest.setHttpListener(new HttpListenerHelper() {
					@Override
					public void onAborted(HttpRequest request)  {
						// A response from a request that a later call has replaced is dropped
						// here.
						if (odvNameResolutionRequest.equals(request)) {
							OdvNameResolutionRequest r = (OdvNameResolutionRequest) request;
							listener.onCollectionLoadingFailed(null, r.getError(), r.getReturnCode());
						}
					}
					@Override
					public void onResponseReceived(HttpRequest request) {
						if (odvNameResolutionRequest.equals(request)) {
							OdvNameResolutionRequest r = (OdvNameResolutionRequest) request;
							List<Odv> matches = r.getMatches();
							// the option's odvs are this lookup's matches, index for index
							if (ticketOption.odvs != null) {
								ticketOption.odvs.clear();
							}
							for (Odv odv: matches) {
								retVal.add(odv.getFullName());
								ticketOption.addOdv(odv);
							}
							listener.onCollectionLoadingFinished(retVal);
						}
					}
				});
				odvNameResolutionRequest.start();
				return;
			}
			// The tariff area's place indexes are 0-based positions in places, so area B listing
			// ["0","4"] yields places 0 and 4. ticketOptionActive keeps these options inactive
			// until a tariff area is set.
			List<String> idxs = data.areas.get(ticket.getTariffArea());
			for (String idx: idxs) {
				retVal.add(data.places.get(Integer.valueOf(idx)));
			}
			
			listener.onCollectionLoadingFinished(retVal);
			
		} else if (ticketOption.type.equals("user")) {
			// Gathers the user types of available tickets that match name and tariff area. The
			// user value is a 0-based index into users, and unlike zone, duplicates are kept.
			for (Ticket t: data.availableTickets) {
				if (t.getName().equals(ticket.getName()) && t.getTariffArea().equals(ticket.getTariffArea())) {
					String index = t.findTicketOptionByType("user").value;
					retVal.add(data.users.get(Integer.valueOf(index)));
				}
			}
			listener.onCollectionLoadingFinished(retVal);
		} else if (ticketOption.type.equals("via")) {
			// The PSA request gets the 1-based area index. The routes it returns are stored per
			// ticket and copied into the option, whose old route titles are cleared first so
			// repeated loads don't pile up.
			new PSARequest(settings, ticket, areaValidityIndex(ticket, ticket.getTariffArea()), new HttpListenerHelper(){
				@Override
				public void onAborted(HttpRequest request)  {
					PSARequest r = (PSARequest) request;
					listener.onCollectionLoadingFailed(null, r.getError(), r.getReturnCode());
				}
				@Override
				public void onResponseReceived(HttpRequest request) {
					PSARequest r = (PSARequest) request;
					List<HandyTicketDERoute> viaRoutes = r.getRoutes(); 
					routes.put(ticket, viaRoutes);
					
					if (ticketOption.routeTitles != null) {
						ticketOption.routeTitles.clear();
					}
					
					for (HandyTicketDERoute route: viaRoutes) {
						ticketOption.addRoute(route.title, route.via);
						retVal.add(route.title);
					}
					listener.onCollectionLoadingFinished(retVal);
				};
			}).start();
		}
	}
	
	/**
	 * Enforces the selection order: the tariff area comes before origin, destination and user, and
	 * origin and destination come before via. Other types are left to the superclass.
	 */
	@Override
	public boolean ticketOptionActive(Ticket ticket, TicketOption to) {
		boolean retVal = true;
		if (to.type.equals("origin") || to.type.equals("destination")) {
			if (ticket.getTariffArea() == null) {
				retVal = false;
			}
		} else if (to.type.equals("via")) {
			if (ticket.getOrigin() == null || ticket.getDestination() == null) {
				retVal = false;
			}
		} else if (to.type.equals("user")) {
			if (ticket.getTariffArea() == null) {
				retVal = false;
			}
		} else {
			retVal = super.ticketOptionActive(ticket, to);
		}
		return retVal;
	}

	/**
	 * Rebuilds the ticket's options from the matching available ticket and keeps earlier
	 * selections by type. Example: old [zone=A, user=X] and template [zone, origin] give zone=A
	 * and a fresh origin, and the leftover user option is reset.
	 */
	@Override
	public void updateTicketOptions(Ticket ticket) {
		Ticket t = findTicket(ticket);
		if (t == null) {
			return;
		}
		Ticket reference = new Ticket();
		// The copy must be taken before clearTicketOptions. Matched entries are then removed from
		// it, so what remains is the options the template no longer has.
		reference.setTicketOptions(new ArrayList<TicketOption>(ticket.getTicketOptions()));
		ticket.clearTicketOptions();
		for (Iterator<TicketOption> options = t.getTicketOptions().iterator(); options.hasNext();) {
			TicketOption to = options.next();
			TicketOption newTo = new TicketOption(to, ticket);
			ticket.addTicketOption(newTo);
			TicketOption referenceOptions = reference.findTicketOptionByType(to.type);
			if (referenceOptions != null) {
				newTo.selectedData = referenceOptions.selectedData;
				reference.getTicketOptions().remove(referenceOptions);
			}
		}
		for (Iterator<TicketOption> options = reference.getTicketOptions().iterator(); options.hasNext();) {
			TicketOption ref = options.next();
			ref.ticket = ticket;
			ref.reset();
		}
	}

	@Override
	public void deletePurchasedTicket(Ticket ticket) throws MobileTicketingException {
		try {
			storageBackend.deleteTicket(ticket);
		} catch (TicketingStorageException e) {
			throw new MobileTicketingException(e);
		}
	}

	/**
	 * Returns the first available ticket of the same name if no zone is selected, the first with
	 * the same name and area if a zone is selected but no user, and otherwise the first matching
	 * name, area and owner type. It returns null if none matches.
	 */
	@Override
	public Ticket findTicket(Ticket ticket) {
		Ticket retVal = null;
		TicketOption zone = ticket.findTicketOptionByType("zone");
		TicketOption user = ticket.findTicketOptionByType("user");
		String selectedData = null;
		if (zone != null) {
			selectedData = (String) zone.selectedData;
		}
		if (user != null) {
			selectedData = (String) user.selectedData;
		}
		
		TrafficNetworkData data = trafficNetworks.get(ticket.getTrafficNetworkId());
		for (Iterator<Ticket> tickets = data.availableTickets.iterator(); tickets.hasNext();) {
			Ticket candidate = tickets.next();
			boolean sameName = ticket.getName().equals(candidate.getName());
			boolean sameArea = false;
			boolean sameUser = false;
			TicketOption to = ticket.findTicketOptionByType("zone");
			if (to != null && to.selectedData != null) {
				sameArea = candidate.getTariffArea().equals((String) to.selectedData);
			} else {
				if (sameName) {
					return candidate; // no options selected, select first occurrence
				}
			}
			to = ticket.findTicketOptionByType("user");
			if (to != null && to.selectedData != null) {
				
			} else {
				if (sameName && sameArea) {
					return candidate; // no options selected, select first occurrence
				}
			}
			if (to != null) {
				sameUser = candidate.getOwnerType().equals((String) to.selectedData);
			}
			if (sameName && sameArea && sameUser) {
				return candidate;
			}
		}
		
		return retVal;
	}

	/**
	 * Once an option is invalid, retVal stays false. The server pricing request only runs if every
	 * option passes locally.
	 */
	@Override
	public void ticketOptionsAreValid(final Ticket ticket, final MobileTicketingCallback callback) {
		// local check of all ticket options first, then a pricing request on the server
		boolean retVal = true;
		if (ticket.getTicketOptions() != null) {
			for (TicketOption to: ticket.getTicketOptions()) {
				if (retVal && to.isValid()) {
					retVal = true;
				} else {
					retVal = false;
				}
			}
		}
		if (retVal) {
			XmlElement fbe = determineFbeXmlPayload(ticket);
			// Uses the same payload as purchaseTicket, so a success here means the server can
			// price this exact selection.
			PricingTicketRequest ptr = new PricingTicketRequest(settings, ticket, fbe, new HttpListenerHelper(){
				@Override
				public void onAborted(HttpRequest request) {
					super.onAborted(request);
					PricingTicketRequest p = (PricingTicketRequest) request;
					if (callback != null) {
						callback.ticketOptionsVerified(ticket, false, p.getError());
					}
					
				}
				@Override
				public void onResponseReceived(HttpRequest request) {
					super.onResponseReceived(request);
					if (callback != null) {
						callback.ticketOptionsVerified(ticket, true, null);						
					}
				}
			});
			ptr.start();
		} else {
			// A local failure reports false with no error message.
			callback.ticketOptionsVerified(ticket, false, null);
		}
	}

	/**
	 * Other languages leave the previous value in place. The static field is shared by every
	 * HandyTicketRequest.
	 */
	@Override
	public void setLocale(Locale locale) {
		String language = locale.getLanguage();
		if (language.equals("de") || language.equals("en")) {
			HandyTicketRequest.currentLanguage = language;
		}
	}

	@Override
	public List<TicketActions> getTicketActions(Ticket ticket) {
		List<TicketActions> retVal = new ArrayList<ITicketingManager.TicketActions>();
		retVal.add(TicketActions.REPURCHASE);
		return retVal;
	}
	
	/**
	 * The area, time and u t values are 1-based table positions, and a missing name gives "0".
	 * Example: titles [Single, Day] and name "Day" give time "2". Via tickets add the product
	 * parameters and vias, and the others add zone, from or to elements.
	 */
	protected XmlElement determineFbeXmlPayload(Ticket ticket) {
		XmlElement fbe = new XmlElement("fbe");
		XmlElement ausgabePortal = new XmlElement("ausgabePortal");
		fbe.addChild(ausgabePortal);
		XmlElement handyTicketPortal = new XmlElement("handyTicketPortal");
		ausgabePortal.addChild(handyTicketPortal);
		XmlElement tv = new XmlElement("tv");
		tv.setContent("3.0.2");
		fbe.addChild(tv);
		XmlElement tmst = new XmlElement("tmst");
		tmst.setContent(String.valueOf(System.currentTimeMillis()));
		fbe.addChild(tmst);
		XmlElement tid = new XmlElement("tid");
		tid.setContent(ticket.getTrafficNetworkId());
		fbe.addChild(tid);
		XmlElement ts = new XmlElement("ts");
		ts.setContent(ticket.getOrgId()); 
		fbe.addChild(ts);
		XmlElement xmlArea = new XmlElement("area");
		xmlArea.setContent(areaValidityIndex(ticket, ticket.getTariffArea()));
		fbe.addChild(xmlArea);
		XmlElement time = new XmlElement("time");
		time.setContent(timeValidityIndex(ticket));
		fbe.addChild(time);
		XmlElement users = new XmlElement("users");
		fbe.addChild(users);
		XmlElement user = new XmlElement("u");
		user.setContent("1");
		user.setAttribute("t", userValidityIndex(ticket));
		users.addChild(user);
		if (ticket.findTicketOptionByType("validDateFrom") != null) {
			// Written only when a validDateFrom option exists, with the ticket's valid-from date
			// as yyyy-MM-dd.
			XmlElement xmlValidFrom = new XmlElement("vfd");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.format(ticket.getValidFrom());
			xmlValidFrom.setContent(sdf.format(ticket.getValidFrom()));
			fbe.addChild(xmlValidFrom);
		}
		
		TicketOption via = ticket.findTicketOptionByType("via");
		if (via != null) {
			XmlElement produktParameter = createProductParameter(ticket);
			fbe.addChild(produktParameter);
			XmlElement vias = new XmlElement("vias");
			vias.setAttribute("needRoute", via.value);
			vias.setContent(ticket.getVia());
			fbe.addChild(vias);
		} else {
			TicketOption from = ticket.findTicketOptionByType("origin");
			int value;
			if (from != null) {
				// the option value has the form "<KIND>:<number>"
				value = Integer.valueOf(from.value.substring(from.value.indexOf(":") + 1, from.value.length()));
				// A ZONE prefix sends the origin name as zone. Otherwise from is sent only for a
				// number above 0, and a suffix that isn't a number throws NumberFormatException.
				if (from.value.startsWith("ZONE:")) {
					XmlElement zone = new XmlElement("zone");
					zone.setContent(ticket.getOrigin().getName());
					fbe.addChild(zone);
				} else if (value > 0) {
					// Origins of this type send their place name as from. They also add fromHst as
					// "<name>#<universal type>" when both parts are known.
					if (ticket.getOrigin() instanceof HandyTicketDEOdv) {
						HandyTicketDEOdv deOdv = (HandyTicketDEOdv) ticket.getOrigin();
						XmlElement xmlFrom = new XmlElement("from");
						xmlFrom.setContent(ticket.getOrigin().getPlaceName());
						xmlFrom.setAttribute("needFromTo", String.valueOf(value));
						fbe.addChild(xmlFrom);
						if (deOdv.getName() != null && deOdv.getUniversalType() != null) {
							XmlElement fromHst = new XmlElement("fromHst");
							fromHst.setContent(deOdv.getName() + "#" + deOdv.getUniversalType());
							fbe.addChild(fromHst);
						}
					} else {
						XmlElement xmlFrom = new XmlElement("from");
						xmlFrom.setContent(ticket.getOrigin().getName());
						xmlFrom.setAttribute("needFromTo", String.valueOf(value));
						fbe.addChild(xmlFrom);
					}
				}
			}
			TicketOption to = ticket.findTicketOptionByType("destination");
			// The destination is sent only for ODT-prefixed values, and the number after the colon
			// is used with no lower bound.
			if (to != null && to.value.startsWith("ODT")) {
				value = Integer.valueOf(to.value.substring(to.value.indexOf(":") + 1, to.value.length()));
				XmlElement xmlTo = new XmlElement("to");
				xmlTo.setContent(ticket.getDestination().getName());
				xmlTo.setAttribute("needFromTo", String.valueOf(value));
				fbe.addChild(xmlTo);
			}
		}
		
		return fbe;
	}
	
	/**
	 * Needs the origin, destination and via to be set, which ticketOptionActive requires before
	 * via becomes active. Each '#'-separated part of the via string becomes one via element, so
	 * "X#Y" gives two.
	 */
	protected XmlElement createProductParameter(Ticket ticket) {
		XmlElement produktParameter = new XmlElement("produktParameter");
		
		XmlElement gebiet = new XmlElement("gebiet");
		produktParameter.addChild(gebiet);
		XmlElement parameterNr = new XmlElement("parameterNr");
		parameterNr.setContent(areaValidityIndex(ticket, ticket.getTariffArea()));
		gebiet.addChild(parameterNr);
		XmlElement parameterText = new XmlElement("parameterText");
		parameterText.setContent(ticket.getTariffArea());
		gebiet.addChild(parameterText);
		
		XmlElement start = new XmlElement("start");
		produktParameter.addChild(start);
		XmlElement nr = new XmlElement("nr");
		start.addChild(nr);
		XmlElement universalTyp = new XmlElement("universalTyp");
		universalTyp.setContent(ticket.getOrigin().getName());
		nr.addChild(universalTyp);
		
		XmlElement ziel = new XmlElement("ziel");
		produktParameter.addChild(ziel);
		XmlElement nr1 = new XmlElement("nr");
		ziel.addChild(nr1);
		XmlElement universalTyp1 = new XmlElement("universalTyp");
		universalTyp1.setContent(ticket.getDestination().getName());
		nr1.addChild(universalTyp1);
		
		String [] vias = ticket.getVia().split("#");
		for (String v: vias) {
			XmlElement via = new XmlElement("via");
			XmlElement nr2 = new XmlElement("nr");
			produktParameter.addChild(via);
			via.addChild(nr2);
			XmlElement universalTyp2 = new XmlElement("universalTyp");
			universalTyp2.setContent(v);
			nr2.addChild(universalTyp2);
		}
		
		return produktParameter;
	}
	
	/**
	 * Gives the 1-based position of the name in ticketTitles, or "0" when the name is absent.
	 */
	protected String timeValidityIndex(Ticket ticket) {
		TrafficNetworkData data = trafficNetworks.get(ticket.getTrafficNetworkId());
		int idx = data.ticketTitles.indexOf(ticket.getName());
		return String.valueOf(idx+1);
	}
	
	protected String userValidityIndex(Ticket ticket) {
		TrafficNetworkData data = trafficNetworks.get(ticket.getTrafficNetworkId());
		int idx = data.users.indexOf(ticket.getOwnerType());
		return String.valueOf(idx+1);
	}
	
	/**
	 * Example: area keys [A,B,C] and area "C" give getIndexInSet 2, returned as "3".
	 */
	protected String areaValidityIndex(Ticket ticket, String area) {
		TrafficNetworkData data = trafficNetworks.get(ticket.getTrafficNetworkId());
		int idx = getIndexInSet(data.areas.keySet(), area);
		return String.valueOf(idx+1);
	}
	
	// position of value in the iteration order of set, -1 if absent
	protected int getIndexInSet(Set<? extends Object> set, Object value) {
		int retVal = 0;
		for (Object entry: set) {
			if (entry.equals(value)) {
				return retVal;
			}
			retVal++;
		}
		retVal = -1;
		return retVal;
	}
	
	/**
	 * Returns null for a network that has not been loaded.
	 */
	protected TrafficNetworkData getTrafficNetworkData(String id) {
		return trafficNetworks.get(id);
	}
	
	/**
	 * Handles one network's load. It registers the network tables, fills in the network, backend
	 * and icon on each ticket, turns indexes into names and appends the tickets to
	 * availableTickets. The callback that brings the shared counter to zero finishes
	 * initialization and reports the full list once.
	 */
	class AvailableTicketsLoaderCallbackGeneric implements AvailableTicketsLoader.AvailableTicketsLoaderCallback {

		AvailableTicketsLoaderCallback callback;
		AtomicInteger busyCallbacks;
		
		public AvailableTicketsLoaderCallbackGeneric(AvailableTicketsLoaderCallback callback, AtomicInteger busyCallbacks) {
			this.callback = callback;
			this.busyCallbacks = busyCallbacks;
		}
		@Override
		public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
			// Registers the tables first, so the index mapping below uses this network's names.
			TrafficNetworkData data = addTrafficNetwork(trafficNetworkId, loader.getAreas(), loader.getPlaces(), loader.getUsers(), tickets, loader.getTicketsTitles());
			
			for (Ticket ticket: tickets) {
				
				ticket.setPurchasable(true);
				ticket.setTrafficNetworkId(trafficNetworkId);
				ticket.setSelectedTicketingBackend(getName());
				ticket.setTicketingBackendIconResId(new int[] {R.drawable.handyticket_deutschland});

				// Loader tickets carry 0-based indexes, unlike the 1-based ones in
				// transformServerTickets. Tariff "1" becomes the second area name.
				if (ticket.getTariffArea() != null) {
					int idx = Integer.valueOf(ticket.getTariffArea());
					String areaName = (String) data.areas.keySet().toArray()[idx];
					ticket.setTariffArea(areaName);
				}
				if (ticket.getOwnerType() != null) {
					int idx = Integer.valueOf(ticket.getOwnerType());
					ticket.setOwnerType(data.users.get(idx));
				}
				
				TicketOption to = ticket.findTicketOptionByType("origin");
				if (to != null) {
					if (to.value.equals(AREA_DYNAMIC_ODV_RESOLUTION)) {
						to.complexSearchEnabled = true;
					}
				}
				
				to = ticket.findTicketOptionByType("destination");
				if (to != null) {
					if (to.value.equals(AREA_DYNAMIC_ODV_RESOLUTION)) {
						to.complexSearchEnabled = true;
					}
				}
			}
			availableTickets.addAll(tickets);
			// Each callback decrements once, so the zero check below passes only after every
			// network has reported.
			busyCallbacks.getAndDecrement();
			if (busyCallbacks.get() == 0) {
				// all traffic networks loaded: notify the waiting listeners
				isInitialized = true;
				Iterator<IGenericProgressListener> iter2 = initPhaseListeners.iterator();
				while (iter2.hasNext()) {
					iter2.next().onFinished(true, null);
					iter2.remove();
				}
				
				// The caller gets the combined list of all networks, together with whichever
				// loader finished last.
				callback.onTicketsLoaded(availableTickets, null, loader);
			}
		}

		@Override
		public void onTripTicketsLoaded(List<Ticket> tickets, AvailableTicketsLoader loader) {
			//NOT USED
		}

		@Override
		public void onTicketLoadingStarted() {
			//ignored, see onTicketsLoaded callback
		}

		/**
		 * A failed network never decrements the counter, so initialization does not finish and
		 * queued listeners stay waiting.
		 */
		@Override
		public void onTicketsLoadingFailed() {
			if (callback != null) {
				callback.onTicketsLoadingFailed();
			}
		}
		
	}
	
	/**
	 * Used only after initialization, for trip requests. It leaves the network tables and
	 * availableTickets unchanged and answers with the cached list.
	 */
	class AvailableTicketsLoaderCallBackTripTickets extends AvailableTicketsLoaderCallbackGeneric {
		public AvailableTicketsLoaderCallBackTripTickets(AvailableTicketsLoaderCallback callback) {
			super(callback, new AtomicInteger(1)); // a single loader reports back
		}

		@Override
		public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
			if (! isInitialized) {
				return;
			}
		}

		@Override
		public void onTripTicketsLoaded(List<Ticket> tickets, AvailableTicketsLoader loader) {
			// with a trip, the tickets on offer are those of the traffic networks
			callback.onTicketsLoaded(availableTickets, null, loader);
		}
		
	}
}
