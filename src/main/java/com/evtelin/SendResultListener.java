/*
 * Callback through which a sender reports whether a message id was sent.
 */
package com.evtelin;

public interface SendResultListener {
    public void notifySendResult(long messageId,boolean result);
}
