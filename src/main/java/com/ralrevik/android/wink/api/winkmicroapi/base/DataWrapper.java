/*
 * Generic response envelope that carries the payload in data and error messages in errors.
 */
package com.ralrevik.android.wink.api.winkmicroapi.base;

import com.ralrevik.android.wink.api.ApiElement;

public class DataWrapper<T> extends ApiElement {
    public T data;
    public String[] errors;
}
