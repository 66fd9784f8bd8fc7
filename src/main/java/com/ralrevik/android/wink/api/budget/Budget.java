/*
 * Holds a spending or usage budget for a device, plus callbacks that turn API JSON into Budget
 * objects with the default Gson. A subclass overrides onBudgetsReceived or onBudgetReceived;
 * onSuccess parses the response and hands over the result.
 */
package com.ralrevik.android.wink.api.budget;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralrevik.android.wink.api.ApiElement;
import com.ralrevik.android.wink.api.GsonProvider;
import com.ralrevik.android.wink.api.JsonResponseHandler;

/**
 * POJO for holding a Budget
 */
public class Budget extends ApiElement {
    public String device_id;
    public String budget_id;
    public String name;
    public float threshold;
    public long until_time;
    public long from_time;
    public String edge;
    public boolean projected_over_budget;
    public String budgetable_reading;

    /**
     * Gson builds a Budget through this no-argument constructor, so a response that omits edge or
     * budgetable_reading keeps rising and cost.
     */
    public Budget() {
        edge = "rising";
        budgetable_reading = "cost";
    }

    /**
     * Callback for handling a list of budgets
     */
    public static class BudgetArrayCallback extends JsonResponseHandler {

        @Override
        public void onSuccess(JsonArray jsonArray) {
            onBudgetsReceived(GsonProvider.getDefaultGson().fromJson(jsonArray, Budget[].class));
        }

        public void onBudgetsReceived(Budget[] budgets) {
            // override me
        }
    }

    /**
     * Callback for handling a budget
     */
    public static class SingleBudgetCallback extends JsonResponseHandler {

        /**
         * Final so a subclass cannot skip the parsing step, unlike the array callback's onSuccess,
         * which may be replaced.
         */
        @Override
        public final void onSuccess(JsonObject jsonObject) {
            onBudgetReceived(GsonProvider.getDefaultGson().fromJson(jsonObject, Budget.class));
        }

        public void onBudgetReceived(Budget budget) {
            // override me
        }
    }
}
