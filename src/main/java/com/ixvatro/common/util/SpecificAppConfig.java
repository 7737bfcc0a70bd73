/*
 * Builds the settings for one app: the protected constructor lets the base constructor set every
 * default, then overwrites selected values. It changes the request settings held under the key
 * "Efa1", replaces the list of extra screens, and sets options for departures, help, units, the
 * map, tickets, trips and trip overviews. The base values stay in force for any field not assigned
 * here.
 */
package com.ixvatro.common.util;

/**
 * This class contains the (additional) settings specific to an App.
 * 
 */
public class SpecificAppConfig extends AppConfig
{
	protected SpecificAppConfig()
	{
		// The base defaults must already exist, because each assignment below replaces one of
		// them.
		super();
		
		//Override what is required...
		
		EfaConfig efa = EfaConfigs.get("Efa1");
		efa.BaseUrl = "http://journeyplanner.transit.example/android";
		efa.DepartureRequest_AdditionalParameters = "snapHouseNum=1";
		efa.StopFinderRequest_IncludeDoNotSearchForStopsParameter = false;
		efa.TripRequest_AdditionalParameters = "useProxFootSearch=1&snapHouseNum=1";
		efa.URLEncoding = "ISO_8859_6";
		efa.XMLEncoding = "ISO_8859_1";
		
		// Each entry packs four semicolon-separated fields into one string by concatenating the
		// label with the rest, so a new entry has to follow the same four-field layout. The
		// trailing comma after the last element is legal in a Java array initializer.
		AdditionalScreens = new String[]
		                               {        		                                    
		                                    "App Tips;" +                                          "http://www.transit.example/Mobile_Home/app-tips/?utm_campaign=app&utm_medium=morelink&utm_source=apptips;app_tips;true",
		                                    "Visit Mobile Site;" +                                 "http://www.transit.example/mobile_Home/?utm_campaign=app&utm_medium=morelink&utm_source=visitmobilesite;mobile_homepage;true",
		                                    "Twitter Alerts;" +                                    "http://www.transit.example/Mobile_Home/Twitter-Feeds/?utm_campaign=app&utm_medium=morelink&utm_source=twitteralerts;twitter_alerts;true",
		                                    "Special Offers;" +                                    "http://www.transit.example/Mobile_Home/Special-Offers/?utm_campaign=app&utm_medium=morelink&utm_source=specialoffers;special_offers;true",
		                                    "Buy Online;" +                                        "http://www.transit.example/Mobile_Home/m-buy-online/?utm_campaign=app&utm_medium=morelink&utm_source=morelink_buyonline;buy_online;true",
		                                    "Live Train Info;" +                                   "http://livetrains.example/rail?utm_campaign=app&utm_medium=morelink&utm_source=livetraininfo;livetrain;true",
		                               };
		
		DepartureRequest_ForceUsingTypeAsMOT=true;
		Departures_HideRelativeTimes=true;
		HelpForm_OnlineHelpURL = "http://www.transit.example/Mobile_Home/app-tips/?utm_campaign=app&amp;utm_medium=morelink&amp;utm_source=apptips";
		// Two addresses in one string, separated by a semicolon.
		HelpForm_SupportEmail="feedback@transit.example;mobile-support@vendor.example";
		I18n_LengthUnit=" metres";
		Map_InitX=733904;
		Map_InitY=126186;
		Map_InitZoomlevel=4;
		Map_DefaultZoomlevelInterchange=9;
		Map_Layer1_ConfigFile="http://jpmaps.transit.example/maps/mdvMapSettings_gis.js";
		Map_Layer1_BaseUrl="http://jpmaps.transit.example/maps/";
		Map_Name="ITMR";
		Map_Surroundings_MinZoomlevel=9;
		Map_Surroundings_POI_MinZoomlevel=9;
		// Numeric class ids joined by colons in one string. Adding a class means appending ':' and
		// its number without spaces.
		Map_Surroundings_POIDrawClasses="36:37:38:39:40:41:42:43:44:45:46:47:48:49:50:51:52:53:54:55:56:57:58:59:60:61:62:63:64:65:66:67:68:69:70:71:72:78:79:80:81:82:83:84:85:88";
		Settings_DefaultRouteType="LEASTINTERCHANGE";
		Settings_DefaultMaxWalkTime=15;
		Ticket_UnitName="Waben";
		Ticket_HideUnits=true;
		TripRequest_ForceUsingTypeAsMOT=true;
		TripEvents_ShowPlatform=true;
		TripCalculation_TripOverviewMotCharacterNum=256;
		TripOverview_SortITLast=true;

	}
	

}
