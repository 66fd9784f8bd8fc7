/*
 * A list section that runs geocoder searches around the coordinates saved in preferences and shows
 * each result's description as a row. searchLocations stores the returned list and a normalized
 * copy of the typed text (accents stripped, lowercased), then asks the owning adapter to redraw.
 * getRowView colors every occurrence of that query in a description, but only once resetHighlight
 * has set a nonzero color. A click hands the chosen result, or the saved current location, to the
 * listener if one is set.
 */
package com.ralrevik.android.wink.core.location;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevik.android.wink.api.winkmicroapi.base.UpdateListener;
import com.ralrevik.android.wink.api.winkmicroapi.geocoder.GeocoderClient;
import com.ralrevik.android.wink.api.winkmicroapi.geocoder.Location;
import com.ralrevik.android.wink.core.listviewitem.IconTextDetailListViewItem;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.WinkPreferences;

import java.text.Normalizer;
import java.util.List;

public final class LocationSearchAdapter extends Section {

    public LocationSelectedListener listener = null;
    /**
     * Null until the first search answers, so getRowCount reports zero rows before then.
     */
    protected List<Location> locations;
    protected Location currentLocation;
    /**
     * Zero means no highlighting; resetHighlight stores a color resource id here, which getRowView
     * resolves through getColor.
     */
    protected int highlightColor = 0;
    /**
     * Holds the accent-stripped, lowercased form of the last search text whose results arrived, so
     * it always matches the current locations list.
     */
    protected String query;

    public LocationSearchAdapter(Context context) {
        super(context);
        currentLocation = new Location();
        // Element 0 is used as latitude and element 1 as longitude; searches are centred on this
        // point.
        Double[] coords = WinkPreferences.getSavedCoordinates(context);
        currentLocation.latitude = coords[0];
        currentLocation.longitude = coords[1];
    }

    /**
     * Callback used when the user has selected one of the search results
     */
    public static interface LocationSelectedListener {
        public void onResultSelected(Location location);
    }

    public final void resetHighlight() {
        highlightColor = R.color.white;
    }

    @Override
    public final boolean isRowEnabled(int i) {
        return true;
    }

    @Override
    public final void onItemClick(boolean headerClicked, int position) {
        Location result;
        // With no results yet, or a position equal to the result count, the saved current location
        // is delivered instead of a result.
        if (locations == null || position == locations.size()) {
            result = currentLocation;
        } else {
            result = locations.get(position);
        }

        if (listener != null) {
            listener.onResultSelected(result);
        }
    }

    @Override
    public final int getRowCount() {
        return locations == null ? 0 : locations.size();
    }

    @Override
    public final View getRowView(int i, View convertView, ViewGroup viewGroup) {
        IconTextDetailListViewItem item;

        // Highlighting needs all three: a color from resetHighlight, a query from a finished
        // search, and a description to search in.
        if (highlightColor != 0 && query != null && locations.get(i).description != null) {
            item = ListViewItemFactory.obtainLocationItem(mContext, convertView, locations.get(i).description);
            String locationString = locations.get(i).description;
            // Matching runs on an accent-stripped lowercase copy, so "cafe" finds "Café Paris":
            // NFD splits "é" into "e" plus a combining mark, the mark is removed, giving "cafe
            // paris" and a match at 0, colored over indices 0 to 4 of the original text.
            String sNoDiacritics = Normalizer.normalize(locationString, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
            int startIndex = sNoDiacritics.indexOf(query);
            if (startIndex >= 0) {
                SpannableString spanString = new SpannableString((locationString));
                while (startIndex >= 0) {
                    // Indices come from the stripped copy but are applied to the original string,
                    // so both ends are clamped to the original length to keep setSpan in range.
                    int startSpan = Math.min(startIndex, locationString.length());
                    int endSpan = Math.min(startIndex + query.length(), locationString.length());
                    spanString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(highlightColor)), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Continue with the next match only if the search moves forward
                    startIndex = endSpan > startIndex ? sNoDiacritics.indexOf(query, endSpan) : -1;
                }
                item.setTitle(spanString);
            }
            else item.setTitle(locations.get(i).description);
            return item;
        }
        // Without highlighting, the row shows the plain description.
        return ListViewItemFactory.obtainLocationItem(mContext, convertView, locations.get(i).description);

    }

    @Override
    public final String[] getRowViewTypes() {
        return new String[] {"IconTextDetailListViewItem-Horiz"};
    }

    @Override
    public final String getRowViewType(int position) {
        return "IconTextDetailListViewItem-Horiz";
    }

    @Override
    public final View getHeaderView(View v, final ViewGroup viewGroup) {
        return mFactory.obtainHeaderItem(v);
    }

    /**
     * Search Locations endpoint.
     */
    public final void searchLocations(final String searchText) {
        // Results are requested asynchronously; nothing changes until the callback runs.
        GeocoderClient.getInstance().searchLocations(searchText, currentLocation.latitude, currentLocation.longitude, new UpdateListener() {
            @Override
            public void update(Object arg) {
                // The callback argument is cast unchecked to a list of locations.
                locations = (List<Location>) arg;
                query = Normalizer.normalize(searchText, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
                // Redraw goes through the owning adapter, since this section only supplies rows.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

}
