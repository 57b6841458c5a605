/*
 * Collects the constant settings for Kafka and ZooKeeper connections, topic names, consumer group
 * ids and the class names of Kafka's String serializers and deserializers.
 * DataCollectMgrKafkaRedisImpl reads BOOTSTRAP_SERVERS, REDIS_GROUP_ID, REDIS_TOPIC and the
 * deserializers only as fallbacks, when the Spring Environment has no matching key.
 */
package com.torlelio.walmart.dc;

public interface KafkaProperties
{
	public static final String ZK_CONNECT = "node1.example:2181,node2.example:2181,node3.example:2181";
	public static final String HBASE_GROUP_ID = "walmart-hbase-consumer-group";
	public static final String HBASE_REC_RES_GROUP_ID = "walmart-hbase-rec-res-consumer-group";
	public static final String HBASE_TOPIC = "hbase_test";
	public static final String HBASE_REC_RES_TOPIC = "topicRecRes-1";
	public static final String REDIS_GROUP_ID = "walmart-redis-consumer-group";
	public static final String REDIS_TOPIC = "redis_test";

	public static final int KAFKA_SERVER_PORT = 9092;
	/**
	 * Builds a comma-separated list of three host:port entries at compile time, with
	 * KAFKA_SERVER_PORT supplying the port in each entry.
	 */
	public static final String BROKER_LIST = "node1.example:"+ KAFKA_SERVER_PORT +",node2.example:"+ KAFKA_SERVER_PORT +",node3.example:"+ KAFKA_SERVER_PORT;
	
	/**
	 * Names a single broker, unlike the three entries in BROKER_LIST.
	 */
	public static final String BOOTSTRAP_SERVERS = "node1.example:9092";
	public static final String KEY_SERIALIZER =	"org.apache.kafka.common.serialization.StringSerializer";
	public static final String VALUE_SERIALIZER = "org.apache.kafka.common.serialization.StringSerializer";
	public static final String KEY_DESERIALIZER = "org.apache.kafka.common.serialization.StringDeserializer";
	public static final String VALUE_DESERIALIZER = "org.apache.kafka.common.serialization.StringDeserializer";
	
	public static final String KAFKA_CONFIG_FILE = "kafkaConsumer";

}
