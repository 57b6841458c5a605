/*
 * Stand-in for the HBase and HDFS cluster: starts the real servers of hbase-server 1.4.14 and
 * hadoop-minicluster 2.7.4 in this one JVM (HDFS on localhost:9000 with three DataNodes and WebHDFS on
 * 50070, HBase standalone with ZooKeeper on 2181), creates the tables that the jobs write to and
 * prints "ready".
 * Run by ../cluster.sh as a source file: java -cp CLASSPATH ClusterLauncher.java DATA_DIR
 */
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.master.HMasterCommandLine;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.util.ToolRunner;

/**
 * Brings up HDFS first, then runs the HBase master on its own thread and retries creating the
 * tables every three seconds until the master answers, rethrowing the error on the 60th failed
 * attempt; main then joins the master thread, so the process lives as long as HBase does.
 */
public class ClusterLauncher {

	public static void main(String[] args) throws Exception {
		String dir = args[0];

		Configuration hdfsConf = new Configuration();
		hdfsConf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, dir + "/hdfs");
		hdfsConf.setBoolean("dfs.permissions.enabled", false);
		MiniDFSCluster dfs = new MiniDFSCluster.Builder(hdfsConf).nameNodePort(9000).nameNodeHttpPort(50070).numDataNodes(3).format(true).build();
		dfs.waitActive();
		System.out.println("HDFS up on " + dfs.getURI());

		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.cluster.distributed", "false");
		conf.set("hbase.rootdir", "file://" + dir + "/hbase");
		conf.set("hbase.tmp.dir", dir + "/hbase-tmp");
		conf.set("hbase.zookeeper.property.dataDir", dir + "/zookeeper");
		conf.set("hbase.zookeeper.quorum", "127.0.0.1");
		conf.set("hbase.zookeeper.property.clientPort", "2181");
		conf.set("hbase.master.hostname", "localhost");
		conf.set("hbase.regionserver.hostname", "localhost");
		conf.set("hbase.master.info.port", "-1");
		conf.set("hbase.regionserver.info.port", "-1");
		Thread master = new Thread(() -> {
			try {
				ToolRunner.run(conf, new HMasterCommandLine(HMaster.class), new String[] { "start" });
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}, "hbase-master");
		master.start();

		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String[][] tables = { { "WALMART_TEST", "userLog" }, { "tb_view_time-" + day, "vt" }, { "tb_cart_time-" + day, "ct" },
				{ "recom_click_result-" + day, "clr" }, { "log_by_kafka_topic-" + day, "log" }, { "recom_response_result-" + day, "r" } };
		for (int attempt = 1;; attempt++) {
			try (Connection connection = ConnectionFactory.createConnection(conf); Admin admin = connection.getAdmin()) {
				admin.listNamespaceDescriptors();
				for (String[] table : tables) {
					HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf(table[0]));
					descriptor.addFamily(new HColumnDescriptor(table[1]));
					if (!admin.tableExists(descriptor.getTableName())) {
						admin.createTable(descriptor);
					}
					System.out.println("table " + table[0] + " (" + table[1] + ")");
				}
				break;
			} catch (Exception e) {
				if (attempt == 60) {
					throw e;
				}
				Thread.sleep(3000);
			}
		}
		System.out.println("ready");
		master.join();
	}
}
