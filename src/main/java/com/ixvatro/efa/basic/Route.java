/*
 * Holds an ordered polyline of RoutePoint objects and answers geometric questions about it.
 * parseRoute fills a route from space separated "x,y" text, reading every n-th pair and passing
 * each point through addPoint. addPoint drops a point equal to the last one and adds the turn
 * between the last three points to a running deltaAngle. getDistanceTo projects a query point onto
 * each segment, while getEstimatedDistanceTo checks only the vertices. getPoints and setPoints
 * share the list itself, so translate and outside callers change the same RoutePoint objects.
 */
package com.ixvatro.efa.basic;

import android.graphics.PointF;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MathHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Representing a route between two stations.
 * 
 */
public class Route implements Serializable
{

  /**
   * Sum of the angles between consecutive segments, as given by MathHelper.getAngleBetweenVectors;
   * only addPoint updates it.
   */
  private double deltaAngle;

  private List<RoutePoint> points;

  private final int color = 4473924;

  private final String mapName = AppConfig.getInstance().Map_Name;
  
  public Route()
  {
    this.points = new ArrayList<>();
    this.deltaAngle = 0;
  }

  public static void parseRoute(Route route, String innerText, int skipNthPoint)
  {
    long startTime = System.currentTimeMillis();
    // Convert the space separated "x,y" pairs into route points
    String latlons[] = innerText.trim().split(" ");

    int numGeoPoints = latlons.length;
    Pattern splitter = Pattern.compile(",");

    // A step of 0 would never advance the loop, so it is treated as 1; with a step of 3, pairs 0,
    // 3, 6 and so on are read.
    if (skipNthPoint == 0)
    {
      skipNthPoint = 1;
    }
    for (int k = 0; k < numGeoPoints; k += skipNthPoint)
    {
      if (k >= numGeoPoints)
      {
        return;
      }

      String latlon = latlons[k];
      String coords[] = splitter.split(latlon);
      // Tokens without exactly one comma, such as the empty ones left by doubled spaces, are
      // skipped without a warning.
      if (coords.length == 2)
      {
        try
        {
          float lat = Float.parseFloat(coords[0]);
          float lon = Float.parseFloat(coords[1]);
          route.addPoint(lat, lon);
        }
        catch (Exception e)
        {
          MDVLogger.w("Route", "Route path's coordinate pair not wellformed: " + latlon);
        }
      }
    }

    MDVLogger.v("Route", "Route with " + route.getNumRoutePoints() + " coordinates parsed in " + (System.currentTimeMillis() - startTime) + "ms. skippedNthPoint: " + skipNthPoint);
  }

  public void addPoint(float x, float y)
  {
    this.addPoint(new RoutePoint(x, y));
  }

  public void addPoint(RoutePoint point)
  {
    if (points.size() > 0)
    {
      RoutePoint lastAdded = points.get(points.size() - 1);
      // A point equal to the previous one is dropped before any angle is computed.
      if (lastAdded.x != point.x || lastAdded.y != point.y)
      {
        points.add(point);

        if (points.size() > 2)
        {
          RoutePoint p1 = points.get(points.size() - 3);
          RoutePoint p2 = points.get(points.size() - 2);
          RoutePoint p3 = points.get(points.size() - 1);

          double vector1X = p2.x - p1.x;
          double vector1Y = p2.y - p1.y;

          double vector2X = p3.x - p2.x;
          double vector2Y = p3.y - p2.y;

          double deltaAngle = MathHelper.getAngleBetweenVectors(vector1X, vector1Y, vector2X, vector2Y);

          this.deltaAngle += deltaAngle;
        }
      }
    }
    else
    {
      points.add(point);
    }
  }

  /**
   * Appends without the duplicate check and without updating deltaAngle.
   */
  public void addPoints(ArrayList<RoutePoint> points)
  {
    this.points.addAll(points);
  }

  /**
   * Rebuilds through addPoint with fresh points, so consecutive duplicates are removed and
   * deltaAngle is recomputed rather than carried over.
   */
  public Route copy()
  {
    Route r = new Route();
    for (RoutePoint rp : points)
    {
      r.addPoint(rp.copy());
    }
    return r;
  }

  public double estimateLength()
  {
    double length = 0;
    for (int i = 0; i < points.size() - 1; i++)
    {
      RoutePoint p1 = points.get(i);
      RoutePoint p2 = points.get(i + 1);
      length += Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }
    return length;
  }

  /**
   * Returning the route's distance to an arbitrary point in the map.
   * 
   * @return shortest distance to any segment of the route
   */
  public double getDistanceTo(double x, double y)
  {
    // Stays Double.MAX_VALUE for routes with fewer than two points.
    double dist = Double.MAX_VALUE;
    for (int i = 0; i < getNumRoutePoints() - 1; i++)
    {
      RoutePoint p1 = points.get(i);
      RoutePoint p2 = points.get(i + 1);

      PointF v = new PointF((float) (x - p1.x), (float) (y - p1.y));
      PointF v12 = new PointF((float) (p2.x - p1.x), (float) (p2.y - p1.y));

      double segmentLength = p1.distanceTo(p2.x, p2.y);
      
      if(segmentLength == 0)
      {
        continue;
      }
      
      v12.x /= segmentLength;
      v12.y /= segmentLength;

      // t is the projection length along the segment, measured from p1. Example: p1 (0,0), p2
      // (4,0) and query (2,3) give t 2, closest point (2,0) and d 3; query (-1,0) gives t -1, so
      // its distance to p1, which is 1, is used.
      float t = v.x * v12.x + v.y * v12.y;

      double d;
      if (t < 0)
      {
        d = p1.distanceTo(x, y);
      }
      else if (t > segmentLength)
      {
        d = p2.distanceTo(x, y);
      }
      else
      {
        v12.x *= t;
        v12.y *= t;

        RoutePoint closest = new RoutePoint(p1.x + v12.x, p1.y + v12.y);
        d = closest.distanceTo(x, y);
      }

      if (d < dist)
      {
        dist = d;
      }
    }
    return dist;
  }

  public double getEstimatedDistanceTo(double x, double y)
  {
    double dist = Double.MAX_VALUE;

    // Vertex-only approximation: a query point near the middle of a long segment gets a larger
    // value than getDistanceTo would return.
    for (RoutePoint rp : points)
    {
      double dx = Math.abs(rp.getX() - x);
      double dy = Math.abs(rp.getY() - y);

      double d = Math.sqrt(dx * dx + dy * dy);

      if (d < dist)
      {
        dist = d;
      }
    }

    return dist;
  }

  public int getNumRoutePoints()
  {
    return points.size();
  }

  public RoutePoint getPoint(int index)
  {
    return points.get(index);
  }

  public List<RoutePoint> getPoints()
  {
    return points;
  }

  public void setPoints(List<RoutePoint> points)
  {
    this.points = points;
  }

  public void translate(double deltaX, double deltaY)
  {
    // Moves the shared point objects in place, so any list holding them, such as one built by
    // generateFromTrip, sees the shift.
    for (RoutePoint rp : this.getPoints())
    {
      rp.x += deltaX;
      rp.y += deltaY;
    }
  }

}
