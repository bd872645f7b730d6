/*
 * Carries one row of the store_events table, one row per site and floor, which
 * TGRDatabaseHelper.getStoreEvent fills field by field through the setters. The type code follows
 * the helper's writes: 1 on entering, 2 on staying, 3 on leaving; created and modified are epoch
 * milliseconds.
 */
package io.tangerine.beaconreceiver.android.sdk.db;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class StoreEventData implements Serializable
{

	private static final long	serialVersionUID	= -5717859791171349062L;
	private String				name;
	private long				beaconId;
	private long				siteId;
	private long				floorId;
	private short				type;
	private long				created;
	private long				modified;

	/**
	 * Only type 3, written by updateStoreEventDataForLeave, counts as left; 1, 2 or an unset 0 all
	 * give false.
	 */
	public boolean isLeft()
	{
		if (type == 3)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Prints modified rather than created, as month/day time, so the log line shows when the row
	 * last changed state.
	 */
	@SuppressLint("SimpleDateFormat")
	public String toString()
	{
		DateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss:SSS");
		return "beaconId=" + Long.toString(getBeaconId()) + " siteId=" + Long.toString(getSiteId()) + " floorId="
				+ Long.toString(getFloorId()) + " type=" + Short.toString(getType()) + " modified="
				+ format.format(Long.valueOf(getModified()));
	}

	public long getCreated()
	{
		return created;
	}

	public void setCreated(long created)
	{
		this.created = created;
	}

	public long getModified()
	{
		return modified;
	}

	public void setModified(long modified)
	{
		this.modified = modified;
	}

	public long getFloorId()
	{
		return floorId;
	}

	public void setFloorId(long floorId)
	{
		this.floorId = floorId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getBeaconId()
	{
		return beaconId;
	}

	public void setBeaconId(long beaconId)
	{
		this.beaconId = beaconId;
	}

	public long getSiteId()
	{
		return siteId;
	}

	public void setSiteId(long siteId)
	{
		this.siteId = siteId;
	}

	public short getType()
	{
		return type;
	}

	public void setType(short type)
	{
		this.type = type;
	}
}
