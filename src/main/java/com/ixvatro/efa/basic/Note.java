package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Information text attached to departures and partial trips. Its importance is given by a priority
 * name.
 */
public class Note implements Serializable
{

	public static final byte TYPE_BICYCLE_REGULATION = 3;
	public static final byte TYPE_GENERIC = 0;
	public static final byte TYPE_PHONE_NUMBER_AST = 2;
	public static final byte TYPE_TRACK_USAGE = 4;
	public static final byte TYPE_TRAIN_NAME = 1;

	/**
	 * Not final, so reassigning it changes the default threshold for every reader.
	 */
	public static String MINIMUM_ALERT_PRIORITY = "low";

	public class Link implements Serializable
	{

		private String label;

		private String url;

		public String getLabel()
		{
			return label;
		}

		public String getUrl()
		{
			return url;
		}

		public void setLabel(final String aLabel)
		{
			label = aLabel;
		}

		public void setUrl(final String aUrl)
		{
			url = aUrl;
		}
	}

	/**
	 * Maps priority names case-sensitively to 1 ("veryLow") through 5 ("veryHigh"). Any other name
	 * yields -1. A null name throws NullPointerException.
	 */
	protected static int getPriorityLevel(final String aPriority)
	{
		int level = -1;

		if (aPriority.equals("veryLow"))
			level = 1;
		else if (aPriority.equals("low"))
			level = 2;
		else if (aPriority.equals("normal"))
			level = 3;
		else if (aPriority.equals("high"))
			level = 4;
		else if (aPriority.equals("veryHigh"))
			level = 5;

		return level;
	}

	/**
	 * Determines the most important note in the given list.
	 * @param aNotes
	 */
	public static Note getMostImportantNote(final ArrayList<Note> aNotes)
	{
		// Returns null for a null or empty list. Only a strictly higher level replaces the current
		// note, so among equal priorities the earliest wins. Every note's priority must be
		// non-null here.
		Note highestPriorityNote = null;

		if (aNotes != null)
			for (Note aNote : aNotes)
			{
				if ((highestPriorityNote == null) ||
					(getPriorityLevel(highestPriorityNote.getPriority()) < getPriorityLevel(aNote.getPriority())))
				{
					// set the current note as the one with the highest priority
					highestPriorityNote = aNote;
				}
			}

		return highestPriorityNote;
	}

	/**
	 * Always returns a new list, which is empty when aNotes is null. The input list is left
	 * untouched.
	 */
	public static ArrayList<Note> getNotes(final ArrayList<Note> aNotes, final String aMinimumPriority)
	{
		ArrayList<Note> notes = new ArrayList<Note>();

		if (aNotes != null)
			for (Note aNote : aNotes)
				if (hasMinimumPriority(aNote, aMinimumPriority))
					notes.add(aNote);

		return notes;
	}

	/**
	 * Determines whether the given list contains a note with at least a given priority.
	 * @param aNotes
	 * @param aMinimumPriority
	 */
	public static boolean hasNotes(final ArrayList<Note> aNotes, final String aMinimumPriority)
	{
		boolean hasNote = false;

		if (aNotes != null)
			for (Note aNote : aNotes)
				if (hasMinimumPriority(aNote, aMinimumPriority))
				{
					hasNote = true;
					break;
				}

		return hasNote;
	}

	/**
	 * Determines whether the given note has at least a given priority level.
	 * @param aNote
	 * @param aMinimumPriority
	 */
	public static boolean hasMinimumPriority(final Note aNote, final String aMinimumPriority)
	{
		boolean hasMinimumPriority = false;

		int minimumPriorityLevel = Note.getPriorityLevel(aMinimumPriority);
		// A null or empty note priority counts as "normal" (3). An unrecognised minimum maps to
		// -1, so every note passes. Example: minimum "low" (2) rejects "veryLow" (1) and accepts a
		// note with no priority.
		String notePriority = "normal"; if (aNote.getPriority() != null && aNote.getPriority().length() > 0) notePriority = aNote.getPriority();
		int priorityLevel = Note.getPriorityLevel(notePriority);

		// check whether this note has a high enough priority
		if (priorityLevel >= minimumPriorityLevel)
			hasMinimumPriority = true;

		return hasMinimumPriority;
	}

