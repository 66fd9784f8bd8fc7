/*
 * Keeps a toggle row in sync with the signed-in user's temperature unit, where checked means
 * Celsius. Each constructor reads the unit from User.getUnitConfiguration and uses it to seed both
 * the stored preference and the toggle. A later toggle change writes the preference and pushes a
 * "c" or "f" unit into the user's "units" state. It then sends the user update and asks the
 * weather and indoor widgets to refresh.
 */
package com.ralrevik.android.wink.projectone.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;

import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.base.TemperatureUnits;
import com.ralrevik.android.wink.api.configuration.UnitConfiguration;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.WinkPreferences;

import app.logging.Logger;

public class WeatherToggleListViewItem extends BaseToggleListviewItem {
    public static final String TYPE = "WeatherToggleListViewItem";


    public WeatherToggleListViewItem(Context context) {
        super(context);
        initViews();
        setState();
    }

    public WeatherToggleListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        setState();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.listview_item_switch_large_circle;
    }

    @Override
    protected final void onToggleChanged(final boolean checked) {
        User u = User.getAuthUser();
        // With no authenticated user the toggle change is dropped: neither the preference, the
        // user state nor the widgets are touched.
        if (u != null) {
            UnitConfiguration unitConfiguration = (UnitConfiguration) u.getDisplayValue("units");
            if (unitConfiguration == null) {
                Logger.log("units == null");
                unitConfiguration = new UnitConfiguration();
                unitConfiguration.temperature = TemperatureUnits.getTemperatureUnit();
            }
            WinkPreferences.saveUseCelsius(getContext(), checked);
            unitConfiguration.temperature = checked ? "c" : "f";
            Logger.log("Toggle to " + unitConfiguration.temperature);
            u.setState("units", unitConfiguration);
            // The update runs asynchronously, and only a non-null response replaces the stored
            // auth user. The widget broadcasts below are sent right away and do not wait for this
            // response.
            u.update(getContext(), new User.UserResponseHandler(getContext()) {
                @Override
                public void onSuccess(User responseObject) {
                    if (responseObject != null) {
                        responseObject.saveAsAuthUser();
                    }
                }
            });
            AppHelper.sendWeatherWidgetUpdate(getContext(), false);
            AppHelper.sendIndoorWidgetUpdate(getContext());
        }

    }

    @Override
    protected final String getFahrenheitLabel() {
        return getContext().getString(R.string.fahrenheit_unit);
    }

    @Override
    protected final String getCelsiusLabel() {
        return getContext().getString(R.string.celsius_unit);
    }

    public void setState() {
        Logger.log("setState=" + User.getUnitConfiguration().getTemperature());
        // Only an exact "c" selects Celsius; "f", null or any other value falls through to
        // Fahrenheit. The preference is rewritten either way, so it always matches the user's
        // configuration after construction.
        if ("c".equals(User.getUnitConfiguration().getTemperature())) {
            WinkPreferences.saveUseCelsius(getContext(), true);
            setInitState(true);
        } else {
            WinkPreferences.saveUseCelsius(getContext(), false);
            setInitState(false);
        }
    }
}
