/*
 * Describes an air conditioner device for the API layer: its legacy id and type, the path
 * templates for budgets and projections, and the state fields automations may set. All three
 * cause/effect flags return true.
 */
package com.ralrevik.android.wink.api.ac;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDeviceWithBudget;
import com.ralrevik.android.wink.api.reading.BaseReading;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * AirConditioner
 */
public class AirConditioner extends WinkDeviceWithBudget {

    public boolean smart_schedule_enabled;

    @Override
    protected final String getDeprecatedId() {
        return air_conditioner_id;
    }

    @Override
    protected final String getDeprecatedType() {
        return "air_conditioner";
    }

    public String air_conditioner_id;

    /**
     * Cost readings keyed by calendar date. These maps are transient, so Java serialization and,
     * by default, Gson skip them, and each new instance starts with empty maps.
     */
    public transient HashMap<Calendar, List<BaseReading>> daily_cost_readings = new HashMap();
    public transient HashMap<Calendar, List<BaseReading>> week_cost_readings = new HashMap();
    public transient HashMap<Calendar, List<BaseReading>> monthly_cost_readings = new HashMap();
    public transient HashMap<Calendar, List<Object>> projections = new HashMap();

    @Override
    public String getDisplayType() {
        return "Aros";
    }

    @Override
    public List<String> automatedDesiredStateFields(final Context context) {
        return Arrays.asList("powered", "mode", "fan_speed", "max_set_point");
    }

    @Override
    public List<String> automatedPoweredOnlyFields(final Context context) {
        // Holds the same fields as automatedDesiredStateFields except "powered".
        return Arrays.asList("mode", "fan_speed", "max_set_point");
    }

    @Override
    public String getPluralType() {
        return "air_conditioners";
    }

    @Override
    public boolean isCause() {
        return true;
    }

    @Override
    public boolean isEffect() {
        return true;
    }

    @Override
    public boolean canCauseSelf() {
        return true;
    }

    @Override
    public String getBudgetEndPoint() {
        // The %s takes one argument; formatting it with 7 gives /air_conditioners/7/budgets.
        return "/air_conditioners/%s/budgets";
    }

    @Override
    public String getProjectionsEndPoint() {
        return "/air_conditioners/%s/projections";
    }

}
