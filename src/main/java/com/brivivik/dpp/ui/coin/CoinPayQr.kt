/*
 * Builds a QR image of the coin-pay URL for the configured machine and keeps it on disk. Both the
 * URL and the cache key come from heartbeatEnv and machineRowId. The key is stored in a separate
 * meta file, and the cached PNG counts as valid only when the meta text equals the current key and
 * the PNG is non-empty. loadCachedBitmap checks that, calls refreshCacheIfNeeded to regenerate the
 * image under a mutex, and then decodes the file. shouldShowPayQr is a separate gate and does not
 * touch the cache.
 */
package com.brivivik.dpp.ui.coin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.net.HeartbeatEnv
import com.brivivik.dpp.ui.match.MatchQr
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Caches the coin-pay QR (1024px) on disk, keyed by heartbeat env and [DppPreferences.machineRowId].
 */
internal object CoinPayQr {
    private const val TAG = "CoinPayQr"
    private const val QR_SIZE_PX = 1024
    private const val CACHE_FILE = "pay_qr_cache.png"
    private const val CACHE_META = "pay_qr_cache.meta"
    /**
     * Serializes refreshCacheIfNeeded, so two coroutines never write the PNG and meta files at the
     * same time.
     */
    private val mutex = Mutex()

    /**
     * All three conditions must hold. For example, machineRowId 0 or a device id of only spaces
     * returns false even when the heartbeat is online.
     */
    fun shouldShowPayQr(preferences: DppPreferences, nowMs: Long = System.currentTimeMillis()): Boolean {
        return preferences.machineRowId > 0 &&
            preferences.machineDeviceId.trim().isNotEmpty() &&
            preferences.isHeartbeatOnline(nowMs)
    }

    fun buildUrlOrNull(preferences: DppPreferences): String? {
        val rowId = preferences.machineRowId
        if (rowId <= 0) return null
        return HeartbeatEnv.fromPrefsKey(preferences.heartbeatEnv).coinPayUrl(rowId.toString())
    }

    fun cacheKey(preferences: DppPreferences): String? {
        val rowId = preferences.machineRowId
        if (rowId <= 0) return null
        // For row 42 this gives the env's prefsKey followed by "|row:42". Changing either the env
        // or the row id therefore invalidates the cached image.
        return "${HeartbeatEnv.fromPrefsKey(preferences.heartbeatEnv).prefsKey}|row:$rowId"
    }

    suspend fun refreshCacheIfNeeded(context: Context, preferences: DppPreferences) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val key = cacheKey(preferences)
                val pngFile = cachePng(context)
                val metaFile = cacheMeta(context)
                // With no valid row id, both files are deleted, so a QR from an earlier machine
                // cannot be loaded.
                if (key == null) {
                    pngFile.delete()
                    metaFile.delete()
                    return@withLock
                }
                // A missing meta file never matches, because a non-null key always contains
                // "|row:".
                val storedKey = if (metaFile.exists()) metaFile.readText().trim() else ""
                if (storedKey == key && pngFile.exists() && pngFile.length() > 0L) {
                    return@withLock
                }
                val url = buildUrlOrNull(preferences) ?: return@withLock
                try {
                    val bitmap = MatchQr.encodeBitmap(url, QR_SIZE_PX)
                    FileOutputStream(pngFile).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    // The key is written only after the PNG is fully compressed, so the meta file
                    // names a complete image.
                    metaFile.writeText(key)
                    if (!bitmap.isRecycled) bitmap.recycle()
                    Log.i(TAG, "pay QR cache refreshed key=$key")
                } catch (e: Exception) {
                    Log.w(TAG, "pay QR cache refresh failed", e)
                    // Both files are removed on failure, so the next call treats the cache as
                    // invalid and tries again.
                    runCatching { pngFile.delete() }
                    runCatching { metaFile.delete() }
                }
            }
        }
    }

    suspend fun loadCachedBitmap(context: Context, preferences: DppPreferences): Bitmap? {
        return withContext(Dispatchers.IO) {
            val key = cacheKey(preferences) ?: return@withContext null
            val pngFile = cachePng(context)
            val metaFile = cacheMeta(context)
            val storedKey = if (metaFile.exists()) metaFile.readText().trim() else ""
            // This check runs outside the mutex; refreshCacheIfNeeded repeats it under the lock,
            // so concurrent callers regenerate the image at most once.
            if (storedKey != key || !pngFile.exists() || pngFile.length() <= 0L) {
                refreshCacheIfNeeded(context, preferences)
            }
            // If encoding failed, the PNG is still missing here and the method returns null.
            if (!pngFile.exists() || pngFile.length() <= 0L) return@withContext null
            BitmapFactory.decodeFile(pngFile.absolutePath)
        }
    }

    /**
     * A single fixed file name means only one QR is cached at a time; a new key overwrites it.
     */
    private fun cachePng(context: Context): File = File(context.filesDir, CACHE_FILE)

    private fun cacheMeta(context: Context): File = File(context.filesDir, CACHE_META)
}
