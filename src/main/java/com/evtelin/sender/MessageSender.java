/*
 * Abstraction for delivering a message and reporting each outcome to a registered listener.
 */
package com.evtelin.sender;

import com.evtelin.SendResultListener;
import com.evtelin.message.TbMessage;

public interface MessageSender {
	void sendMessage(TbMessage msg);
	void registerSendListener(SendResultListener listener);
}
