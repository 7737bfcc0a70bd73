/*
 * Coordinates every configured ticketing backend behind one process-wide instance. The backend
 * names from the app configuration are each turned into a TicketingBackend that bundles the
 * backend's logic, UI and optional settings, keyed by the backend's own name. A ticket is routed
 * to its backend through the name it carries as its selected backend. Tickets flow from the
 * shopping cart into a purchase queue, which is bought one ticket at a time with each backend
 * callback starting the next, and bought tickets land in a date-sorted purchased list. Registered
 * purchase listeners are told of cart, purchase and list changes, and setContext must run before
 * backends use their storage.
 */
package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDE;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDEUI;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.deutscheBahn.DeutscheBahn;
import com.ixvatro.efa.ticketing.deutscheBahn.DeutscheBahnSettings;
import com.ixvatro.efa.ticketing.deutscheBahn.DeutscheBahnUI;
import com.ixvatro.efa.ticketing.dummy.AsyncDummyMobileTicketing;
import com.ixvatro.efa.ticketing.dummy.AsyncDummySettings;
import com.ixvatro.efa.ticketing.dummy.AsyncDummyUI;
import com.ixvatro.efa.ticketing.eosuptrade.EOSUptrade;
import com.ixvatro.efa.ticketing.eosuptrade.EOSUptradeSettings;
import com.ixvatro.efa.ticketing.eosuptrade.EOSUptradeUI;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.mvgvendingmachine.MVGQRCodeTicketing;
import com.ixvatro.efa.ticketing.mvgvendingmachine.MVGQRCodeTicketingUI;
import com.ixvatro.efa.ticketing.sbbmobile.SBBMobileTicketing;
import com.ixvatro.efa.ticketing.sbbmobile.SBBMobileTicketingUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class manages all the various backends. A ticket specifies
 * which backend to use itself via its selected ticketing backend.
 */
public class TicketingManager implements ITicketingManager {
  public static final String LOG_TAG = "Ticketing";
  
  /**
   * Created eagerly when the class loads, so the backend list is built from the configuration at
   * that moment and is shared by every caller of getInstance.
   */
  private static final TicketingManager INSTANCE = new TicketingManager();
  
  /**
   * Backends in configuration order. It is only shrunk by setContext, when a backend's storage
   * fails to initialize.
   */
  List<TicketingBackend> ticketingBackends = new ArrayList<TicketingManager.TicketingBackend>();
  /**
   * Same backends keyed by MobileTicketing.getName(), which is the string tickets store as their
   * selected backend. Every lookup by ticket relies on that match.
   */
  Map<String, TicketingBackend> ticketingBackendsMap = new HashMap<String, TicketingManager.TicketingBackend>();
  
  /**
   * Created once by the first setContext and dropped by teardown, so the next setContext builds
   * and initializes it again.
   */
  TicketingStorageManager storageManager = null;

  @Deprecated
  MobileTicketing mobileTicketing = null;

  @Deprecated
  MobileTicketingUI mobileTicketingUI = null;

  @Deprecated
  TicketingSettings ticketingSettings = null;

  /**
   * Plain list; every change to it is followed by a shopping-cart-changed notification.
   */
  List<Ticket> ticketsInShoppingCart = new ArrayList<Ticket>();
  /**
   * Synchronized wrapper, because entries are added and removed from backend callbacks and
   * background tasks. Iterating it still needs an explicit lock on the list, as
   * getPurchasedTickets does.
   */
  List<Ticket> purchasedTickets = Collections.synchronizedList(new ArrayList<Ticket>());
  /**
   * Purchase queue. The head is the ticket currently being bought, and each purchase callback
   * removes its ticket and starts the new head.
   */
  List<Ticket> ticketsToPurchase = Collections.synchronizedList(new ArrayList<Ticket>());

  /** Listeners which get informed about ticket purchases. */
  List<TicketPurchaseListener> purchaseTicketsListeners = Collections
        .synchronizedList(new ArrayList<TicketPurchaseListener>());

  /**
   * Names of backends whose purchased tickets were already fetched. getPurchasedTickets skips
   * these instead of querying them again.
   */
  List<String> purchasedTicketsLoadedBackends = new ArrayList<String>();

