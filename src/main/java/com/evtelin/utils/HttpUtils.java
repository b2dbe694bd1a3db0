/*
 * Wraps one shared HTTP client for the network calls: posting a payload, and two lookups that ask
 * a matching service about an app id and tracking id pair. Every call runs synchronously on the
 * caller's thread, logs the request and the status, and turns I/O failures into a false or null
 * result instead of throwing. Each request is aborted after use so the connection returns to the
 * client before the next call. The mPost and mResponse fields are overwritten by every post.
 */
package com.evtelin.utils;

import com.evtelin.MatchedItem;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	private HttpClient mHttpClient;
	private HttpPost mPost;
	private HttpResponse mResponse;

	public HttpUtils() {
		mHttpClient = new DefaultHttpClient();
		// Request bodies are encoded as UTF-8.
		mHttpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
	}


	public boolean sendMessage(String url, String msg) {
		Conf.testbirdLog(Conf.Tag, "send msg : " + msg);
		boolean isOK = false;
		try {
			mPost = new HttpPost(url);
			StringEntity se = new StringEntity(msg, HTTP.UTF_8);
			mPost.setEntity(se);
			mResponse = mHttpClient.execute(mPost);
			if (mResponse != null) {
				int httpCode = mResponse.getStatusLine().getStatusCode();
				Conf.testbirdLog(Conf.Tag, "http response " + httpCode);
				// Only status 200 counts as success; any other code, including other 2xx codes,
				// gives false.
				if (httpCode != HttpStatus.SC_OK) {
					isOK = false;
				} else
					isOK = true;
			}
			// Abort frees the connection even though the response body was never read, which lets
			// the shared client run its next request.
			mPost.abort();
		} catch (IOException e) {
			Conf.testbirdLog(Conf.Tag, "send exception");
			e.printStackTrace();
		}
		Conf.testbirdLog(Conf.Tag, "msg : " + msg + " send result " + isOK);
		return isOK;
	}
	
	public MatchedItem queryMatchedResult(String url,String appid,String tbid){
		// Values are appended without URL encoding: tbid t9 and appid a1 give the base followed by
		// ?tbid=t9&appid=a1.
		String req = url+"?tbid="+tbid+"&appid="+appid;
		Conf.testbirdLog(Conf.Tag, "request url "+req);
		boolean isOK = false;
		String json =null;
		MatchedItem item= null;
		try {
			HttpGet get = new HttpGet(req);
			HttpResponse response  = mHttpClient.execute(get);
			
			
			if (response != null) {
				int httpCode = response.getStatusLine().getStatusCode();
				Conf.testbirdLog(Conf.Tag, "http response " + httpCode);
				if (httpCode != HttpStatus.SC_OK) {
					isOK = false;
				} else
					isOK = true;
				
				// The body is read and parsed whatever the status code is; the status only affects
				// the final log line.
				if(response.getEntity()!=null){
					json =EntityUtils.toString(response.getEntity());
					
					if(json !=null){
						try {
							JSONObject obj = new JSONObject(json);
							int ret = obj.getInt("ret");
							// a non-zero "ret" means no match; the request is still closed and logged below
							if(ret != 0) {
								item = null;
							} else {
								// All nine fields are required. getString throws for a missing
								// key, and because item is created only after every read succeeds,
								// that JSONException leaves the result null.
								String publishid = obj.getString("publisherid");
								String subsiteid = obj.getString("subsiteid");
								String trackingurlid = obj.getString("trackingurlid");
								String clickid = obj.getString("clickid");
								String sub1 = obj.getString("sub1");
								String sub2 = obj.getString("sub2");
								String sub3 = obj.getString("sub3");
								String sub4 = obj.getString("sub4");
								String sub5 = obj.getString("sub5");
								item = new MatchedItem();
								item.setPublishId(publishid);
								item.setSubsiteId(subsiteid);
								item.setTrackingUrlId(trackingurlid);
								item.setClickId(clickid);
								item.setSub1(sub1);
								item.setSub2(sub2);
								item.setSub3(sub3);
								item.setSub4(sub4);
								item.setSub5(sub5);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Conf.testbirdLog(Conf.Tag, "query match ret json "+json);
				}
			}
			
			get.abort();
		} catch (IOException e) {
			Conf.testbirdLog(Conf.Tag, "send exception");
			e.printStackTrace();
		}
		Conf.testbirdLog(Conf.Tag, "req : " + req + " result " + isOK);
		return item;
	}
	
	public String queryMatchedResultJson(String url,String appid,String tbid){
		// The pair is joined into the path, so appid a1 and tbid t9 give the base followed by
		// a1_t9.
		String req = url+appid+"_"+tbid;
		Conf.testbirdLog(Conf.Tag, "request url "+req);
		boolean isOK = false;
		String json =null;
		try {
			HttpGet get = new HttpGet(req);
			get.setHeader("accept", "application/json");
			HttpResponse response  = mHttpClient.execute(get);
			
			
			if (response != null) {
				int httpCode = response.getStatusLine().getStatusCode();
				Conf.testbirdLog(Conf.Tag, "http response " + httpCode);
				if (httpCode != HttpStatus.SC_OK) {
					isOK = false;
				} else
					isOK = true;
				
				if(response.getEntity()!=null){
					// The raw body is returned unparsed, even for a non-200 status; null means an
					// I/O error or an empty entity.
					json =EntityUtils.toString(response.getEntity());
					Conf.testbirdLog(Conf.Tag, "query match ret json "+json);
				}
			}
			get.abort();
		} catch (IOException e) {
			Conf.testbirdLog(Conf.Tag, "send exception");
			e.printStackTrace();
		}
		Conf.testbirdLog(Conf.Tag, "req : " + req + " result " + isOK);
		return json;
	}
	

	/**
	 * Builds parameters with stale checking off and a limit of 10000 ms, that is 10 s, for both
	 * the connect timeout and the read timeout.
	 */
	public static final HttpParams createHttpParams() {
	       final HttpParams params = new BasicHttpParams();
	       HttpConnectionParams.setStaleCheckingEnabled(params, false); 
	       HttpConnectionParams.setConnectionTimeout(params, 10000); 
	       HttpConnectionParams.setSoTimeout(params, 10000); 
	       return params;
	   }
}
