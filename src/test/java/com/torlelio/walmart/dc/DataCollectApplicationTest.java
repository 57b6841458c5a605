/*
 * Starts the service's Spring context once for the class, with all three consumer groups moved to
 * their topics' end, and opens one HBase connection shared by the tests. Each test sends logs or
 * responses through Kafka and then polls Redis or the day's HBase tables until the expected writes
 * appear. After the class, the context is closed and the test waits for the consumer threads to
 * end.
 */
package com.torlelio.walmart.dc;

import static com.torlelio.walmart.dc.Servers.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelio.walmart.dc.hbase.HBaseUtils;
import com.torlelio.walmart.dc.redis.RedisProperties;
import com.torlelio.walmart.dc.redis.WalmartRedisConsumer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisSentinelPool;

/**
 * The service as main starts it, against the servers of stubs/cluster.sh.
 */
public class DataCollectApplicationTest
{
	private static AnnotationConfigApplicationContext context;

	private static Connection hbase;

	/**
	 * Day tables are suffixed with this date, fixed when the class loads, e.g. 20170910.
	 */
	private static String day = new SimpleDateFormat("yyyyMMdd").format(new Date());

	/**
	 * Unique per test instance, so Redis keys and HBase row prefixes never meet data from earlier
	 * runs.
	 */
	private final String user = "user" + System.nanoTime();

	@BeforeClass
	public static void start() throws Exception
	{
		// The groups are reset before the context starts its consumers, so they skip logs left by
		// earlier runs.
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
		// Waits until no thread named with the package prefix remains, i.e. the consumers stopped
		// once the context closed.
		Servers.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("com.torlelio.walmart.dc.")));
	}

	static String value(Result row, String family, String column)
	{
		return Bytes.toString(row.getValue(Bytes.toBytes(family), Bytes.toBytes(column)));
	}

	@Test
	public void userLogsLandInRedisPastABadOne() throws Exception
	{
		// The bad line sits between good ones; the later logs landing shows the consumer carried
		// on past it.
		Servers.send(KafkaProperties.REDIS_TOPIC, log(user, "10", "{\"upc\":\"upc1\",\"id\":\"id1\"}"), "not json",
				log(user, "11", "{\"id\":\"id2\"}"), log(user, "16", "{\"id\":\"id3\",\"type\":\"inc\"}"),
				log(user, "16", "{\"id\":\"id2\",\"type\":\"del\"}"), log(user, "10", "{\"id\":\"id4\"}"));
		try (Jedis jedis = new Jedis("localhost", 6379))
		{
			// NI reaches two entries only after the last log, id4, lands, so this waits for the
			// whole sequence.
			Servers.await(() -> jedis.llen("NI:" + user) == 2);
			// id4 comes first, so newer entries go to the head; for the first log, upc1 is stored
			// rather than id1.
			assertEquals(Arrays.asList("id4", "upc1"), jedis.lrange("NI:" + user, 0, -1));
			// id2, added by the event 11 log, is expected to be removed by the del log, which
			// leaves only id3.
			assertEquals(Arrays.asList("id3"), jedis.lrange("UC:" + user, 0, -1));
			// The UC list must carry an expiry with more than 86000 seconds left.
			assertTrue(jedis.ttl("UC:" + user) > 86000);
		}
	}

	/**
	 * Redis is paused while the consumer writes a full batch, and the consumer is stopped then, with
	 * the poll's last logs still in hand.
	 */
	@Test
	public void logsHeldWhenTheRedisConsumerStopsStillLand() throws Exception
	{
		String topic = KafkaProperties.REDIS_TOPIC + "_stop";
		Servers.startAtEnd("stop-test", topic);
		Properties props = Servers.kafka("stop-test");
		// Sends all logs in one batch, which the consumer then polls 500 at a time
		props.put("linger.ms", "60000");
		props.put("batch.size", "1000000");
		// The 60000 ms timeout lets pooled calls outlast the 20 s write pause.
		JedisSentinelPool pool = new JedisSentinelPool("mymaster", new HashSet<String>(Arrays.asList("localhost:26379")), new GenericObjectPoolConfig(), 60000);
		// Uses a topic and group of its own, so the service's running consumer does not take these
		// logs.
		WalmartRedisConsumer consumer = new WalmartRedisConsumer(topic, Servers.kafka("stop-test"), pool, 0);
		consumer.start();
		try (Jedis jedis = new Jedis("localhost", 6379); KafkaProducer<String, String> producer = new KafkaProducer<String, String>(props))
		{
			Servers.send(topic, log(user, "11", "{\"id\":\"first\"}"));
			Servers.await(() -> jedis.llen("UC:" + user) == 1);
			// Pauses writes on Redis for 20000 ms, so the consumer's next pipeline blocks.
			new ProcessBuilder("redis-cli", "client", "pause", "20000", "write").start().waitFor();
			for (int i = 0; i < RedisProperties.Pipe_RECORD_LIMIT + 5; i++)
			{
				producer.send(new ProducerRecord<String, String>(topic, log(user, "11", "{\"id\":\"id" + i + "\"}")));
			}
			producer.flush();
			// flags=b in CLIENT LIST marks a blocked client; the consumer is stuck in its batch
			// write when it is told to stop.
			Servers.await(() -> jedis.clientList().contains("flags=b"));
			consumer.signalStop();
			// Unpausing lets the blocked write finish; join then waits for the thread to exit.
			new ProcessBuilder("redis-cli", "client", "unpause").start().waitFor();
			consumer.join();
			// The first log plus Pipe_RECORD_LIMIT + 5 more: every log polled before the stop must
			// land, including those past the full batch.
			assertEquals(RedisProperties.Pipe_RECORD_LIMIT + 6, (long) jedis.llen("UC:" + user));
		}
		pool.close();
	}

	@Test
	public void userLogsLandInTheDaysTablesPastOneWithoutOpenId() throws Exception
	{
		String view = log(user, "10", "{\"upc\":\"upc1\"}");
		Servers.send(KafkaProperties.HBASE_TOPIC, log(null, "10", "{\"upc\":\"upc1\"}"), view, log(user, "11", "{\"id\":\"id2\",\"type\":\"inc\"}"),
				log(user, "5", "{\"id\":\"id3\",\"rid\":\"r3\"}"));
		// The rowkey's first 10 bytes are the user hash and the openId's last two characters, so
		// this prefix selects only this user's rows.
		byte[] prefix = Arrays.copyOf(HBaseUtils.getRowkey(view), 10);
		// Three rows are expected, one for each log with this user; the log without an openId
		// cannot carry this prefix.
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
		// Only the second record has four fields; the three-field one is expected to leave no row.
		Servers.send(KafkaProperties.HBASE_REC_RES_TOPIC, "1505058344806|" + md5 + "|g1", "1505058344806|" + md5 + "|g1|{\"items\":[]}");
		// The trailing pipe gives getRowkey four fields, which it needs, to build the same prefix
		// as the stored row.
		byte[] prefix = Arrays.copyOf(com.torlelio.walmart.dc.hbase_rec_res.HBaseUtils.getRowkey("1505058344806|" + md5 + "|g1|"), 10);
		Servers.await(() -> !Servers.rows(hbase, "recom_response_result-" + day, prefix).isEmpty());
		List<Result> rows = Servers.rows(hbase, "recom_response_result-" + day, prefix);
		// Exactly one row shows that the three-field record was dropped.
		assertEquals(1, rows.size());
		assertEquals("{\"items\":[]}", value(rows.get(0), "r", "response"));
	}
}
