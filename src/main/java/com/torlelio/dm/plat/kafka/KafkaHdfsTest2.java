/*
 * Same setup as KafkaHdfsTest, but under output3 and with the Kafka Streams consumer,
 * KafkaConsumer3, whose thread blocks until JVM shutdown.
 */
package com.torlelio.dm.plat.kafka;

public class KafkaHdfsTest2 {
	public static void main(String[] args) {
		
		//同步锁
		String lock = "lock";
		
		// HDFS地址，可由第一个参数指定
		String hdfs = args.length > 0 ? args[0] : "hdfs://192.168.0.61:9000";
		// 文件写入地址
		String filePath = "/user/demo/kafkaHDFS/output3/";

		String fileName = DateUtils.getFileNameByTime();
		filePath += fileName;
		
		// 初始化HDFS文件系统
		HDFSUtils.initFS(hdfs);
		// 初始化数据流对象
		HDFSUtils.setFSDataOutputStream(filePath, HDFSUtils.getFs(), lock);
		// 利用kafka stream写入HDFS中
		KafkaConsumer3 kc3 = new KafkaConsumer3("hbase_test");
		// setFSDataOutputStream must run before start, since handleMessage fetches the stream for
		// every record.
		kc3.start();

	}
}
