/*
 * Holds a note body for a robot effect as an API element.
 */
package com.ralrevik.android.wink.api.robot;

import com.ralrevik.android.wink.api.ApiElement;

public class Note extends ApiElement {

    private String body;
}
