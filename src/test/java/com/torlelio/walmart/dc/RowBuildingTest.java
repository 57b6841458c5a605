/*
 * Checks, without servers, how logs and responses become rowkeys and Puts: JSON parsing, the
 * rowkey layout, the table and family per event, the columns each family gets with defaults for
 * missing values, and how item ids are parsed. Inputs come from Servers.log, which fixes ts at
 * 1505058344806, so times of day are known numbers. Bad or short input is expected to yield null
 * rather than an exception.
 */
package com.torlelio.walmart.dc;

import static com.torlelio.walmart.dc.Servers.log;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torlelio.dm.plat.kafka.DateUtils;
import com.torlelio.walmart.dc.hbase.DataConversion;
import com.torlelio.walmart.dc.hbase.HBaseUtils;
import com.torlelio.walmart.dc.hbase.HbaseProperties;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/**
 * The rules that turn a user log or a recommendation response into HBase rows, without a server.
 */
public class RowBuildingTest
{
	static String value(Put put, String family, String column)
	{
		// Returns the first cell under family:column of a Put, as text; a Put without that cell
		// throws instead.
		return Bytes.toString(put.get(Bytes.toBytes(family), Bytes.toBytes(column)).get(0).getValue());
	}

	@Test
	public void jsonConversionReadsLogsAndGivesNullOnBadJson()
	{
		UserLog userLog = JsonConversion.getUserLogObjectByJson(log("user01", "10", "{\"upc\":\"u1\",\"type\":\"inc\"}"));
		assertEquals("user01", userLog.getOpenId());
		assertEquals(1505058344806L, userLog.getTs());
		EventRes eventRes = JsonConversion.getEventResObjectByJson(userLog.getEventRes());
		assertEquals("u1", eventRes.getUpc());
		assertEquals("inc", eventRes.getType());
		// Cut-off JSON yields null rather than an exception, from both parsers.
		assertNull(JsonConversion.getUserLogObjectByJson("{openId"));
		assertNull(JsonConversion.getEventResObjectByJson("not json"));
	}

	@Test
	public void rowkeyIsUserHashLastTwoCharactersTimeOfDayAndSalt()
	{
		byte[] rowkey = HBaseUtils.getRowkey(log("foobar", "10", "{}"));
		// 16 bytes: an 8-byte hash, 2 characters and a 4-byte time of day, plus 2 more bytes the
		// test does not check.
		assertEquals(16, rowkey.length);
		// FNV-1a 64 of "foobar"
		assertEquals(0x85944171f73967e8L, Bytes.toLong(rowkey, 0));
		// "ar" are the last two characters of the openId foobar.
		assertEquals("ar", Bytes.toString(rowkey, 8, 2));
		// 2017-09-10 23:45:44.806 in UTC+8
		assertEquals(85544806, Bytes.toInt(rowkey, 10));

		// A one-character openId, a null openId or bad JSON yields no rowkey.
		assertNull(HBaseUtils.getRowkey(log("a", "10", "{}")));
		assertNull(HBaseUtils.getRowkey(log(null, "10", "{}")));
		assertNull(HBaseUtils.getRowkey("not json"));
	}

