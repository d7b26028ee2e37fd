// Stand-in (stubs/firebase) for Firestore's AggregateQuerySnapshot. A sum adds the numeric values
// of its field: a Long while all are whole numbers, else a Double; 0L over no values.
package com.google.firebase.firestore;

public class AggregateQuerySnapshot {

    private final QuerySnapshot result;

    AggregateQuerySnapshot(QuerySnapshot result) {
        this.result = result;
    }

    public long getCount() {
        return result.size();
    }

    public Object get(AggregateField aggregateField) {
        if (aggregateField.field == null) return getCount();
        long whole = 0;
        double fraction = 0;
        boolean isDouble = false;
        for (DocumentSnapshot d : result) {
            Object v = d.get(aggregateField.field);
            if (v instanceof Double) {
                isDouble = true;
                fraction += (Double) v;
            } else if (v instanceof Long) {
                whole += (Long) v;
            }
        }
        return isDouble ? (Object) (whole + fraction) : (Object) whole;
    }
}
