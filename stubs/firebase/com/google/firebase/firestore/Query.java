// Stand-in (stubs/firebase) for Firestore's Query over one collection of the in-memory backend:
// whereEqualTo, the inclusive ranges, orderBy (documents lacking the field left out), limit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.backend.Backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    /** The app filters and orders on fields of one kind each (String or Timestamp); null sorts first. */
    @SuppressWarnings("unchecked")
    private static final Comparator<Object> ORDER =
            Comparator.nullsFirst((a, b) -> ((Comparable<Object>) a).compareTo(b));

    final String path;
    private final List<Object[]> filters;   // {field, "==" | ">=" | "<=", value}
    private final List<Object[]> orders;    // {field, Direction}
    private final long limit;               // < 0: none

    Query(String path) {
        this(path, new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(String path, List<Object[]> filters, List<Object[]> orders, long limit) {
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(path, filters, plus(orders, field, direction), limit);
    }

    public Query limit(long limit) {
        return new Query(path, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        return Backend.task(this::run);
    }

    /** Delivers the result now and again whenever a change to the collection alters it. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return new Registration<>(path, this::run, QuerySnapshot::state, listener);
    }

    public AggregateQuery aggregate(AggregateField aggregateField, AggregateField... aggregateFields) {
        return new AggregateQuery(this);
    }

    private Query where(String field, String op, Object value) {
        return new Query(path, plus(filters, field, op, value), orders, limit);
    }

    private static List<Object[]> plus(List<Object[]> list, Object... item) {
        List<Object[]> copy = new ArrayList<>(list);
        copy.add(item);
        return copy;
    }

    QuerySnapshot run() {
        List<Object[]> order = new ArrayList<>(orders);
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Object[] f : filters) {
            // A range without orderBy is ordered by its field, as Firestore does.
            if (!"==".equals(f[1]) && order.isEmpty()) order.add(new Object[] {f[0], Direction.ASCENDING});
        }
        documents:
        for (Map.Entry<String, Map<String, Object>> e : Backend.collection(path).entrySet()) {
            Map<String, Object> data = e.getValue();
            for (Object[] f : filters) {
                // A document lacking the field, or holding another kind of value, never matches.
                Object v = data.get(f[0]);
                if (v == null || v.getClass() != f[2].getClass()) continue documents;
                int c = ORDER.compare(v, f[2]);
                if ("==".equals(f[1]) ? c != 0 : ">=".equals(f[1]) ? c < 0 : c > 0) continue documents;
            }
            for (Object[] o : order) {
                if (!data.containsKey(o[0])) continue documents;
            }
            result.add(new DocumentSnapshot(new DocumentReference(path + "/" + e.getKey()), data));
        }
        Comparator<DocumentSnapshot> byFields = (a, b) -> 0;
        boolean descending = false;
        for (Object[] o : order) {
            String field = (String) o[0];
            descending = o[1] == Direction.DESCENDING;
            Comparator<DocumentSnapshot> c = (a, b) -> ORDER.compare(a.get(field), b.get(field));
            byFields = byFields.thenComparing(descending ? c.reversed() : c);
        }
        // Ties go by document id, in the direction of the last orderBy.
        Comparator<DocumentSnapshot> byId = Comparator.comparing(DocumentSnapshot::getId);
        result.sort(byFields.thenComparing(descending ? byId.reversed() : byId));
        if (limit >= 0 && result.size() > limit) result = new ArrayList<>(result.subList(0, (int) limit));
        return new QuerySnapshot(result);
    }
}
