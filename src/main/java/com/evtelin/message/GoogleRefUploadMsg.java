/*
 * Carries a referrer string and an event name as an upload message for a MessageSender. On the
 * first getContent call it builds a fingerprint from those two values, caches it in metaData, and
 * wraps it with the app-id header, the data version and the send time. Delays are ignored and the
 * process time is always 0.
 */
package com.evtelin.message;

import com.evtelin.SdkManager;
import com.evtelin.devicefinger.DeviceFinger;
import com.evtelin.sender.MessageSender;
import com.evtelin.utils.Conf;

public class GoogleRefUploadMsg implements TbMessage {
	
	private int state;
	private long id;
	private String metaData;
	private long sendTime;	
	private MessageSender sender;
	private String event;
	private String googleRef;
	
	public GoogleRefUploadMsg(long mid,MessageSender sender,String googleref,String event){
		id = mid;
		this.sender = sender;
		state =TbMessageState.MSG_INIT;
		this.googleRef = googleref;
		this.event = event;
	}

	@Override
	public long getMessageId() {
		return id;
	}
	/**
	 * Returns false in every case; the outcome of the send reaches the listener registered on the
	 * sender.
	 */
	public boolean sendMessage(){
		sender.sendMessage(this);
		return false;
	}

	@Override
	public void setDeley(long time) {
		
	}

	@Override
	public long getProcessTime() {
		return 0;
	}

	@Override
	public String getContent() {
		StringBuilder sb = new StringBuilder();
		String info = Conf.FLUME_JSON_OBJ_PREFIX;
		String appid = SdkManager.getInstance().getAppId();
		info = String.format(info, appid);
		String metaData;
		if(this.metaData == null)
		{
			DeviceFinger dfinger = new DeviceFinger();
			// Double quotes are turned into single quotes rather than escaped, so {"k":"v"} goes
			// out as {'k':'v'} inside the body string.
			metaData = dfinger.buildDeviceFingerString(googleRef,event).replace("\""	, "'");
			this.metaData = metaData;
		}
		else
		metaData =this.metaData;
		sb.append(info);
		sb.append(Conf.DATA_VERSION);
		sb.append(DeviceFinger.SPLIT_CHAR);
		sb.append(sendTime);
		sb.append(DeviceFinger.SPLIT_CHAR);
		sb.append(metaData);
		sb.append(Conf.FLUME_JSON_POSTFIX);		
		return sb.toString();
	}

	@Override
	public void setSendTime(long time) {
		sendTime = time;
	}

	@Override
	public int getState() {
		return state;
	}
	@Override
	public void setState(int state) {
		this.state = state;		
	}

	@Override
	public String getMetaData() {
		return metaData;
	}

	@Override
	public void setMetaData(String metaData) {
		this.metaData = metaData;		
	}
}
