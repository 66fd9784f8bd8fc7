/*
 * Decides whether a feature flag's conditions currently hold: the flag must not be hidden, and the
 * current time must fall inside the optional active_after and active_before bounds.
 */
package com.ralrevik.android.wink.api.winkmicroapi.concierge.model

import android.support.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class Conditions {
    @SerializedName("hidden_at")
    var hiddenAt: Double? = null
    val max_version: String? = null
    val min_version: String? = null
    val active_before: Double? = null
    val active_after: Double? = null

    fun isValid():Boolean{
        val hiddenAt = hiddenAt
        val beforeTime = active_before
        val afterTime = active_after
        // Current time is converted to seconds, so the bounds are compared as Unix seconds. Both
        // bounds are inclusive: if timeNow equals active_after exactly, the check still passes.
        val timeNow = System.currentTimeMillis() / 1000.0
        return hiddenAt == null &&
                (afterTime == null || timeNow >= afterTime) &&
                (beforeTime == null || timeNow <= beforeTime)
    }
}
