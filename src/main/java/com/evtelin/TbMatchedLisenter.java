/*
 * Callback that MatchResultPolling calls with the match JSON or an organic result.
 */
package com.evtelin;

public interface TbMatchedLisenter {

  void onMatched(String result);

}
