/*
 * Runs as a job that writes one batch of HBase Puts to the table "dbtest" through a
 * BufferedMutator taken from a Connection passed in by the caller. The constructor copies the
 * caller's list, so later changes to that list do not change the batch. run() mutates, then
 * flushes, and always closes its own mutator. It closes the connection only when the task was
 * built with isLast true, so any task run after that on the same connection has no open connection
 * to use.
 */
package com.torlelio.dm.plat.kafka.db;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;

public class Task implements Runnable
{
	/**
	 * Holds the task's own copy of the puts; addAll copies the element references, not the Put
	 * objects.
	 */
	private List<Put> list = new LinkedList<Put>();
	private Connection con;
	private boolean isLast;
	
	public Task(List<Put> put, Connection con){
		// Defaults isLast to false, so this task leaves the shared connection open.
		this(put, con, false);
	}
	
	public Task(List<Put> put, Connection con, boolean isLast){
		list.addAll(put);
		this.con = con;
		this.isLast = isLast;
	}
	
	@Override
	public void run()
	{
		BufferedMutator mutator = null;
		try
		{
			// The mutator is opened before the empty check, so even an empty batch opens one, and
			// the finally block still closes it, along with the connection when isLast is true.
			mutator = con.getBufferedMutator(TableName.valueOf("dbtest"));
			if (list.isEmpty()){
				System.out.println("list is empty");
				// Returning here still runs the finally block but skips the end-time print below.
				return;
			}
			mutator.mutate(list);
			mutator.flush();//新手千万不能忘记这个做操作
		}
		catch (Exception e)
		{
			// Failures are printed and swallowed, so the submitter never learns that the batch was
			// lost.
			System.out.println("mutator error.");
			e.printStackTrace();
		} finally {
			if(mutator != null)
			{
				try
				{
					//关闭mutator
					mutator.close();
				} catch (Exception e){
					System.out.println("mutator close error.");
				}
			}
			//关闭连接
			if(isLast){
				// Runs even when mutate or flush failed.
				try
				{
					con.close();
					System.out.println("collection close");
				} catch (IOException e) {
					System.out.println("collection close error.");
				}
			}
		}
		// Printed after a successful write or a caught failure, but not after an empty batch.
		System.out.println("=======db end time " + System.currentTimeMillis());
		
	}
}