  /**
   * Keys are trips, or a fresh empty Trip when none was given; values start as empty lists in the
   * loading callback.
   */
  Map<Trip, List<Ticket>> availableTicketsOfTrip = new HashMap<Trip, List<Ticket>>();

  /**
   * Set after the started notification and cleared just before the finished notification.
   */
  private boolean purchasingGoingOn = false;

  /**
   * Set from outside through setTicketAboutToPurchase; loadDataForTicketOption needs it to be
   * non-null.
   */
  Ticket ticketAboutToPurchase = null;

  @Deprecated
  private boolean backendLoadedPurchasedTickets = false;

  public List<TicketingBackend> getTicketingBackends() {
    return ticketingBackends;
  }

  public void setTicketingBackends(List<TicketingBackend> ticketingBackends) {
    this.ticketingBackends = ticketingBackends;
  }

  public Map<String, TicketingBackend> getTicketingBackendsMap() {
    return ticketingBackendsMap;
  }

  public void setTicketingBackendsMap(
      Map<String, TicketingBackend> ticketingBackendsMap) {
    this.ticketingBackendsMap = ticketingBackendsMap;
  }

  /**
   * Reads the configured backend names and builds all backends before the singleton is handed out.
   */
  protected TicketingManager() {
    String[] ticketingBackends = AppConfig.getInstance().Ticketing_Backends;
    createTicketingBackend(ticketingBackends);
  }

  public static ITicketingManager getInstance() {
    return INSTANCE;
  }

  @Override
public boolean isTicketingEnabled() {
    // True once at least one configured backend was built and was not dropped by setContext.
    return ticketingBackends.size() > 0;
  }

  @Override
public void addToCart(Ticket ticket) {
    ticketsInShoppingCart.add(ticket);

    informPurchasingListenersShoppingCartChanged();
  }

  @Override
public List<ShoppingCart.ShoppingCartItem> getTicketsInShoppingCart() {
    // Returns a copy, so callers can change the result without touching the cart. addAll compiles
    // because a Ticket is a ShoppingCartItem.
    List<ShoppingCart.ShoppingCartItem> retVal = new ArrayList<ShoppingCart.ShoppingCartItem>();
    retVal.addAll(ticketsInShoppingCart);

    MDVLogger.d(LOG_TAG, "#tickets in shopping card: " + ticketsInShoppingCart.size());

    return retVal;
  }

  public int numberOfItemsInShoppingCart() {
    MDVLogger.d(LOG_TAG, "#tickets in shopping card: " + ticketsInShoppingCart.size());

    return ticketsInShoppingCart.size();
  }

  @Override
public void clearShoppingCart() {
    ticketsInShoppingCart.clear();
    informPurchasingListenersShoppingCartChanged();
  }

  @Override
public void purchaseTickets() {
    // Listeners hear of the start before the flag is set and before the cart is emptied.
    informPurchasingListenersPurchasingStarted();
    purchasingGoingOn = true;

    // The whole cart moves into the queue and the cart is emptied at once, so tickets added later
    // wait for the next call.
    ticketsToPurchase.addAll(ticketsInShoppingCart);
    ticketsInShoppingCart.clear();
    informPurchasingListenersShoppingCartChanged();

    // Only the head is started here; later tickets are started from the purchase callback. With an
    // empty cart, started and finished are both reported at once.
    if (ticketsToPurchase.size() > 0) {
      Ticket ticket = ticketsToPurchase.get(0);
      purchaseTicket(ticket);
    } else {
      purchasingGoingOn = false;
      informPurchasingListenersPurchasingFinished();
    }
  }

