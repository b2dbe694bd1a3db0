/*
 * Keeps tracking messages in memory, moves them into a DataHelper database and sends them one at a
 * time. initMsgCenter must run first, because it creates the database helper and schedules
 * PollingRunnable 10 s later on a handler thread. That runnable starts a background loop which,
 * every 5 s, moves the list into the database while holding this object's lock and then sends the
 * first stored message. notifySendResult deletes a stored message only when its send succeeded.
 */
package com.evtelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.evtelin.message.TbMessage;
import com.evtelin.utils.Conf;
import com.evtelin.utils.DataHelper;
import com.evtelin.utils.TrackingUUID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageCenter implements SendResultListener {
	private DataHelper dbHelper;
	/**
	 * Messages waiting to be stored; guarded by this object's monitor, which both callers and the
	 * polling loop take.
	 */
	private List<TbMessage> list = new ArrayList<TbMessage>();
	private Handler handler;
	private Runnable runnable;

	private int cacheSize;

	public MessageCenter() {
		HandlerThread handlerThread = new HandlerThread("TrackingMsgHandler");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		runnable = new PollingRunnable();
		// default cache messge size is 50
		cacheSize = 50;
	}

	public synchronized void initMsgCenter(Context context) {
		dbHelper = new DataHelper(context);
		startPollMessage();
	}

	public synchronized void startPollMessage() {
		handler.postDelayed(runnable, 10000L);
	}

	public synchronized void stopPollMessage() {
		handler.removeCallbacks(runnable);
	}

	public synchronized int insertMessage(TbMessage msg) {
		list.add(msg);
		return list.size();
	}

	public synchronized void sendOneMessage() {
		TbMessage msg = dbHelper.getFirstMessage();
		if (msg != null) {
			msg.sendMessage();
		}
	}

	public void setCacheMessageSize(int size) {
		this.cacheSize = size;
		// Values out of range fall back to 50; for example, 0 or 5000 become 50, while 2000 is
		// kept.
		if (this.cacheSize > 2000 || this.cacheSize <= 0) {
			// the cache message maxsize is 2000 default is 50
			this.cacheSize = 50;
		}
	}

	/**
	 * Only the in-memory list is searched, so a message the polling loop has already moved into
	 * the database is not removed and only the miss is logged.
	 */
	public synchronized int removeMessage(long msgId) {
		TbMessage remove = null;
		for (TbMessage msg : list) {
			if (msg.getMessageId() == msgId) {
				remove = msg;
				break;
			}
		}
		if (remove != null) {
			Conf.testbirdLog("TestbirdSdk", "remove msg " + msgId
					+ " from msg list");
			list.remove(remove);
		} else {
			Conf.testbirdLog("TestbirdSdk", "no such msg " + msgId
					+ " from msg list");
		}
		return list.size();
	}

	@Override
	public synchronized void notifySendResult(long messageId, boolean result) {
		Conf.testbirdLog("TestbirdSdk", "message id " + messageId + " result "
				+ result);
		if (result) {
			Conf.testbirdLog("TestbirdSdk", "message " + messageId
					+ " send successed");
			dbHelper.deleteByIndex(messageId);
		} else {
			Conf.testbirdLog("TestbirdSdk", "message " + messageId
					+ " send failed");
		}
	}

	class PollingRunnable implements Runnable {
		@Override
		public void run() {
			new Thread() {
				@Override
				public void run() {
					while (true) {
						long curTime = System.currentTimeMillis();
						synchronized (MessageCenter.this) {
							Iterator<TbMessage> iter = list.iterator();
							Conf.testbirdLog("TestbirdSdk",
									"message list size " + list.size());
							// A message is moved while the clock reads later than 10 s before the
							// SDK init time; for example, init at 1000000 ms and a check at 995000
							// ms gives 1005000 > 1000000.
							while (iter.hasNext()) {
								TbMessage message = iter.next();
								// move cached messages into the database
								if (curTime + 10000L > SdkManager
										.getInstance().getInitTime()) {
									message.getContent();
									// The upload flag is written the first time any cached message
									// is stored, whatever its type, and isDevFingerUpload reads it
									// from then on.
									if (!SdkManager.getInstance()
											.isDevFingerUpload()) {
										SharedPreferences sp = PreferenceManager
												.getDefaultSharedPreferences(SdkManager
														.getInstance()
														.getApplicContext());
										SharedPreferences.Editor edit = sp.edit();
										edit.putString(TrackingUUID.KEY_IS_DEV_UPLOAD,
												"devupload");
										edit.commit();
										// the dev is upload the first start finish
										SdkManager.getInstance().setIsFirstLaunched(false);

									}
									dbHelper.insertMessage(message);
									iter.remove();
								}
							}
						}
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						sendOneMessage();
					}
				}
			}.start();
		}
	}
}