	@Test
	public void timestampsByDay() throws Exception
	{
		// Both versions are expected to give 58344806 for this ts, its last eight digits, unlike
		// the 85544806 in the rowkey.
		assertEquals(58344806, HBaseUtils.getTimestampByDay("1505058344806"));
		assertEquals(58344806, com.torlelio.walmart.dc.hbase_rec_res.HBaseUtils.getTimestampByDay("1505058344806"));
		// Compared after dividing by 1000, with a delta of 1, so a second boundary between the two
		// calls does not fail the test.
		assertEquals(LocalTime.now().toSecondOfDay(), DateUtils.getTimestampByDay() / 1000, 1);
		// The HDFS file name is the current hour in the form yyyyMMddHH.
		assertEquals(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHH")), DateUtils.getFileNameByTime());
	}

	@Test
	public void tableAndFamilyFollowTheEvent()
	{
		String[][] expected = { { "5", "recom_click_result", "clr" }, { "10", "tb_view_time", "vt" }, { "11", "tb_cart_time", "ct" },
				{ "16", "tb_cart_time", "ct" }, { "3", "", null } };
		for (String[] row : expected)
		{
			String message = log("user01", row[0], "{}");
			assertEquals(row[1], DataConversion.getTableName(message));
			assertEquals(row[2], DataConversion.getColumnFamily(message));
		}
		// Bad JSON gives a null table name, unlike event 3's empty name.
		assertNull(DataConversion.getTableName("not json"));
		assertNull(DataConversion.getColumnArray("unknown"));
	}

	@Test
	public void generatePutFillsEachFamilysColumns() throws Exception
	{
		String message = log("user01", "11", "{\"id\":\"id7\",\"upc\":\"upc7\",\"rid\":\"r7\",\"type\":\"inc\"}");
		byte[] rowkey = HBaseUtils.getRowkey(message);

		Put view = HBaseUtils.generatePut(message, rowkey, HbaseProperties.CF_11);
		assertEquals("upc7", value(view, "vt", "id"));
		assertEquals("st1", value(view, "vt", "store_id"));

		Put cart = HBaseUtils.generatePut(message, rowkey, HbaseProperties.CF_21);
		// The cart family gets eight columns for this event 11 log.
		assertEquals(8, cart.size());
		assertEquals("11", value(cart, "ct", "event"));
		assertEquals("inc", value(cart, "ct", "action"));
		assertEquals("r7", value(cart, "ct", "rec_ID"));
		// ts is stored as its decimal text.
		assertEquals("1505058344806", value(cart, "ct", "ts"));

		Put click = HBaseUtils.generatePut(message, rowkey, HbaseProperties.CF_62);
		assertEquals("r7", value(click, "clr", "rec_ID"));
		assertEquals("upc7", value(click, "clr", "id"));

		Put log = HBaseUtils.generatePut(message, rowkey, HbaseProperties.CF_51);
		assertEquals(message, value(log, "log", "json"));
		// The log family stores the whole message under json and uses the given rowkey as the row.
		assertArrayEquals(rowkey, log.getRow());

		assertNull(HBaseUtils.generatePut(message, rowkey, "unknown"));
	}

	@Test
	public void generatePutFillsMissingValues() throws Exception
	{
		UserLog userLog = new UserLog();
		userLog.setOpenId("user01");
		userLog.setEvent("16");
		userLog.setEventRes("{\"id\":\"id7\"}");
		String message = JsonConversion.getUserLogJsonByObject(userLog);

		Put cart = HBaseUtils.generatePut(message, Bytes.toBytes("row"), HbaseProperties.CF_21);
		assertEquals("id7", value(cart, "ct", "id"));
		// A missing rid is filled with NA, a missing type or storeId with the empty string.
		assertEquals("NA", value(cart, "ct", "rec_ID"));
		assertEquals("", value(cart, "ct", "action"));
		assertEquals("", value(cart, "ct", "store_id"));

		// A null eventRes yields no view Put, and bad JSON yields no log Put.
		assertNull(HBaseUtils.generatePut(log("user01", "10", null), Bytes.toBytes("row"), HbaseProperties.CF_11));
		assertNull(HBaseUtils.generatePut("not json", Bytes.toBytes("row"), HbaseProperties.CF_51));
	}

	@Test
	public void recommendationResponsesNeedFourFields() throws Exception
	{
		String record = "1505058344806|0123456789abcdef|g1|{\"items\":[]}";
		byte[] rowkey = com.torlelio.walmart.dc.hbase_rec_res.HBaseUtils.getRowkey(record);
		// The response rowkey hashes the second field, here the 16-character id.
		assertEquals(HashAlgorithm.FNV1A_64_HASH.hash("0123456789abcdef"), Bytes.toLong(rowkey, 0));
		// ef are that field's last two characters, and 58344806 is the time of day taken from the
		// first field.
		assertEquals("ef", Bytes.toString(rowkey, 8, 2));
		assertEquals(58344806, Bytes.toInt(rowkey, 10));

		List<String> fields = new ArrayList<String>();
		Put put = com.torlelio.walmart.dc.hbase_rec_res.HBaseUtils.generatePut(record, fields, rowkey, "r");
		assertEquals("g1", value(put, "r", "recom_groupID"));
		assertEquals("{\"items\":[]}", value(put, "r", "response"));

		// Three fields yield neither a rowkey nor a Put.
		assertNull(com.torlelio.walmart.dc.hbase_rec_res.HBaseUtils.getRowkey("1505058344806|0123456789abcdef|g1"));
		assertNull(com.torlelio.walmart.dc.hbase_rec_res.HBaseUtils.generatePut("1505058344806|0123456789abcdef|g1", fields, rowkey, "r"));
	}

	@Test
	public void lineSplitsIntoItsColumnsWithEmptyFieldsKept() throws Exception
	{
		String[] columns = { "a", "b", "c" };
		List<String> fields = new ArrayList<String>();
		// The split keeps the empty middle field as ""; 3 is the number of columns expected.
		Put put = com.torlelio.walmart.dc.hbase_rec_res.HBaseUtils.generatePut("1||3", fields, Bytes.toBytes("row"), "f", columns, 3);
		assertEquals("", value(put, "f", "b"));
		assertEquals("3", value(put, "f", "c"));
		// In the dm.plat.kafka version, two fields against three columns yield null.
		assertNull(com.torlelio.dm.plat.kafka.HBaseUtils.generatePut("1|2", fields, Bytes.toBytes("row"), "f", columns, 3));

		List<Put> puts = new ArrayList<Put>();
		// addPuts appends one Put holding the message m under f:a.
		com.torlelio.dm.plat.kafka.HBaseUtils.addPuts(puts, "m", Bytes.toBytes("row"), "f", "a");
		assertEquals("m", value(puts.get(0), "f", "a"));
	}

	@Test
	public void itemIdsComeBeforeTheUnderscore()
	{
		// Each comma-separated item is cut at its first underscore; items without one are kept as
		// they are.
		assertEquals("11,55", DataConversion.getItemIds("11_22_33_44,55_66"));
		assertEquals("11,55", DataConversion.getItemIds("11,55"));
		// Items without an underscore, such as 77, are left out of the set.
		assertEquals(new HashSet<String>(Arrays.asList("11", "55")), DataConversion.getItemIdList("11_2,55_6,77", new HashSet<String>()));
		// When no item has an underscore, the result is null rather than an empty set.
		assertNull(DataConversion.getItemIdList("11,55", new HashSet<String>()));
		assertEquals(new HashSet<String>(Arrays.asList("11")), com.torlelio.walmart.dc.hbase_rec_res.DataConversion.getItemIdList("11_2", new HashSet<String>()));
		assertEquals("22", DataConversion.getItemProperty("11_22", UserLogProperties.FINELINE_INDEX));
		// For 11_22, FINELINE_INDEX gives the part after the underscore and CATEGORY_INDEX the
		// whole text.
		assertEquals("11_22", DataConversion.getItemProperty("11_22", UserLogProperties.CATEGORY_INDEX));
		// Without an item index the last cart item, 55_66, is read.
		assertEquals("66", DataConversion.getItemPropertyFromCart("11_22,55_66", UserLogProperties.FINELINE_INDEX));
		// With index 1 the second item, 55_66, is read, and ITEMID_INDEX gives its 55.
		assertEquals("55", DataConversion.getItemPropertyFromCart("11_22,55_66", 1, UserLogProperties.ITEMID_INDEX));
	}
}
