/*
 * Test helpers shared by the server-backed tests. They build Kafka client settings for any group,
 * reset a group to a topic's end, send plain string messages, poll a condition with a deadline,
 * open HBase connections and scan rows by key prefix. log builds a user log JSON whose only
 * varying parts are openId, event and eventRes.
 */
package com.torlelio.walmart.dc;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TopicExistsException;

/**
 * Reaches the servers that stubs/cluster.sh starts: Kafka on localhost:9092, HBase through
 * ZooKeeper on localhost:2181.
 */
public class Servers
{
	/**
	 * A user log of the JSON form that the service reads.
	 */
	public static String log(String openId, String event, String eventRes)
	{
		UserLog userLog = new UserLog();
		userLog.setOpenId(openId);
		userLog.setSessionId("s1");
		userLog.setEvent(event);
		// A fixed ts, so the rowkey times in the tests are known values.
		userLog.setTs(1505058344806L);
		userLog.setStoreId("st1");
		userLog.setEventRes(eventRes);
		return JsonConversion.getUserLogJsonByObject(userLog);
	}

	public static Properties kafka(String group)
	{
		Properties props = new Properties();
		props.put("bootstrap.servers", "localhost:9092");
		props.put("group.id", group);
		// Sets both serializers and deserializers, so one Properties serves producers, consumers
		// and the admin client.
		props.put("key.serializer", KafkaProperties.KEY_SERIALIZER);
		props.put("value.serializer", KafkaProperties.VALUE_SERIALIZER);
		props.put("key.deserializer", KafkaProperties.KEY_DESERIALIZER);
		props.put("value.deserializer", KafkaProperties.VALUE_DESERIALIZER);
		return props;
	}

	/**
	 * The consumers set no auto.offset.reset: the group is given the topic's end as its committed
	 * offset, so that it reads all that is sent from now on, however late it joins.
	 */
	public static void startAtEnd(String group, String topic) throws Exception
	{
		try (Admin admin = Admin.create(kafka(group)))
		{
			// One partition with replication factor 1; the following steps use only partition 0.
			admin.createTopics(List.of(new NewTopic(topic, 1, (short) 1))).all().get();
		}
		catch (Exception e)
		{
			// createTopics reports failures through its future, so an existing topic shows up as
			// the cause; only that case is ignored.
			if (!(e.getCause() instanceof TopicExistsException))
			{
				throw e;
			}
		}
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(kafka(group)))
		{
			TopicPartition partition = new TopicPartition(topic, 0);
			consumer.assign(List.of(partition));
			// seekToEnd is lazy; position() then resolves it to the end offset, and that offset is
			// committed for the group.
			consumer.seekToEnd(List.of(partition));
			Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<TopicPartition, OffsetAndMetadata>();
			offsets.put(partition, new OffsetAndMetadata(consumer.position(partition)));
			consumer.commitSync(offsets);
		}
	}

	public static void send(String topic, String... values)
	{
		try (KafkaProducer<String, String> producer = new KafkaProducer<String, String>(kafka("test")))
		{
			for (String value : values)
			{
				// Sends are asynchronous; closing the producer at the end of the try waits for
				// them, so the records are out when send returns.
				producer.send(new ProducerRecord<String, String>(topic, value));
			}
		}
	}

	/**
	 * Waits up to 60 s for the condition.
	 */
	public static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		// The condition is checked before any sleep, so one already true returns at once; after
		// the deadline the assertion fails with "timed out".
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Polls every 300 ms, about 200 checks within the 60 s.
			Thread.sleep(300);
		}
	}

	public static Connection hbase() throws Exception
	{
		Configuration conf = HBaseConfiguration.create();
		// Only the host is set; the port is HBase's default client port.
		conf.set("hbase.zookeeper.quorum", "localhost");
		return ConnectionFactory.createConnection(conf);
	}

	/**
	 * The rows of the table whose key starts with prefix.
	 */
	public static List<Result> rows(Connection connection, String table, byte[] prefix) throws Exception
	{
		List<Result> rows = new ArrayList<Result>();
		// An empty prefix matches every row; the results are gathered before the table and scanner
		// close.
		try (Table t = connection.getTable(TableName.valueOf(table)); ResultScanner scanner = t.getScanner(new Scan().setRowPrefixFilter(prefix)))
		{
			for (Result result : scanner)
			{
				rows.add(result);
			}
		}
		return rows;
	}
}
