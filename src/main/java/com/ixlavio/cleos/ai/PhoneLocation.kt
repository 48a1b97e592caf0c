package com.ixlavio.cleos.ai

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The phone's own place: the newest last-known fix of the enabled location providers, with the
 * address parts the system geocoder finds for it (none when it finds nothing).
 */
class PhoneLocation(private val context: Context) : LocationSource {
    override suspend fun here(): Place = withContext(Dispatchers.IO) {
        if (!allowed(context)) throw ToolFailure("对方没有给定位权限，查不到位置。", "没有定位权限")
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fix = manager.getProviders(true)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.elapsedRealtimeNanos }
            ?: throw ToolFailure("手机暂时没有定位结果，查不到位置。", "暂时定位不到")
        @Suppress("DEPRECATION")
        val address = runCatching {
            Geocoder(context, Locale.SIMPLIFIED_CHINESE).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull()
        }.getOrNull()
        Place(
            lat = fix.latitude,
            lon = fix.longitude,
            accuracy = fix.accuracy.takeIf { fix.hasAccuracy() },
            ageMs = (SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos) / 1_000_000,
            address = address?.getAddressLine(0),
            area = address?.let { listOfNotNull(it.adminArea, it.locality).distinct().joinToString(" ") }?.ifBlank { null },
            district = address?.subLocality,
        )
    }

    companion object {
        /** Whether the app may read the location (fine or coarse permission granted). */
        fun allowed(context: Context): Boolean =
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
}
