package com.ralrevik.android.wink.api.energymonitor;

import com.ralrevik.android.wink.api.ApiElement;

import java.util.List;

/**
 * Holds only the milestone records of a linked service, each kept as an untyped Object.
 */
public class LinkedServiceState extends ApiElement {
    // TODO this class is totally a stub
    public List<Object> milestoneRecords;
}
