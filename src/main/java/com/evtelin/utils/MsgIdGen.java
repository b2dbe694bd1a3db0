/*
 * Hands out message ids from a counter whose first value is 1 and which wraps: after 1000000, the
 * next call returns 0.
 */
package com.evtelin.utils;

public class MsgIdGen {
	private static long id = 0;
	
	public static long getId(){
		id++;
		if(id > 1000000)
			id = 0;
		return id;
	}
}