  /**
   * Purchases the given ticket.
   */
  public void purchaseTicket(final Ticket ticket) {
    // The backend name is the only key for routing, so a ticket without one cannot be bought.
    if (ticket.getSelectedTicketingBackend() == null) {
      throw new IllegalArgumentException("A ticket must have set the selectedTicketingBackend member!");
    }

    TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
    final MobileTicketing backend = tb.mobileTicketing;

    backend.purchaseTicket(ticket, new MobileTicketingCallback() {
      @Override
      public void ticketPurchased(Ticket purchasedTicket) {
        // Only backends that manage purchased tickets add to the local list; the other backends'
        // tickets are just dropped from the queue.
        if (backend.supportsPurchasedTicketsManagement()) {
          purchasedTickets.add(purchasedTicket);
        }
        purchasedTicket.clearTicketOptions();
        // List.remove matches by equals, so the returned ticket must equal the queued one to leave
        // the queue.
        ticketsToPurchase.remove(purchasedTicket);
        reorderTickets();

        informPurchasingListeners();

        // Recursive chaining: each completed purchase starts the next queued ticket, so purchases
        // run strictly one after another.
        if (ticketsToPurchase.size() > 0) {
          Ticket ticket = ticketsToPurchase.get(0);
          purchaseTicket(ticket);
        } else {
          purchasingGoingOn = false;
          informPurchasingListenersPurchasingFinished();
        }
      }

      @Override
      public void exceptionThrown(MobileTicketingException e) {
        // A failed ticket is dropped rather than retried. The next ticket is started, or finished
        // is reported, before the failure itself is reported.
        ticketsToPurchase.remove(ticket);

        if (ticketsToPurchase.size() > 0) {
          Ticket ticket = ticketsToPurchase.get(0);
          purchaseTicket(ticket);
        } else {
          purchasingGoingOn = false;
          informPurchasingListenersPurchasingFinished();
        }
        // Here ticket is the failed one captured by the enclosing method, because the local ticket
        // declared in the if block is already out of scope.
        informPurchasingListenersPurchasingFailed(ticket);
      }

      @Override
      public void startIntent(Intent intent) {
        // Lets a backend hand control to another activity through whichever listener can start it.
        informPurchasingListenersStartIntent(intent);
      }
    });
  }

  /**
   * Sums cart fares and formats them through a temporary Ticket, so the total uses the same format
   * as a single fare. For example, fares 2.5 and 1.2 give 3.7 before formatting.
   */
  public String getTotalFare() {
    float total = 0;
    for (Ticket ticket : ticketsInShoppingCart) {
      total += ticket.getFare();
    }

    Ticket t = new Ticket();
    t.setFare(total);

    return t.getFormattedFare();
  }

  @Override
  public void getPurchasedTickets(final TicketingManagerListener listener) {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        // Runs on the UI thread before the background work starts.
        listener.onPurchasedTicketsLoadingStarted();
      }

