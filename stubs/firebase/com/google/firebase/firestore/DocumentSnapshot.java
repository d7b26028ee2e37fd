// Stand-in (stubs/firebase) for Firestore's DocumentSnapshot: the fields of one document as read,
// with the typed getters the app uses and toObject() into its model beans.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    final Map<String, Object> data;   // null when the document does not exist

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** True also for a field stored as null; false on a missing document. */
    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public Object get(String field) {
        return data != null ? data.get(field) : null;
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number n = (Number) get(field);
        return n != null ? n.longValue() : null;
    }

    public Double getDouble(String field) {
        Number n = (Number) get(field);
        return n != null ? n.doubleValue() : null;
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    /** A new bean filled through its setters; null for a missing document. */
    public <T> T toObject(Class<T> valueType) {
        return data != null ? Mapping.toObject(data, valueType) : null;
    }
}
