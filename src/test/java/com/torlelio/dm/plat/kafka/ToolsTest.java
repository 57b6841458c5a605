/*
 * Exercises the Kafka tools end to end. Some run in-process as threads or through a direct main
 * call; the HDFS tools run as child JVMs through run, and the tests search the output file that
 * run fills. Each test first moves the shared group to the topic's end, then sends messages tagged
 * with its own id. It then checks HBase rows, Redis lists, the lines of the hour's HDFS file or
 * the group's committed offset. hold keeps that file open to make a tool's write fail.
 */
package com.torlelio.dm.plat.kafka;

import static com.torlelio.walmart.dc.Servers.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torlelio.dm.plat.kafka.db.Task;
import com.torlelio.dm.plat.kafka.db.ThreadTest;
import com.torlelio.walmart.dc.KafkaProperties;
import com.torlelio.walmart.dc.Servers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.kafka.common.TopicPartition;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import redis.clients.jedis.Jedis;

/**
 * The tools, each through its own main or thread, against the servers of stubs/cluster.sh. The
 * Kafka Streams app shares its group with the other consumers and stays in it for a while after it
 * stops, so its test runs last (tests run in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolsTest
{
	/**
	 * The one group the tools here consume with; every test resets it to the topic's end before
	 * sending.
	 */
	private static final String GROUP = "walmart-consumer-group";

	/**
	 * JUnit creates a fresh instance for each test, so each test gets its own tag for row keys,
	 * Redis keys and HDFS lines.
	 */
	private final String id = String.valueOf(System.nanoTime());

	/**
	 * Runs main in a JVM of its own, as a user does, its output in the returned file's place.
	 */
	static Process run(Class<?> main, File output, String... args) throws Exception
	{
		// The child runs on this JVM's java with the same classpath and hosts file, plus the nio
		// opening it needs.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.nio=ALL-UNNAMED", "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
				"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout, and both go to the given file, which the tests read
		// afterwards.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
	}

	static List<String> lines(String file) throws Exception
	{
		FileSystem fs = FileSystem.get(URI.create("hdfs://localhost:9000"), new Configuration());
		Path path = new Path(file);
		// A missing or empty file counts as no lines, so a test's "before" count is 0 for a new
		// hour.
		if (!fs.exists(path) || fs.getFileStatus(path).getLen() == 0)
		{
			return Collections.emptyList();
		}
		try (FSDataInputStream in = fs.open(path))
		{
			// The split drops trailing empty strings, so the final newline adds no extra line.
			return Arrays.asList(new String(in.readAllBytes()).split("\n"));
		}
	}

	@Test
	public void consumer1WritesTheProducersLinesAsRows() throws Exception
	{
		Servers.startAtEnd(GROUP, "hbase_test");
		try (Connection hbase = Servers.hbase())
		{
			// The whole table is counted first (an empty prefix matches every row), so rows left
			// by earlier runs do not upset the check.
			int before = Servers.rows(hbase, "WALMART_TEST", new byte[0]).size();
			KafkaProducer1.main(new String[] { "3" });
			Servers.send("hbase_test", "1|2|3|4|5|6|7");
			KafkaConsumer1 consumer = new KafkaConsumer1("hbase_test");
			consumer.start();
			// join returns only once the consumer's thread finishes on its own.
			consumer.join();

			List<Result> rows = Servers.rows(hbase, "WALMART_TEST", new byte[0]);
			// Three new rows are expected in all; the first row in key order must hold eight
			// userLog columns, including the uid shown.
			assertEquals(before + 3, rows.size());
			assertEquals(8, rows.get(0).getFamilyMap(Bytes.toBytes("userLog")).size());
			assertEquals("1111111111111", Bytes.toString(rows.get(0).getValue(Bytes.toBytes("userLog"), Bytes.toBytes("uid"))));
		}
	}

	@Test
	public void consumerRedisWritesUserLogsByTheServiceRules() throws Exception
	{
		Servers.startAtEnd(GROUP, KafkaProperties.REDIS_TOPIC);
		// Event 10 with an id should land in the NI: list, and event 16 with a upc and type inc in
		// the UC: list, both keyed by this test's id.
		Servers.send(KafkaProperties.REDIS_TOPIC, log(id, "10", "{\"id\":\"id1\"}"), log(id, "16", "{\"upc\":\"upc2\",\"type\":\"inc\"}"));
		KafkaConsumerRedis consumer = new KafkaConsumerRedis(KafkaProperties.REDIS_TOPIC);
		consumer.start();
		consumer.join();
		try (Jedis jedis = new Jedis("localhost", 6379))
		{
			assertEquals(Arrays.asList("id1"), jedis.lrange("NI:" + id, 0, -1));
			assertEquals(Arrays.asList("upc2"), jedis.lrange("UC:" + id, 0, -1));
		}
	}

	@Test
	public void hbaseTestPrintsTheTableName() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures everything main prints; the finally restores System.out even if main throws.
		System.setOut(new PrintStream(printed, true));
		try
		{
			HbaseTest.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Connected the table: KAFKA_TEST"));
	}

	@Test
	public void hbaseUtilsPutThroughTheirTables() throws Exception
	{
		Table table = HBaseUtils.initTable("WALMART_TEST", "localhost:2181");
		HBaseUtils.put("v1", table, Bytes.toBytes("put-" + id), "userLog", "uid");
		assertEquals("v1", Bytes.toString(table.get(new Get(Bytes.toBytes("put-" + id))).value()));
		HBaseUtils.closeTable(table);
		// closeTable also closes the table's connection.
		assertTrue(((HTable) table).getConnection().isClosed());

		table = com.torlelio.walmart.dc.hbase_rec_res.HBaseUtils.initTable("WALMART_TEST");
		com.torlelio.walmart.dc.hbase_rec_res.HBaseUtils.put("v2", table, (short) 7, 1234, "userLog", "uid");
		// The rec_res put's row key is the 2-byte short followed by the 4-byte int.
		assertEquals("v2", Bytes.toString(table.get(new Get(Bytes.add(Bytes.toBytes((short) 7), Bytes.toBytes(1234)))).value()));
		// Both forms share the one connection to localhost:2181
		Table other = com.torlelio.walmart.dc.hbase_rec_res.HBaseUtils.initTable("WALMART_TEST", "localhost:2181");
		assertSame(((HTable) table).getConnection(), ((HTable) other).getConnection());
		table.close();
		other.close();
	}

	@Test
	public void hdfsTestAppendsTheMessagesToTheHoursFile() throws Exception
	{
		// The file is named after the current hour, the same name the tool writes to.
		String file = "/user/demo/kafkaHDFS/output/" + DateUtils.getFileNameByTime();
		File output = File.createTempFile("KafkaHdfsTest", ".log");
		Servers.startAtEnd(GROUP, "hbase_test");
		int before = lines(file).size();
		Servers.send("hbase_test", id + "-1", id + "-2");
		// Each child run must exit with 0 after handling what was sent.
		assertEquals(0, run(KafkaHdfsTest.class, output, "hdfs://localhost:9000").waitFor());
		assertEquals(before + 2, lines(file).size());

		Servers.send("hbase_test", id + "-3");
		assertEquals(0, run(KafkaHdfsTest.class, output, "hdfs://localhost:9000").waitFor());
		// The third line must follow the first two in order, so the second run appended to the
		// file rather than replacing it.
		assertEquals(Arrays.asList(id + "-1", id + "-2", id + "-3"), lines(file).subList(before, before + 3));
	}

	/**
	 * Holds the file open for writing, so that a tool's own append fails and leaves it no stream.
	 */
	static FSDataOutputStream hold(String file) throws Exception
	{
		FileSystem fs = FileSystem.get(URI.create("hdfs://localhost:9000"), new Configuration());
		Path path = new Path(file);
		return fs.exists(path) ? fs.append(path) : fs.create(path);
	}

	static long committed() throws Exception
	{
		try (org.apache.kafka.clients.admin.Admin admin = org.apache.kafka.clients.admin.Admin.create(Servers.kafka(GROUP)))
		{
			// Reads the group's committed offset for partition 0 of hbase_test through the admin
			// client.
			return admin.listConsumerGroupOffsets(GROUP).partitionsToOffsetAndMetadata().get().get(new TopicPartition("hbase_test", 0)).offset();
		}
	}

	@Test
	public void hdfsTestStopsAtAFailedWrite() throws Exception
	{
		File output = File.createTempFile("KafkaHdfsTest", ".log");
		Servers.startAtEnd(GROUP, "hbase_test");
		Servers.send("hbase_test", id + "-1", id + "-2");
		try (FSDataOutputStream held = hold("/user/demo/kafkaHDFS/output/" + DateUtils.getFileNameByTime()))
		{
			// The exit code is not checked here, because the write is meant to fail.
			run(KafkaHdfsTest.class, output, "hdfs://localhost:9000").waitFor();
		}
		String printed = new String(Files.readAllBytes(output.toPath()));
		// The first message is printed before its write fails, and the tool stops before it reads
		// the second.
		assertTrue(printed.contains("Received a message: " + id + "-1"));
		assertFalse(printed.contains("Received a message: " + id + "-2"));
	}

	@Test
	public void streamsTestStopsAtAFailedWriteAndLeavesItsMessageToTheNextRun() throws Exception
	{
		File output = File.createTempFile("KafkaHdfsTest2", ".log");
		Servers.startAtEnd(GROUP, "hbase_test");
		// The offset before the run, so the test can show the failed message was never committed.
		long before = committed();
		try (FSDataOutputStream held = hold("/user/demo/kafkaHDFS/output3/" + DateUtils.getFileNameByTime()))
		{
			Process streams = run(KafkaHdfsTest2.class, output, "hdfs://localhost:9000");
			try
			{
				Servers.send("hbase_test", id + "-1");
				// Waits until the app reports its move to the ERROR state in the output file.
				Servers.await(() -> new String(Files.readAllBytes(output.toPath())).contains("to ERROR"));
			}
			finally
			{
				// The child ends before the held stream closes, because this finally runs before
				// the outer try-with-resources.
				streams.destroy();
				streams.waitFor();
			}
		}
		// An unchanged offset means the message stays for the next run to read.
		assertEquals(before, committed());
	}

	@Test
	public void streamsTestWritesTheMessagesUntilStopped() throws Exception
	{
		String file = "/user/demo/kafkaHDFS/output3/" + DateUtils.getFileNameByTime();
		File output = File.createTempFile("KafkaHdfsTest2", ".log");
		Servers.startAtEnd(GROUP, "hbase_test");
		int before = lines(file).size();
		Process streams = run(KafkaHdfsTest2.class, output, "hdfs://localhost:9000");
		Servers.send("hbase_test", id + "-1", id + "-2");
		// Printing the second message is taken as the sign that both have been handled; destroy
		// then stops the app.
		Servers.await(() -> new String(Files.readAllBytes(output.toPath())).contains("Received a message: " + id + "-2"));
		streams.destroy();
		streams.waitFor();
		// Both lines must appear, in order, right after the earlier count.
		assertEquals(Arrays.asList(id + "-1", id + "-2"), lines(file).subList(before, before + 2));
	}

	static Put put(String row, String value)
	{
		// One cell, f:c, holding value, in the dbtest table's family.
		return new Put(Bytes.toBytes(row)).addColumn(Bytes.toBytes("f"), Bytes.toBytes("c"), Bytes.toBytes(value));
	}

	@Test
	public void threadTestRunsTheBatchesInOrderAndTheLastClosesTheConnection() throws Exception
	{
		Connection connection = Servers.hbase();
		try (Admin admin = connection.getAdmin())
		{
			if (!admin.tableExists(TableName.valueOf("dbtest")))
			{
				// dbtest with family f is created only when missing, so later runs reuse it.
				admin.createTable(new HTableDescriptor(TableName.valueOf("dbtest")).addFamily(new HColumnDescriptor("f")));
			}
		}
		ThreadTest threads = new ThreadTest();
		threads.execute(new Task(Arrays.asList(put(id, "1")), connection));
		// An empty batch sits between the others; the chain must go on past it.
		threads.execute(new Task(Collections.<Put>emptyList(), connection));
		// The extra true marks the last task, which closes the shared connection; the test waits
		// for that close instead of joining threads.
		threads.execute(new Task(Arrays.asList(put(id, "2"), put(id + "-b", "3")), connection, true));
		Servers.await(connection::isClosed);

		try (Connection hbase = Servers.hbase(); Table table = hbase.getTable(TableName.valueOf("dbtest")))
		{
			// Row id holds 2, not 1, so the third batch ran after the first.
			assertEquals("2", Bytes.toString(table.get(new Get(Bytes.toBytes(id))).value()));
			assertEquals("3", Bytes.toString(table.get(new Get(Bytes.toBytes(id + "-b"))).value()));
		}
	}
}
