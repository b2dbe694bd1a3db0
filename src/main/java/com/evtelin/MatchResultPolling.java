/*
 * Polls a server for this device's attribution match and passes the JSON result to a registered
 * TbMatchedLisenter. SdkManager.registerMatchListener sets the context, app id, tracking id and
 * listener before calling startPollingMatch, because the start reads the listener and a query
 * counter kept in shared preferences. One Timer thread runs PollingTask, which queries, raises the
 * counter and then delivers either the result or, after MAX_TIMES failed queries, an organic
 * result; delivering a result stops polling.
 */
package com.evtelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evtelin.utils.Conf;
import com.evtelin.utils.HttpUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MatchResultPolling {

	/**
	 * Total query attempts allowed, counted across app launches because the count is saved under
	 * COUNT_KEY.
	 */
	public static final int MAX_TIMES = 15;
	private static MatchResultPolling instance;
	private Context context;
	private String appid;
	private String tbid;
	private Timer timer;
	private TimerTask task;
	private HttpUtils utils;
	private TbMatchedLisenter matchedLisenter;
	public int count;
	public static final String COUNT_KEY = "testbird_query_count";
	

	
	private MatchResultPolling(){
		timer = new Timer("PollingMatch");
		task = null;
		utils = new HttpUtils();
	}

	public synchronized static MatchResultPolling getInstance() {
		if (instance == null) {
			instance = new MatchResultPolling();
		}
		return instance;
	}

	public void setContext(Context context){
		this.context = context;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setTbid(String tbid) {
		this.tbid = tbid;
	}
	
	public void startPollingMatch(){
		if(matchedLisenter != null){
			// This class never resets the stored count, so once 15 queries have run over any
			// number of launches, polling does not start again.
			if(getCount() >= MAX_TIMES){
				Conf.testbirdLog("TestbirdSdk", "client has try max times");
				return;
			}
			// A cancelled TimerTask cannot be scheduled again, so each start cancels the previous
			// task and schedules a new one, and only one poll runs at a time.
			if(task != null){
				task.cancel();
			}
			task = new PollingTask();
			// The first query runs after 20 s and then every 10 s; for example, MAX_TIMES of 15 is
			// reached about 20 + 14×10 = 160 s after the start.
			timer.schedule(task, 20000L, 10000L);
		}else{
			Conf.testbirdLog("TestbirdSdk", "client don't care match result");
		}
	}	
	
	public void stopPollingMatch(){
		matchedLisenter = null;
		if(task != null){
			task.cancel();
		}
	}
	
	class PollingTask extends TimerTask{

		@Override
		public void run() {
			// 1. query the match result
			// 2. if matched call the tbMatch lisenter callback
			// 3. after MAX_TIMES failed queries report organic
			String result = utils.queryMatchedResultJson(
					"http://app.polling.example:8099/device_status/", appid, tbid);
			int count = getCount() + 1;
			setCount(count);
			if(matchedLisenter != null){
				if (result != null) {
					notifyMatchedResult(result);
				} else if (count >= MAX_TIMES) {
					notifyMatchedResult("{\"trackingUrlId\":\"organic\"}");
				}else{
					Conf.testbirdLog("TestbirdSdk", "retry times "+count+" failed");					
				}
			}
		}
		
	}
	
	public TbMatchedLisenter getTbMatchedLisenter(){
		return matchedLisenter;
	}
	
	public void setTbMatchedLisenter(TbMatchedLisenter matchedLisenter) {
		this.matchedLisenter = matchedLisenter;
	}
	
	public void notifyMatchedResult(String result){
		Conf.testbirdLog("TestbirdSdk", "notify match result");
		// When called from PollingTask this runs on the timer thread; after the callback,
		// stopPollingMatch clears the listener and cancels the task, so no further result is
		// delivered.
		matchedLisenter.onMatched(result);
		stopPollingMatch();
	}

	private int getCount() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt(COUNT_KEY, 0);
	}

	private void setCount(int count) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(COUNT_KEY, count);
		edit.commit();
	}
	
}
