package com.ixvatro.efa.ui.views.disruption;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one line for the line status list: its notes and community reports, and whether
 * the user marked it as a favourite.
 */
public class LineStatus {
	private final Line line;
	private final ArrayList<Note> notes;
	private final List<Report> reports;
	private final boolean favorite;

	public LineStatus(Line line, ArrayList<Note> notes, List<Report> reports, boolean favorite) {
		this.line = line;
		this.notes = notes;
		this.reports = reports;
		this.favorite = favorite;
	}

	public Line getLine() {
		return line;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public List<Report> getReports() {
		return reports;
	}

	public boolean isFavorite() {
		return favorite;
	}
}
