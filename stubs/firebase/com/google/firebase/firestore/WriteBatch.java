// Stand-in (stubs/firebase) for Firestore's WriteBatch: writes applied all together or, when an
// update finds no document, not at all. Single-document writes go through it too.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.backend.Backend;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    /** The new fields of a document from its current ones (null: missing / deleted). */
    private interface Write {
        Map<String, Object> apply(Map<String, Object> current) throws FirebaseFirestoreException;
    }

    private final List<Map.Entry<String, Write>> writes = new ArrayList<>();

    WriteBatch() { }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        Map<String, Object> fields = Mapping.toMap(data);
        return add(documentRef, current -> fields);
    }

    /** options is always SetOptions.merge(): the named fields replace those stored, the rest stay. */
    public WriteBatch set(DocumentReference documentRef, Object data, SetOptions options) {
        Map<String, Object> fields = Mapping.toMap(data);
        return add(documentRef, current -> merge(current != null ? current : new LinkedHashMap<>(), fields));
    }

    public WriteBatch update(DocumentReference documentRef, Map<String, Object> data) {
        Map<String, Object> fields = Mapping.toMap(data);
        return add(documentRef, current -> {
            if (current == null) {
                throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + documentRef.path);
            }
            return merge(current, fields);
        });
    }

    public WriteBatch delete(DocumentReference documentRef) {
        return add(documentRef, current -> null);
    }

    public Task<Void> commit() {
        return Backend.task(() -> {
            apply();
            return null;
        });
    }

    /** Works out every write first, then stores them at once; throws before storing anything. */
    void apply() throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Write> w : writes) {
            String path = w.getKey();
            Map<String, Object> current = changes.containsKey(path) ? changes.get(path) : Backend.document(path);
            changes.put(path, w.getValue().apply(current));
        }
        Backend.commit(changes);
    }

    private WriteBatch add(DocumentReference documentRef, Write write) {
        writes.add(new AbstractMap.SimpleEntry<>(documentRef.path, write));
        return this;
    }

    private static Map<String, Object> merge(Map<String, Object> current, Map<String, Object> fields) {
        Map<String, Object> merged = new LinkedHashMap<>(current);
        merged.putAll(fields);
        return merged;
    }
}
