package dev.sytavex.player.shell.display

import android.content.Context
import android.content.res.Configuration
import android.view.WindowManager
import dev.sytavex.player.shell.config.ShellConfig
import kotlin.math.max
import kotlin.math.min

/**
 * Reaches the profile's CSS viewport by overriding the activity's density, so that the
 * window's width in pixels maps onto the profile's viewport width.
 */
class ActivityDensity : ViewportMechanism {

    override val name = ShellConfig.MECHANISM_ACTIVITY_DENSITY

    override fun activityOverride(base: Context, profile: DisplayProfile): Configuration? {
        // The largest window bounds the system allows, in pixels.
        val bounds = base.getSystemService(WindowManager::class.java)!!
            .maximumWindowMetrics.bounds
        // A portrait profile takes the short edge as the window width, a landscape one the
        // long edge.
        val windowWidthPx = if (profile.portrait) min(bounds.width(), bounds.height())
        else max(bounds.width(), bounds.height())
        // A portrait profile on a 2160 × 3840 window gives 2160 × 160 / 1080 = 320 dpi. Only
        // densityDpi is set on the fresh Configuration; nothing else is overridden.
        return Configuration().apply { densityDpi = profile.densityDpiFor(windowWidthPx) }
    }

    // configure(), onPageFinished(), reassert() and scaleIn() are inherited unchanged.
}
