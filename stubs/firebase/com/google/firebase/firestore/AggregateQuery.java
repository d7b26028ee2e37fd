// Stand-in (stubs/firebase) for Firestore's AggregateQuery: count and sums over a query's result.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.backend.Backend;

public class AggregateQuery {

    private final Query query;

    AggregateQuery(Query query) {
        this.query = query;
    }

    public Task<AggregateQuerySnapshot> get(AggregateSource source) {
        return Backend.task(() -> new AggregateQuerySnapshot(query.run()));
    }
}
