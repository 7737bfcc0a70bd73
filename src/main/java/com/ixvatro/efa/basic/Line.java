package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * Line as referenced by notes. Its fields are set individually through setters.
 */
public class Line implements Serializable
{
	/**
	 * Positions of the colon-separated fields in a lineID, as read by getLineIDFields(index). The
	 * branch and the line number share one field.
	 */
	public static final int LINEID_BRANCH_INDEX = 1;       // the position of the BRANCH in lineID
	public static final int LINEID_DIRECTION_INDEX = 3;    // the position of the DIRECTION in lineID
	public static final int LINEID_LINE_EXT_INDEX = 2;     // the position of the LINE_EXT in lineID
	public static final int LINEID_LINEID_INDEX = 1;       // the position of the LINE_ID in lineID
	public static final int LINEID_PROJECT_INDEX = 4;      // the position of the PROJECT in lineID
	public static final int LINEID_SUBNET_INDEX = 0;       // the position of the NET (subnet identifier) in lineID
	/**
	 * Marks a line whose mot was never set. This is distinct from the -1 default used by Departure
	 * and PartialTrip.
	 */
	public static final int UNDEFINED_MOT = Integer.MAX_VALUE;

	private String branch;

	private String direction;

	private String id;

	private String name;     // the commonly used line designator (such as "S2")

	private String net;

	private int motType;

	public Line()
	{
		this.motType = UNDEFINED_MOT;
	}

	public String getBranch()
	{
		return branch;
	}

	public String getDirection()
	{
		return direction;
	}

	public String getId()
	{
		return id;
	}

	public int getMotType()
	{
		return motType;
	}

	public String getName()
	{
		return name;
	}

	public String getNet()
	{
		return net;
	}

	public void setBranch(final String aBranch)
	{
		branch = aBranch;
	}

	public void setDirection(final String aDirection)
	{
		direction = aDirection;
	}

	public void setId(final String aId)
	{
		id = aId;
	}

	/**
	 *
	 * @param aMotType the ID encoding the line's type of transportation used; see the comment of PartialTrip.mot for details
	 */
	public void setMotType(final int aMotType)
	{
		motType = aMotType;
	}

	public void setName(final String aName)
	{
		name = aName;
	}

	public void setNet(final String aNet)
	{
		net = aNet;
	}
}