      @Override
      protected Void doInBackground(Void... params) {
        // Counts down once per backend, either right away for an already loaded backend or when
        // its answer arrives. Whichever step reaches zero reports the list. For example, with 3
        // backends where 1 is already loaded, the count goes 3 to 2 in the loop, then 2 to 1 to 0
        // as the two callbacks arrive.
        final AtomicInteger busyBackends = new AtomicInteger(ticketingBackends.size());
        for (final TicketingBackend backend : ticketingBackends) {
          // only query a backend if its tickets weren't loaded already
          if (!purchasedTicketsLoadedBackends.contains(backend.mobileTicketing.getName())) {
            backend.mobileTicketing.getPurchasedTickets(new MobileTicketingCallback() {
              public void purchasedTicketsLoaded(java.util.List<Ticket> tickets) {
                // the loaded list replaces what this backend's purchases added before
                synchronized (purchasedTickets) {
                  Iterator<Ticket> iter = purchasedTickets.iterator();
                  while (iter.hasNext()) {
                    if (backend.mobileTicketing.getName().equals(iter.next().getSelectedTicketingBackend())) {
                      iter.remove();
                    }
                  }
                }
                purchasedTickets.addAll(tickets);
                // Marks the backend as loaded so later calls take the else branch and do not query
                // it again.
                purchasedTicketsLoadedBackends.add(backend.mobileTicketing.getName());
                reorderTickets();

                MDVLogger.d(LOG_TAG, "#purchased tickets: " + purchasedTickets);

                busyBackends.getAndDecrement();
                if (busyBackends.get() == 0) {
                  listener.onPurchasedTicketsLoaded(purchasedTickets);
                }
              };

              @Override
              public void exceptionThrown(MobileTicketingException e) {
                // The counter is not decremented on this path.
                handleException(e);
                listener.onExceptionThrown(e);
              }
            });
          } else {
            busyBackends.getAndDecrement();
            if (busyBackends.get() == 0) {
              listener.onPurchasedTicketsLoaded(purchasedTickets);
            }
          }
        }

        return null;
      }
    };
    task.execute();
  }

  /**
   * Reorders the tickets in descending order of purchase (newest
   * ticket at top)
   */
  protected void reorderTickets() {
    // Sorts in place while holding the synchronized list's lock, since Collections.sort calls the
    // list's own sort. For example, a ticket bought today sorts before one bought yesterday, and
    // both sort before one with no date.
    Collections.sort(purchasedTickets, new Comparator<Ticket>() {
      @Override
      public int compare(Ticket ticket1, Ticket ticket2) {
        // a ticket without purchase date counts as the oldest
        Date d1 = ticket1.getPurchasedAt() != null ? ticket1.getPurchasedAt() : new Date(0);
        Date d2 = ticket2.getPurchasedAt() != null ? ticket2.getPurchasedAt() : new Date(0);
        // Arguments are swapped to give a descending order.
        return d2.compareTo(d1);
      }
    });
  }

  protected void createTicketingBackend(String[] backends) {
    if (backends == null || backends.length == 0) {
      return;
    }

    // Names are matched ignoring case. Each branch fills only the parts that backend has, so
    // ticketingSettings stays null for SBBMobile and MVGQRCode.
    for (String backend : backends) {
      TicketingBackend tb = new TicketingBackend();

      if (backend.equalsIgnoreCase("HandyTicketDE")) {
        // The settings are built first here because both the logic and the UI of this backend take
        // them in their constructors.
        tb.ticketingSettings = new HandyTicketDESettings(ProfileManager.getInstance().getPrefs());
        tb.mobileTicketing = new HandyTicketDE((HandyTicketDESettings) tb.ticketingSettings);
        tb.mobileTicketingUI = new HandyTicketDEUI((HandyTicketDESettings) tb.ticketingSettings,
                                                   (HandyTicketDE) tb.mobileTicketing);
      } else if (backend.equalsIgnoreCase("AsyncDummy")) {
        tb.mobileTicketing = new AsyncDummyMobileTicketing();
        tb.mobileTicketingUI = new AsyncDummyUI((AsyncDummyMobileTicketing) tb.mobileTicketing);
        tb.ticketingSettings = new AsyncDummySettings(ProfileManager.getInstance().getPrefs());
      } else if (backend.equalsIgnoreCase("SBBMobile")) {
        tb.mobileTicketing = new SBBMobileTicketing();
        tb.mobileTicketingUI = new SBBMobileTicketingUI();
      } else if (backend.equalsIgnoreCase("DeutscheBahn")) {
        tb.mobileTicketing = new DeutscheBahn();
        tb.mobileTicketingUI = new DeutscheBahnUI();
        tb.ticketingSettings = new DeutscheBahnSettings(ProfileManager.getInstance().getPrefs());
      } else if (backend.equalsIgnoreCase("EOSUptrade")) {
        tb.mobileTicketing = new EOSUptrade();
        tb.mobileTicketingUI = new EOSUptradeUI();
        tb.ticketingSettings = new EOSUptradeSettings(ProfileManager.getInstance().getPrefs());
      } else if (backend.equalsIgnoreCase("MVGQRCode")) {
        tb.mobileTicketing = new MVGQRCodeTicketing();
        tb.mobileTicketingUI = new MVGQRCodeTicketingUI((MVGQRCodeTicketing) tb.mobileTicketing);
      }

      ticketingBackends.add(tb);
      // The map key comes from the backend object itself, not from the configured string, so the
      // two may differ in spelling or case.
      ticketingBackendsMap.put(tb.mobileTicketing.getName(), tb);
    }
  }

  @Override
  public void loadSettings(List<PreferenceCategory> preferenceCategories) {
    for (PreferenceCategory category : preferenceCategories) {
      // Each category carries its backend's name as its extra, which selects the backend whose UI
      // fills it. Every category must be an MDVPreferenceCategory.
      String backend = ((MDVPreferenceCategory)category).getMdvExtra();
      TicketingBackend tb = ticketingBackendsMap.get(backend);
      tb.mobileTicketingUI.initSettings(category);
    }
  }

  @Override
  public void saveSettings(List<PreferenceCategory> preferenceCategories, SharedPreferences preferences) {
    for (PreferenceCategory category : preferenceCategories) {
      String backend = ((MDVPreferenceCategory)category).getMdvExtra();
      TicketingBackend tb = ticketingBackendsMap.get(backend);
      // Backends without a settings object have nothing to save.
      if (tb.ticketingSettings != null) {
        tb.ticketingSettings.save();
      }
    }
  }

  @Override
  public void addTicketPurchaseListener(TicketPurchaseListener listener) {
    MDVLogger.d(LOG_TAG, "TicketingManager#addListener: " + listener.getClass()
        + " #listeners: " + purchaseTicketsListeners.size());
    purchaseTicketsListeners.add(listener);
  }

  @Override
  public boolean isPurchasingGoingOn() {
    return purchasingGoingOn;
  }

  @Override
  public synchronized void removeTicketPurchaseListener(TicketPurchaseListener listener) {
    MDVLogger.d(LOG_TAG, "TicketingManager#removeListener: " + listener.getClass()
        + " #listeners: " + purchaseTicketsListeners.size());
    purchaseTicketsListeners.remove(listener);
  }

  protected synchronized void informPurchasingListenersPurchasingFinished() {
    for (TicketPurchaseListener listener : purchaseTicketsListeners) {
      listener.onPurchasingFinished();
    }
  }

  protected synchronized void informPurchasingListenersPurchasingStarted() {
    for (TicketPurchaseListener listener : purchaseTicketsListeners) {
      listener.onPurchasingStarted();
    }
  }

  /**
   * Logs each purchased ticket, then hands every listener the live purchased list itself, not a
   * copy.
   */
  protected synchronized void informPurchasingListeners() {
    for (Ticket ticket : purchasedTickets) {
      MDVLogger.d(LOG_TAG, "purchasedTicket: " + ticket.getDescription(null));
    }
    for (TicketPurchaseListener listener : purchaseTicketsListeners) {
      listener.onPurchasedTicketsChanged(purchasedTickets);
    }
  }

  private synchronized void informPurchasingListenersShoppingCartChanged() {
    for (TicketPurchaseListener listener : purchaseTicketsListeners) {
      // Builds a fresh copy of the cart for each listener.
      listener.onShoppingCartChanged(getTicketsInShoppingCart());
    }
  }

  protected synchronized void informPurchasingListenersPurchasingFailed(Ticket ticket) {
    for (TicketPurchaseListener listener : purchaseTicketsListeners) {
      listener.onPurchasingTicketFailed(ticket);
    }
  }

  /**
   * Not synchronized, unlike the other notify methods; it relies only on the synchronized list's
   * own locking for add and remove.
   */
  protected void informPurchasingListenersStartIntent(Intent intent) {
    for (TicketPurchaseListener listener : purchaseTicketsListeners) {
      listener.onStartIntent(intent);
    }
  }

  @Override
  public Dialog createAuthenticationView(Context context, AuthenticatorCallback buttonCallback, Ticket ticket) {
    // Returns a welcome view only when the ticket's backend still needs the user to sign in. For
    // an authenticated user, or an unknown backend name, the result is null.
    for (TicketingBackend backend : ticketingBackends) {
      if (backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())
          && (!backend.mobileTicketing.userIsAuthenticated())) {
        return backend.mobileTicketingUI.generateWelcomeView(context, buttonCallback);
      }
    }

    return null;
  }

  @Override
  public LinearLayout createTicketView(Context context, Ticket ticket,
      MobileTicketingUI.TicketDetailsViewCallback callback) {
    for (TicketingBackend backend : ticketingBackends) {
      if (backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
        LinearLayout layout = backend.mobileTicketingUI.generateTicketDetailsView(ticket, context, callback);

        return layout;
      }
    }

    return null;
  }

  @Override
  public View createTicketOptionsView(Context context, Ticket ticket, AdditionalTicketOptionCallback callback) {
    for (TicketingBackend backend : ticketingBackends) {
      if (backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
        return backend.mobileTicketingUI.generateAdditionalTicketOptionsView(context, ticket, callback);
      }
    }

    return null;
  }

  @Override
  public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket) {
    for (TicketingBackend backend : ticketingBackends) {
      if (backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
        return backend.mobileTicketingUI.additionalTicketOptionsFooterViewEnabled(ticket);
      }
    }

    return false;
  }

  @Override
  public LinearLayout createShoppingCartDisclaimerView(Context context) {
    LinearLayout retVal = new LinearLayout(context);

    // A set, so a backend with several tickets in the cart adds its disclaimer once. Backends
    // returning null add nothing.
    Set<String> backendsInShoppingCart = new HashSet<String>();
    for (Ticket ticket : ticketsInShoppingCart) {
      backendsInShoppingCart.add(ticket.getSelectedTicketingBackend());
    }

    for (String backendIdentifier : backendsInShoppingCart) {
      MobileTicketingUI ui = ticketingBackendsMap.get(backendIdentifier).mobileTicketingUI;
      LinearLayout view = ui.generateShoppingCartDisclaimer(context);
      if (view != null) {
        retVal.addView(view);
      }
    }
    return retVal;
  }

  @Override
  public List<PreferenceCategory> createPreferenceCategories(Context context, PreferenceScreen preferenceScreen) {
    // Stays null, not an empty list, when no backend provides a preference category.
    List<PreferenceCategory> retVal = null;
    for (TicketingBackend backend : ticketingBackends) {
      PreferenceCategory preferenceCategory = backend.mobileTicketingUI.generatePreferenceCatgory(context, preferenceScreen);

      if (preferenceCategory != null) {
        if (retVal == null) {
          retVal = new ArrayList<PreferenceCategory>();
        }
        retVal.add(preferenceCategory);
      }
    }

    return retVal;
  }

  @Override
  public boolean userIsAllowedToUseTicketingSystem(String backendName) {
    return ticketingBackendsMap.get(backendName).mobileTicketing.userIsAuthenticated();
  }

  @Override
