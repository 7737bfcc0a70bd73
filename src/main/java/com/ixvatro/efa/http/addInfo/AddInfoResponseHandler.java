/*
 * Turns an add-info XML stream into Note objects, each carrying concerned lines and links, and
 * appends them to a list owned by the caller. startElement pushes each local name onto a path
 * stack and opens a new note, line or link object. characters collects text, and endElement copies
 * that text into the open object, choosing the field by the closing tag and its parent, then pops
 * the stack. A closing note with a non-empty header is added to the list and pushed to the live
 * listener. abort turns every callback into a no-op.
 */
package com.ixvatro.efa.http.addInfo;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AddInfoResponseHandler extends DefaultHandler {

    /**
     * Stack of open element local names; the last entry is the current element and the one before
     * it its parent, which tells apart tags such as n or hr under different parents.
     */
    private final List<String> xPath;
    private boolean active;
    /**
     * Reset at every start tag, so at a closing tag it holds only text after the most recent start
     * of any element; for leaf elements that is their full text.
     */
    private String innerText;
    private Note currentNote;
    private Line currentLine;
    private Note.Link currentNoteLink;
    private Object currentParameterName;
    private LiveUpdateListener liveListener;

    /**
     * Same list instance the request exposes through getNotes, so callers see notes as they are
     * added.
     */
    private ArrayList<Note> results = null;

    public AddInfoResponseHandler(ArrayList<Note> results)
    {
        super();
        active = true;
        liveListener = null;
        this.xPath = new LinkedList<String>();
        this.results = results;
    }

    public void abort()
    {
        // Also read through isActive by the request, which then suppresses its response callback.
        this.active = false;
    }


    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if(this.active)
        {
            super.characters(ch, start, length);
            // SAX may deliver one text node in several chunks, so the pieces are concatenated
            // rather than replaced.
            innerText += new String(ch, start, length);
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endDocument()
     */
    @Override
    public void endDocument() throws SAXException {
        if(this.active)
        {
            super.endDocument();
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {

        if(this.active)
        {
            super.endElement(uri, localName, name);

            String tag = this.xPath.get(this.xPath.size()-1);
            String parent; //just use events occurring in the known context
            if(this.xPath.size()>1)
                parent = this.xPath.get(this.xPath.size()-2);
            else
                parent = null;


            //now element => server time
            if(tag.equals("now"))
            {
                try
                {
                    // Replacing "T" with a space fits an ISO-style date-time to the yyyy-MM-dd
                    // HH:mm:ss pattern.
                    String time = innerText.replace("T", " ");
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date serverTime = df.parse(time);

                    // Local clock minus server clock in milliseconds; a positive value means the
                    // device is ahead. A parse failure stores 0 instead.
                    long timediff = (System.currentTimeMillis() - serverTime.getTime());
                    GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", timediff);
                }
                catch (ParseException e)
                {
                    GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0L);
                    e.printStackTrace();
                }
            }
            else if (localName.equals("no")) {
                //notice tag
                if(!(currentNote.getHeader().length()>0))
                {
                    //if there is no header - it's a falsy notice
                }
                else
                {

                    // Notes without a header are dropped here; the stale currentNote is replaced
                    // when the next note element opens.
                    this.results.add(currentNote);

                    if(this.liveListener!=null)
                    {
                        try
                        {
                            // Listener exceptions are caught so one failing consumer does not stop
                            // the parse; the note is already in the results list by this point.
                            this.liveListener.onContentUpdate(null, currentNote);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        currentNote = null;
                    }

                    currentNote = null;
                }
            }
            else if (localName.equals("li"))
            {
                //line tag
                String lineName = currentLine.getName();
                // For a line without a name, the localized text for key "Mot_" plus the mot type
                // is used if present, for example "Mot_5" for mot type 5.
                if ((lineName==null) || (lineName.length()==0))
                {
                    //probably no line number given in xml
                    //so we figure out a name representing the line type by the mot type
                    if (I18n.has("Mot_"+currentLine.getMotType()))
                    {
                        lineName = I18n.get("Mot_"+currentLine.getMotType());
                        currentLine.setName(lineName);
                    }
                }

                // The line is attached only when its element closes, after all its child values
                // have been read.
                currentNote.addConcernedLine(currentLine);
            }
            else if(tag.equals("he")&&parent.equals("no"))
            {
                //notice header tag
                String tmp = innerText.replaceAll("&lt;", "<");
                // Turns literal "&lt;" and "&gt;" sequences left in the text into angle brackets.
                tmp = tmp.replaceAll("&gt;", ">");
                currentNote.setHeader(tmp);
            }
            else if(tag.equals("tx")&&parent.equals("no"))
            {
                //notice text tag
                String tmp = innerText.replaceAll("&lt;", "<");
                tmp = tmp.replaceAll("&gt;", ">");
                tmp = tmp.replaceAll("<!\\[CDATA\\[", "");
                // Removes CDATA markers that arrive as plain text: "&lt;![CDATA[Hi]]&gt;" becomes
                // "<![CDATA[Hi]]>" and then "Hi".
                tmp = tmp.replaceAll("\\]\\]>", "");
                currentNote.setText(tmp);
            }
            else if(tag.equals("hr")&&parent.equals("no"))
            {
                //notice reference link tag
                currentNote.setReferenceLink(currentNote.getReferenceLink() + this.innerText);
            }
            else if(tag.equals("apc")&&parent.equals("no"))
            {
                //notice appearance tag
                currentNote.setAppearance(this.innerText);
            }
            else if(tag.equals("pri")&&parent.equals("no"))
            {
                //notice priority tag
                currentNote.setPriority(this.innerText);
            }

            else if(tag.equals("sid")&&parent.equals("no"))
            {
                //source id tag
                String key = this.innerText;
                // The source id text is used as a localization key, and the provider is set to the
                // resulting display name.
                String systemName = I18n.get(key);
                currentNote.setProvider(systemName);
            }
            else if(tag.equals("n")&&parent.equals("li"))
            {
                //line number tag

                //keep a name that is already set
                if(currentLine.getName()==null)
                    currentLine.setName(this.innerText);

            }
            else if(tag.equals("nu")&&parent.equals("li"))
            {
                //line number tag
                currentLine.setName(this.innerText);
            }
            else if(tag.equals("co")&&parent.equals("li"))
            {
                //mot type tag
                if((currentLine.getMotType()!=Line.UNDEFINED_MOT)&&(AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT))
                {
                    // With forced type-as-MOT and a value already taken from ty, co must not
                    // replace it.
                    ; //don't overwrite mot if forced to use type
                }
                else
                {
                    // Non-numeric text makes parseInt throw NumberFormatException, which escapes
                    // endElement and ends the parse.
                    int motType = Integer.parseInt(this.innerText);
                    currentLine.setMotType(motType);
                }

            }
            else if(tag.equals("ty")&&parent.equals("li"))
            {
                //line type tag, used as mot type if forced or if no mot type is set yet
                if((AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)||(currentLine.getMotType()==Line.UNDEFINED_MOT))
                {
                    int motType = Integer.parseInt(this.innerText);
                    currentLine.setMotType(motType);

                }

            }
            else if(tag.equals("des")&&parent.equals("li"))
            {
                currentLine.setDirection(this.innerText);
            }
            else if(tag.equals("net")&&parent.equals("li"))
            {
                currentLine.setNet(this.innerText);
            }


            else if(tag.equals("lk")&&parent.equals("lis"))
            {
            	// A link is committed to the note when its lk element closes inside lis, after its
            	// label and URL children have been read.
            	if ( currentNoteLink != null ) {
                    currentNote.getLinks().add(currentNoteLink);
            	}
                //lk = link
          
            }
            else if(tag.equals("n")&&parent.equals("lk"))
            {
                //n = name
            	if ( currentNoteLink != null ) {
            		currentNoteLink.setLabel(this.innerText);
            	}
            }
            else if ( tag.equals("hr")&&parent.equals("lk") )
            {
                //hr = http reference
                if ( currentNoteLink != null ) {
                	currentNoteLink.setUrl(this.innerText);
                }
            }

            // Popping on every closing tag keeps the stack aligned with nesting; skipping it would
            // shift every later parent lookup.
            this.xPath.remove(xPath.size()-1);
        }
    }


    /**
     * @return the liveListener
     */
    public LiveUpdateListener getLiveListener() {
        return liveListener;
    }


    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }


    /**
     * @param liveListener the liveListener to set
     */
    public void setLiveListener(LiveUpdateListener liveListener) {
        this.liveListener = liveListener;
    }


    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        if(this.active)
        {
            super.startElement(uri, localName, name, attributes);

            // Pushed before any other handling, so the stack mirrors the open elements for the
            // matching endElement.
            this.xPath.add(localName);

            if(localName.equals("no"))
            {
                //notice tag
                currentNote = new Note();
                currentNote.setContentType((byte) 0);

            }
            else if(localName.equals("li"))
            {
                //line tag
                currentLine = new Line();
            }
            else if(localName.equals("lk"))
            {
                //link tag
            	if ( currentNote != null ) {
            		// Link is an inner class bound to the open note, so one can only be created
            		// while a note is open.
            		currentNoteLink = currentNote.new Link();
            	}
            }

            // Clears text from earlier elements so the matching endElement reads only what follows
            // this start tag.
            this.innerText = "";

        }
    }
}
