package com.torlelio.walmart.dc;

import static com.torlelio.walmart.dc.Servers.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelio.walmart.dc.hbase.HBaseUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * The service as main starts it, against the servers of stubs/cluster.sh.
 */
public class DataCollectApplicationTest
{
	private static AnnotationConfigApplicationContext context;

	private static Connection hbase;

	private static String day = new SimpleDateFormat("yyyyMMdd").format(new Date());

	private final String user = "user" + System.nanoTime();

	@BeforeClass
	public static void start() throws Exception
	{
		Servers.startAtEnd(KafkaProperties.REDIS_GROUP_ID, KafkaProperties.REDIS_TOPIC);
		Servers.startAtEnd(KafkaProperties.HBASE_GROUP_ID, KafkaProperties.HBASE_TOPIC);
		Servers.startAtEnd(KafkaProperties.HBASE_REC_RES_GROUP_ID, KafkaProperties.HBASE_REC_RES_TOPIC);
		context = new AnnotationConfigApplicationContext(DataCollectApplication.class);
		hbase = Servers.hbase();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		hbase.close();
		context.close();
		Servers.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("com.torlelio.walmart.dc.")));
	}

	static String value(Result row, String family, String column)
	{
		return Bytes.toString(row.getValue(Bytes.toBytes(family), Bytes.toBytes(column)));
	}

	@Test
	public void userLogsLandInRedisPastABadOne() throws Exception
	{
		Servers.send(KafkaProperties.REDIS_TOPIC, log(user, "10", "{\"upc\":\"upc1\",\"id\":\"id1\"}"), "not json",
				log(user, "11", "{\"id\":\"id2\"}"), log(user, "16", "{\"id\":\"id3\",\"type\":\"inc\"}"),
				log(user, "16", "{\"id\":\"id2\",\"type\":\"del\"}"), log(user, "10", "{\"id\":\"id4\"}"));
		try (Jedis jedis = new Jedis("localhost", 6379))
		{
			Servers.await(() -> jedis.llen("NI:" + user) == 2);
			assertEquals(Arrays.asList("id4", "upc1"), jedis.lrange("NI:" + user, 0, -1));
			assertEquals(Arrays.asList("id3"), jedis.lrange("UC:" + user, 0, -1));
			assertTrue(jedis.ttl("UC:" + user) > 86000);
		}
	}

	@Test
	public void userLogsLandInTheDaysTablesPastOneWithoutOpenId() throws Exception
	{
		String view = log(user, "10", "{\"upc\":\"upc1\"}");
		Servers.send(KafkaProperties.HBASE_TOPIC, log(null, "10", "{\"upc\":\"upc1\"}"), view, log(user, "11", "{\"id\":\"id2\",\"type\":\"inc\"}"),
				log(user, "5", "{\"id\":\"id3\",\"rid\":\"r3\"}"));
		byte[] prefix = Arrays.copyOf(HBaseUtils.getRowkey(view), 10);
		Servers.await(() -> Servers.rows(hbase, "log_by_kafka_topic-" + day, prefix).size() == 3);
		assertTrue(Servers.rows(hbase, "log_by_kafka_topic-" + day, prefix).stream().anyMatch(row -> view.equals(value(row, "log", "json"))));
		assertEquals("upc1", value(Servers.rows(hbase, "tb_view_time-" + day, prefix).get(0), "vt", "id"));
		assertEquals("inc", value(Servers.rows(hbase, "tb_cart_time-" + day, prefix).get(0), "ct", "action"));
		assertEquals("r3", value(Servers.rows(hbase, "recom_click_result-" + day, prefix).get(0), "clr", "rec_ID"));
	}

	@Test
	public void responsesOfFourFieldsLandInTheDaysTable() throws Exception
	{
		String md5 = "md5" + System.nanoTime();
		Servers.send(KafkaProperties.HBASE_REC_RES_TOPIC, "1505058344806|" + md5 + "|g1", "1505058344806|" + md5 + "|g1|{\"items\":[]}");
		byte[] prefix = Arrays.copyOf(com.torlelio.walmart.dc.hbase_rec_res.HBaseUtils.getRowkey("1505058344806|" + md5 + "|g1|"), 10);
		Servers.await(() -> !Servers.rows(hbase, "recom_response_result-" + day, prefix).isEmpty());
		List<Result> rows = Servers.rows(hbase, "recom_response_result-" + day, prefix);
		assertEquals(1, rows.size());
		assertEquals("{\"items\":[]}", value(rows.get(0), "r", "response"));
	}
}
