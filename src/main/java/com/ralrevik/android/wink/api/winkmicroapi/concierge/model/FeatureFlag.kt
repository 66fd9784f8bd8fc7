/*
 * Models one feature flag read by Gson. Its companion keeps a process-wide list of flags that is
 * mirrored to user-specific preferences as JSON. The companion's init loads the cached list once,
 * when the companion is first used. Both setAllFlags and removeFlag replace the list through
 * saveFlags, which also rewrites the stored JSON.
 */
package com.ralrevik.android.wink.api.winkmicroapi.concierge.model

import android.support.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.ralrevik.android.wink.api.ApiEnvironment
import com.ralrevik.android.wink.api.CacheableApiElement
import com.ralrevik.android.wink.api.GsonProvider

@Keep
class FeatureFlag {
    @SerializedName("object_id")
    val name: String? = null
    val object_type: String? = null
    val created_at: Double? = null
    val updated_at: Double? = null
    val global_feature_flag_id: Int? = null
    val user_id: String? = null

    var conditions: Conditions? = null
    var metadata: Metadata? = null

    /**
     * A flag with no conditions counts as valid.
     */
    fun isValid():Boolean {
        return conditions?.isValid() ?: true
    }


    companion object {
        private var FEATURE_FLAG_KEY = "feature_flags"
        private var allFlags: MutableList<FeatureFlag> = mutableListOf()

        const val BETA_TESTER_FLAG = "beta_tester"
        const val LOOKOUT_FLAG = "home_alerts"
        const val LOOKOUT_FEATURE_FLAG = "sensors_bundle"
        const val OFFLINE_LIGHTS = "offline_lights"
        const val THREE_COLUMN_LIGHTS_FLAG = "three_column_lights"
        const val MULTI_USER_FLAG = "multi_user"
        const val REFERRAL_FEATURE_FLAG = "referral_program"
        const val ZENDESK_FAQ_FLAG = "zendesk_faq"
        const val PARTNER_DEMO_FLAG = "partner_demo"
        const val DOORMAN_FLAG = "doorman"
        const val ASK_FEEDBACK_FLAG = "ask_for_feedback"
        const val SURVEY_PREFIX = "survey_"
        const val APP_RELAY_INTERCOM = "app_to_relay_intercom"
        const val WINK_FUSION_FLAG = "wink_fusion"
        const val FAILED_AUTOMATION_FLAG = "robot_email_subscription"
        const val ONE_PAGE_PROVISIONING_FLAG = "one_page_provisioning"

        init {
            allFlags = mutableListOf()
            // Load the cached flags saved for the current user
            CacheableApiElement.getUserSpecificPrefs(ApiEnvironment.getContext())?.let {
                // If the key is missing, this falls back to an empty JSON array, so a first run
                // loads no flags.
                val jsonData = it.getString(FEATURE_FLAG_KEY, "[]")
                allFlags.addAll(
                        GsonProvider.getDefaultGson().fromJson<Collection<FeatureFlag>>(
                                jsonData, object : TypeToken<Collection<FeatureFlag>>() {}.type
                        )
                )
            }
        }

        @JvmStatic
        fun getAllFlags(): List<FeatureFlag> {
            return allFlags
        }

        @JvmStatic
        fun setAllFlags(value: MutableList<FeatureFlag>) {
            saveFlags(value)
        }

        @JvmStatic
        fun removeFlag(flag: String) {
            val newFlags = mutableListOf<FeatureFlag>()
            // Drops every flag whose name matches, not only the first one. Flags with a null name
            // never match a non-null argument, so they are kept.
            allFlags.forEach {
                if (it.name != flag) {
                    newFlags.add(it)
                }
            }
            saveFlags(newFlags)
        }

        private fun saveFlags(newFlags: MutableList<FeatureFlag>) {
            // The reference is swapped rather than the list being modified. A list obtained
            // earlier from getAllFlags keeps the old contents, and setAllFlags stores the caller's
            // own list instance.
            allFlags = newFlags
            val newFlagsJSON = GsonProvider.getDefaultGson().toJson(allFlags)

            // When no user preferences are available, the new list stays in memory but is not
            // persisted. Otherwise apply writes asynchronously.
            CacheableApiElement.getUserSpecificPrefs(ApiEnvironment.getContext())?.let {
                val editor = it.edit()
                editor.putString(FEATURE_FLAG_KEY,newFlagsJSON)
                editor.apply()
            }
        }

        @JvmStatic
        fun getFlagNameArray(): List<String?> {
            // Names keep the list's order and can be null for flags parsed without object_id.
            return allFlags.map { it.name }
        }
    }

}
