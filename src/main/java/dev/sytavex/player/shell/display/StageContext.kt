/*
 * Wraps a context so that looking up the WindowManager yields a proxy around the real one, whose
 * getCurrentWindowMetrics results are resized to the stage. getSystemServiceName maps the
 * WindowManager class to STAGE_WINDOW, so lookups by class reach the STAGE_WINDOW branch, which
 * builds the proxy once and caches it. Every other call passes straight through to the real
 * manager. quarters is read on each metrics call, so a new turn takes effect without rebuilding
 * the proxy.
 */
package dev.sytavex.player.shell.display

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Build
import android.view.WindowManager
import android.view.WindowMetrics
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * A context whose WindowManager reports the current window metrics at the
 * stage's size for the current number of quarter turns.
 */
class StageContext(base: Context, private val quarters: () -> Int): ContextWrapper(base) {
    /**
     * The proxy, null until the first lookup builds it.
     */
    private var stageWindow: WindowManager? = null

    override fun getSystemServiceName(serviceClass: Class<*>): String? =
        if (serviceClass == WindowManager::class.java) STAGE_WINDOW else super.getSystemServiceName(serviceClass)

    override fun getSystemService(name: String): Any? = when (name) {
        STAGE_WINDOW -> stageWindow ?: (super.getSystemService(WINDOW_SERVICE) as? WindowManager)
            ?.let(::stageWindowManager)?.also { stageWindow = it }
        else -> super.getSystemService(name)
    }

    private fun stageWindowManager(real: WindowManager): WindowManager =
        Proxy.newProxyInstance(
            WindowManager::class.java.classLoader,
            arrayOf<Class<*>>(WindowManager::class.java),
            InvocationHandler { _, method, args ->
                val result = try {
                    if (args == null) method.invoke(real) else method.invoke(real, *args)
                } catch (e: InvocationTargetException) {
                    // Rethrows the real manager's own exception instead of the reflection wrapper,
                    // so callers see what they would without the proxy.
                    throw e.targetException ?: e
                }
                if (method.name == "getCurrentWindowMetrics" && result is WindowMetrics) ofStage(result, quarters()) else result
            },
        ) as WindowManager

    companion object {
        const val STAGE_WINDOW = "dev.sytavex.player.shell.stage-window"

        /**
         * The window's metrics with their bounds resized to the stage, keeping
         * the top-left corner, the insets and (on API 34 and later) the density.
         */
        fun ofStage(window: WindowMetrics, quarters: Int): WindowMetrics {
            val bounds = window.bounds
            // For example, a 1080x2400 window at one quarter turn gives a 2400x1080 stage.
            val (w, h) = StageWindow.size(bounds.width(), bounds.height(), quarters)
            // At 0 or 2 quarters the size is unchanged, so the original metrics are returned as
            // they are.
            if (w == bounds.width() && h == bounds.height()) return window
            val stage = Rect(bounds.left, bounds.top, bounds.left + w, bounds.top + h)
            // The constructor that takes a density exists only from API 34.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                WindowMetrics(stage, window.windowInsets, window.density)
            } else {
                @Suppress("DEPRECATION") WindowMetrics(stage, window.windowInsets)
            }
        }
    }
}
