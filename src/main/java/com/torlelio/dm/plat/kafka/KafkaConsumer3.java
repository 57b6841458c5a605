/*
 * A Kafka Streams version of the HDFS writer. It builds a one-step topology that passes every
 * value from the topic to handleMessage, which appends it as a line to the HDFS stream shared
 * through HDFSUtils. run starts the streams client and then blocks on a latch that only the
 * shutdown hook releases, so the thread keeps running until the JVM begins shutting down. The HDFS
 * stream must be set before start, as KafkaHdfsTest2 does.
 */
package com.torlelio.dm.plat.kafka;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.kstream.KStream;

public class KafkaConsumer3 extends Thread {

	private final String topic;
	// 同步锁
	public static String lock = "lock";

	public KafkaConsumer3(String topic) {
		this.topic = topic;
	}

	private static Properties createStreamConfig() {
		// application.id is required by Kafka Streams and also serves as the consumer group id.
		Properties props = new Properties();
		// 设置kafka的stream应用ID
		props.put("application.id", "walmart-consumer-group");
		// 设置提交间隔
		props.put("commit.interval.ms", "1000");
		// String serdes as defaults let builder.stream(topic) yield String keys and values without
		// per-stream serde settings.
		props.put("default.key.serde", Serdes.String().getClass());
		props.put("default.value.serde", Serdes.String().getClass());
		// 设置kafka的broker地址和端口号
		props.put("bootstrap.servers", "cluster-node1.example:9092");
		// 设置消费组
		props.put("group.id", "walmart-consumer-group");
		return props;
	}

	@Override
	public void run() {

		long startTime = System.currentTimeMillis();
		// 构建topolog拓扑图
		final StreamsBuilder builder = new StreamsBuilder();
		// 构建连接，连接topic节点
		KStream<String, String> source = builder.stream(topic);
		// 遍历每个元素，并处理 key value 数据
		source.foreach((key, value) -> {
			handleMessage(key, value);
		});

		final Topology topology = builder.build();

		// 构建kafka stream client 端
		final KafkaStreams streams = new KafkaStreams(topology,
				createStreamConfig());
		// 线程开启、等待、关闭操作时同步
		final CountDownLatch latch = new CountDownLatch(1);

		Runtime.getRuntime()
				.addShutdownHook(new Thread("streams-shutdown-hook") {
					@Override
					public void run() {
						// The hook closes the client first, then releases the latch, then prints
						// the time elapsed since run began.
						streams.close();
						latch.countDown();
						long finishTime = System.currentTimeMillis();
						System.out.println("Running time: "
								+ String.valueOf(finishTime - startTime)
								+ " ms");
					}
				});

		try {
			streams.start();
			latch.await();
		} catch (Throwable e) {
			// Any failure in start or await ends the JVM with status 1.
			System.exit(1);
		}
		System.exit(0);
		long finishTime = System.currentTimeMillis();
		System.out.println("Running time: "
				+ String.valueOf(finishTime - startTime) + " ms");
	}

	/**
	 * A write error is thrown on and stops the stream, so the value's offset is not committed.
	 */
	private void writeFile(FSDataOutputStream hdfsOutStream, String message)
			throws IOException {
		hdfsOutStream.write(message.getBytes());
		hdfsOutStream.write("\n".getBytes());
	}

	private void handleMessage(String key, String value) {
		try {
			System.out.println("Received a message: " + value);
			writeFile(HDFSUtils.getHdfsOutStream(), value);
		} catch (IOException e) {
			// A foreach lambda cannot throw checked exceptions, so the IOException is wrapped and
			// propagates into the stream thread.
			throw new UncheckedIOException(e);
		}
	}

}