public void setContext(Context context) throws MobileTicketingException {
    // Checked up front because the context is used both for storage creation and for reading the
    // locale.
    if (context == null) {
      throw new NullPointerException("given context is null!");
    }
    
    // Storage is initialized only on the first call after construction or teardown; later calls
    // only refresh the locale.
    if (storageManager == null) {
      storageManager = new TicketingStorageManager(context);

      // init storagemanager for all backends
      
      Iterator<TicketingBackend> iter = ticketingBackends.iterator(); 
      Exception reportException = null;
      while (iter.hasNext()) {
        TicketingBackend backend = iter.next();
        try {
          backend.mobileTicketing.initStorageBackend(storageManager);
        } catch (Exception e) {
          // drop backends whose storage could not be initialized
          ticketingBackendsMap.remove(backend.mobileTicketing.getName());
          // The backend leaves both the list and the map, so it disappears from every later lookup
          // and from isTicketingEnabled.
          iter.remove();
          
          reportException = e;
        }
      }
      
      // Only the last failure is rethrown, after every backend was tried. The locale step below is
      // skipped on that call but runs on the next one, since storageManager is then already set.
      if (reportException != null) {
        throw new MobileTicketingException(reportException);
      }
    }

    // update locale for all backends
    
    Iterator<TicketingBackend> iter = ticketingBackends.iterator(); 
    while (iter.hasNext()) {
      TicketingBackend backend = iter.next();
      Locale locale = context.getResources().getConfiguration().locale;
      backend.mobileTicketing.setLocale(locale);
    }
  }

  @Override
