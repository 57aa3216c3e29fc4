// Stand-in for the AdColony SDK (not the real SDK): the reward listener.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
