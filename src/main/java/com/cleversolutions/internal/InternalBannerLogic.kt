/*
 * Hosts a mediated banner inside a RelativeLayout and ties its display to visibility. When the
 * view becomes shown, it asks the MediationManager to show AdType.Banner with itself as callback,
 * and it hides the banner when hidden or detached. isShowing keeps repeated visibility events from
 * issuing duplicate show or hide calls. Ad callbacks are forwarded to listener. When the
 * orientation no longer fits the banner size, the banner is hidden, then resized and shown again
 * one second later.
 */
package com.cleversolutions.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdPosition.BottomCenter
import com.cleversolutions.ads.AdPosition.BottomLeft
import com.cleversolutions.ads.AdPosition.BottomRight
import com.cleversolutions.ads.AdPosition.TopCenter
import com.cleversolutions.ads.AdPosition.TopLeft
import com.cleversolutions.ads.AdPosition.TopRight
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.basement.CallHandler

import java.util.concurrent.atomic.AtomicBoolean

/**
 * When manager is null, getManager falls back to CAS.manager on first use and keeps it.
 */
@SuppressLint("ViewConstructor")
open class InternalBannerLogic @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private var manager: MediationManager? = null
) : RelativeLayout(context, attrs, defStyleAttr), AdCallback {

    /**
     * True from a show request until the next hide or onClosed; never set in edit mode.
     */
    private val isShowing = AtomicBoolean()
    open var listener: AdCallback? = null
    private var refreshAdaptiveSize = true
    /**
     * The setter recomputes gravity through CallHandler.main, so it runs inline on the main thread
     * and is posted from other threads; Center and any unlisted position give Gravity.CENTER.
     */
    open var position: AdPosition = AdPosition.TopLeft
        set(value) {
            field = value

            CallHandler.main {
                gravity = when (position) {
                    TopLeft -> Gravity.TOP or Gravity.START
                    TopCenter -> Gravity.CENTER_HORIZONTAL or Gravity.TOP
                    TopRight -> Gravity.TOP or Gravity.END
                    BottomLeft -> Gravity.BOTTOM or Gravity.START
                    BottomCenter -> Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                    BottomRight -> Gravity.BOTTOM or Gravity.END
                    else -> Gravity.CENTER
                }
            }
        }

    init {
        var bannerSize = AdSize.Standard320x50
        // Shadows the property; without a bannerPosition attribute the view ends up centred,
        // replacing the TopLeft initializer.
        var position: AdPosition = AdPosition.Center
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.CASBannerView, defStyleAttr, 0)
            // 0 keeps the standard size and leaves the manager alone; 1 picks SmartBanner and 3 an
            // adaptive size measured from this container. Any other nonzero value gives the
            // standard size, and every nonzero value is pushed to the manager.
            var index = array.getInt(R.styleable.CASBannerView_bannerSize, 0)
            if (index != 0) {
                bannerSize = when (index) {
                    1 -> AdSize.SmartBanner
                    3 -> AdSize.getAdaptiveBannerInContainer(this)
                    else -> AdSize.Standard320x50
                }
                getManager()?.bannerSize = bannerSize
            }
            // The attribute holds an AdPosition ordinal and defaults to Center.
            index = array.getInt(R.styleable.CASBannerView_bannerPosition, AdPosition.Center.ordinal)
            if (index != AdPosition.Center.ordinal)
                position = AdPosition.values()[index]
            array.recycle()
        }
        // Assigns through the setter so gravity is applied.
        this.position = position

        // Layout previews show a placeholder sized to the banner in pixels and never reach the
        // manager.
        if (isInEditMode) {
            val textView = TextView(context)
            textView.setBackgroundColor(0xff00c493.toInt())
            textView.setTextColor(0xff000000.toInt())
            textView.text = "CAS Banner View"
            textView.gravity = Gravity.CENTER
            val metrics = resources.displayMetrics
            addView(textView, bannerSize.widthPixels(metrics), bannerSize.heightPixels(metrics))
        } else if (isShown) {
            showIfVisible()
        }
    }

    open fun getManager(): MediationManager? {
        if (manager == null)
            manager = CAS.manager
        return manager
    }

    open fun setManager(value: MediationManager?) {
        manager = value
    }

    open fun isRefreshAdaptiveSizeWhenChangingOrientation(): Boolean {
        return refreshAdaptiveSize
    }

    open fun setRefreshAdaptiveSizeWhenChangingOrientation(value: Boolean) {
        refreshAdaptiveSize = value
    }

    private fun showIfVisible() {
        // A true result means the banner was just hidden for an orientation mismatch, so it must
        // not be shown again here.
        if (handleOrientationChange(resources.configuration.orientation)) return
        if (isShowing.get()) return

        getManager()?.let {
            // Set before show so that callbacks arriving during show see the banner as showing.
            isShowing.set(true)
            it.show(AdType.Banner, this)
        } ?: Log.e("CAS", "Displaying the banner is not possible because Manager was not initialized yet")
    }

    private fun hideIfShowing() {
        if (isShowing.get()) {
            isShowing.set(false)
            getManager()?.hideBanner()
        }
    }

    override fun onShowFailed(message: String) {
        listener?.onShowFailed(message)
    }

    override fun onShown(ad: AdStatusHandler) {
        // Ad views exist only once shown, so gravity is reapplied to them here.
        applyGravityToChildren(gravity)
        listener?.onShown(ad)
    }

    override fun onClicked() {
        listener?.onClicked()
    }

    override fun onComplete() {
        listener?.onComplete()
    }

    override fun onClosed() {
        // Cleared so that the next visibility event can show the banner again.
        isShowing.set(false)
        listener?.onClosed()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        // visibility and id belong to this view; orientation comes from newConfig.
        newConfig?.run {
            if (DebugLogger.isEnabled) Log.d("CAS", "BannerView.onConfigurationChanged $id to $orientation")
            if (visibility == View.VISIBLE) {
                handleOrientationChange(orientation)
            }
        }
    }

    /**
     * Returns true only when it hid a showing banner whose size does not fit the orientation and
     * the manager is not a busy MediationBannerManager; it returns false when there is no manager.
     * With refreshing disabled, the banner stays hidden until a later visibility event shows it at
     * the old size.
     */
    private fun handleOrientationChange(orientation: Int): Boolean {
        if (!isShowing.get()) return false
        getManager()?.let {
            if (it.bannerSize.isValidOrientation(orientation)) return false
            if (it is MediationBannerManager && it.isBusy.get()) return false

            if (DebugLogger.isEnabled) Log.d("CAS", "BannerView.orientation changed $id to $orientation waiting 1 sec")
            hideIfShowing()

            if (isRefreshAdaptiveSizeWhenChangingOrientation()) {
                // Runs one second later on the main thread. It measures the container for the new
                // adaptive size and shows the banner only if the view is still shown.
                CallHandler.main(1000) {
                    getManager()?.let { manager ->
                        manager.bannerSize = AdSize.getAdaptiveBannerInContainer(this@InternalBannerLogic)
                    }
                    if (isShown) {
                        showIfVisible()
                    }
                }
            }
            return true
        }
        return false
    }

    override fun setGravity(gravity: Int) {
        // Children are updated only when the gravity actually changes, before the view's own
        // gravity is replaced.
        if (gravity != this.gravity) {
            applyGravityToChildren(gravity)
        }
        super.setGravity(gravity)
    }

    private fun applyGravityToChildren(gravity: Int) {
        // Only adaptive sizes pass gravity to children. RelativeLayout children take it directly,
        // and for a FrameLayout child it goes into its first child's FrameLayout.LayoutParams.
        if (getManager()?.bannerSize?.isAdaptive != true) return
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            if (child is RelativeLayout) {
                child.gravity = gravity
            } else if (child is FrameLayout) {
                if (child.childCount > 0) {
                    val view = child.getChildAt(0)
                    val layoutParams = view.layoutParams
                    if (layoutParams is FrameLayout.LayoutParams) {
                        layoutParams.gravity = gravity
                    }
                }
            }
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        if (DebugLogger.isEnabled) Log.d("CAS", "BannerView.onWindowVisibilityChanged $visibility")
        super.onWindowVisibilityChanged(visibility)
        // Shows only when the window is visible and the view and all its ancestors are visible;
        // any other state hides.
        if (visibility == View.VISIBLE && isShown) {
            showIfVisible()
        } else {
            hideIfShowing()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if (DebugLogger.isEnabled) Log.d("CAS", "BannerView.onVisibilityChanged $visibility")
        super.onVisibilityChanged(changedView, visibility)
        // Fires for changes on this view or an ancestor, so isShown decides.
        if (isShown) {
            showIfVisible()
        } else {
            hideIfShowing()
        }
    }

    override fun onDetachedFromWindow() {
        if (DebugLogger.isEnabled) Log.d("CAS", "BannerView.onDetachedFromWindow")
        super.onDetachedFromWindow()
        hideIfShowing()
    }

    override fun onAttachedToWindow() {
        if (DebugLogger.isEnabled) Log.d("CAS", "BannerView.onAttachedToWindow")
        super.onAttachedToWindow()
        if (isShown) {
            showIfVisible()
        }
    }
}
