/*
 * Helpers for comma-separated item lists whose entries are underscore-separated fields, the first
 * field being the item ID. Also supplies the table name and column names used when building puts.
 * Each method splits its input afresh and keeps no state.
 */
package com.torlelio.walmart.dc.hbase_rec_res;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * @describe put data to hbase, 进行数据的转化。
 *
 */

public class DataConversion {

	/**
	 * Read once at class load from the shared loader, falling back to HbaseProperties.TB_64.
	 */
	public static String table64 = com.torlelio.walmart.dc.hbase.HBaseUtils.LOADER.getProperty("hbase.table.tb64", HbaseProperties.TB_64);
	
	public static String[] getColumnArray(String columnFamily){

		// The same four-name array is returned for any family.
		return HbaseProperties.TB_64_COLUMNS;
		
	}
	
	//得到一个item所有的属性数组
	public static String[] splitItemProperty(String item, String delimiter){
		// The delimiter is a regular expression, so characters such as | or . must be escaped.
		return item.split(delimiter);
	}
	
	//得到一个item对应的属性,这里是通过index来获取的,如果index超出范围,则返回整个item
	public static String getItemProperty(String item,int index){
		String itemPropertyArray[] = item.split("_");
	
		// Only an index past the end falls back to the whole item; a negative index throws.
		if (index > itemPropertyArray.length-1) {
			return item;
		}
	
		return itemPropertyArray[index];
	}
	
	//得到所有item中某一个item对应的属性
	public static String getItemPropertyFromCart(String items, int itemIndex, int propertyIndex){
		String itemArray[] = items.split(",");
		
		String itemPropertyArray[] = itemArray[itemIndex].split("_");
		
		return itemPropertyArray[propertyIndex];
		
	}
	
	//得到所有item中最后一个的item中的属性
	public static String getItemPropertyFromCart(String items, int propertyIndex){
		
		String itemArray[] = items.split(",");

		String itemPropertyArray[] = itemArray[itemArray.length-1].split("_");
		
		return itemPropertyArray[propertyIndex];
		
	}
	
	//得到item中的所有itemID,以逗号分隔
	public static String getItemIds(String items){
		
		if (items == null) {
			return null;
		}
		
		if (!items.contains("_")) {
			return items;
		}
		
		String itemArray[] = items.split(",");
		
		List<String> itemsList = new ArrayList<String>();
		
		StringBuilder itemIds = new StringBuilder();

		
		for(String item : itemArray){
			// Once any entry contains an underscore, every entry must: "a_1,b_2" becomes "a,b",
			// but "a_1,b" throws in substring.
			itemsList.add(item.substring(0, item.indexOf("_")));
		}
		
		for(int i = 0; i < itemsList.size(); i++){
			if(i == itemsList.size() -1){
				itemIds.append(itemsList.get(i));
			}
			else {
				itemIds.append(itemsList.get(i)).append(",");
			}
		}
		
		return itemIds.toString();
	}
	
	//得到一个item中的item set
	public static Set<String> getItemIdList(String items,Set<String> itemsSet)
	{
		itemsSet.clear();
		//如果items为空或不含属性, 返回null
		if(items == null || !items.contains("_"))
			return null;
		
		String itemArray[] = items.split(",");

		for(String item : itemArray)
		{
			itemsSet.add(item.substring(0,item.indexOf("_")));
		}
		
		return itemsSet;
		
	}
}
