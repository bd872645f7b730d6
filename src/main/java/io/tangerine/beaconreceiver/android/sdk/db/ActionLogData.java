/*
 * Holds one row of the action_logs table as read back by TGRDatabaseHelper.getActionLog, with
 * created kept as epoch milliseconds and turned into text only on demand by getCreatedDate or
 * toString.
 */
package io.tangerine.beaconreceiver.android.sdk.db;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActionLogData implements Serializable
{
	private static final long	serialVersionUID	= 2550472589670423464L;
	public long					actionId;
	public short				actionType;
	public short				distance;
	public long					beaconId;
	private long				created;

	public ActionLogData(long actionId, short actionType, short distance, long beaconId, long created)
	{
		this.actionId = actionId;
		this.actionType = actionType;
		this.distance = distance;
		this.beaconId = beaconId;
		setCreated(created);
	}

	/**
	 * Formats created with the caller's SimpleDateFormat pattern in the default time zone and
	 * locale; an invalid pattern makes the SimpleDateFormat constructor throw
	 * IllegalArgumentException.
	 */
	public String getCreatedDate(String dateFormat)
	{
		Date curDate = new Date(getCreated());
		Format formatter = new SimpleDateFormat(dateFormat);
		String subscriptionDate = formatter.format(curDate).toString();
		return subscriptionDate;
	}

	public long getCreated()
	{
		return created;
	}

	public void setCreated(long created)
	{
		this.created = created;
	}

	public String toString()
	{
		// Month and day only, with milliseconds after the seconds, so entries from different years
		// print alike.
		DateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss:SSS");
		return "beaconId=" + Long.toString(beaconId) + " actionId=" + Long.toString(actionId) + " created="
				+ format.format(Long.valueOf(created));
	}
}
