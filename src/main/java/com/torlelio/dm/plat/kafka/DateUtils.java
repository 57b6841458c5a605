/*
 * Formats the current time as an hourly file name and computes the milliseconds elapsed since
 * local midnight.
 */
package com.torlelio.dm.plat.kafka;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	// 定义当前时间（格式）作为写入指定文件夹中的文件名字
	public static String getFileNameByTime() {

		// 获取当前时间，精确到小时
		long time = System.currentTimeMillis();
		// Ten digits running from year to hour, so every call within the same hour returns the
		// same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
		return sdf.format(new Date(time));
	}

	public static int getTimestampByDay() throws ParseException{
		
		//获取当前时间，精确到毫秒
		long time = System.currentTimeMillis();
		
		// Midnight is found by formatting today's date, appending 00:00:00 and parsing it back,
		// both in the default time zone. At 13:10:28.391 the result is 46,800,000 + 600,000 +
		// 28,391 = 47,428,391, and the day's maximum of 86,399,999 fits in an int.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat simpleDateFormatByDay = new SimpleDateFormat("yyyy-MM-dd");
		String dateOnly = simpleDateFormatByDay.format(time);
		dateOnly += " 00:00:00";
		
		//获取当天0点0分0秒的时间戳（毫秒）
		Date date = simpleDateFormat.parse(dateOnly);
		
		//获取当前时间与当天0点0分0秒时间的间隔，时分秒的时间戳
		return (int) (time - date.getTime());
	}

}
