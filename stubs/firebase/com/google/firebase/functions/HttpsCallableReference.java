// Stand-in (stubs/firebase) for Cloud Functions' HttpsCallableReference. It runs, on the in-memory
// backend and as the user signed in on the default app, the server side of the app's 3 functions:
//   listarEmpresasParaSelector → {"empresas": [{"id", "nombre"}, ...]} from root "empresas";
//   altaPersonalEmpresa {uidNuevoEmpleado, nombreCompleto, usuario} → writes
//     empresas/{caller's empresaId}/usuarios_negocio/{uid} {nombreCompleto, usuario, esAdmin: false}
//     and gives that account the claims empresaId (the caller's) and rolEmpresa "empleado";
//   cambiarContrasenaEmpleado {uidEmpleado, nuevaContrasena} → sets the password of a member of
//     the caller's company.
// For the last two, a caller without an empresaId claim fails the task; so does any other name.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.backend.Backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Backend.task(() -> new HttpsCallableResult(run((Map<?, ?>) data)));
    }

    private Object run(Map<?, ?> data) throws FirebaseException {
        if ("listarEmpresasParaSelector".equals(name)) {
            List<Map<String, Object>> empresas = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : Backend.collection("empresas").entrySet()) {
                Map<String, Object> empresa = new LinkedHashMap<>();
                empresa.put("id", e.getKey());
                empresa.put("nombre", e.getValue().get("nombre"));
                empresas.add(empresa);
            }
            return Collections.singletonMap("empresas", empresas);
        }
        // Only a signed-in member calls the other two.
        Object empresaId = Backend.account(Backend.signedIn(FirebaseApp.DEFAULT_APP_NAME)).claims.get("empresaId");
        if (empresaId == null) throw new FirebaseException("PERMISSION_DENIED: the caller has no company");
        String miembros = "empresas/" + empresaId + "/usuarios_negocio/";

        if ("altaPersonalEmpresa".equals(name)) {
            Backend.Account nuevo = Backend.account((String) data.get("uidNuevoEmpleado"));  // just created
            Map<String, Object> miembro = new LinkedHashMap<>();
            miembro.put("nombreCompleto", data.get("nombreCompleto"));
            miembro.put("usuario", data.get("usuario"));
            miembro.put("esAdmin", false);
            Backend.setDocument(miembros + nuevo.uid, miembro);
            nuevo.claims.put("empresaId", empresaId);
            nuevo.claims.put("rolEmpresa", "empleado");
            return null;
        }
        if (!"cambiarContrasenaEmpleado".equals(name)) throw new FirebaseException("NOT_FOUND: " + name);
        String uidEmpleado = (String) data.get("uidEmpleado");
        if (Backend.document(miembros + uidEmpleado) == null) {
            throw new FirebaseException("PERMISSION_DENIED: not a member of the caller's company");
        }
        Backend.account(uidEmpleado).password = (String) data.get("nuevaContrasena");
        return null;
    }
}
