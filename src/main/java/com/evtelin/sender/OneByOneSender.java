/*
 * Sends each message synchronously on the calling thread as a single HTTP POST, then reports the
 * outcome to at most one listener.
 */
package com.evtelin.sender;

import com.evtelin.SendResultListener;
import com.evtelin.message.TbMessage;
import com.evtelin.utils.Conf;
import com.evtelin.utils.HttpUtils;

public class OneByOneSender implements MessageSender {
	private HttpUtils httpUtils;
	private SendResultListener listener;
	public OneByOneSender(){
		httpUtils = new HttpUtils();
	}
	
	public void sendMessage(TbMessage msg){
		// The time is stamped before getContent so that it appears in the body; a resend gets a
		// fresh time.
		msg.setSendTime(System.currentTimeMillis());
		boolean ret = httpUtils.sendMessage(Conf.UPLOAD_DEVICE_FINGER_URL, msg.getContent());
		if(listener != null)
			listener.notifySendResult(msg.getMessageId(), ret);
	}

	@Override
	public void registerSendListener(SendResultListener listener) {
		// Replaces any earlier listener; when none is set, results are dropped.
		this.listener = listener;
	}

}
