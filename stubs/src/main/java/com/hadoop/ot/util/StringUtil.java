/*
 * Stand-in for the outside library's com.hadoop.ot.util.StringUtil, which no registry serves:
 * only the fastSplit forms that the project calls, written from their callers.
 */
package com.hadoop.ot.util;

import java.util.List;

public class StringUtil
{
	/**
	 * Appends to list each field of str between separators, starting at index from; empty fields
	 * are kept, so "a||b" gives "a", "" and "b".
	 */
	public static void fastSplit(String str, String separator, int from, List<String> list)
	{
		int end;
		while ((end = str.indexOf(separator, from)) >= 0)
		{
			list.add(str.substring(from, end));
			from = end + separator.length();
		}
		list.add(str.substring(from));
	}

	public static void fastSplit(String str, char separator, int from, List<String> list)
	{
		fastSplit(str, String.valueOf(separator), from, list);
	}
}
