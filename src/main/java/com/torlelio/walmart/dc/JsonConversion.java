package com.torlelio.walmart.dc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public class JsonConversion
{

	/**
	 * Returns null instead of throwing when the JSON cannot be parsed, so callers must check for
	 * null.
	 */
	public static UserLog getUserLogObjectByJson(String json)
	{
		UserLog userLog = null;
		try
		{
			userLog = JSON.parseObject(json, new TypeReference<UserLog>(){});
		}
		catch (Exception e)
		{
			return null;
		}
		
		return userLog;
	}

	public static String getUserLogJsonByObject(UserLog userLog)
	{
		String json = JSON.toJSONString(userLog);
		return json;
	}

	/**
	 * Same null-on-failure rule as getUserLogObjectByJson.
	 */
	public static EventRes getEventResObjectByJson(String json)
	{
		EventRes eventRes = null;
		try
		{
			eventRes = JSON.parseObject(json, new TypeReference<EventRes>(){});
		}
		catch (Exception e)
		{
			return null;
		}
		
		return eventRes;
	}

}
