/*
 * Gathers the constants for reading log records: field positions for two kinds of record with
 * their column counts, the delimiters and positions for item properties, and the fixed string
 * values for page types, action types and event codes. The values are compared as exact strings.
 */
package com.torlelio.walmart.dc;

public interface UserLogProperties
{
	
	/**
	 * Positions 0 through 8 of a user-log record's fields.
	 */
	public static final int OPENID_ID = 0;	
	public static final int USER_ID = 1;	
	public static final int SHOPID_ID = 2;	
	public static final int TIMESTAMP_ID = 3;	
	public static final int PAGE_ID = 4;	
	public static final int PAGEID_ID = 5;	
	public static final int ACTION_ID = 6;	
	public static final int OBJECT_ID = 7;	
	public static final int OTHER_ID = 8;	
	
	/**
	 * Equals one more than the highest index (OTHER_ID = 8). A column added after OTHER_ID needs
	 * this count raised as well.
	 */
	public static final int COLUMN_NUM = 9;	
	
	/**
	 * A second index set from 0 to 3, counted by RESPONSE_NUM_COLUMN = 4. Its values overlap the
	 * set above; for example RECOM_TIME and OPENID_ID are both 0, so an index from one set is
	 * meaningless on the other set's arrays.
	 */
	public static final int RECOM_TIME = 0;		
	public static final int RECOM_ID_MD5 = 1;		
	public static final int GROUP_ID = 2;		
	public static final int RESPONSE_VALUE = 3;	
	public static final int RESPONSE_NUM_COLUMN = 4;	
	
	/**
	 * A regular-expression metacharacter. Passing it unquoted to String.split matches the empty
	 * string and splits between every character, so it must be escaped, for example with
	 * Pattern.quote.
	 */
	public static final String LOG_SEGMENT = "|";	
	/**
	 * Unlike "|", "_" and "," are literal in a regex. For example, splitting
	 * "11_22_33_44,55_66_77_88" on ITEM_DELIMITER gives two items. Splitting the first of them on
	 * ITEM_PROPERTY_DELIMITER gives "11" at ITEMID_INDEX and "44" at DEPARTMENT_INDEX.
	 */
	public static final String ITEM_PROPERTY_DELIMITER = "_";	
	public static final int ITEMID_INDEX = 0;	
	public static final int FINELINE_INDEX = 1;	
	public static final int CATEGORY_INDEX = 2;	
	public static final int DEPARTMENT_INDEX = 3;	
	public static final String ITEM_DELIMITER = ",";	
	
	/**
	 * Several page types begin with others, such as "homepage" and "homepage_miaosha", or
	 * "itempage_miaosha" and "itempage_miaosha_soldout". Only an equals comparison tells them
	 * apart; startsWith or contains would not.
	 */
	public static final String PAGE_TYPE_NAVP = "navpage";	
	public static final String PAGE_TYPE_HOMEP = "homepage";	
	public static final String PAGE_TYPE_NAVPP = "navpage_pintuan";	
	public static final String PAGE_TYPE_LISTPP = "listpage_pintuan";	
	public static final String PAGE_TYPE_LISTPC = "listpage_cantuan";	
	public static final String PAGE_TYPE_ITEMPP = "itempage_pintuan";	
	public static final String PAGE_TYPE_ITEMPC = "itempage_cantuan";	
	public static final String PAGE_TYPE_ITEMP = "itempage";	
	public static final String PAGE_TYPE_HOMEPM = "homepage_miaosha";	
	public static final String PAGE_TYPE_ITEMPM = "itempage_miaosha";	
	public static final String PAGE_TYPE_ITEMPMS = "itempage_miaosha_soldout";	
	public static final String PAGE_TYPE_HOMEPJ = "homepage_jisuda";	
	public static final String PAGE_TYPE_HOMEPF = "homepage_fenlei";	
	public static final String PAGE_TYPE_LISTPF = "listpage_fenlei";	
	public static final String PAGE_TYPE_SEARCHP = "searchpage";	
	public static final String PAGE_TYPE_HOMEPC = "homepage_cart";	
	public static final String PAGE_TYPE_HOMEPO = "homepage_order";	
	public static final String PAGE_TYPE_HOMEPR = "homepage_register";	
	
	/**
	 * The same prefix rule holds here. "view" begins "view_pintuan", "view_cate" and others, and
	 * "browse_remind" begins "browse_remind_cancel".
	 */
	public static final String ACTION_TYPE_NAV = "nav";	
	public static final String ACTION_TYPE_CBT = "click_banner_top";	
	public static final String ACTION_TYPE_CBH = "click_banner_huodong";	
	public static final String ACTION_TYPE_VPIN = "view_pintuan";	
	public static final String ACTION_TYPE_VM = "view_miaosha";	
	public static final String ACTION_TYPE_VMQ = "view_miaosha_qiang";	
	public static final String ACTION_TYPE_VA = "view_activity";	
	public static final String ACTION_TYPE_VPRE = "view_preference";	  
	public static final String ACTION_TYPE_OK = "order_kaituan";	 
	public static final String ACTION_TYPE_OCANTUAN = "order_cantuan";	 
	public static final String ACTION_TYPE_BT = "browse_tuan";	  
	public static final String ACTION_TYPE_BP = "browse_pic";	  
	public static final String ACTION_TYPE_CART = "cart";	  
	public static final String ACTION_TYPE_VIEW = "view";	  
	public static final String ACTION_TYPE_BR = "browse_remind";	 
	public static final String ACTION_TYPE_BRC = "browse_remind_cancel";	 
	public static final String ACTION_TYPE_VC = "view_cate";  
	public static final String ACTION_TYPE_VS = "view_subcate";	 
	public static final String ACTION_TYPE_OP = "order_pay";	 
	public static final String ACTION_TYPE_OCANCEL = "order_cancel";	 
	public static final String ACTION_TYPE_ASSESS = "assess";	 
	public static final String ACTION_TYPE_REGISTER = "register";
	public static final String ACTION_TYPE_CLICKR = "click_recommendation";
	public static final String ACTION_TYPE_CARTR = "cart_recommendation";
	public static final String ACTION_TYPE_RIV = "recommendation_in_view";
	public static final String ACTION_TYPE_OSOLDOUT = "order_soldout";	 
	public static final String ACTION_TYPE_OMIAOSHA = "order_miaosha";	 
	public static final String ACTION_TYPE_SEARCH = "search";	 


	
	/**
	 * The codes are the Strings "1" to "16", not ints, so they must be compared with equals. A
	 * prefix test on "1" would also match "10" through "16".
	 */
	public static final String EVENT_1 = "1";
	public static final String EVENT_2 = "2";
	public static final String EVENT_3 = "3";
	public static final String EVENT_4 = "4";
	public static final String EVENT_5 = "5";
	public static final String EVENT_6 = "6";
	public static final String EVENT_7 = "7";
	public static final String EVENT_8 = "8";
	public static final String EVENT_9 = "9";
	public static final String EVENT_10 = "10";
	public static final String EVENT_11 = "11";
	public static final String EVENT_12 = "12";
	public static final String EVENT_13 = "13";
	public static final String EVENT_14 = "14";
	public static final String EVENT_15 = "15";
	public static final String EVENT_16 = "16";

	
}
