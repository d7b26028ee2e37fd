// Stand-in (stubs/firebase) for Firestore's AggregateField: count() or sum(field).
package com.google.firebase.firestore;

public class AggregateField {

    final String field;   // null for count()

    private AggregateField(String field) {
        this.field = field;
    }

    public static AggregateField count() {
        return new AggregateField(null);
    }

    public static AggregateField sum(String field) {
        return new AggregateField(field);
    }
}
