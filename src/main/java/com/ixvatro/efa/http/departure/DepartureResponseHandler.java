/*
 * Parses a departure-monitor XML response with SAX and turns each "dp" element into a Departure
 * that is appended to a caller-supplied list. startElement pushes each tag name onto a path stack,
 * clears the text buffer and creates the Departure, passed stop, note or note link that later
 * events fill. characters collects element text, and endElement dispatches on the closed tag and
 * its parent tag to copy that text into the current objects before popping the stack. When a "dp"
 * closes, matching disruption reports are attached, leftover line-ID placeholders are removed and
 * the departure is handed to the results list and an optional live listener. After abort() every
 * callback ignores further events.
 */
package com.ixvatro.efa.http.departure;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DepartureResponseHandler extends DefaultHandler {
  /**
   * Stack of the open element names, innermost last; endElement reads its top two entries as tag
   * and parent to tell apart same-named tags such as "n" under "pa", "dp", "m" or "lk".
   */
  private final List<String> xPath = new LinkedList<String>();
  private boolean active = true;
  private ArrayList<Departure> results = null;
  private Departure currentDeparture;
  private Odv currentPassedStop;
  private String innerText;
  private String currentDateString = null;
  private String currentRTDateString = null;
  private String currentRTTimeString = null;
  private String currentTimeString = null;

  private Note currentNote;
  private Note.Link currentNoteLink;
  private Object currentParameterName;
  private String[] towardsTextBlacklist;
  private LiveUpdateListener liveListener = null;

  private String[] showNotesForMots;

  /**
   * Attaches each globally stored Report that has a referenced line whose name and direction equal
   * the departure's line name and towards text. A report matching through several lines is added
   * only once, and nothing happens when no "Reports" value is stored.
   */
  public static void addReports(Departure dep) {
    @SuppressWarnings("unchecked")
    ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
    if (reports != null) {
      for (Report r : reports) {
        for (Line l : r.getReferencedLines()) {
          if (dep.getLineName().equals(l.getName()) && dep.getTowardsText().equals(l.getDirection())) {
            if (!dep.getReports().contains(r)) {
              dep.getReports().add(r);
            }
          }
        }
      }
    }
  }

  /**
   * The caller's list is filled in place as departures finish. The towards-text blacklist comes
   * from the "Efa1" config as a semicolon-separated string, and each entry is later applied as a
   * regular expression.
   */
  public DepartureResponseHandler(ArrayList<Departure> results) {
    this.results = results;
    showNotesForMots = AppConfig.getInstance().Departures_ShowNotesForMots;

    String s = AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_TowardsText_Blacklist;
    if (s != null) {
      towardsTextBlacklist = s.split(";");
    }
  }

  public void abort() {
    this.active = false;
  }

  /**
   * SAX may deliver one element's text in several chunks, so text is appended here; startElement
   * resets the buffer, so an element with children keeps only the text read after its last child
   * starts.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (active) {
      super.characters(ch, start, length);
      this.innerText += new String(ch, start, length);
    }
  }

  public void endDocument() throws SAXException {
    if (active) {
      super.endDocument();
    }
  }

  public void endElement(String uri, String localName, String name) throws SAXException {

    if (active) {
      super.endElement(uri, localName, name);

      // Always a local name, because startElement pushes localName; at the outermost level
      // parentTag stays null.
      String tag = xPath.get(xPath.size() - 1);
      String parentTag = null;
      if (xPath.size() > 1) {
        parentTag = xPath.get(xPath.size() - 2);
      }

      if (tag.equals("now")) {
        try {
          // Swaps the ISO 'T' separator for a space to fit the pattern. The stored difference is
          // device time minus server time in milliseconds, so a device running 5 seconds ahead
          // stores 5000; a parse failure stores 0.
          String s = innerText.replace("T", " ");
          SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          Date server = format.parse(s);
          long diff = System.currentTimeMillis() - server.getTime();
          GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", Long.valueOf(diff));
        }
        catch (ParseException e) {
          GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", Long.valueOf(0));
          e.printStackTrace();
        }
      } else if (tag.equals("n") && parentTag.equals("pa")) {
        // A parameter arrives as a name element followed by a value element inside "pa", so the
        // name is held until the value closes.
        currentParameterName = innerText;
      } else if (tag.equals("v") && parentTag.equals("pa")) {
        if (currentParameterName.equals("sessionID")) {
          MDVLogger.d("DM_REQUEST", "DM_REQUEST SessionID=" + innerText);
        } else if (currentParameterName.equals("requestID")) {
        } else if (currentParameterName.equals("serverID")) {
          MDVLogger.d("DM_REQUEST", "DM_REQUEST ServerID=" + innerText);
        }
      } else if (tag.equals("n") && parentTag.equals("dp")) {
        currentDeparture.getDeparturePoint().setName(innerText);
      } else if (tag.equals("id")) {
        currentDeparture.getDeparturePoint().setID(innerText);
        currentDeparture.getDeparturePoint().setType(Odv.TYPE_ODV_STOP);
      } else if (tag.equals("n") && parentTag.equals("m")) {
        currentDeparture.setLineName(innerText);
      } else if (tag.equals("nu")) {
        currentDeparture.setLineName(innerText);
      } else if (tag.equals("isArrival")) {
        // Only the element's presence matters; its text is not read.
        currentDeparture.setArrival(true);
      } else if (tag.equals("des")) {
        String towards = innerText;
        if (towardsTextBlacklist != null) {
          // Each blacklist entry is removed as a regex from the destination, and the same list is
          // applied to the origin text below.
          for (int i = 0; i < towardsTextBlacklist.length; i++) {
            towards = towards.replaceAll(towardsTextBlacklist[i], "");
          }
        }
        currentDeparture.setTowardsText(towards);
      } else if (tag.equals("from")) {
        String from = innerText;
        if (towardsTextBlacklist != null) {
          for (int i = 0; i < towardsTextBlacklist.length; i++) {
            from = from.replaceAll(towardsTextBlacklist[i], "");
          }
        }
        currentDeparture.setFromText(from);
      } else if (tag.equals("dy")) {
        // -9999 marks a cancelled departure
        if (innerText.equals("-9999")) {
          currentDeparture.setOutfall(true);
        }
      } else if (tag.equals("branch") && parentTag.equals("dv")) {
        // The line ID holds placeholder tokens; each "dv" child substitutes its text for one
        // token, and any token still present when "dp" closes is stripped there.
        currentDeparture.setLineID(currentDeparture.getLineID().replaceAll("<branch>", innerText));
      } else if (tag.equals("dct") && parentTag.equals("dv")) {
        currentDeparture.setLineID(currentDeparture.getLineID().replaceAll("<dir>", innerText));
      } else if (tag.equals("li") && parentTag.equals("dv")) {
        currentDeparture.setLineID(currentDeparture.getLineID().replaceAll("<line>", innerText));
      } else if (tag.equals("su") && parentTag.equals("dv")) {
        currentDeparture.setLineID(currentDeparture.getLineID().replaceAll("<lineExt>", innerText));
      } else if (tag.equals("pr") && parentTag.equals("dv")) {
        currentDeparture.setLineID(currentDeparture.getLineID().replaceAll("<proj>", innerText));
      } else if (tag.equals("ne") && parentTag.equals("dv")) {
        currentDeparture.setLineID(currentDeparture.getLineID().replaceAll("<net>", innerText));
      } else if (tag.equals("ty")) {
        // With the config flag set, "ty" sets the mode of transport outright; "co" below writes it
        // only while it is still negative, so it fills in only when no earlier value was set.
        if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT) {
          currentDeparture.setMot(Integer.parseInt(innerText));
        }
      } else if (tag.equals("co")) {
        if (currentDeparture.getMot() < 0) {
          currentDeparture.setMot(Integer.parseInt(innerText));
        }
      } else if (tag.equals("c")) {
        String[] coords = innerText.split(",");
        // Only a value with exactly two comma-separated parts is used, for example "11.5,48.1"
        // gives x 11.5 and y 48.1.
        if (coords.length == 2) {
          currentDeparture.getDeparturePoint().setCoordX(Float.parseFloat(coords[0]));
          currentDeparture.getDeparturePoint().setCoordY(Float.parseFloat(coords[1]));
        }
      } else if (tag.equals("pl") && parentTag.equals("r")) {
        if (AppConfig.getInstance().Departures_ShowPlatform) {
          String platformLabel = I18n.get("Platform");
          // "#" becomes the localized platform label plus a space, so "#3" turns into the label
          // followed by " 3".
          if (innerText.contains("#")) {
            String s = innerText.replace("#", platformLabel + " ");
            currentDeparture.setPlatform(s);
          } else {
            currentDeparture.setPlatform(innerText);
          }
        }
      } else if (tag.equals("da") && parentTag.equals("st")) {
        currentDateString = innerText;
      } else if (tag.equals("t") && parentTag.equals("st")) {
        currentTimeString = innerText;
        // Needs the "da" date from the same "st" element to have closed first; the date strings
        // are cleared whenever a new "dp" starts.
        long time = DateTimeHelper.getStamp(currentDateString, currentTimeString);
        if (currentDateString != null) {
          currentDeparture.setPlannedDepartureTime(time);
        }

        // Until a real-time stamp arrives, the real-time departure equals the planned one, so
        // later time checks still have a value.
        if (currentDeparture.getRealtimeDepartureTime() == -1) {
          currentDeparture.setRealtimeDepartureTime(time);
        }
      } else if (tag.equals("rda") && parentTag.equals("st")) {
        currentRTDateString = innerText;
      } else if (tag.equals("rt") && parentTag.equals("st")) {
        currentRTTimeString = innerText;
        // Without a real-time date the "rt" text is ignored and the planned time stays as the
        // real-time value.
        if (currentRTDateString != null) {
          long time = DateTimeHelper.getStamp(currentRTDateString, currentRTTimeString);
          currentDeparture.setRealtimeDepartureTime(time);
        }
      } else if (tag.equals("realtime")) {
        boolean isRealtimeMonitored = innerText.equals("1");
        currentDeparture.setRealtimeMonitored(isRealtimeMonitored);

      } else if (tag.equals("he") && parentTag.equals("no")) {
        // Literal "&lt;" and "&gt;" that remain after XML parsing become angle brackets. Header
        // and text each fill the other when it is still empty.
        String s = innerText.replaceAll("&lt;", "<");
        s = s.replaceAll("&gt;", ">");
        currentNote.setHeader(s);
        if (currentNote.getText() == null || currentNote.getText().length() == 0) {
          currentNote.setText(s);
        }
      } else if (tag.equals("tx") && parentTag.equals("no")) {
        String s = innerText.replaceAll("&lt;", "<");
        s = s.replaceAll("&gt;", ">");

        currentNote.setText(s);
        if (currentNote.getHeader() == null || currentNote.getHeader().length() == 0) {
          currentNote.setHeader(s);
        }
      } else if (tag.equals("hr") && parentTag.equals("no")) {
        currentNote.setReferenceLink(innerText);
      } else if (tag.equals("apc") && parentTag.equals("no")) {
        currentNote.setAppearance(innerText);
      } else if (tag.equals("pri") && parentTag.equals("no")) {
        currentNote.setPriority(innerText);
      } else if (tag.equals("no")) {
        // A note that ended up with text but no header moves its text into the header and clears
        // the text.
        if (currentNote.getHeader() == null || currentNote.getHeader().length() == 0) {
          currentNote.setHeader(currentNote.getText());
          currentNote.setText("");
        }
        // Notes with headers of two characters or fewer are dropped, as are notes whose
        // departure's mode of transport is not listed in the config.
        if (currentNote.getHeader() != null && currentNote.getHeader().length() > 2) {
          if (showNotesForMot(currentDeparture.getMot())) {
            currentDeparture.getNotes().add(currentNote);
          }
        }
        currentNote = null;
      } else if (tag.equals("lk") && parentTag.equals("lis")) {
        if (currentNoteLink != null) {
          // Links are collected on the note only when the surrounding "lis" list closes a "lk".
          currentNote.getLinks().add(currentNoteLink);
        }
      } else if (tag.equals("n") && parentTag.equals("lk")) {
        if (currentNoteLink != null) {
          currentNoteLink.setLabel(innerText);
        }
      } else if (tag.equals("hr") && parentTag.equals("lk")) {
        if (currentNoteLink != null) {
          currentNoteLink.setUrl(innerText);
        }
      } else if (localName.equals("s")) {
        // The text is semicolon-separated: id, name, date, time, then optional "x:y:map"
        // coordinates and an optional delay in minutes. A delay of 3 sets the real time to the
        // planned stamp plus 180000 ms; a malformed coordinate or delay part is skipped.
        String[] cols = innerText.split(";");
        currentPassedStop.setID(cols[0]);
        currentPassedStop.setName(cols[1]);
        long stamp = DateTimeHelper.getStamp(cols[2], cols[3]);
        currentPassedStop.setPlannedTime(stamp);
        if (cols.length > 4) {
          try {
            String[] coords = cols[4].split(":");
            currentPassedStop.setCoordX(Double.parseDouble(coords[0]));
            currentPassedStop.setCoordY(Double.parseDouble(coords[1]));
            currentPassedStop.setMapName(coords[2]);
          } catch (Exception e) {
          }
        }

        if (cols.length > 5) {
          try {
            int delay = Integer.parseInt(cols[5]);
            currentPassedStop.setRealTime(delay * 60 * 1000 + stamp);
          } catch (Exception e) {
          }
        }
        // Stops without an id, with id "-1" or with an unparsed time (-1) are not added to the
        // departure.
        if (currentPassedStop.getID() != null && !currentPassedStop.getID().equals("-1") && stamp != -1) {
          currentDeparture.getNextStops().add(currentPassedStop);
        }
        currentPassedStop = null;
      }

      if (localName.equals("dp")) {
        long now = System.currentTimeMillis();
        // Twenty minutes, 1200000 ms; reports are attached only when the real-time departure lies
        // strictly within that span before or after now.
        long maxDiff = 20 * 60 * 1000;

        if (currentDeparture.getRealtimeDepartureTime() - maxDiff < now &&
            currentDeparture.getRealtimeDepartureTime() + maxDiff > now) {
          DepartureResponseHandler.addReports(currentDeparture);
        }

        if (currentDeparture.getLineID() != null) {
          String s = currentDeparture.getLineID().replaceAll("<net>", "");
          s = s.replaceAll("<branch>", "");
          s = s.replaceAll("<line>", "");
          s = s.replaceAll("<lineExt>", "");
          s = s.replaceAll("<dir>", "");
          s = s.replaceAll("<proj>", "");
          currentDeparture.setLineID(s);
        }

        // The departure is added to results whether or not a listener is set; it is pushed to the
        // listener with a null first argument, and a listener exception is printed without
        // stopping parsing.
        results.add(currentDeparture);
        if (liveListener != null) {
          try {
            liveListener.onContentUpdate(null, currentDeparture);
          } catch (Exception e) {
            e.printStackTrace();
          }
          currentDeparture = null;
        }
      }
      // Popped last so that the tag and parent reads above still see this element.
      xPath.remove(xPath.size() - 1);
    }
  }

  public LiveUpdateListener getLiveListener() {
    return liveListener;
  }

  public boolean isActive() {
    return active;
  }

  public void setLiveListener(LiveUpdateListener liveListener) {
    this.liveListener = liveListener;
  }

  /**
   * Compares the decimal form of the mode number with each configured entry, so mot 5 matches "5"
   * but not "05"; with no configured list no note is shown.
   */
  protected boolean showNotesForMot(int mot) {

    if (showNotesForMots != null) {
      for (int i = 0; i < showNotesForMots.length; i++) {
        if (showNotesForMots[i].equals("" + mot)) {
          return true;
        }
      }
    }
    return false;
  }

  public void startElement(String uri, String localName, String name, Attributes attributes)
      throws SAXException {
    if (active) {
      super.startElement(uri, localName, name, attributes);
      // Clearing here makes innerText hold only text read after the latest start tag.
      innerText = "";
      xPath.add(localName);

      if (localName.equals("s")) {
        currentPassedStop = new Odv();
        currentPassedStop.setType(Odv.TYPE_ODV_STOP);
      }

      // The date strings are reset so one departure's "st" times never use the previous
      // departure's date.
      if (localName.equals("dp")) {
        currentDeparture = new Departure();
        currentDateString = null;
        currentRTDateString = null;
      }
      if (localName.equals("no")) {
        currentNote = new Note();
      }
      // A link is created only inside an open note, because it is built as an inner instance of
      // that note.
      if (localName.equals("lk") && currentNote != null) {
        currentNoteLink = currentNote.new Link();
      }
    }
  }
}
