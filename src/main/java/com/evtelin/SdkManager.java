/*
 * Singleton that holds the SDK's settings and state and turns public calls into tracking messages.
 * initSDK must run once before the other calls, because it stores the application context that
 * preference reads and match polling use, finds the user agent, records the init time and reloads
 * any referrer saved by GoogleReferReceiver. measureSession, measureEvent and the upload methods
 * build messages that share one OneByOneSender and go into MessageCenter, which stores them, sends
 * them and receives their results. The literal string "null" marks unset string fields throughout.
 */
package com.evtelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evtelin.devicefinger.DeviceFinger;
import com.evtelin.devicefinger.SdkPermissionManager;
import com.evtelin.message.DevUploadMsg;
import com.evtelin.message.EventMessage;
import com.evtelin.message.GoogleRefUploadMsg;
import com.evtelin.sender.MessageSender;
import com.evtelin.sender.OneByOneSender;
import com.evtelin.utils.Conf;
import com.evtelin.utils.MsgIdGen;
import com.evtelin.utils.NetworkState;
import com.evtelin.utils.TrackingUUID;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class SdkManager {

	private static Context mContext;
	private static SdkManager mInstance;
	// output messages to send
	private BlockingQueue<byte[]> mOutputMessageList = new LinkedBlockingQueue<byte[]>();
	// received input messages
	private BlockingQueue<byte[]> mInputMessageList = new LinkedBlockingQueue<byte[]>();
	// save server info
	private String mAppId = "null";
	private String mChannelID = "GooglePlay";
	private String mUserId = "null";
	private String mUserAgent;
	private String mGoogleRef = "null";
	private String mPreInstallAdNetWorkId = "null";

	private boolean mIsExist;
	private boolean mUseSocket = false;

	private boolean mIsNetWorkEnable;

	// sdk init time
	private long mInitTime = 0;
	private static final String Version = "1.0.2";

	private boolean mIsInited = false;
	private boolean mIsFirstLaunched = true;
	private boolean mIsEnable = true;
	private boolean mIsDebug = false;
	/**
	 * Delay set on the first device-upload message, 10 s as set in the constructor.
	 */
	private long devUploadDelay;
	/**
	 * Id of the pending first device-upload message, kept so that uploadGoogleReferrer can take it
	 * out of MessageCenter's list.
	 */
	private long devUploadMsgId;

	private MessageCenter center;
	private MessageSender sender;

	private SdkManager() {
		center = new MessageCenter();
		sender = new OneByOneSender();
		// MessageCenter is registered as the send listener so that it can delete stored messages
		// once they have been sent.
		sender.registerSendListener(center);
		devUploadDelay = 10000L;
	}

	public synchronized static SdkManager getInstance() {
		if (mInstance == null) {
			mInstance = new SdkManager();
		}
		return mInstance;
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	public String getStoreID() {
		// Lower-cased on every read; for example, a channel "Store" is returned as "store".
		return mChannelID.toLowerCase();
	}

	public void setChannelID(String channelID) {
		mChannelID = channelID;
	}

	public void setUserID(String userid) {
		// quote adds the surrounding quotes and escapes, so getUserId always builds a JSON object:
		// "ab" gives {"user_id":"ab"} and the default gives {"user_id":null}. initSDK resets this
		// field to "null", so a user id set before init is lost.
		mUserId = JSONObject.quote(userid);
	}

	public String getUserId() {
		return "{\"user_id\":" + mUserId + "}";
	}

	public boolean isEnableAdTracking() {
		return mIsEnable;
	}

	public void enableAdTracking(boolean enable) {
		mIsEnable = enable;
	}

	public boolean isExist() {
		return mIsExist;
	}

	public void setDebug(boolean isDebug) {
		this.mIsDebug = isDebug;
		if (isDebug) {
			switchLogOn();
		} else {
			switchLogOff();
		}
	}

	public boolean isDebug() {
		return mIsDebug;
	}

	public void setExist(boolean exist) {
		mIsExist = exist;
	}

	public synchronized void initSDK(String appid, String channelID,
			Context context) {
		Conf.testbirdLog("TestbirdSdk", "is debug mode " + mIsDebug);
		// Runs on every call, even after init, because it comes before the mIsInited check.
		SdkPermissionManager.getInstance().initPermisionList(context);
		Conf.testbirdLog("TestbirdSdk", "init sdk with appid "+appid+" channelid "+ channelID);
		// Later calls return here, so the app id and channel they pass are ignored.
		if (mIsInited) {
			Conf.testbirdLog("TestbirdSdk", "testbird sdk has inited");
			return;
		}
		center.initMsgCenter(context);
		mAppId = appid;
		if (channelID != null && !channelID.isEmpty()) {
			mChannelID = channelID;
		} else {
			mChannelID = "GooglePlay";
		}
		mContext = context.getApplicationContext();
		mUserAgent = findUserAgent();
		// True until the device-upload flag has been written to preferences.
		setIsFirstLaunched(isFirstLaunch());

		TrackingUUID.getTestBirdUuid(context,
				DeviceFinger.getMacAddress());

		String state = TrackingUUID.readIsFirstTag2File("first", context);
		// A stored "first" tag is written back unchanged; any other value is replaced by
		// "notfirst".
		if (state.equals("first")) {
			TrackingUUID.writeIsFirstTag2File("first", context);
			Conf.testbirdLog("TestbirdSdk", appid + " is first start");
		} else {
			TrackingUUID.writeIsFirstTag2File("notfirst", context);
			Conf.testbirdLog("TestbirdSdk", appid + " is first not start");
		}
		mUserId = "null";
		setNetWorkEnable(NetworkState.isNetworkEnable(context));
		setInitTime(System.currentTimeMillis());
		mIsInited = true;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicContext());
		// Picks up a referrer that GoogleReferReceiver saved before init; with none stored,
		// mGoogleRef becomes "null" and firstUploadDeviceFinger queues a device upload instead.
		String googleRef = sp.getString(TrackingUUID.KEY_GOOGLE_REF, "null");
		mGoogleRef = googleRef;
		Conf.testbirdLog("TestbirdSdk", "google referrer "+googleRef);
		Conf.testbirdLog("TestbirdSdk", "devfinger upload state " + isDevFingerUpload());
	}

	// if the finger device is uploaded not frist launch
	private boolean isFirstLaunch() {
		return !isDevFingerUpload();
	}

	public boolean isDevFingerUpload() {
		boolean isUpload = false;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicContext());
		String state = sp.getString(TrackingUUID.KEY_IS_DEV_UPLOAD, "default");
		Conf.testbirdLog("TestbirdSdk", "upload tag " + state);
		// Any stored value other than "default" counts as uploaded; MessageCenter writes the flag
		// when it first stores a message.
		if (state != null && !state.equals("default")) {
			isUpload = true;
		}
		Conf.testbirdLog("TestbirdSdk", "is dev finger upload " + isUpload);
		return isUpload;
	}

	public void measureSession() {
		firstUploadDeviceFinger();
	}

	public void measureEvent(String evenType, String extern) {
		// Sessions are measured only through measureSession, so a "session" event is dropped here.
		if ("session".equals(evenType)) {
			return;
		}
		Conf.testbirdLog("TestbirdSdk", "send measure event " + evenType);
		EventMessage eventMessage = new EventMessage(MsgIdGen.getId(), sender,
				evenType, extern);
		center.insertMessage(eventMessage);
		Conf.testbirdLog("TestbirdSdk", "insert event msg "
				+ eventMessage.getMessageId());
	}

	public Context getApplicContext() {
		return mContext;
	}

	public boolean isSdkInited() {
		return mIsInited;
	}

	public void switchLogOn() {
		Conf.turnOnLog();
	}

	public void switchLogOff() {
		Conf.turnOffLog();
	}

	public void registerMatchListener(TbMatchedLisenter listenser) {
		// Order matters: the context, app id, tracking id and listener must be set before
		// startPollingMatch, which does not poll when no listener is set. If this runs before
		// initSDK, the context is null and the app id is "null".
		MatchResultPolling.getInstance().setContext(getApplicContext());
		MatchResultPolling.getInstance().setAppid(mAppId);
		String tbID = TrackingUUID.getTestBirdUuid(getApplicContext(),
				DeviceFinger.getMacAddress());
		MatchResultPolling.getInstance().setTbid(tbID);
		MatchResultPolling.getInstance().setTbMatchedLisenter(listenser);
		MatchResultPolling.getInstance().startPollingMatch();
	}

	public void cancelMatchListener() {
		MatchResultPolling.getInstance().stopPollingMatch();
	}

	private String findUserAgent() {
		String ua = "null";
		WebView webview = new WebView(mContext);
		webview.layout(0, 0, 0, 0);
		WebSettings settings = webview.getSettings();
		if (settings != null) {
			ua = settings.getUserAgentString();
			if (ua == null) {
				ua = "null";
			}
			Conf.testbirdLog("TestbirdSdk", "User Agent:" + ua);
			webview.removeAllViews();
			webview.clearHistory();
			webview.destroy();

		} else {
			Conf.testbirdLog("TestbirdSdk", "User Agent Not Found");
		}
		return ua;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	public void switchLogMode(boolean isOn) {
		Conf.testbirdLog("TestbirdSdk", "is turn on the log " + isOn);
		if (isOn) {
			Conf.turnOnLog();
		} else {
			Conf.turnOffLog();
		}
	}

	public synchronized void uploadDeviceFinger() {
		Conf.testbirdLog("TestbirdSdk", "send device finger");
		DevUploadMsg msg = new DevUploadMsg(MsgIdGen.getId(), sender);
		Conf.testbirdLog("TestbirdSdk", "insert upload dev msg "
				+ msg.getMessageId());
		center.insertMessage(msg);
	}

	private synchronized void firstUploadDeviceFinger() {
		DevUploadMsg msg = new DevUploadMsg(MsgIdGen.getId(), sender);
		Conf.testbirdLog("TestbirdSdk", "insert upload dev msg "
				+ msg.getMessageId() + " google ref=" + mGoogleRef);
		msg.setDeley(devUploadDelay);
		// With no referrer known, the device upload is queued and its id remembered, and a
		// referrer that arrives while the upload is still in the list replaces it. With a referrer
		// known, only the referrer message is queued.
		if (mGoogleRef.equals("null")) {
			devUploadMsgId = msg.getMessageId();
			center.insertMessage(msg);
		}else{
			uploadGoogleReferrer(mGoogleRef);
		}
	}

	public synchronized void uploadGoogleReferrer(String uploadString) {
		// The message text comes from getGoogleRef(), so callers set the referrer with
		// setGoogleRef first, as GoogleReferReceiver does.
		GoogleRefUploadMsg msg = null;
		// The type tag follows the upload flag: "session" before any message has been stored,
		// "referrer-sys" after.
		if (isDevFingerUpload()) {
			msg = new GoogleRefUploadMsg(MsgIdGen.getId(), sender,
					getGoogleRef(), "referrer-sys");
		} else {
			msg = new GoogleRefUploadMsg(MsgIdGen.getId(), sender,
					getGoogleRef(), "session");
		}
		// Removes the pending first device upload if it is still in MessageCenter's list; once it
		// has moved to the database it stays there and only the miss is logged.
		center.removeMessage(devUploadMsgId);
		center.insertMessage(msg);
	}

	public void setUseSocket(boolean useSocket) {
		mUseSocket = useSocket;
	}

	public boolean isUseSocket() {
		return mUseSocket;
	}

	public boolean isNetWorkEnable() {
		return mIsNetWorkEnable;
	}

	public void setNetWorkEnable(boolean isNetWorkEnable) {
		this.mIsNetWorkEnable = isNetWorkEnable;
	}

	class ProcessSDKMsgRunable implements Runnable {

		@Override
		public void run() {
			while (true) {
				try {
					byte[] msg = mOutputMessageList.take();
					Conf.testbirdLog("TestbirdSdk", new String(msg));

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void sendMessage(byte[] content) {
		Conf.testbirdLog("TestbirdSdk", "byte content " + new String(content));
		// The queue was created without a capacity, so add does not fail for lack of room.
		mOutputMessageList.add(content);
	}

	public byte[] pollMessage() {
		// Returns null at once when no input message is waiting.
		return mInputMessageList.poll();
	}

	public void putMessage(byte[] message) {
		try {
			// If the wait is interrupted, the trace is printed and the message is dropped.
			mInputMessageList.put(message);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public String getVersion() {
		return Version;
	}

	public String getGoogleRef() {
		return mGoogleRef;
	}

	public void setGoogleRef(String mGoogleRef) {
		this.mGoogleRef = mGoogleRef;
	}

	public MessageSender getSender() {
		return sender;
	}

	public long getInitTime() {
		return mInitTime;
	}

	public void setInitTime(long mInitTime) {
		if (this.mInitTime == 0) {
			// make sure the mInitTime will only set one time
			this.mInitTime = mInitTime;
		}
	}

	public boolean isIsFirstLaunched() {
		return mIsFirstLaunched;
	}

	public void setIsFirstLaunched(boolean mIsFirstLaunched) {
		this.mIsFirstLaunched = mIsFirstLaunched;
	}

	public void setCacheLength(int length) {
		// MessageCenter turns values above 2000 or not positive into 50.
		center.setCacheMessageSize(length);
	}

	public String getTBId() {
		// Asks TrackingUUID on every call, using the stored context and DeviceFinger's MAC
		// address.
		return TrackingUUID.getTestBirdUuid(getApplicContext(),
				DeviceFinger.getMacAddress());
	}

	public String getPreInstallAdNetWorkId() {
		return mPreInstallAdNetWorkId;
	}

	public void setPreInstallAdNetWorkId(String mPreInstallAdNetWorkId) {
		this.mPreInstallAdNetWorkId = mPreInstallAdNetWorkId.toLowerCase();
	}

}
