// Stand-in (stubs/firebase) for Firestore's AggregateQuerySnapshot: the count, and a sum of the
// numeric values of a field (as a Double, which the app reads as a Number).
package com.google.firebase.firestore;

public class AggregateQuerySnapshot {

    private final QuerySnapshot result;

    AggregateQuerySnapshot(QuerySnapshot result) {
        this.result = result;
    }

    public long getCount() {
        return result.size();
    }

    /** aggregateField is a sum(field); the app reads the count with getCount(). */
    public Object get(AggregateField aggregateField) {
        double sum = 0;
        for (DocumentSnapshot d : result) {
            Object v = d.get(aggregateField.field);
            if (v instanceof Number) sum += ((Number) v).doubleValue();
        }
        return sum;
    }
}
