/*
 * Holds one alarm's name, ids, enabled flag and recurrence string as plain public fields.
 */
package com.ralrevik.android.wink.api.nimbus;

import com.ralrevik.android.wink.api.ApiElement;

public class Alarm extends ApiElement {
    public String name;
    public String alarm_id;
    public String media_id;
    public boolean enabled;
    public String recurrence;
}
