package com.torlelio.dm.plat.common;

import org.apache.hadoop.conf.Configuration;

public class HdfsFileSystem
{
	/**
	 * The Hadoop configuration of the classpath (core-default.xml, core-site.xml) that HBase and
	 * HDFS clients start from.
	 */
	public static Configuration createConf()
	{
		return new Configuration();
	}
}
