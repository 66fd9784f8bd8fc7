/*
 * Holds an int counter that starts at start and can be rewound to it by reset; end is only stored,
 * never enforced here.
 */
package com.ralrevik.android.wink.util;

public final class BoundedCounter {

    private final int start;
    public final int end;
    public int current;

    public BoundedCounter(final int start, final int end) {
        this.start = start;
        this.end = end;
        this.current = start;
    }

    public final void reset() {
        this.current = this.start;
    }
}