	private String appearance;
	// whether how and where to render the note (which is instantiated from an XML element) in the UI
	private final ArrayList<Line> concernedLines;
	// the (transport) lines the note concerns
	private byte contentType;
	// the semantics of the note's content
	private String header;
	// a textual representation of the information contained in the note
	private final ArrayList<Link> links;
	// the links the note contains (such as links to websites)
	private String priority;
	
	// either "veryLow" (= 1), "low" (= 2), "normal" (= 3), "high" (= 4), or
	// "veryHigh" (= 5)
	private String provider;

	// who provided the note's information
	private String referenceLink;
	private String text;

	/**
	 * header, referenceLink and text start as "" so that equals can call equals on them. Keep them
	 * non-null.
	 */
	public Note()
	{
		appearance = null;
		concernedLines = new ArrayList<Line>();
		contentType = TYPE_GENERIC;
		header = "";
		links = new ArrayList<Link>();
		priority = "normal";
		provider = null;
		referenceLink = "";
		text = "";
	}
	
	public Note(byte content, String text)
	{
		this();
		this.setContentType(content);
		this.setText(text);
	}

	public void addConcernedLine(final Line aLine)
	{
		concernedLines.add(aLine);
	}

	@Override
	public boolean equals(Object anObject)
	{
		boolean equals = false;

		if (anObject instanceof Note)
		{
			Note otherNote = (Note)anObject;

			// For appearance, priority and provider, both sides must be null or both non-null with
			// equal values. Concerned lines and links are not compared.
			equals = ((getAppearance() != null) || (otherNote.getAppearance() == null)) &&
					((getAppearance() == null) || (otherNote.getAppearance() != null)) &&
					((getAppearance() == null) || (otherNote.getAppearance() == null) || getAppearance().equals(otherNote.getAppearance())) &&
					((getPriority() != null) || (otherNote.getPriority() == null)) &&
					((getPriority() == null) || (otherNote.getPriority() != null)) &&
					((getPriority() == null) || (otherNote.getPriority() == null) || getPriority().equals(otherNote.getPriority())) &&
					((getProvider() != null) || (otherNote.getProvider() == null)) &&
					((getProvider() == null) || (otherNote.getProvider() != null)) &&
					((getProvider() == null) || (otherNote.getProvider() == null) || getProvider().equals(otherNote.getProvider())) &&
					(getContentType() == otherNote.getContentType()) &&
					getHeader().equals(otherNote.getHeader()) &&
					getReferenceLink().equals(otherNote.getReferenceLink()) &&
					getText().equals(otherNote.getText());
		}

		return equals;
	}

	public String getAppearance()
	{
		return appearance;
	}

	public ArrayList<Line> getConcernedLines()
	{
		return concernedLines;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public String getHeader()
	{
		return header;
	}

	public ArrayList<Link> getLinks()
	{
		return links;
	}

	public String getPriority()
	{
		return priority;
	}

	public String getProvider()
	{
		return provider;
	}

	public String getReferenceLink()
	{
		return referenceLink;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * Determines whether the note concerns a given line.
	 * @param aLineName
	 * @param aDirection
	 */
	public boolean isLineConcerned(final String aLineName, final String aDirection)
	{
		boolean isLineConcerned = false;

		// Requires both name and direction to match exactly. Every concerned line must have a
		// non-null name and direction.
		for (Line line : getConcernedLines())
			if (line.getName().equals(aLineName) && line.getDirection().equals(aDirection))
			{
				isLineConcerned = true;
				break;
			}

		return isLineConcerned;
	}

	public void setAppearance(final String aAppearance)
	{
		appearance = aAppearance;
	}

	/**
	 *
	 * @param type One of the TYPE constants
	 */
	public void setContentType(byte type)
	{
		contentType = type;
	}

	public void setHeader(final String aHeader)
	{
		header = aHeader;
	}

	public void setPriority(final String aPriority)
	{
		priority = aPriority;
	}

	public void setProvider(final String aProvider)
	{
		provider = aProvider;
	}

	public void setReferenceLink(final String aLink)
	{
		referenceLink = aLink;
	}

	public void setText(final String aText)
	{
		text = aText;
	}
}
