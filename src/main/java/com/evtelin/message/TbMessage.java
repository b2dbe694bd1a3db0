/*
 * Contract shared by all upload messages: identity, lifecycle state, timing, and the cached
 * payload text that a sender posts.
 */
package com.evtelin.message;

public interface TbMessage {
	long getMessageId();
	boolean sendMessage();
	void setDeley(long time);
	long getProcessTime();
	String getContent();
	void setSendTime(long time);
	int getState();
	void setState(int state);
	
	String getMetaData();
	void setMetaData(String metaData);
}
