package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.InternalBannerLogic

/**
 * The banner view: shows the manager's banner while it is shown and attached. From code, or from
 * a layout with `bannerSize` and `bannerPosition`.
 */
class CASBannerView : InternalBannerLogic {
    /**
     * The first three are the standard View constructors that layout inflation calls; the last
     * binds a manager from code.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, manager: MediationManager?) : super(context, null, 0, manager)
}
