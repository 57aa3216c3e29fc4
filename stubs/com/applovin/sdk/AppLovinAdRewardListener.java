// Stand-in for the AppLovin SDK (not the real SDK): the type of the reward-listener slot of AppLovinIncentivizedInterstitial.show (the provider passes null).
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
}
