package com.ixvatro.common.util;

import android.graphics.PointF;
import android.location.Location;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

public class MathHelper
{
	/**
	 * Returns the counterclockwise angle in radians from the first vector to the second, as a
	 * plain difference of atan2 values. The result lies in (-2π, 2π) and is not normalised.
	 * Example: (1,0) to (0,1) gives π/2, but (-1,0.1) to (-1,-0.1) gives about -6.08 rather than
	 * 0.2.
	 */
	public static double getAngleBetweenVectors(double dX1, double dY1, double dX2, double dY2)
	{
		double dAngle1;
		double dAngle2;
		
		//Standard angle
		
		dAngle1 = Math.atan2(dY1, dX1);
		dAngle2 = Math.atan2(dY2, dX2);
	
		return dAngle2-dAngle1;
	}
	
	/**
	 * Returns the point of intersection of the line through o1 and o2 with the line
	 * through o3 and o4, or null if the lines are parallel.
	 */
	public static PointF getLineIntersection(PointF o1, PointF o2, PointF o3, PointF o4)
	{
		// 2D cross product of the two direction vectors. It is zero for parallel or coincident
		// lines, and also when either pair holds two equal points.
		float fDenom = (o1.x - o2.x) * (o3.y - o4.y) - (o1.y - o2.y) * (o3.x - o4.x);
		
		if(fDenom == 0)
			return null; // Lines are parallel
		
		// This intersects the infinite lines, so the point may lie outside both segments.
		float fX = ((o3.x - o4.x) * (o1.x * o2.y - o1.y * o2.x) - (o1.x - o2.x) * (o3.x * o4.y - o3.y * o4.x)) / fDenom;
		float fY = ((o3.y - o4.y) * (o1.x * o2.y - o1.y * o2.x) - (o1.y - o2.y) * (o3.x * o4.y - o3.y * o4.x)) / fDenom;
		
		return new PointF(fX, fY);
	}
	
	/**
	 * Returns the absolute rotation required from the looking bearing to align with the
	 * target bearing. Does a check for wrap around 0 degrees. 
	 */
	public static float getRotation(float fLookBearing, float fTargetBearing)
	{
		// With both bearings in [-180, 180], the difference is in [-360, 360], and one correction
		// brings it back into range. Example: look 170, target -170 gives -340, corrected to 20.
		float fRotation = fTargetBearing - fLookBearing;
		
		if (fRotation < -180)
        { 
            fRotation+=360;
        }
        if (fRotation > 180)
        { 
            fRotation-=360;
        }
		
		return fRotation;
	}
	
	/**
	 * Returns the absolute rotation required from the looking bearing to align with the
	 * target bearing. Does a check for wrap around 0 degrees. 
	 */
	public static float getRotation(float fLookBearing, Location current, Location target)
	{
		float fTargetBearing = 0;
		
		//Make sure that the look bearing is in the range -180 - 180
		if (fLookBearing > 180)
        {
			fLookBearing -= 360;
        }
		
		fTargetBearing = current.bearingTo(target);
		
		return getRotation(fLookBearing, fTargetBearing);
	}
	
	/**
	 * Returns the absolute rotation required from the looking bearing to align with the
	 * bearing to the target position. Does a check for wrap around 0 degrees. 
	 */
	public static float getRotation(float fLookBearing, Odv current, Odv target)
	{
		//
		// Generate rotation angle
		//
		
		double dDeltaX = target.getCoordX()-current.getCoordX();
		// Y is taken current minus target, so decreasing Y is bearing 0. acos gives 0 to 180, and
		// the sign of dDeltaX picks the side. Example: dDeltaX 1, dDeltaY 1 gives 45. Equal
		// positions give a NaN bearing.
		double dDeltaY = current.getCoordY()-target.getCoordY();
		double dDistance = Math.sqrt(dDeltaX*dDeltaX + dDeltaY*dDeltaY);
		float fTargetBearing = (float) (Math.acos(dDeltaY / dDistance) / Math.PI * 180);
		
		//Make sure that the required angle is in the right direction
		if(dDeltaX < 0)
		{
			fTargetBearing *= -1;
		}
		
		return getRotation(fLookBearing, fTargetBearing);
	}
	
	/**
	 * Returns true, if the polygon is clockwise winded.
	 * Returns false if not.
	 */
	public static boolean isClockwiseWinding(Route route)
	{
		double dArea = 0;
		boolean bIsClockwiseWinding;
		
		// Sums shoelace terms for all edges, including the closing edge. With fewer than three
		// points the sum is 0, so the result is false.
		int iNumPoints = route.getNumRoutePoints();
		for(int i = 0; i < iNumPoints; i++)
		{
			dArea += route.getPoint(i).getX() * route.getPoint((i+1) % iNumPoints).getY() - route.getPoint((i+1) % iNumPoints).getX() * route.getPoint(i).getY();
		}
		
		dArea /= 2;
		
		if (dArea > 0)
		{
			bIsClockwiseWinding = true;
		}
		else
		{
			bIsClockwiseWinding = false;
		}
		
		return bIsClockwiseWinding;
	}
	
	/**
	 * Returns true, if the polygon is concave. Returns false if it is convex (or no polygon at all)
	 */
	public static boolean isConcavePolygon(Route poly)
	{
		boolean bCrossProductNegative;
		boolean bCrossProductPositive;
		boolean bConcavePolygon = false;
		RoutePoint previousPoint;
		RoutePoint currentPoint;
		RoutePoint nextPoint;
		double u;
		double v;
		double dCrossProduct = 0;
		double dPreviousCrossProduct = 0;
		
		//from i = 1 to N-2
		for(int i = 1; i < poly.getPoints().size()-1; i++)
		{
			
			//Take three successive vertices i-1, i, i+1 from the polygon.
			previousPoint = poly.getPoints().get(i-1);
			currentPoint = poly.getPoints().get(i);
			nextPoint = poly.getPoints().get(i+1);
			
			//Compute the turning angle between the vectors u=(i-1,i) and v=(i,i+1)
			u = currentPoint.x - previousPoint.x;
	        v = currentPoint.y - previousPoint.y;
	        dCrossProduct = getAngleBetweenVectors(u,v, nextPoint.x-currentPoint.x, nextPoint.y-currentPoint.y);
	        if(dCrossProduct > Math.PI)
	        	dCrossProduct -= 2 * Math.PI;
	        else if(dCrossProduct < -Math.PI)
	        	dCrossProduct += 2 * Math.PI;
	        
	        // The previous value starts at 0, so the first vertex never triggers. A straight
	        // vertex (turn 0) likewise disables the check for the next vertex.
	        bCrossProductNegative = (dCrossProduct < 0) && (dPreviousCrossProduct > 0);
	        bCrossProductPositive = (dCrossProduct > 0) && (dPreviousCrossProduct < 0);
			
	        if(bCrossProductNegative || bCrossProductPositive)
	        {
	        	bConcavePolygon = true;
	        	break;
	        }
	        
	        dPreviousCrossProduct = dCrossProduct;
		}

		return bConcavePolygon;
	}
}