public void teardown() {
    for (TicketingBackend backend : ticketingBackends) {
      backend.mobileTicketing.teardown();
    }

    // Clearing the field makes the next setContext create and initialize storage anew.
    if (storageManager != null) {
      storageManager.teardown();
    }
    storageManager = null;
  }

  /**
   * @return _True_ if the backend specified in the parameter supports getting a list of
   * purchased tickets. If no backend is given, _true_ is returned if any
   * backend supports "purchased tickets management".
   */
  @Override
public boolean supportsPurchasedTicketsManagement(String backend) {
    if (backend == null) {
        for (TicketingBackend tb : ticketingBackends) {
          if (tb.mobileTicketing.supportsPurchasedTicketsManagement()) {
            return true;
          }
        }
        return false;
    } else {
      // A named backend is looked up directly, so the name must be one in the map.
      MobileTicketing backendSelected = ticketingBackendsMap.get(backend).mobileTicketing;
      return backendSelected.supportsPurchasedTicketsManagement();
    }
  }

  @Override
public void loadAvailableTickets(final TicketingManagerListener listener, final Trip trip, final Context context) {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        // Counts outstanding backend answers; the shared callback decrements it once per answer,
        // failure included.
        final AtomicInteger busyBackends = new AtomicInteger(ticketingBackends.size());
        // the tickets of all backends, handed on once the last backend has answered
        final List<Ticket> allTickets = Collections.synchronizedList(new ArrayList<Ticket>());

        AvailableTicketsLoader.AvailableTicketsLoaderCallback callback = new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {

          // All backends share this one callback, so the flag makes the started notification fire
          // only for the first backend that begins loading.
          boolean ticketLoadingStarted = false;

          @Override
          public void onTicketsLoadingFailed() {
            busyBackends.getAndDecrement();
            AvailableTicketsLoadingException exception = new AvailableTicketsLoadingException();
            listener.onExceptionThrown(exception);
          }

          @Override
          public void onTicketsLoaded(List<Ticket> availableTickets, String backend, AvailableTicketsLoader loader) {
            Trip localTrip = trip;
            // A missing trip is replaced by a fresh Trip before it is used as the key for storing.
            if (localTrip == null) {
              localTrip = new Trip();
            }

            List<Ticket> at = availableTicketsOfTrip.get(trip);
            if (at == null) {
              at = new ArrayList<Ticket>();
            }
            availableTicketsOfTrip.put(localTrip, at);

            allTickets.addAll(availableTickets);
            busyBackends.getAndDecrement();
            // Only the backend that brings the count to zero triggers the listener, and it passes
            // the tickets of all backends.
            if (busyBackends.get() <= 0) {
              // Hands a copy, so the listener does not see later additions to the shared list.
              listener.onAvailableTicketsLoaded(new ArrayList<Ticket>(allTickets));
            }
          };

          @Override
          public void onTicketLoadingStarted() {
            if (!ticketLoadingStarted) {
              ticketLoadingStarted = true;
              listener.onAvailableTicketsLoadingStarted();
            }
          };

          @Override
          public void onTripTicketsLoaded(List<Ticket> tickets, AvailableTicketsLoader loader) {
            // Trip tickets have no backend name, so this passes null and is then counted like any
            // other backend answer.
            onTicketsLoaded(tickets, null, loader);
          }
        };
        
        // With no backends configured, the fares are loaded through a plain AvailableTicketsLoader
        // (the trip's tickets, or the bundled asset).
        if (ticketingBackends == null || ticketingBackends.size() == 0) {
          // With no backends the count starts at zero; setting it to 1 lets the single loader's
          // answer bring it to zero and report.
          busyBackends.set(1);
          AvailableTicketsLoader loader = new AvailableTicketsLoader();
          loader.setCallback(callback);
          loader.loadTickets(context, trip);
        } else {
          for (TicketingBackend backend : ticketingBackends) {
            backend.mobileTicketing.loadAvailableTickets(callback, trip, context);
          }
        }
        
        return null;
      }
    };
    task.execute();
  }

  @Override
  public boolean purchaseRequiresAdditionOptions(Ticket ticket) {
    if (ticket.getSelectedTicketingBackend() == null) {
      throw new IllegalArgumentException("A ticket must have set the selectedTicketingBackend member!");
    }

    TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());

    // Requires a selected backend name that is in the map, like purchaseTicket.
    return tb.mobileTicketing.purchaseRequiresAdditionalOptions(ticket);
  }

  @Override
