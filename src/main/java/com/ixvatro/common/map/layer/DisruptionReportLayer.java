/*
 * Shows stops affected by disruption reports as points with a delay icon and a tooltip text.
 * Whenever the viewport's center or zoom changes, and when movement ends, it clears all points and
 * rebuilds them from the report list held in GlobalDataManager under "Reports".
 */
package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

public class DisruptionReportLayer extends PointLayer {

	public DisruptionReportLayer(Context context, MapConfiguration config, int tooltipStyle) {
		super(context, config, tooltipStyle, false);
	}

	@Override
	public void setMoving(boolean isMoving) {
		// The old state is read before the parent updates it, so reports reload only on the change
		// from moving to still.
		boolean wasMoving = isMoving();
		super.setMoving(isMoving);
		if (wasMoving && !isMoving) {
			updateReports();
		}
	}

	@SuppressWarnings("unchecked")
	protected void updateReports() {
		this.removeAll();
		ArrayList<Report> reports = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("Reports");
		if (reports != null) {
			for (Report report : reports) {
				if (report.getReferencedLines().size() > 0) {
					Line line = report.getReferencedLines().get(0);
					ArrayList<Odv> stops = report.getReferencedStops();
					for (Odv odv : stops) {

						odv.setIcon(ImageHelper.getBitmap(getContext(), "delay_on_map"));
						// The text comes from the first referenced line only: line name,
						// direction, a colon, then the report's view description. Reports with no
						// lines add no points.
						String desc = line.getName() + " " + line.getDirection() + ": ";
						desc += report.getViewDescription();
						odv.setDescription(desc);
						this.addPoint(odv);
					}
				}
			}
		}
		setNeedsRepaint();
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		boolean viewportChanged = false;
		// Compared against the stored zoom and center before the parent update runs.
		if ((this.getZoomlevel() != zoomlevel) || ((this.getCenter().getCoordX() != center.getCoordX() || this.getCenter().getCoordY() != center.getCoordY())))
			viewportChanged = true;

		super.updateViewport(center, zoomlevel);

		if (viewportChanged) {
			updateReports();
		}
	}
}
