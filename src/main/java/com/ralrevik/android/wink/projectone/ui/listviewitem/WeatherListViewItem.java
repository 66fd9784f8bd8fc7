package com.ralrevik.android.wink.projectone.ui.listviewitem;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrevik.android.wink.core.listviewitem.SectionedListViewItem;
import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.weather.WeatherHelper;
import com.ralrevik.android.wink.util.weather.WeatherInfo;

import java.util.Date;

/**
 * Forecast row: the hour of the forecast, its icon, temperature and summary. The current weather
 * row replaces the hour with setTime and lightens the summary with setDescriptionColor.
 */
public class WeatherListViewItem extends SectionedListViewItem {

    private TextView timeView;
    private ColorableImageView iconView;
    private TextView temperatureView;
    private TextView descriptionView;

    public WeatherListViewItem(Context context) {
        this(context, (AttributeSet) null);
    }

    public WeatherListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(R.layout.listview_item_weather);
        timeView = (TextView) findViewById(R.id.time);
        iconView = (ColorableImageView) findViewById(R.id.icon);
        temperatureView = (TextView) findViewById(R.id.temperature);
        descriptionView = (TextView) findViewById(R.id.description);
    }

    /**
     * Shows every field of the forecast and resets the summary color, since a reused row may have
     * been the current weather row. The hour follows the 12/24-hour setting, e.g. "3 PM" or
     * "15:00".
     */
    public void setWeatherData(WeatherInfo weather) {
        String format = DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "h a";
        timeView.setText(DateFormat.format(format, new Date(weather.time * 1000L)));
        iconView.setImageResource(WeatherHelper.getFilledIcon(weather.icon));
        temperatureView.setText(weather.getTemperatureString());
        descriptionView.setText(weather.summary);
        setDescriptionColor(R.color.p1_regular_text);
    }

    public void setTime(String time) {
        timeView.setText(time);
    }

    public void setDescriptionColor(int colorRes) {
        descriptionView.setTextColor(getContext().getResources().getColor(colorRes));
    }
}