public void setTicketAboutToPurchase(Ticket ticket) {
    this.ticketAboutToPurchase = ticket;
  }

  @Override
  public Ticket getTicketAboutToPurchase() {
    return ticketAboutToPurchase;
  }

  @Override
  public void verifyTicketOptions(final Ticket ticket, final IGenericProgressListener listener) {
    // Started is reported synchronously; finished comes from the backend callback with its result
    // and error text.
    listener.onStarted();

    TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
    tb.mobileTicketing.ticketOptionsAreValid(ticket, new MobileTicketingCallback() {
      @Override
      public void ticketOptionsVerified(Ticket ticket, Boolean result, String error) {
        listener.onFinished(result, error);
      }
    });
  }

  @Override
  public boolean showButtonbarOnAdditionalTicketOptionsActivity() {
    boolean retVal = true;

    // True only if every backend's UI wants the button bar; one false makes the result false. With
    // no backends the result stays true. For example, UIs answering true, false, true give false.
    for (TicketingBackend backend : ticketingBackends) {
      if (retVal == true && backend.mobileTicketingUI.showButtonbarOnAdditionalticketOptionsView() == true) {
        retVal = true;
      } else {
        retVal = false;
      }
    }

    return retVal;
  }


  @Override
  public boolean isTicketOptionEnabled(Ticket ticket, TicketOption to) {
    TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());

    return tb.mobileTicketing.ticketOptionActive(ticket, to);
  }

  @Override
  public void loadDataForTicketOption(int ticketOptionIndex, GenericCollectionLoaderListener listener, Map<String, String> genericData) {
    // The index must lie within the options of ticketAboutToPurchase. For example, with 3 options
    // index 3 is rejected because 3 is greater than 2.
    if (ticketAboutToPurchase.getTicketOptions() == null
        || ticketOptionIndex > ticketAboutToPurchase.getTicketOptions().size() - 1) {
      throw new IllegalStateException("Illegal index of ticket options given: " + ticketOptionIndex);
    }

    Ticket ticket = ticketAboutToPurchase;
    TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
    TicketOption to = ticketAboutToPurchase.getTicketOptions().get(ticketOptionIndex);
    
    // Generic data is stored on the option before the backend loads, so the backend can read it
    // from the option.
    if (genericData != null) {
      to.setGenericData(genericData);
    }
    tb.mobileTicketing.loadDataForTicketOption(ticket, ticketAboutToPurchase.getTicketOptions().get(ticketOptionIndex),
                                               listener);
  }

  @Override
  public void updateTicketOptions(Ticket ticket) {
    TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
    tb.mobileTicketing.updateTicketOptions(ticket);
  }

  @Override
  public void deletePurchasedTicket(final Ticket ticket, final TicketingManagerListener listener) {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        // Runs in the background; the ticket leaves the local list only if the backend delete did
        // not throw.
        TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
        try {
          tb.mobileTicketing.deletePurchasedTicket(ticket);
          purchasedTickets.remove(ticket);

          // refresh list of purchased tickets
          getPurchasedTickets(listener);
        } catch (MobileTicketingException e) {
          listener.onExceptionThrown(e);
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground, whether or not the delete threw.
        listener.onPurchasedTicketDeleted(ticket);
      }
    };
    task.execute();
  }

  @Override
  public Ticket purchaseTicketAgain(Ticket ticket) {
    TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
    // Asks the backend for its current version of the ticket, whose options are then appended to a
    // copy of the given ticket.
    Ticket afterFindTicket = tb.mobileTicketing.findTicket(ticket);

    Ticket retVal = new Ticket(ticket);
    // a ticket without options, or one no longer offered, is bought again as it is
    if (afterFindTicket != null && afterFindTicket.getTicketOptions() != null) {
      for (TicketOption to : afterFindTicket.getTicketOptions()) {
        retVal.addTicketOption(to);
      }
    }

    return retVal;
  }

  @Override
  public List<TicketActions> getTicketActions(Ticket ticket) {
    TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());

    return tb.mobileTicketing.getTicketActions(ticket);
  }

  protected void handleException(Exception e) {
    MDVLogger.e(LOG_TAG, "Exception thrown", e);
  }

  /**
   * Inner, non-static class, so each instance holds a reference to the manager. mobileTicketing
   * and mobileTicketingUI are set for every name matched in createTicketingBackend, while
   * ticketingSettings may stay null.
   */
  public class TicketingBackend {
    public MobileTicketing mobileTicketing;
    public TicketingSettings ticketingSettings;
    public MobileTicketingUI mobileTicketingUI;

    public boolean backendLoadedPurchasedTickets = false;
  }
}
