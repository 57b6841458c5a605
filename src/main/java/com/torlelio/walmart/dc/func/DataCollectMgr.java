/*
 * Declares a single init step for starting a data-collection service.
 */
package com.torlelio.walmart.dc.func;

public interface DataCollectMgr {
	void init() throws Exception;
}
