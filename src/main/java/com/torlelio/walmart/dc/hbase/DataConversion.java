/*
 * Maps a JSON user-log message to its HBase target and extracts item data from item strings. The
 * event field picks the column family and table name: events 5/6/7 go to the recommendation table,
 * 11 and 16 to the cart table, and 10 to the view table. getColumnFamily and getTableName parse
 * the message separately but must stay in step, since the consumer writes a Put built for one
 * family into the table chosen by the other. The item helpers split "id_price" style strings
 * joined by commas.
 */
package com.torlelio.walmart.dc.hbase;

import com.torlelio.walmart.dc.JsonConversion;
import com.torlelio.walmart.dc.UserLog;
import com.torlelio.walmart.dc.UserLogProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DataConversion {

	/**
	 * The table names are read once, at class initialisation, from the shared properties; the
	 * HbaseProperties constants are the fallbacks.
	 */
	public static String table11 = HBaseUtils.LOADER.getProperty("hbase.table.tb11", HbaseProperties.TB_11);

	public static String table21 = HBaseUtils.LOADER.getProperty("hbase.table.tb21", HbaseProperties.TB_21);

	public static String table51 = HBaseUtils.LOADER.getProperty("hbase.table.tb51", HbaseProperties.TB_51);

	public static String table62 = HBaseUtils.LOADER.getProperty("hbase.table.tb62", HbaseProperties.TB_62);

	public static String getColumnFamily(String message) {
		UserLog userLog = JsonConversion.getUserLogObjectByJson(message);
		if (userLog == null) {
			return null;
		}

		String eventType = userLog.getEvent();
		// A message whose event is null makes this String switch throw NullPointerException.
		// Unknown events return null.
		switch (eventType) {
		case UserLogProperties.EVENT_5:
		case UserLogProperties.EVENT_6:
		case UserLogProperties.EVENT_7:
			return HbaseProperties.CF_62;
		case UserLogProperties.EVENT_16:
			return HbaseProperties.CF_21;
		case UserLogProperties.EVENT_11:
			return HbaseProperties.CF_21;
		case UserLogProperties.EVENT_10:
			return HbaseProperties.CF_11;
		default:
			return null;
		}
	}

	public static String getTableName(String message) {
		UserLog userLog = JsonConversion.getUserLogObjectByJson(message);
		if (userLog == null) {
			return null;
		}

		String eventType = userLog.getEvent();
		// Unknown events yield an empty string rather than null, so the consumer's equals checks
		// on the result fail without throwing, and the record goes only to the log table.
		switch (eventType) {
		case UserLogProperties.EVENT_5:
		case UserLogProperties.EVENT_6:
		case UserLogProperties.EVENT_7:
			return table62;
		case UserLogProperties.EVENT_16:// 从购物车加购与点击加购写入同一张表
		case UserLogProperties.EVENT_11:
			return table21;
		case UserLogProperties.EVENT_10:
			return table11;
		default:
			return "";
		}
	}

	public static String[] getColumnArray(String columnFamily) {
		// A null columnFamily throws NullPointerException here. The returned array fixes the
		// column order that generatePut's values must follow.
		switch (columnFamily) {
		case HbaseProperties.CF_11:
			return HbaseProperties.TB_11_COLUMNS;
		case HbaseProperties.CF_21:
			return HbaseProperties.TB_21_COLUMNS;
		case HbaseProperties.CF_51:
			return HbaseProperties.TB_51_COLUMNS;
		case HbaseProperties.CF_62:
			return HbaseProperties.TB_62_COLUMNS;
		default:
			return null;
		}
	}

	/**
	 * 拆分商品属性
	 * 
	 * @param item
	 * @param delimiter
	 * @return
	 */
	public static String[] splitItemProperty(String item, String delimiter) {
		// delimiter is a regular expression, so characters such as "|" or "." must be escaped.
		return item.split(delimiter);
	}

	/**
	 * 获取商品属性，索引越界时返回原字符串
	 * 
	 * @param item
	 * @param index
	 * @return
	 */
	public static String getItemProperty(String item, int index) {
		// Example: "123_4.5" with index 1 gives "4.5", and with index 5 gives the whole "123_4.5".
		// A negative index throws ArrayIndexOutOfBoundsException.
		String[] itemPropertyArray = item.split("_");

		if (index > itemPropertyArray.length - 1) {
			return item;
		} else {
			return itemPropertyArray[index];
		}

	}

	/**
	 * 获取购物车商品属性<br>
	 * 
	 * @param items
	 *            多个商品
	 * @param itemIndex
	 *            商品的索引
	 * @param propertyIndex
	 *            属性的索引
	 * @return
	 */
	public static String getItemPropertyFromCart(String items, int itemIndex, int propertyIndex) {
		String[] itemArray = items.split(",");
		// Example: items "a_1,b_2", itemIndex 1, propertyIndex 0 gives "b". Indexes out of range
		// throw ArrayIndexOutOfBoundsException.
		String[] itemPropertyArray = itemArray[itemIndex].split("_");
		return itemPropertyArray[propertyIndex];
	}

	/**
	 * 获取购物车商品属性<br>
	 * 获取items中最后一个商品的属性<br>
	 * 
	 * @param items
	 *            多个商品
	 * @param propertyIndex
	 *            属性的索引
	 * @return
	 */
	public static String getItemPropertyFromCart(String items, int propertyIndex) {
		String[] itemArray = items.split(",");
		// Example: "a_1,b_2" with propertyIndex 1 gives "2", taken from the last element.
		String[] itemPropertyArray = itemArray[itemArray.length - 1].split("_");
		return itemPropertyArray[propertyIndex];
	}

	/**
	 * 获取商品ID的列表
	 * 
	 * @param items
	 *            格式: itemid_price,itemid_price,itemid_price...
	 * @return 格式: itemid,itemid,itemid...
	 */
	public static String getItemIds(String items) {
		if (items == null) {
			return null;
		}

		// A string with no "_" is treated as already being a list of ids and is returned
		// unchanged.
		if (!items.contains("_")) {
			return items;
		}

		String[] itemArray = items.split(",");
		List<String> itemsList = new ArrayList<String>();
		StringBuilder itemIds = new StringBuilder();

		for (String item : itemArray) {
			// Once any "_" is present, every comma-separated element must contain one; otherwise
			// indexOf gives -1 and substring throws. Example: "a_1,b_2" gives "a,b".
			itemsList.add(item.substring(0, item.indexOf("_")));
		}

		for (int i = 0; i < itemsList.size(); i++) {
			if (i == itemsList.size() - 1) {
				itemIds.append(itemsList.get(i));
			} else {
				itemIds.append(itemsList.get(i)).append(",");
			}

		}

		return itemIds.toString();
	}

	/**
	 * 获取商品ID的集合，结果写入传入的itemsSet
	 * 
	 * @param items
	 *            格式: itemid_price,itemid_price,itemid_price...
	 * @return 商品ID的集合，items为空或不含"_"时返回null
	 */
	public static Set<String> getItemIdList(String items, Set<String> itemsSet) {
		// The caller's set is emptied even when null is returned, so it never keeps ids from an
		// earlier call.
		itemsSet.clear();

		if (items == null || !items.contains("_")) {
			return null;
		}

		String[] itemArray = items.split(",");
		for (String item : itemArray) {
			// Elements without "_" are skipped here, and repeated ids collapse in the set, so
			// "a_1,x,a_2" yields {a}.
			if (item.contains("_")) {
				int end = item.indexOf("_");
				itemsSet.add(item.substring(0, end));
			}
		}

		return itemsSet;

	}

}
