/*
 * Models a savings bank device with balance, last deposit, savings goal, nose colour and vibration
 * fields. It can act as a cause in automation but not as an effect, and it lists no automated
 * state fields.
 */
package com.ralrevik.android.wink.api.porkfolio;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class PiggyBank extends WinkDevice {
    public String piggy_bank_id;


    /**
     * The amounts are primitive ints, so a value that is never set reads as 0, not null.
     */
    public int balance;
    public int last_deposit_amount;
    public int savings_goal;
    public String nose_color;
    public boolean vibration;

    @Override
    protected final String getDeprecatedId() {
        return piggy_bank_id;
    }

    @Override
    public boolean isCause() {
        return true;
    }

    @Override
    public boolean isEffect() {
        return false;
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

    @Override
    protected final String getDeprecatedType() {
        return "piggy_bank";
    }

    @Override
    public String getPluralType() {
        return "piggy_banks";
    }

    @Override
    public String getDisplayType() {
        return "Porkfolio";
    }

    /**
     * Returns null, not an empty list.
     */
    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return null;
    }
}
