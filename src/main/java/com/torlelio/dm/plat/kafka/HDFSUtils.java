/*
 * Opens one HDFS file system for a URI with the classpath Hadoop configuration and keeps it,
 * together with a single output stream, in static fields that every caller shares. An IOException
 * is printed and not rethrown, so a getter can still return null, or the stream from an earlier
 * call.
 */
package com.torlelio.dm.plat.kafka;

import com.torlelio.dm.plat.common.HdfsFileSystem;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Holds the HDFS file system and the one output stream that the consumers write their lines to.
 */
public class HDFSUtils {

	private static FileSystem fs;

	private static FSDataOutputStream hdfsOutStream;

	// 初始化HDFS文件系统
	public static void initFS(String uri) {
		try {
			fs = FileSystem.get(URI.create(uri), HdfsFileSystem.createConf());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static FileSystem getFs() {
		return fs;
	}

	// 文件已存在时追加写入，否则新建
	public static void setFSDataOutputStream(String filePath, FileSystem fs, String lock) {
		// The monitor is the String the caller passes, so only callers that pass the same object
		// exclude each other while the stream is replaced.
		synchronized (lock) {
			try {
				Path path = new Path(filePath);
				hdfsOutStream = fs.exists(path) ? fs.append(path) : fs.create(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static FSDataOutputStream getHdfsOutStream() {
		return hdfsOutStream;
	}

}
