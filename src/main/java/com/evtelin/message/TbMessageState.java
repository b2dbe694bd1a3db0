/*
 * Integer codes for the message lifecycle; every message constructor starts at MSG_INIT, which is
 * 1.
 */
package com.evtelin.message;

public class TbMessageState {
	public static int MSG_INIT =1;
	public static int MSG_PROCESSING =2;
	public static int MSG_FAILED =3;
	public static int MSG_SUCCESS = 4;
}
