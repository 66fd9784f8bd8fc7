package com.ralrevik.android.wink.api.reading;

/**
 * Boolean aggregate that holds true and false counts along with or and and flags derived from
 * them.
 */
public class BooleanAggregation extends Aggregation {
    private Boolean or;
    private Boolean and;

    private Integer true_count;
    private Integer false_count;

    /**
     * Sets or to true_count > 0 and and to false_count == 0. Counts 3 and 0 make both true, counts
     * 0 and 2 make both false, and counts 0 and 0 make or false and and true.
     */
    public BooleanAggregation(final int true_count, final int false_count,
            final long updated_at, final long changed_at) {
        this.true_count = true_count;
        this.false_count = false_count;
        this.or = (this.true_count > 0);
        this.and = (this.false_count == 0);
        super.updated_at = updated_at;
        super.changed_at = changed_at;
    }

    /**
     * Yields 0 when true_count is null; the constructor always sets true_count.
     */
    public final int getTrueCount() {
        return true_count != null ? true_count : 0;
    }
}
