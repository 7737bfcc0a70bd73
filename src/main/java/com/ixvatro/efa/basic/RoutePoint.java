/*
 * Mutable x/y pair used as a route vertex, with a distance helper and value-based equality.
 * generateFromTrip flattens a trip into one list, taking each partial trip in turn. For each one
 * it adds the origin's coordinates, then that partial trip's route points, then the destination's
 * coordinates.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used to save points of a route.
 * 
 */
public class RoutePoint implements Serializable, Cloneable
{

  public static List<RoutePoint> generateFromTrip(Trip trip)
  {
    List<RoutePoint> result = new ArrayList<RoutePoint>();

    for (int i = 0; i < trip.getPartialTripCount(); i++)
    {
      PartialTrip pt = trip.getPartialTrip(i);
      Odv odv = pt.getOrigin();

      // The origin and destination points are new objects, but the route points in between are the
      // route's own objects, so changing them changes the route too.
      result.add(new RoutePoint(odv.getCoordX(), odv.getCoordY()));

      for (int j = 0; j < pt.getRoute().getNumRoutePoints(); j++)
      {
        RoutePoint p = pt.getRoute().getPoint(j);
        result.add(p);
      }
      odv = pt.getDestination();
      result.add(new RoutePoint(odv.getCoordX(), odv.getCoordY()));
    }

    return result;
  }

  public double x;

  public double y;

  public RoutePoint(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  @Override
  public RoutePoint clone()
  {
    try
    {
      // A shallow clone is enough because both fields are primitives; copy gives the same result
      // through the constructor.
      RoutePoint clone = (RoutePoint) super.clone();
      return clone;
    }
    catch (CloneNotSupportedException e)
    {
      throw new Error("Couldn't clone Route");
    }
  }

  public RoutePoint copy()
  {
    return new RoutePoint(this.x, this.y);
  }

  /**
   * Calculates the distance between points x, y and this point using pythagoras.
   */
  public double distanceTo(double x, double y)
  {
    double dx = x - this.x;
    double dy = y - this.y;

    return Math.sqrt(dx * dx + dy * dy);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    RoutePoint other = (RoutePoint) obj;
    // Bit comparison makes NaN equal to NaN and 0.0 differ from -0.0, which matches hashCode.
    if (Double.doubleToLongBits(x) != Double.doubleToLongBits(other.x))
    {
      return false;
    }
    if (Double.doubleToLongBits(y) != Double.doubleToLongBits(other.y))
    {
      return false;
    }
    return true;
  }

  public double getX()
  {
    return x;
  }

  public double getY()
  {
    return y;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    long temp;
    temp = Double.doubleToLongBits(x);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(y);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  public void setX(double x)
  {
    this.x = x;
  }

  public void setY(double y)
  {
    this.y = y;
  }

  @Override
  public String toString()
  {
    return "RoutePoint [x=" + x + ", y=" + y + "]";
  }

}
