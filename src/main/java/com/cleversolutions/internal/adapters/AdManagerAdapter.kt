/*
 * Connects the Google Mobile Ads publisher classes to the mediation layer. Each format reads its
 * ad unit from MediationInfo under a format-specific key, with a fallback value, and gets its own
 * agent. Rewarded reuses AdMobProvider's agent, tagged with AdNetwork.AdManager. The banner and
 * interstitial agents keep the SDK object in view, then pass themselves as the Callable to
 * CallHandler.awaitMain, whose call() runs loadAdOnMainThread; view must therefore be assigned
 * before that call. Load results come back through an AdMobProvider.AgentAdListener that wraps the
 * agent.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Color
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

import java.util.concurrent.Callable

class AdManagerAdapter : MediationProvider {

  /**
   * Reads the Implementation-Version of the SDK package; Class.forName throws if the SDK class is
   * absent, and the !! throws if no package info is available.
   */
  override fun getVersionAndVerify(): String =
    Class.forName("com.google.android.gms.ads.doubleclick.PublisherInterstitialAd")
      .`package`!!.implementationVersion

  override fun isEarlyInit(): Boolean = false

  override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
    // Sets the default loading mode to SingleCache for this network.
    info.setLoadingModeDefault(LoadingNetMode.SingleCache)
  }

  override fun initMain(wrapper: MediationWrapper) {
    // Reports success at once; this provider runs no SDK start-up of its own.
    wrapper.onInitialized(true)
  }

  override fun initBanner(info: MediationInfo): MediationBannerAgent {
    val adUnit = info.getString("banner_AdUnit", "/6499/example/banner")
    return AdManagerBannerAgent(adUnit)
  }

  override fun initInterstitial(info: MediationInfo): MediationAgent {
    val adUnit = info.getString("inter_AdUnit", "/6499/example/interstitial")
    return AdManagerInterstitialAgent(adUnit)
  }

  override fun initRewarded(info: MediationInfo): MediationAgent {
    val rewardAdUnit = info.getString("reward_AdUnit", "/6499/example/rewarded-video")
    // The AdManager tag makes the shared rewarded agent report under this network rather than
    // AdMob.
    return AdMobProvider.RewardedAgent(rewardAdUnit, AdNetwork.AdManager)
  }

  private class AdManagerBannerAgent(val adUnit: String) :
    MediationBannerAgent(false), Callable<Unit> {

    override val network: AdNetwork
      get() = AdNetwork.AdManager

    override val versionInfo: String
      get() = ""

    override var view: PublisherAdView? = null

    private val listener = AdMobProvider.AgentAdListener(this)

    override fun disposeAd() {
      super.disposeAd()
      destroyMainThread(view)
      view = null
    }

    override fun requestAd(): String? {
      var adView = view
      // A new view is built when none exists or the requested size differs from loadedSize, for
      // example after a size change. disposeAd first destroys the old view. If the view already
      // matches and is ready, the cached ad is reported as loaded and no new request is made.
      if (adView == null || size != loadedSize) {
        disposeAd()
        loadedSize = size
        val context = CASWeakActivity.instance!!.context
        adView = PublisherAdView(context).also { this.view = it }
        adView.setBackgroundColor(Color.TRANSPARENT)
        adView.setAdSizes(AdMobProvider.toAdSize(size))
        adView.adUnitId = adUnit
      } else if (isAdReady()) {
        onAdLoaded()
        return null
      }
      // The view is non-null on both paths that reach here, which the view!! in loadAdOnMainThread
      // relies on.
      CallHandler.awaitMain(30, this)
      return super.requestAd()
    }

    override fun showAd() {
      super.showAd()
      val adView = view!!
      // Resuming here pairs with the pause() in hideAd and before each load, so the view is kept
      // paused except while shown.
      adView.resume()
    }

    override fun call() {
      loadAdOnMainThread()
    }

    private fun loadAdOnMainThread() {
      val adView = view!!
      adView.pause()
      adView.adListener = listener
      adView.loadAd(AdMobProvider.createPublisherRequest(adSettings))
    }

    override fun onDestroyMainThread(target: Any) {
      super.onDestroyMainThread(target)
      if (target is PublisherAdView) {
        target.destroy()
      }
    }

    override fun hideAd() {
      view?.pause()
      super.hideAd()
    }

  }


  private class AdManagerInterstitialAgent(val adUnit: String) :
    MediationAgent(), Callable<Unit> {

    override val network: AdNetwork
      get() = AdNetwork.AdManager

    override val versionInfo: String
      get() = ""

    var view: PublisherInterstitialAd? = null

    private val listener = AdMobProvider.AgentAdListener(this)

    override val isAdCached: Boolean
      get() = view != null && super.isAdCached

    override fun isAdReady(): Boolean {
      // Only checks that an object exists; whether it has actually loaded is left to
      // isAdReadyMainThread, which reads isLoaded.
      return view != null
    }

    override fun isAdReadyMainThread(): Boolean {
      return view?.isLoaded == true
    }

    override fun requestAd(): String? {
      // Every request builds a fresh PublisherInterstitialAd and replaces view; the ad unit is set
      // before the load is scheduled.
      val interstitialAd = PublisherInterstitialAd(CASWeakActivity.instance?.context)
      interstitialAd.adUnitId = adUnit
      view = interstitialAd
      CallHandler.awaitMain(30, this)
      // Returns null right away; the outcome arrives later through the listener attached in
      // loadAdOnMainThread.
      return null
    }

    override fun showAd() {
      view!!.show()
    }

    override fun call() {
      loadAdOnMainThread()
    }

    private fun loadAdOnMainThread() {
      val interstitialAd = view!!
      interstitialAd.adListener = listener
      interstitialAd.loadAd(AdMobProvider.createPublisherRequest(adSettings))
    }

  }

}
