/*
 * Holds the survey fields carried in a feature flag's metadata, each read by Gson from its
 * snake_case JSON key. Only surveyResult is mutable, so it can be set after parsing.
 */
package com.ralrevik.android.wink.api.winkmicroapi.concierge.model

import android.support.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class Metadata {
    @SerializedName("survey_prompt")
    val surveyPrompt: String? = null
    @SerializedName("survey_location")
    val surveyLocation: Array<String>?= null
    @SerializedName("survey_lower_bound")
    val surveyLowerBound: String?= null
    @SerializedName("survey_upper_bound")
    val surveyUpperBound: String?= null
    @SerializedName("survey_result")
    var surveyResult: String? = null
}
