package com.ixvatro.efa.social.disruptions.data;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A disruption report of the mobile community: its content (for example CANCELED or
 * HEAVILY_DELAYED), how liable other users rate it, and the lines and stops it refers to.
 */
public class Report implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String REFERENCE_LINE = "Line";
	public static final String REFERENCE_STOP = "Stop";
	/** separates the fields of a reference's data */
	public static final String DATA_SEPARATOR = ";";

	private int id;
	private String content;
	private float liability;
	private boolean creator;
	private final ArrayList<Reference> references = new ArrayList<Reference>();

	public String getContent() {
		return content;
	}

	public int getId() {
		return id;
	}

	public float getLiability() {
		return liability;
	}

	public List<Reference> getReferencesList() {
		return references;
	}

	/**
	 * The lines of the "Line" references, each from data "name;direction".
	 */
	public List<Line> getReferencedLines() {
		ArrayList<Line> lines = new ArrayList<Line>();
		for (Reference ref : references) {
			if (REFERENCE_LINE.equalsIgnoreCase(ref.getType()) && ref.getData() != null) {
				String[] f = ref.getData().split(DATA_SEPARATOR, -1);
				Line line = new Line();
				line.setName(f[0]);
				line.setDirection(f.length > 1 ? f[1] : "");
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * The stops of the "Stop" references, each from data "id;name;x;y"; a stop without valid
	 * coordinates is left out.
	 */
	public ArrayList<Odv> getReferencedStops() {
		ArrayList<Odv> stops = new ArrayList<Odv>();
		for (Reference ref : references) {
			if (REFERENCE_STOP.equalsIgnoreCase(ref.getType()) && ref.getData() != null) {
				String[] f = ref.getData().split(DATA_SEPARATOR, -1);
				if (f.length < 4) {
					continue;
				}
				try {
					Odv odv = new Odv();
					odv.setAsStop(f[1], f[0]);
					odv.setCoordX(Double.parseDouble(f[2]));
					odv.setCoordY(Double.parseDouble(f[3]));
					odv.setMapName(AppConfig.getInstance().Map_Name);
					stops.add(odv);
				} catch (NumberFormatException e) {
					// no usable position
				}
			}
		}
		return stops;
	}

	/**
	 * The text shown for this report: the translation of "Report_" + content.
	 */
	public String getViewDescription() {
		return I18n.get("Report_" + content);
	}

	public boolean isCreator() {
		return creator;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreator(boolean creator) {
		this.creator = creator;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLiability(float liability) {
		this.liability = liability;
	}

	/**
	 * Reports are the same when the service gave them the same id.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof Report) && ((Report) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
