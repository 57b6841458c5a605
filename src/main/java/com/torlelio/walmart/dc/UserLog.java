/*
 * A plain bean with a getter and setter pair for each field of one user log; Servers.log fills it
 * and JsonConversion turns it into JSON and back.
 */
package com.torlelio.walmart.dc;

/**
 * One user log, filled by fastjson by property name like EventRes; eventRes holds the EventRes
 * JSON as text.
 */
public class UserLog {
	private String openId;
	private String sessionId;
	private String event;
	/**
	 * Epoch milliseconds in the tests, e.g. 1505058344806; being a primitive, it is 0 when never
	 * set.
	 */
	private long ts;
	private String storeId;
	private String eventRes;

	public String getOpenId()
	{
		return openId;
	}

	public void setOpenId(String openId)
	{
		this.openId = openId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getEvent()
	{
		return event;
	}

	public void setEvent(String event)
	{
		this.event = event;
	}

	public long getTs()
	{
		return ts;
	}

	public void setTs(long ts)
	{
		this.ts = ts;
	}

	public String getStoreId()
	{
		return storeId;
	}

	public void setStoreId(String storeId)
	{
		this.storeId = storeId;
	}

	public String getEventRes()
	{
		return eventRes;
	}

	public void setEventRes(String eventRes)
	{
		this.eventRes = eventRes;
	}
}
