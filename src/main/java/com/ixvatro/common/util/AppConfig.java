/*
 * Holds app-wide settings as one shared, lazily created object whose fields are public and
 * mutable. getInstance first tries to build a class with a fixed name through reflection and cast
 * it to AppConfig, and falls back to a plain AppConfig when that throws or yields nothing. The
 * result is cached in a static field, so every later call returns the same object. Field
 * initializers give defaults, the constructor adds one EfaConfig under "Efa1", and a subclass
 * constructor runs after both and can overwrite any of them. Inner classes group per-backend
 * request settings and trip-pool entries.
 */
package com.ixvatro.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppConfig {
	public static AppConfig getInstance() {
		if (INSTANCE == null) {
			try {
				// Class.forName needs the class on the classpath, and newInstance needs an
				// accessible no-argument constructor.
				Class<?> specialAppConfig= Class.forName("com.ixvatro.common.util.SpecificAppConfig");
				// Should be a subclass of AppConfig
				INSTANCE = (AppConfig) specialAppConfig.newInstance();
			} catch (Exception e) {
				// Ignored
			}
			
			// Also reached when the class exists but is not an AppConfig: the cast throws before
			// the assignment, so INSTANCE stays null and the plain default is used.
			if (INSTANCE == null) {
				INSTANCE = new AppConfig();
			}
		}

		return INSTANCE;
	}
	
	private static AppConfig INSTANCE;
	
	/**
	 * Protected so that only subclasses and same-package code can create instances besides
	 * getInstance.
	 */
	protected AppConfig() {
		// Instance field initializers run before this body whatever their place in the source, so
		// EfaConfigs is already an empty map here.
		EfaConfigs.put("Efa1", new EfaConfig());
	}
	
	/**
	 * A non-static inner class, so each EfaConfig needs an enclosing AppConfig; the constructor
	 * above builds it through its implicit this.
	 */
	public class EfaConfig {
		public String BaseUrl;
		public String URLEncoding;
		public String XMLEncoding;
		public String DefaultEncoding;
		
		public String StopFinderRequest_BaseUrl;
		public String CoordRequest_BaseUrl;
		public String TripRequest_BaseUrl;
		public String AddInfo_BaseUrl;
		public String DepartureRequest_BaseUrl;
		public String ElevationRequest_BaseUrl;

		public String TripRequest_AdditionalParameters;
		public String StopFinderRequest_AdditionalParameters;
		public String CoordRequest_AdditionalParameters;
		public String AddInfo_AdditionalParameters;
		public String DepartureRequest_AdditionalParameters;
		public String TripRequestCommandElevationProfile_AdditionalParameters;
		public String ElevationRequest_AdditionalParameters;
		
		public String DepartureRequest_StopIDConversion;
		public int DepartureRequest_DefaultSubnet;
		public Map<String, Integer> DepartureRequest_Subnets;
		public String DepartureRequest_TowardsText_Blacklist;
		public boolean DepartureRequest_DisablePOIs;
		
		public boolean StopFinderRequest_IncludeDoNotSearchForStopsParameter;
		
		/**
		 * Leaves almost every value null; the exceptions are subnet 0, an empty subnet map and the
		 * stop-finder flag set to true.
		 */
		public EfaConfig() {
			DepartureRequest_DefaultSubnet = 0;
			URLEncoding = null;
			XMLEncoding = null;
			DefaultEncoding = null;

			AddInfo_AdditionalParameters = null;
			AddInfo_BaseUrl= null;
			BaseUrl= null;
			CoordRequest_AdditionalParameters= null;
			CoordRequest_BaseUrl= null;
			DepartureRequest_AdditionalParameters= null;
			DepartureRequest_BaseUrl= null;
			DepartureRequest_DisablePOIs= false;
			DepartureRequest_StopIDConversion= null;
			// An empty map rather than null, so entries can be added without checking for null
			// first.
			DepartureRequest_Subnets= new HashMap<String, Integer>();
			DepartureRequest_TowardsText_Blacklist= null;
			ElevationRequest_AdditionalParameters= null;
			ElevationRequest_BaseUrl= null;
			StopFinderRequest_AdditionalParameters= null;
			StopFinderRequest_IncludeDoNotSearchForStopsParameter= true;
			StopFinderRequest_BaseUrl= null;
			TripRequest_AdditionalParameters= null;
			TripRequest_BaseUrl= null;
		}
	}
	
	/**
	 * Maps a name to its backend settings; after construction it holds the single key "Efa1", and
	 * a subclass can add or replace entries.
	 */
	public Map<String, EfaConfig> EfaConfigs = new HashMap<String, EfaConfig>();

	/**
	 * All fields below are public and non-final, so a change made through any reference is seen by
	 * every later getInstance caller, as they share one object.
	 */
	public boolean ActionBar_MoreActionHasIndicator = true;
	public boolean Actionbar_SupportsElevationProfile = false;
	/**
	 * Array settings in this class start as null rather than empty, so readers must check for null
	 * before iterating.
	 */
	public String[] AdditionalScreens = null;
	public String AVM_Hostname = null;
	/**
	 * Numeric settings such as this port, the odv zoom level and the number of trips start at -1
	 * rather than 0.
	 */
	public int AVM_Port = -1;
	public boolean CustomDialog_ShowTitleIcons = false;
	public int[] CyclePath_PersistentZoomLevels = null;
	public String CyclePaths_BaseUrl = null;
	public String CyclePaths_ChangelogUrl = null;
	public String CyclePaths_ImagesBaseUrl = null;
	public String CyclePaths_ThumbnailsBaseUrl = null;
	public boolean CyclePaths_TreatZeroUpwardsMetersAsMaxElevation = false;
	public boolean CyclePathsActivity_HasDetailsPage = true;
	public int Settings_DefaultMaxWalkTime = 10;
	public int Settings_DefaultMaxCycleTime = 10;
	public String Settings_DefaultRouteType = "LEASTTIME";
	public int Settings_DefaultLineRestriction = 400;
	public int Settings_DefaultCycleType = 100;
	public boolean Settings_DefaultUseProxFootSearch = true;
	public boolean DateTime_AlwaysShowHours = false;
	public boolean DepartureRequest_ForceUsingTypeAsMOT = false;
	public String Departures_DisplayType = "Standard";
	public boolean Departures_HideRelativeTimes = false;
	public boolean Departures_HowDoIGetThere_UseCoords = false;
	public boolean Departures_RemoveDeparturesWithNegativeTimes = false;
	public String[] Departures_ShowNotesForMots = null;
	public boolean Departures_ShowPlatform = false;
	public boolean Disruptions_HideNotificationIcon = false;
	public boolean Disruptions_ShowReferenceLinks = false;
	public String GoogleAnalytics_UA = null;
	public String HandyTicketDEBaseURL = null;
	public String[] HandyTicketDETrafficNetworkIDs = null;
	public String HelpForm_OnlineHelpURL = null;
	public String HelpForm_SupportEmail = null;
	public String HelpForm_SupportEmail_Header = null;
	public boolean HERMES_LogFileIsEnabled = false;
	public boolean HERMES_Support_Enabled = false;
	public String I18n_LengthUnit = null;
	public String[] InfoPage_BikeRailUrl = null;
	public String[] InfoPage_ImprintUrl = null;
	public String[] InfoPage_OnlineHelpUrl = null;
	public String[] InfoPage_NewsUrl = null;
	public String Login_Mode = null;
	public String Map_Copyright = null;
	public int Map_DefaultZoomlevelCenteredOdv = -1;
	public int Map_DefaultZoomlevelInterchange = 5;
	public double Map_FallbackX = -1;
	public double Map_FallbackY = -1;
	public String Map_Hybrid_Layer1_BaseUrl = null;
	public String Map_Hybrid_Layer1_ConfigFile = null;
	public String Map_Hybrid_Layer1_Extension = null;
	public int Map_InitX = 4471098;
	public int Map_InitY = 827000;
	public int Map_InitZoomlevel = 1;
	public String Map_Layer1_BaseUrl = "http://203.0.113.10:8081/mobileMaps/";
	public String Map_Layer1_ConfigFile = "http://203.0.113.10:8081/mobileMaps/mapConfig.xml";
	public String Map_Layer1_Extension = "png";
	public String Map_Locale = "de";
	public String Map_MapTypes = null;
	public boolean Map_ModalTooltip = false;
	public String Map_Name = "MVTT";
	public String[] Map_NetworkPlans = null;
	public String Map_OSM_Layer1_BaseUrl = null;
	public String Map_OSM_Layer1_ConfigFile = null;
	public String Map_OSM_Layer1_Extension = null;
	public String Map_GIS_BaseUrl = null;
	public String[] Map_GIS_Area_DrawClasses = null;
	public String[] Map_GIS_Line_DrawClasses = null;
	public boolean Map_RotateToBearing = false;
	public String Map_Satellite_Layer1_BaseUrl = null;
	public String Map_Satellite_Layer1_ConfigFile = null;
	public String Map_Satellite_Layer1_Extension = null;
	public boolean Map_ScaleLayerEnabled = false;
	public boolean Map_ShowTripStripeView = false;
	public boolean Map_SupressOriginDestinationIcons = false;
	public String Map_Surroundings_CallABikePOIHierarchies = null;
	public String Map_Surroundings_GisPointDrawClasses = null;
	public String Map_Surroundings_GisPointExcludedLayers = null;
	public int Map_Surroundings_MinZoomlevel = 5;
	public int Map_Surroundings_POI_MinZoomlevel = -1;
	/**
	 * A colon-separated list of numeric values: 39 to 72, then 78 to 80.
	 */
	public String Map_Surroundings_POIDrawClasses = "39:40:41:42:43:44:45:46:47:48:49:50:51:52:53:54:55:56:57:58:59:60:61:62:63:64:65:66:67:68:69:70:71:72:78:79:80";
	public String Map_Surroundings_POIHierarchies = null;
	public boolean Map_UseMotColors = true;
	public boolean Map_UseMotIcons = true;
	/**
	 * Starts as an empty, non-null map, unlike the array settings.
	 */
	public HashMap<String, String> MessageOfTheDayUrl = new HashMap<String, String>();
	public String MobileCommunity_Disruptions_AllowedValues = null;
	public String MobileCommunity_Disruptions_BaseUrl = null;
	public String Mot_DefaultExcluded = null;
	public String News_BaseUrl = null;
	public boolean Odv_DontUseStatelessID = false;
	public String Odv_FullNamePattern = null;
	public String Odv_FullNameSeparator = null;
	public String OdvSuggest_SortedBy = "MATCH_QUALITY";
	public boolean OdvSuggest_UseContacts = false;
	public boolean OdvSuggest_SuppressCurrentLocationInLastOdvs = false;
	public boolean Odv_SuppressCategoryInDescription = false;
	public String Offline_Datadir = null;
	public boolean Profile_LastTripsEnabled = false;
	public String Routing_DateTimePickerDialogType = null;
	public boolean Routing_RoutingDialog_UseVia = false;
	public String RoutingActivity_RoutingControllerType = null;
	public boolean RoutingActivity_RoutingResultPageEnabled = false;
	public String System_Phone = null;
	public String Ticket_CurrencyCode = "EUR";
	public boolean Ticket_HideUnits = false;
	public String[] Ticket_List = null;
	public String Ticket_UnitName = "Streifen";
	public String[] Ticketing_Backends = null;
	public int TripCalculation_NumberOfTrips = -1;
	public String TripCalculation_PartialTripTripTicketKey = null;
	public int TripCalculation_TripOverviewMotCharacterNum = -1;
	public boolean TripCalculation_UsePartialTripFareInformation = false;
	public String TripEvents_DisplayType = "Standard";
	public String[] TripEvents_ForceShortLineNameForMOTs = null;
	public String TripEvents_IndoorImagesBaseURL = null;
	public boolean TripEvents_ShowPlatform = false;
	public String[] TripEvents_SupressChildEventsForMOTs = null;
	public boolean TripOverview_HideNotifications = false;
	public boolean TripOverview_SortITLast = false;
	/**
	 * Starts as an empty list, so callers can add to it or check it without a null check.
	 */
	public ArrayList<String> TripRequest_DisableRouteAlternativesForNets = new ArrayList<String>();
	public boolean TripRequest_ForceUsingTypeAsMOT = false;
	public String TripRequestPool_DefaultCyclePathType = null;
	
	/**
	 * Neither field is set, so a new batch has null parameters and 0 trips until assigned; like
	 * EfaConfig, it needs an enclosing AppConfig.
	 */
	public class TripRequestPoolBatch {
		public String AdditionalParameters;
		public int numberOfTrips;
	}
	/**
	 * Null by default, unlike the cycle path type map below, which starts empty.
	 */
	public TripRequestPoolBatch[] TripRequestPoolBatches = null;
	
	public class TripRequestPoolCyclePathType {
		public String AdditionalParameters;
		public String ExcludedParameters;
		public String Keys;
		public int NumberOfTrips;
	}
	/**
	 * Keyed by type name; TripRequestPool_DefaultCyclePathType above is also null by default.
	 */
	public Map<String, TripRequestPoolCyclePathType> TripRequestPoolCyclePathTypes = new HashMap<String, TripRequestPoolCyclePathType>();
	
	public String Trips_DisplayType = null;
	public boolean TripSelection_Blocks_AutomaticallyProgressToNextTrip = false;
	public boolean TripSelection_PrivateBlocks = false;
	public boolean TripView_ShowTripKey = false;
}
