/*
 * Robolectric tests that drive the SDK through MainActivity's public methods and the broadcasts it
 * receives, then check what reached a TrackingServer started once for the class. setUp clears the
 * SDK's static singletons by reflection and builds a fresh activity, so each test runs init on an
 * empty SDK. Background threads from earlier tests may still be alive, though. Waits step one
 * second at a time, advancing both the paused main looper and real time, because uploads and
 * polling run on worker threads. Queue contents are read straight from the messages table of
 * tracking.db.
 */
package com.evtelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evtelin.message.EventMessage;
import com.evtelin.utils.Conf;
import com.evtelin.utils.MsgIdGen;
import com.evtelin.utils.TrackingUUID;
import com.mellalix.warheart.MainActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import trackingserver.TrackingServer;

/** The tracking jobs, through MainActivity and the receivers, against the tracking server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	/**
	 * Shared by all tests; failedSendStaysQueuedAndIsSentLater stops it and stores a new one here.
	 */
	private static TrackingServer server;
	private Application app;
	private MainActivity activity;
	/**
	 * Set by the match listener on whatever thread calls it and read by awaitMatch on the test
	 * thread, hence the atomic reference.
	 */
	private final AtomicReference<String> match = new AtomicReference<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = TrackingServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		// a new process: the SDK's statics start again
		String[][] statics = { { "SdkManager", "mInstance" }, { "SdkManager", "mContext" }, { "MatchResultPolling", "instance" } };
		// Each entry names a class under com.evtelin and one of its static fields. A renamed field
		// makes getDeclaredField throw, which fails every test in setUp.
		for (String[] name : statics) {
			Field field = Class.forName("com.evtelin." + name[0]).getDeclaredField(name[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		// setup() takes the activity through create, start and resume.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void sendReferrer(String referrer) {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// Broadcasts are delivered through the main looper, so idling it runs the receiver before
		// this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets a second of the device's time and of real time go by. */
	private static void second() throws InterruptedException {
		// Moves the looper clock on by one second and runs the tasks that fall due; the sleep
		// gives the SDK's threads real time.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Thread.sleep(1000);
	}

	private static JSONObject awaitEvent(String appid, String scn) throws Exception {
		// At most 40 rounds, about 40 seconds. Each round rescans every event the server holds, so
		// an earlier event with the same appid and scn also counts, which is why each test uses
		// its own appid.
		for (int i = 0; i < 40; i++) {
			for (JSONObject event : server.events()) {
				if (event.getString("appid").equals(appid) && event.getString("scn").equals(scn)) {
					return event;
				}
			}
			second();
		}
		throw new AssertionError("the tracking server got no " + scn + " event of " + appid);
	}

	private String awaitMatch(int seconds) throws InterruptedException {
		// Returns early once the listener has fired, and null if nothing came within the given
		// seconds.
		for (int i = 0; i < seconds && match.get() == null; i++) {
			second();
		}
		return match.get();
	}

	private long queuedMessages() {
		// A separate read-only connection, so only rows the SDK has committed are counted.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("tracking.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(db, "messages");
		} finally {
			db.close();
		}
	}

	private void awaitQueued(long count) throws InterruptedException {
		// Polls for up to ten seconds and then asserts, so a failure shows the last count seen.
		for (int i = 0; i < 10 && queuedMessages() != count; i++) {
			second();
		}
		assertEquals(count, queuedMessages());
	}

	private void registerMatchListener() {
		SdkManager.getInstance().registerMatchListener(new TbMatchedLisenter() {
			@Override
			public void onMatched(String result) {
				match.set(result);
			}
		});
	}

	private void setPollCount(int count) {
		// commit writes synchronously, so the count is stored before polling reads it. The tests
		// store MAX_TIMES - 1 to start one step short of MAX_TIMES.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(MatchResultPolling.COUNT_KEY, count).commit();
	}

	@Test
	public void setDebugSwitchesTheSdkLog() {
		activity.TrackingBirdSetDebug(false);
		assertFalse(SdkManager.getInstance().isDebug());
		assertFalse(Conf.isLogEnable());
		activity.TrackingBirdSetDebug(true);
		assertTrue(SdkManager.getInstance().isDebug());
		assertTrue(Conf.isLogEnable());
	}

	@Test
	public void initSdkSetsUpTheDeviceAndKeepsAnEarlierReferrer() {
		// Sent before init; the test expects the SDK to keep this referrer and report it after
		// initialization.
		sendReferrer("utm_source=ads");
		// An empty store id is expected to read back as "googleplay", just as "GooglePlay" does in
		// the other tests.
		activity.TrackingBirdInitSDK("init-app", "");
		SdkManager sdk = SdkManager.getInstance();
		assertTrue(sdk.isSdkInited());
		assertEquals("init-app", sdk.getAppId());
		assertEquals("googleplay", sdk.getStoreID());
		String uuid = sdk.getTBId();
		// The generated id has 32 characters, and the same value is stored under KEY_TESTBIRD_UUID
		// in the default preferences.
		assertEquals(32, uuid.length());
		assertEquals(uuid, PreferenceManager.getDefaultSharedPreferences(app).getString(TrackingUUID.KEY_TESTBIRD_UUID, null));
		assertEquals("first", TrackingUUID.readIsFirstTag2File("none", app));
		assertTrue(sdk.isIsFirstLaunched());
		assertNotNull(sdk.getUserAgent());
		assertFalse(sdk.getUserAgent().equals("null"));
		assertTrue(sdk.isNetWorkEnable());
		assertEquals("utm_source=ads", sdk.getGoogleRef());
	}

	@Test
	public void measureSessionUploadsTheDeviceFingerAndEmptiesTheQueue() throws Exception {
		activity.TrackingBirdInitSDK("session-app", "GooglePlay");
		sendReferrer(null); // a broadcast without a referrer leaves none
		activity.TrackingBirdMeasureSession();
		JSONObject event = awaitEvent("session-app", "session");
		assertEquals(SdkManager.getInstance().getTBId(), event.getString("gid"));
		assertEquals("googleplay", event.getString("channelid"));
		// With no referrer extra, the field arrives as the text "null" rather than as a missing
		// key.
		assertEquals("null", event.getString("googleref"));
		// A delivered message leaves the table, so the queue ends empty.
		awaitQueued(0);
		assertTrue(SdkManager.getInstance().isDevFingerUpload());
	}

	@Test
	public void failedSendStaysQueuedAndIsSentLater() throws Exception {
		// With the server down, the revenue upload must fail.
		server.stop();
		try {
			activity.TrackingBirdInitSDK("retry-app", "GooglePlay");
			activity.TrackingBirdReportingPayInfo("1.99", "EUR");
			awaitQueued(1);
			Thread.sleep(6000); // the send in the loop that queued it has failed
			// Still one row after the failed send: a failed message is kept, not dropped.
			assertEquals(1, queuedMessages());
		} finally {
			// Restarted in finally so that later tests and stopServer still have a running server
			// even when an assertion above fails.
			server = TrackingServer.start();
		}
		// Once the server is back, the same queued message is delivered on a later pass and the
		// queue drains.
		awaitEvent("retry-app", "revenue");
		awaitQueued(0);
	}

	@Test
	public void secondInitStartsNoSecondPollingWorker() throws Exception {
		// Counted before init, because polling threads from earlier tests in this JVM survive
		// setUp's reset of the statics.
		int workers = pollingWorkers();
		activity.TrackingBirdInitSDK("twice-app", "GooglePlay");
		activity.TrackingBirdInitSDK("twice-app", "GooglePlay");
		for (int i = 0; i < 12; i++) {
			second();
		}
		// Two init calls must add exactly one worker.
		assertEquals(workers + 1, pollingWorkers());
	}

	private static int pollingWorkers() {
		int workers = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matches anonymous Thread subclasses declared inside MessageCenter.PollingRunnable,
			// whose class names look like MessageCenter$PollingRunnable$1.
			if (thread.getClass().getName().startsWith(MessageCenter.class.getName() + "$PollingRunnable$")) {
				workers++;
			}
		}
		return workers;
	}

	@Test
	public void eventRecordedWhileTheQueueIsMovedIsKept() throws Exception {
		activity.TrackingBirdInitSDK("race-app", "GooglePlay");
		// The private center field is read by reflection so that a message with an overridden
		// getContent can be inserted directly.
		Field center = SdkManager.class.getDeclaredField("center");
		center.setAccessible(true);
		// its content is built while the worker moves the queue: a revenue event is recorded then, on another thread
		((MessageCenter) center.get(SdkManager.getInstance())).insertMessage(new EventMessage(MsgIdGen.getId(),
				SdkManager.getInstance().getSender(), "level", null) {
			@Override
			public String getContent() {
				Thread record = new Thread() {
					@Override
					public void run() {
						activity.TrackingBirdReportingPayInfo("2.99", "USD");
					}
				};
				record.start();
				try {
					// Bounded at one second: if the recording thread blocks on the worker,
					// getContent still returns instead of hanging the test, and both events must
					// still arrive.
					record.join(1000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return super.getContent();
			}
		});
		awaitEvent("race-app", "level");
		awaitEvent("race-app", "revenue");
	}

	@Test
	public void reportingPayInfoUploadsARevenueEvent() throws Exception {
		activity.TrackingBirdInitSDK("pay-app", "GooglePlay");
		activity.TrackingBirdReportingPayInfo("0.99", "USD");
		JSONObject params = awaitEvent("pay-app", "revenue").getJSONObject("obj");
		assertEquals("0.99", params.getString("revenue"));
		assertEquals("USD", params.getString("currency"));
		// Exactly two keys, revenue and currency.
		assertEquals(2, params.length());
	}

	@Test
	public void uploadDeviceFingerCarriesTheUserId() throws Exception {
		activity.TrackingBirdInitSDK("user-app", "GooglePlay");
		// The test expects setUserID("42") to reach the server as a userid object whose user_id is
		// the number 42.
		SdkManager.getInstance().setUserID("42");
		SdkManager.getInstance().uploadDeviceFinger();
		JSONObject event = awaitEvent("user-app", "session");
		assertEquals(42, event.getJSONObject("userid").getInt("user_id"));
	}

	@Test
	public void referrerBroadcastAfterInitIsUploaded() throws Exception {
		activity.TrackingBirdInitSDK("referrer-app", "GooglePlay");
		// Sent after init, so the receiver itself is expected to upload a session event with the
		// new referrer; there is no MeasureSession call.
		sendReferrer("utm_source=ads&clickid=c1");
		JSONObject event = awaitEvent("referrer-app", "session");
		assertEquals("utm_source=ads&clickid=c1", event.getString("googleref"));
		assertEquals(SdkManager.getInstance().getTBId(), event.getString("gid"));
	}

	@Test
	public void connectivityChangeUpdatesTheNetworkState() {
		activity.TrackingBirdInitSDK("network-app", "GooglePlay");
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the connected state can be restored for the second half.
		NetworkInfo connected = manager.getActiveNetworkInfo();
		// A DISCONNECTED info makes isConnected false, so NetworkState reports offline once the
		// broadcast is handled.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// The SDK's flag changes only when this broadcast is received, which the looper idle below
		// runs.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SdkManager.getInstance().isNetWorkEnable());

		shadowOf(manager).setActiveNetworkInfo(connected);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SdkManager.getInstance().isNetWorkEnable());
	}

	@Test
	public void matchListenerGetsTheMatchOfTheUploadedReferrer() throws Exception {
		// The referrer's keys are expected back in the match result, with ret 0 and sub1, which is
		// absent here, as an empty string.
		sendReferrer("trackingurlid=9&publisherid=p1&clickid=abc");
		activity.TrackingBirdInitSDK("match-app", "GooglePlay");
		activity.TrackingBirdMeasureSession();
		registerMatchListener();
		// A long wait, because the result comes from background polling rather than from the
		// upload call.
		JSONObject result = new JSONObject(awaitMatch(45));
		assertEquals(0, result.getInt("ret"));
		assertEquals("9", result.getString("trackingurlid"));
		assertEquals("p1", result.getString("publisherid"));
		assertEquals("abc", result.getString("clickid"));
		assertEquals("", result.getString("sub1"));
	}

	@Test
	public void matchListenerGetsOrganicAfterMaxTimesTries() throws Exception {
		activity.TrackingBirdInitSDK("organic-app", "GooglePlay");
		setPollCount(MatchResultPolling.MAX_TIMES - 1);
		registerMatchListener();
		// The exact text is pinned, including the trackingUrlId key spelling.
		assertEquals("{\"trackingUrlId\":\"organic\"}", awaitMatch(35));
	}

	@Test
	public void cancelMatchListenerStopsThePolling() throws Exception {
		activity.TrackingBirdInitSDK("cancel-app", "GooglePlay");
		setPollCount(MatchResultPolling.MAX_TIMES - 1);
		registerMatchListener();
		// Cancelled at once, so no result may arrive for 25 seconds. Registering again must still
		// produce the organic answer.
		SdkManager.getInstance().cancelMatchListener();
		assertNull(awaitMatch(25));
		registerMatchListener();
		assertEquals("{\"trackingUrlId\":\"organic\"}", awaitMatch(35));
	}
}
