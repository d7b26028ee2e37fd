/*
 * Reads the single Firestore document that publishes the available app version and passes its
 * code, name and notes to one callback. An absent document or absent fields become 0 and empty
 * strings, and read failures go to onError.
 */
package com.zalnevik.app.firebase;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Obtiene la versión disponible publicada en el documento
 * {@code configuracion/version} (campos {@code versionCode}, {@code versionName} y {@code notas}).
 */
public class VersionRepository {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    public interface VersionCallback {
        void onDatos(long versionCode, String versionName, String notas);
        void onError(Exception e);
    }

    public void obtenerVersionDisponible(VersionCallback cb) {
        db.collection("configuracion").document("version").get()
                .addOnSuccessListener(snap -> {
                    // A missing document reports the same values as an empty one, so callers see
                    // code 0 as "nothing published".
                    if (!snap.exists()) { cb.onDatos(0, "", ""); return; }
                    // getLong yields null when the field is absent, which becomes 0 below.
                    Long code   = snap.getLong("versionCode");
                    String name = snap.contains("versionName") ? snap.getString("versionName") : "";
                    String notas = snap.contains("notas") ? snap.getString("notas") : "";
                    cb.onDatos(code != null ? code : 0, name, notas);
                })
                .addOnFailureListener(cb::onError);
    }
}
