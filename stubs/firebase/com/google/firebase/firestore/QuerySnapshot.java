// Stand-in (stubs/firebase) for Firestore's QuerySnapshot: the documents a query matched, in order.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<DocumentSnapshot> {

    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<DocumentSnapshot> iterator() {
        return documents.iterator();
    }

    /** What a listener compares to know whether the result changed: ids and fields, in order. */
    List<Object> state() {
        List<Object> state = new ArrayList<>();
        for (DocumentSnapshot d : documents) {
            state.add(d.getId());
            state.add(d.data);
        }
        return state;
    }
}
