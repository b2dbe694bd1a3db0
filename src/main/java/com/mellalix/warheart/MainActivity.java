/*
 * Bridges a Unity game to Google Play in-app billing, VKontakte login and an SdkManager tracking
 * SDK, with Unity calling the public methods and results going back through sendMessage as
 * strings. initIabHelper must run first: its setup callback sets isIabKO, which IabPay checks, and
 * mHelper must exist before setSkuIdList or IabPay. setSkuIdList fills mIdList and starts an
 * inventory query whose listener reports prices, consumes owned items and resends pending
 * purchases. IabPay records the SKU in mPayList, and the purchase listener reports only SKUs found
 * there before consuming them.
 */
package com.mellalix.warheart;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.evtelin.SdkManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity {
/**
* Google play 内购SDK
*/
	
	static final int m_RequestCode=1254125580;
	
	/**
	 * Holds the billing service interface while the bind made in onCreate is connected, and is
	 * null after a disconnect.
	 */
	IInAppBillingService mService;
	private String base64EncodedPublicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	/**
	 * Name of the Unity game object that receives every message sent through sendMessage.
	 */
	private String sdkUnityGameObject = "GooglePlaySDKReceiver";
	private IabHelper mHelper = null;
	/**
	 * Set only by the setup callback in initIabHelper: true after a successful setup, false after
	 * a failed one.
	 */
	private Boolean isIabKO = false;
	/**
	 * Cache of details per SKU, filled by the inventory listener and never cleared, so keys from
	 * earlier queries stay in it.
	 */
	private Hashtable<String,SkuDetails> mSkuInfo = null;
	/**
	 * SKUs to query; setSkuIdList only appends to it, so an ID given twice is queried and reported
	 * twice.
	 */
	private ArrayList<String> mIdList = null;
	/**
	 * SKUs with a purchase flow started by IabPay; a successful result is reported to Unity only
	 * if its SKU is still in this list.
	 */
	private ArrayList<String> mPayList=null;
	String m_sku="";
	
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	

	/**
	* VKontakte SDK
	*/
	private final VKSdkListener sdkListener = new VKSdkListener() {
		@SuppressLint("NewApi")
		@Override
		public void onCaptchaError(VKError captchaError) {
			// Shows the VK captcha dialog over this activity so the user can answer it.
			new VKCaptchaDialog(captchaError).show(MainActivity.this);
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Google play */
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// BIND_AUTO_CREATE starts the billing service if needed; mServiceConn then receives the
		// binder.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		// The three collections are created here, so the billing methods depend on onCreate having
		// run.
		mSkuInfo = new Hashtable<String,SkuDetails>();
		mIdList = new ArrayList<String>();
		mPayList=new ArrayList<String>();
		/* VKSDK */
		VKUIHelper.onCreate(this);
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	VKUIHelper.onResume(this);
    }
	
    @Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		VKUIHelper.onDestroy(this);
		// Disposes the helper only if initIabHelper created it, then drops the reference.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		if (mServiceConn != null)
			unbindService(mServiceConn);
	}
	
	/**
	* VK  SDK 接口
	* @param APP_ID
	*/
	
	public void initVk(String APP_ID)
	{
		System.out.println("VK INIT!");
		// Registers sdkListener, so VK captcha errors open a dialog and the other VK events are
		// ignored.
		VKSdk.initialize(sdkListener, APP_ID);
	}
	
	/**
	 * Tracking 接口
	 */
	
	 public void TrackingBirdSetDebug(boolean isDebug) {
		 SdkManager.getInstance().setDebug(isDebug);

		    }
	 public void TrackingBirdInitSDK(final String appid , final String storeid) {
		 // initSDK runs on the UI thread with the application context, whichever thread Unity
		 // calls from.
		 this.runOnUiThread(new Runnable () {
			@Override
			public void run() {
				SdkManager.getInstance().initSDK(appid,storeid,getApplicationContext());
			}
		 });
	 }
	 public void TrackingBirdMeasureSession() {
		 SdkManager.getInstance().measureSession();	    	 
	    	 }
	 public void TrackingBirdReportingPayInfo(String price , String currency) {
		 // For price "0.99" and currency "USD", hashMapToJson gives
		 // {"revenue":"0.99","currency":"USD"}, with the pair order set by HashMap iteration.
		 HashMap<String, String> Parameters = new HashMap<String,String>();
		 Parameters.put("revenue", price);
	     Parameters.put("currency", currency);
	     SdkManager.getInstance().measureEvent("revenue", hashMapToJson(Parameters));
	 }
	 
	 
	/**
	 * Google play 接口
	 */
	 
	 /**
     * 初始化SDK
     */

	public void initIabHelper()
	{
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);
		// Setup finishes asynchronously; Unity gets initIabCallBack with "1" on success or "0" on
		// failure.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							isIabKO = false;
							sendMessage("initIabCallBack", "0");
						} else {
							isIabKO = true;
							sendMessage("initIabCallBack", "1");
						}
					}
				});
	}
	
	/**
	 * 检测是否初始化完成
	 */
     
	public Boolean isIabInitKO()
	{
		return isIabKO;
	}
	
	 /**
     * SDK下单
     * @param sku
     * @param ourOrderId
     */
	
	public void IabPay(String sku,String ourOrderId)
	{
		
		// Before a successful setup a purchase request is only logged and nothing is sent to
		// Unity.
		if(!isIabInitKO())
		{
			System.out.println("hasn't init IapKO");
		}
		else{
			mPayList.add(sku);
			// Clears the helper's in-progress flag so an earlier asynchronous operation that never
			// finished does not block this purchase flow.
			mHelper.flagEndAsync();
			mHelper.launchPurchaseFlow(MainActivity.this, sku, m_RequestCode, mPurchaseFinishedListener, ourOrderId);
		}
				
	}
	/**
	 * 设置需要获取价格的ID，以 | 分隔
	 * @param IdStr
	 */
	
	public void setSkuIdList(String IdStr)
	{
		String[] _idList;
		if (IdStr != null) {
			System.out.println(IdStr);
			// Splits on a literal bar, so "gold|gems" yields "gold" and "gems"; split drops
			// trailing empty strings, so "gold|" yields only "gold".
			_idList = IdStr.split("\\|");
			int len = _idList.length;
			for (int i = 0; i < len; i++) {
				System.out.println(_idList[i]);
				mIdList.add(_idList[i]);
			}
			// The query starts as soon as the IDs are added, so mHelper must already exist.
			getSkuDetails();
		}
	}
	/**
     * 购买完成回调
     */
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
                // A failure is reported as payFail only when a Purchase object comes with it;
                // otherwise Unity gets no message.
                if(purchase!=null)
          	      sendMessage("payFail", purchase.getSku());
			}else {
				for(int i=0;i < mPayList.size() ;i++)
				{
					if(purchase.getSku().equals(mPayList.get(i)))
					{
						    String _json = purchase.getOriginalJson();
							System.out.println(_json);
							// The message is the original JSON, then the signature, then a "}"
							// character, then the developer payload, joined with no other
							// separators.
							String payBackStr = purchase.getOriginalJson()
									        + purchase.getSignature()
									        + "}"
									        + purchase.getDeveloperPayload();	
							sendMessage("paySuccessful", payBackStr);
							// Consuming the purchase lets the same SKU be bought again.
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							mPayList.remove(purchase.getSku());
					}
				}             				
			}
		}	
	};
	
    /**
	 * 校验开发者有效负载，目前总是通过.
	 * @param p
	 * @return
	 */
	
	boolean verifyDeveloperPayload(Purchase p) {
		// Returns true for every purchase, so the inventory listener consumes every owned SKU it
		// checks.
		return true;
	}
	
	/**
     * 消耗购买的回调，失败时重新消耗
     */
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {System.out.println("onConsumeFinished success");
				
			} else {			
				System.out.println("onConsumeFinished failure");
				
				// On failure the purchase is consumed again with this same listener, so retries
				// repeat until one succeeds.
				comsumePurchase(purchase);
			}
		}
	};
	
	/**
     * 消耗此购买
     */
	
	private void comsumePurchase(Purchase purchase)
	{
		// Also removes the SKU from mPayList, so a later success for that SKU is not reported as
		// paySuccessful.
		mHelper.consumeAsync(purchase, mConsumeFinishedListener);		
        mPayList.remove(purchase.getSku());
	} 
	
    /**
     * 检测是否有需要重新处理的支付
     */

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			System.out.println("mGotInventoryListener getSkuDetail");
			if (!result.isFailure()) {
				
               StringBuffer _skuInfoBuffer = new StringBuffer();
			   _skuInfoBuffer.append("{\r\n");
					SkuDetails _info;	
					Purchase ownedPurchase = null;
					// Handles each requested SKU in turn: owned purchases are consumed, and SKUs
					// that have details are cached and added to the JSON text.
					for (int i = 0; i < mIdList.size(); i++) {
						ownedPurchase = inventory.getPurchase(mIdList.get(i));
						if (ownedPurchase != null
								&& verifyDeveloperPayload(ownedPurchase)) {
							// Consumption is asynchronous, so the inventory snapshot may still
							// list this purchase in the loop over mSkuInfo further down.
							mHelper.consumeAsync(inventory.getPurchase(mIdList.get(i)),
									mConsumeFinishedListener);
						}
						System.out.println("mIdList:"+mIdList.get(i));
						_info = inventory.getSkuDetails(mIdList.get(i));
						if (_info == null) {
							System.out.println("getSkuDetail _info is null");
						} else {
							if (mSkuInfo != null) {
								mSkuInfo.put(mIdList.get(i), _info);
								// Each SKU becomes a key whose object holds productId, price,
								// price_currency_code, title and description; values are added as
								// they are, without escaping.
								_skuInfoBuffer.append("\"" + mIdList.get(i) + "\"")
										.append(":{");
								_skuInfoBuffer.append("\"productId\":")
										.append("\"").append(_info.getSku())
										.append("\",");
								_skuInfoBuffer.append("\"price\":").append("\"")
										.append(_info.getPrice()).append("\",");
								_skuInfoBuffer
								.append("\"price_currency_code\":")
								.append("\"").append(_info.getPriceCurrencyCode())
										.append("\",");
								_skuInfoBuffer.append("\"title\":").append("\"")
										.append(_info.getTitle()).append("\",");
								_skuInfoBuffer
										.append("\"description\":")
										.append("\"")
										.append(_info.getDescription())
										.append("\",");
								_skuInfoBuffer.append("},");
							}
						}
					}
		           _skuInfoBuffer.append("\r\n}");
				// Sent once per query, even when no SKU had details and the text holds only the
				// braces.
				sendMessage("getSkuDetailSuccess",
							_skuInfoBuffer.toString());
	                // Every cached SKU that the inventory shows as owned is resent as
	                // checkUnSuccessfulOrder, in the same format as paySuccessful, including
	                // cached keys from earlier queries.
	                for (String key : mSkuInfo.keySet()) {
						if(inventory.hasPurchase(key))
						   {
							 String _json = inventory.getPurchase(key)
										.getOriginalJson();
							String _signature = inventory.getPurchase(key)
										.getSignature();
							String _payLoad = inventory.getPurchase(key).getDeveloperPayload();
							System.out.println("QueryInventoryFinishedListener : "+ _json+ "   sign:"+_signature+"payLoad:"+_payLoad);
							String payBackStr = _json + _signature + "}"+_payLoad;           	              
				       	    sendMessage("checkUnSuccessfulOrder", payBackStr);
						    }					
					}	

			} else {
				System.out.println("get sku detail failure !"+result.getResponse());
				System.out.println("get sku detail failure ! Msg:"+result.getMessage());
			}
		}
	};
	
	/**
	 * 根据拿到的productID查找价格
	 * */
	public void getSkuDetails() {
		System.out.println("get sku detail");
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Any exception thrown by the helper is caught and logged, including the one
					// that comes when initIabHelper has not run.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (Exception e) {
						System.out.println("queryInventoryAsync"+e.toString());
					}
			}
		});
	}
	

	/**
     * 外部 SDK 生命周期
     * @param requestCode
     * @param resultCode
     * @param data
     */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* VKUIHelper */
		VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
		/* mHelper */
		System.out.println("onActivityResult:"+requestCode+" , "+ resultCode+","+data);
		// Only a RESULT_OK result with the purchase request code reaches the helper, so a
		// cancelled purchase does not reach mPurchaseFinishedListener from here.
		if (requestCode == m_RequestCode)
	    {
			 if (resultCode == RESULT_OK) {
				mHelper.handleActivityResult(requestCode, resultCode, data);
			}
	  }

	}
	
	/**
	 * 给Unity 发送消息
	 */

	public void sendMessage(String functionName,String Value)
	{
		System.out.println("functionName:"+functionName+" Value:"+Value);
     	// Passes the value as a string to the method named functionName on the receiver game
     	// object.
     	UnityPlayer.UnitySendMessage(sdkUnityGameObject, functionName, Value);
	}
	
	 
	public static String hashMapToJson(HashMap map) {      
         // Builds a flat JSON-style object by concatenation, quoting every key and value.
         String string = "{";      
         for (Iterator it = map.entrySet().iterator(); it.hasNext();) {      
             Map.Entry e = (Map.Entry) it.next();    
             string += "\"" + e.getKey() + "\":";     
             string += "\"" + e.getValue() + "\"" + ",";      
         }      
         // drop the trailing comma, if any entry was written
         int lastComma = string.lastIndexOf(",");
         // For an empty map no comma was written, so the result is just "{}".
         if (lastComma >= 0)
             string = string.substring(0, lastComma);      
         string += "}";      
         return string;      
     }
	
}
