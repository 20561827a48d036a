package dev.sytavex.player.shell.runtime

import android.webkit.CookieManager
import android.webkit.ServiceWorkerController
import android.webkit.WebStorage
import android.webkit.WebView

import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import dev.sytavex.player.shell.log.ShellLog
import dev.sytavex.player.shell.pkg.InstalledPackage
import dev.sytavex.player.shell.pkg.PackageOrigin
import dev.sytavex.player.shell.sandbox.UrlParts

import java.io.File

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Keeps an installed Package's storage apart from every other Package's.
 *
 * Where `MULTI_PROFILE` is supported, each Package gets its own [Profile], named by [PREFIX], the
 * Package id and a generation that [clear] advances, so a cleared Package continues on a fresh
 * Profile even when the old one could not be deleted. The generations are kept in [file].
 *
 * Elsewhere the stores are the process-wide ones: a cleared Package has its origin's data deleted
 * and, for a Package origin, its cookies expired by name.
 */
class PackageProfiles(
    private val file: File,
) {
    val supported: Boolean
        get() = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)

    /** The stores a WebView reads and writes for one Package. */
    class Stores(
        /** The Profile's name, or null where the stores are the process-wide defaults. */
        val profileName: String?,
        val cookies: CookieManager,
        val storage: WebStorage,
        val serviceWorkers: ServiceWorkerController,
    )

    // A Package's Profile is generational so one that could not be deleted is still stepped around.
    private val generations = load()

    private var reaped = false

    fun profileName(packageId: String): String =
        "$PREFIX$packageId-${generations[packageId] ?: 0}"

    /** Attaches [webView] to the Profile for [pkg] and returns the stores it reads and writes. */
    fun attach(
        webView: WebView,
        pkg: InstalledPackage,
    ): Stores {
        if (!supported) {
            return Stores(
                null,
                CookieManager.getInstance(),
                WebStorage.getInstance(),
                ServiceWorkerController.getInstance(),
            )
        }
        reapAbandoned()

        val name = profileName(pkg.id)
        val profile = ProfileStore.getInstance().getOrCreateProfile(name)
        WebViewCompat.setProfile(webView, name)
        return Stores(
            name,
            profile.cookieManager,
            profile.webStorage,
            profile.serviceWorkerController,
        )
    }

    /** Clears a Package's storage as [clear] does, and saves the generations where Profiles are supported. */
    fun forget(packageId: String): String {
        val report = clear(packageId)
        // A Profile's name carries the generation; the saved file is what remembers it.
        if (supported) save()
        return report
    }

    /**
     * Moves a Package to fresh storage and reports how: `origin-delete` where Profiles are not
     * supported, otherwise `profile-deleted` or `profile-abandoned`, depending on whether the old
     * Profile's deletion succeeded.
     */
    fun clear(packageId: String): String {
        if (!supported) {
            clearSharedStores(PackageOrigin.originFor(packageId))
            return "origin-delete"
        }

        val invalidated = profileName(packageId)
        generations[packageId] = (generations[packageId] ?: 0) + 1
        save()

        return if (delete(invalidated)) {
            "profile-deleted"
        } else {
            "profile-abandoned"
        }
    }

    /**
     * Deletes Profiles under the Shell's prefix that no Package currently maps to. A generation-0
     * Profile of a Package with no recorded generation is kept.
     */
    fun reapAbandoned() {
        // Only sweeps once per process.
        if (reaped || !supported) return
        reaped = true

        val live = generations.keys.map(::profileName).toSet()
        var deleted = 0
        var heldOpen = 0
        for (name in ProfileStore.getInstance().getAllProfileNames()) {
            if (!name.startsWith(PREFIX)) continue
            val packageId = name.removePrefix(PREFIX).substringBeforeLast('-')
            if (name in live) continue

            // Storage we never invalidated is still somebody's current data.
            if (packageId !in generations && name.endsWith("-0")) continue

            if (delete(name)) deleted++ else heldOpen++
        }
        if (deleted > 0 || heldOpen > 0) {
            ShellLog.lifecycle(
                "storage-reaped",
                "deleted abandoned Package storage",
                mapOf("deleted" to deleted, "stillInUse" to heldOpen),
            )
        }
    }

    /** Attempts a native deletion, and reports whether it succeeded. */
    private fun delete(name: String): Boolean =
        try {
            ProfileStore.getInstance().deleteProfile(name)
        } catch (e: IllegalStateException) {
            // The Profile is still in use.
            false
        }

    private fun clearSharedStores(origin: String) {
        WebStorage.getInstance().deleteOrigin(origin)
        val host = UrlParts.parse(origin)?.host ?: return

        // Cookies are only expired for a Package origin.
        if (PackageOrigin.packageIdOf(host) == null) return

        val cookies = CookieManager.getInstance()
        cookies.getCookie(origin)?.split(';')?.forEach { pair ->
            val name = pair.substringBefore('=').trim()
            if (name.isNotEmpty()) cookies.setCookie(origin, "$name=; Max-Age=0")
        }
        cookies.flush()
    }

    private fun load(): MutableMap<String, Int> =
        try {
            (Json.parseToJsonElement(file.readText()) as JsonObject)
                .mapNotNull { (id, value) -> (value as? JsonPrimitive)?.intOrNull?.let { id to it } }
                .toMap().toMutableMap()
        } catch (e: Exception) {
            mutableMapOf()
        }

    private fun save() {
        val document =
            buildJsonObject {
                for (entry in generations.toSortedMap()) put(entry.key, entry.value)
            }
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(document.toString())
        if (!temporary.renameTo(file)) {
            file.writeText(document.toString())
            temporary.delete()
        }
    }

    companion object {
        const val PREFIX = "usher-"
    }
}
