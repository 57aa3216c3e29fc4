/*
 * Drives TargetAd through the mediation manager under Robolectric, checking what each entry does
 * with its alias. A banner must load the file's HTML into a WebView with the alias as base URL.
 * Fullscreen ads must show in a Dialog and close on dismiss, with clicks and rewards reported. An
 * empty alias is refused, and an unreadable one fails its load with the I/O error. showAndDismiss
 * holds the shared show, touch and dismiss sequence, and the creative field is the expected HTML
 * every WebView check compares against.
 */
package com.cleversolutions.internal.adapters

import android.app.Dialog
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import com.cleversolutions.RecordingCallback
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.MediationBannerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * TargetAd, the library's own network, with test.targetad: its creatives are read from the `file:`
 * URLs of the entries' aliases (relative to the project root, the tests' working directory).
 */
@RunWith(RobolectricTestRunner::class)
class TargetAdProviderTest {
    /**
     * The path is resolved against the working directory; the file is read once per test instance
     * as the expected HTML.
     */
    private val creative = File("src/test/resources/targetad/creative.html").readText()

    @Test
    fun bannerShowsCreativePlugLoadsWithoutReadingAndEmptyAliasIsRefused() {
        val activity = TestApp.activity()
        val (manager, error) = TestApp.initialize("test.targetad", activity = activity)
        assertNull(error)
        // Banner waterfall: Empty, Creative, Plug (whose alias names a missing file)
        val status = manager.getMediationStatus(AdType.Banner)
        // The Plug entry caches even though its file is missing, so the waterfall's later entries
        // are ready.
        TestApp.waitFor { status[1]?.isAdCached == true && status[2]?.isAdCached == true }
        val network = (manager as MediationBannerManager).getNetworks().getValue("TargetAd")
        assertEquals(AdStatus.Idle, network.getStatus())
        // The Empty entry is refused with NotSupportedType and "Empty settings", while the network
        // itself stays Idle.
        assertEquals(AdStatus.NotSupportedType, status[0]!!.status)
        assertEquals("Empty settings", status[0]!!.error)

        val (view, _) = TestApp.showBanner(activity, manager)
        val webView = view.getChildAt(0) as WebView
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call. Its data must
        // equal the file's text, and its base URL must be the alias.
        val loaded = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals(creative, loaded.data)
        assertEquals("file:src/test/resources/targetad/creative.html", loaded.baseUrl)
    }

    @Test
    fun fullscreenAdsShowInDialogAndCloseWhenDismissed() {
        val (manager, _) = TestApp.initialize("test.targetad")
        val interstitial = showAndDismiss(manager, AdType.Interstitial, click = true)
        // Only the interstitial is touched, so "clicked" precedes "closed". The rewarded ad, left
        // untouched, reports "complete" instead.
        assertEquals(listOf("clicked", "closed"), interstitial.events - "shown")
        val rewarded = showAndDismiss(manager, AdType.Rewarded, click = false)
        assertEquals(listOf("complete", "closed"), rewarded.events - "shown")
    }

    @Test
    fun unreadableAliasFailsTheLoadWithItsReason() {
        val (manager, _) = TestApp.initialize("test.targetad")
        // Interstitial waterfall: Unreadable, then Creative
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
        // Readiness comes from the Creative entry, while entry [0] keeps the failed load.
        val failed = manager.getMediationStatus(AdType.Interstitial)[0]!!
        assertEquals(AdStatus.Error, failed.status)
        // The assertion message is the actual error, so a mismatch shows the full I/O reason.
        assertTrue(failed.error!!, failed.error!!.contains("missing.html (No such file or directory)"))
    }

    /** Shows [type], checks the creative in the Dialog's WebView, touches it if [click], dismisses it */
    private fun showAndDismiss(manager: MediationManager, type: AdType, click: Boolean): RecordingCallback {
        TestApp.waitFor { manager.isAdReady(type) }
        // The dialog in place before the show is recorded, so the wait can spot a new one by
        // identity.
        val before = ShadowDialog.getLatestDialog()
        val callback = RecordingCallback()
        manager.show(type, callback)
        TestApp.waitFor { "shown" in callback.events && ShadowDialog.getLatestDialog() !== before }
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // The creative's WebView is the first child of the dialog's content frame.
        val webView = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(creative, shadowOf(webView).lastLoadDataWithBaseURL.data)
        if (click) {
            // A single ACTION_UP at 0,0 is enough to produce the click callback.
            webView.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0f, 0f, 0))
            TestApp.waitFor { "clicked" in callback.events }
        }
        // Dismissing the dialog is what triggers "closed".
        dialog.dismiss()
        TestApp.waitFor { "closed" in callback.events }
        // A short pause before returning lets events arriving just after "closed" reach the list
        // the caller checks.
        TestApp.settle(100)
        return callback
    }
}
