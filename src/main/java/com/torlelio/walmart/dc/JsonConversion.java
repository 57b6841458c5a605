/*
 * Converts JSON text into UserLog or EventRes objects and turns a UserLog back into JSON, using
 * fastjson. Both parse methods return null instead of throwing when parsing fails.
 */
package com.torlelio.walmart.dc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public class JsonConversion
{

	public static UserLog getUserLogObjectByJson(String json)
	{
		try
		{
			return JSON.parseObject(json, new TypeReference<UserLog>(){});
		}
		catch (Exception e)
		{
			// Any parse failure becomes null, so callers must check for null before using the
			// result.
			return null;
		}
	}

	public static String getUserLogJsonByObject(UserLog userLog)
	{
		return JSON.toJSONString(userLog);
	}

	public static EventRes getEventResObjectByJson(String json)
	{
		try
		{
			return JSON.parseObject(json, new TypeReference<EventRes>(){});
		}
		catch (Exception e)
		{
			return null;
		}
	}

}
