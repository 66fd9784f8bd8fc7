/*
 * Base class for devices with monthly energy budgets. Questions about the current month are
 * answered from current_budget; other months come from budgets_hash, keyed "month:year" with
 * Calendar's zero-based month and filled by the fetchBudgets and fetchBudgetsForYear callbacks.
 * Past months therefore read as 0 or false until a fetch fills them. Subclasses supply endpoint
 * format strings that take the device id, and queries send since/until bounds in Unix seconds
 * along with the local time zone.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;
import android.net.Uri;
import android.text.format.Time;

import com.ralrevik.android.wink.api.base.BaseUtils;
import com.ralrevik.android.wink.api.budget.Budget;
import com.ralrevik.android.wink.api.reading.BaseReading;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public abstract class WinkDeviceWithBudget extends WinkDevice {

    public static final String AIR_CONDITIONER_TYPE = "air_conditioner";
    public static final String OUTLINK_TYPE = "outlink";

    /**
     * Transient, so Gson neither writes nor reads it. It holds only what the fetch callbacks put
     * in during this process.
     */
    private transient HashMap<String, Budget> budgets_hash = new HashMap();
    public Budget current_budget;
    public Float electric_rate;

    public abstract String getBudgetEndPoint();
    public abstract String getProjectionsEndPoint();

    /**
     * Returns false for a null month. The current month needs a non-null current_budget; other
     * months need a non-null entry under monthKey.
     */
    public boolean getBudgetEnabledForMonth(Calendar displayedMonth) {
        boolean budgetEnabled = false;
        if (displayedMonth != null) {
            Calendar today = Calendar.getInstance();
            boolean isCurrentMonth = BaseUtils.isSameMonth(today, displayedMonth);
            if (isCurrentMonth) {
                budgetEnabled = (current_budget != null);
            } else if (budgets_hash != null) {
                String key = monthKey(displayedMonth);
                budgetEnabled = (budgets_hash.containsKey(key)
                        && (budgets_hash.get(key) != null));
            }
        }
        return budgetEnabled;
    }

    public int getGoalForMonth(Calendar displayedMonth) {
        int budgetGoal = 0;
        Calendar today = Calendar.getInstance();
        String goalKey = monthKey(displayedMonth);
        boolean isCurrentMonth = BaseUtils.isSameMonth(today, displayedMonth);
        if (isCurrentMonth) {
            // The float threshold is cast to int and truncated, so 49.9 gives a goal of 49. A
            // missing budget gives 0.
            budgetGoal = (current_budget == null) ? 0 : (int)(current_budget.threshold);
        } else if (budgets_hash.containsKey(goalKey) && budgets_hash.get(goalKey) != null) {
            budgetGoal = (int)budgets_hash.get(goalKey).threshold;
        }
        return budgetGoal;
    }

    /**
     * Index i holds the threshold for Calendar month i, with 0 for months that have no entry. The
     * current month is also read from budgets_hash, not from current_budget.
     */
    public float[] getGoalsForYear(Calendar year) {
        float[] goals = new float[12];
        Calendar today = Calendar.getInstance();
        // note that we assume budgets_hash was loaded for year
        today.set(Calendar.DAY_OF_MONTH, 1);
        today.set(Calendar.YEAR, year.get(Calendar.YEAR));
        for (int month = 0; month < 12; month++) {
            today.set(Calendar.MONTH, month);
            String goalKey = monthKey(today);
            goals[month] = ((!budgets_hash.containsKey(goalKey))
                    || budgets_hash.get(goalKey) == null) ? 0 : budgets_hash.get(goalKey).threshold;
        }
        return goals;
    }

    public boolean getBudgetStatus(Calendar displayedMonth) {
        boolean budgetStatus = false;
        String goalKey = monthKey(displayedMonth);
        Calendar today = Calendar.getInstance();
        boolean isCurrentMonth = BaseUtils.isSameMonth(today, displayedMonth);
        if (isCurrentMonth) {
            // False when there is no budget for the month.
            budgetStatus = ( (current_budget != null) && current_budget.projected_over_budget);
        } else if (budgets_hash.containsKey(goalKey) && budgets_hash.get(goalKey) != null) {
            budgetStatus = budgets_hash.get(goalKey).projected_over_budget;
        }
        return budgetStatus;
    }

    public float getPricePerKwh() {
        // A missing rate reads as 0.
        return (electric_rate != null) ? electric_rate : 0;
    }


    /**
     * Builds a budget covering the local day of `when`: from_time and until_time are BaseUtils'
     * start and end of that day in milliseconds, divided by 1000 into seconds. The budget is
     * posted to the device's budget endpoint.
     */
    public void createBudget(Context context, float targetBudget, Calendar when,
                             Budget.SingleBudgetCallback callback) {
        Budget budget = new Budget();
        budget.threshold = targetBudget;
        // make sure to time normalize to local day...
        budget.from_time = BaseUtils.startOfDay(when.getTime()).getTime() / 1000;
        budget.until_time = BaseUtils.endOfDay(when.getTime()).getTime() / 1000;
        budget.device_id = getId();
        // The endpoint is a format pattern, and getId() fills its placeholder.
        String endpoint = String.format(getBudgetEndPoint(), getId());
        WinkRequests.postElementDefault(context, endpoint, budget, callback);
    }


    /**
     * Requests cost values only, bounded by the start and end of the local day of forDay in Unix
     * seconds. aggregateByStr is passed as filter_type.
     */
    public void fetchCostProjections(Context context,
                                     Calendar forDay,
                                     String aggregateByStr,
                                     BaseReading.ReadingsHandler client) {
        // even though this returns cost projections, we go through the readings handler

        String endpoint = String.format(getProjectionsEndPoint(), getId());
        // appendQueryParameter percent-encodes values, so a time zone such as "America/New_York"
        // is sent as "America%2FNew_York".
        Uri uri = Uri.parse(endpoint)
                .buildUpon()
                .appendQueryParameter("since", String.format("%d", (BaseUtils.startOfDay(forDay.getTime()).getTime())/1000))
                .appendQueryParameter("until", String.format("%d", (BaseUtils.endOfDay(forDay.getTime()).getTime()/1000)))
                .appendQueryParameter("keys", "cost")
                .appendQueryParameter("timezone", Time.getCurrentTimezone())
                .appendQueryParameter("filter_type", aggregateByStr)
                .build();

        WinkRequests.getWithDefaults(context, uri.toString(), client);
    }


    public void fetchBudgets(Context context, Calendar displayedMonth, DeviceCallback callback) {
        String endpoint = String.format(getBudgetEndPoint(), getId());
        // The since and until bounds are the start and end of the day that displayedMonth points
        // at, as computed by BaseUtils.
        Uri uri = Uri.parse(endpoint).buildUpon()
                .appendQueryParameter("since", String.format("%d", (BaseUtils.startOfDay(displayedMonth.getTime()).getTime())/1000))
                .appendQueryParameter("until", String.format("%d", (BaseUtils.endOfDay(displayedMonth.getTime()).getTime()/1000)))
                .appendQueryParameter("timezone", Time.getCurrentTimezone())
                .build();

        WinkRequests.getWithDefaults(context, uri.toString(), new Budget.BudgetArrayCallback() {
            @Override
            public final void onStart() {
                if(callback != null)
                    callback.onStart();
            }

            @Override
            public final void onBudgetsReceived(Budget[] budgets) {
                // hash all the month budgets by key of month:year
                for (Budget budget : budgets) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(budget.from_time * 1000);
                    String key = monthKey(c);
                    budgets_hash.put(key, budget);
                }
                // Called after the map is updated, so the month getters already see the new
                // budgets.
                if(callback != null)
                    callback.onSuccess(WinkDeviceWithBudget.this);
            }

            @Override
            public final void onFailure(Throwable t, String response) {
                if(callback != null)
                    callback.onFailure(t, response);
            }

            @Override
            public final void onFinish() {
                if(callback != null)
                    callback.onFinish();
            }
        });
    }

    public void fetchBudgetsForYear(Context context, Calendar year, DeviceCallback callback) {
        String endpoint = String.format(getBudgetEndPoint(), getId());

        // startOfYear becomes day 1 at 00:00:00.000 and endOfYear becomes the last day (365 or
        // 366) at 23:59:59.999. Dividing by 1000 turns them into Unix-second bounds for the whole
        // year.
        Calendar startOfYear = Calendar.getInstance();
        startOfYear.setTime(new Date(year.getTime().getTime()));
        startOfYear.set(Calendar.DAY_OF_YEAR, startOfYear.getActualMinimum(Calendar.DAY_OF_YEAR));
        startOfYear.set(Calendar.HOUR_OF_DAY, startOfYear.getActualMinimum(Calendar.HOUR_OF_DAY));
        startOfYear.set(Calendar.HOUR_OF_DAY, startOfYear.getActualMinimum(Calendar.HOUR_OF_DAY));
        startOfYear.set(Calendar.MINUTE, startOfYear.getActualMinimum(Calendar.MINUTE));
        startOfYear.set(Calendar.SECOND, startOfYear.getActualMinimum(Calendar.SECOND));
        startOfYear.set(Calendar.MILLISECOND, startOfYear.getActualMinimum(Calendar.MILLISECOND));

        Calendar endOfYear = Calendar.getInstance();
        endOfYear.setTime(new Date(year.getTime().getTime()));
        endOfYear.set(Calendar.DAY_OF_YEAR, endOfYear.getActualMaximum(Calendar.DAY_OF_YEAR));
        endOfYear.set(Calendar.HOUR_OF_DAY, endOfYear.getActualMaximum(Calendar.HOUR_OF_DAY));
        endOfYear.set(Calendar.HOUR_OF_DAY, endOfYear.getActualMaximum(Calendar.HOUR_OF_DAY));
        endOfYear.set(Calendar.MINUTE, endOfYear.getActualMaximum(Calendar.MINUTE));
        endOfYear.set(Calendar.SECOND, endOfYear.getActualMaximum(Calendar.SECOND));
        endOfYear.set(Calendar.MILLISECOND, endOfYear.getActualMaximum(Calendar.MILLISECOND));

        Uri uri = Uri.parse(endpoint).buildUpon()
                .appendQueryParameter("since", String.format("%d", startOfYear.getTime().getTime()/1000))
                .appendQueryParameter("until", String.format("%d", endOfYear.getTime().getTime()/1000))
                .appendQueryParameter("timezone", Time.getCurrentTimezone())
                .build();

        WinkRequests.getWithDefaults(context, uri.toString(), new Budget.BudgetArrayCallback() {
            @Override
            public final void onStart() {
                if(callback != null)
                    callback.onStart();
            }

            @Override
            public final void onBudgetsReceived(Budget[] budgets) {
                // hash all the month budgets by key of month:year
                for (Budget budget : budgets) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(budget.from_time * 1000);
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM, dd, yyyy");
                    String key = monthKey(c);
                    budgets_hash.put(key, budget);
                }
                if(callback != null)
                    callback.onSuccess(WinkDeviceWithBudget.this);
            }

            @Override
            public final void onFailure(Throwable t, String response) {
                if(callback != null)
                    callback.onFailure(t, response);
            }

            @Override
            public final void onFinish() {
                if(callback != null)
                    callback.onFinish();
            }
        });

    }

    /**
     * The month is zero-based: MONTH 11 and YEAR 2030 give "11:2030".
     */
    private static String monthKey(Calendar calendar) {
        return calendar.get(Calendar.MONTH) + ":" + calendar.get(Calendar.YEAR);
    }
}
