/*
 * Starts a KafkaConsumer2 that writes topic hbase_test into an HDFS file named after the current
 * hour. The file system and output stream must be set up before the consumer thread starts,
 * because its writes fetch the stream from HDFSUtils.
 */
package com.torlelio.dm.plat.kafka;

public class KafkaHdfsTest {
	public static void main(String[] args) {
		
		//同步锁
		String lock = "lock";
		
		// HDFS地址，可由第一个参数指定
		String hdfs = args.length > 0 ? args[0] : "hdfs://192.168.0.61:9000";
		// 文件写入地址
		String filePath = "/user/demo/kafkaHDFS/output/";

		String fileName = DateUtils.getFileNameByTime();
		// The name is ten digits running from year to hour, so runs started within one hour target
		// the same path.
		filePath += fileName;
		
		// 初始化HDFS文件系统
		HDFSUtils.initFS(hdfs);
		// 初始化数据流对象
		HDFSUtils.setFSDataOutputStream(filePath, HDFSUtils.getFs(), lock);
		// 利用kafka消费者写入HDFS中
		KafkaConsumer2 kc2 = new KafkaConsumer2("hbase_test");
		kc2.start();

	}
}
