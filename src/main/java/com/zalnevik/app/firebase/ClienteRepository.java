package com.zalnevik.app.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.WriteBatch;
import com.zalnevik.app.model.Cliente;
import com.zalnevik.app.sesion.SesionValidaCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acceso a Firestore para la colección de clientes de la empresa activa.
 * - Los flujos internos (caja/admin) usan {@code coleccionEmpresa("clientes")}.
 * - Las operaciones del app del cliente usan {@code coleccionEmpresaCliente("clientes")}.
 */
public class ClienteRepository {

    public interface ClienteCallback {
        void onExito(Cliente cliente);
        void onError(Exception e);
    }

    public interface ClienteListCallback {
        void onExito(List<Cliente> clientes);
        void onError(Exception e);
    }

    public interface ClienteStreamCallback {
        void onCambio(List<Cliente> clientes);
        void onError(Exception e);
    }

    public interface OperacionCallback {
        void onExito();
        void onError(Exception e);
    }

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /** Guarda o sobreescribe el cliente bajo la empresa activa, con ID normalizado. */
    public void guardar(Cliente cliente, OperacionCallback callback) {
        // The document ID is the normalized primary phone, so set replaces any client whose phone
        // normalizes to the same value.
        String id = FirebaseConstants.normalizarTelefono(cliente.getTelefono1());
        // The ID is set on the object before writing so the caller's instance matches the stored
        // document.
        cliente.setId(id);
        EmpresaActual.coleccionEmpresa("clientes").document(id)
                .set(cliente)
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Variante de guardar() que escribe en la colección de clientes usada
     * desde el app del cliente.
     */
    public void guardarComoCliente(Cliente cliente, OperacionCallback callback) {
        String id = FirebaseConstants.normalizarTelefono(cliente.getTelefono1());
        cliente.setId(id);
        // Same ID rule as guardar, but written through the client-app collection.
        EmpresaActual.coleccionEmpresaCliente("clientes").document(id)
                .set(cliente)
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Actualiza la ficha de un cliente existente.
     * Si cambia el teléfono principal, el documento vive en otro ID y las
     * transacciones del cliente deben apuntar al nuevo ID; por eso esa ruta
     * usa batch atómico y deja el registro anterior eliminado.
     */
    public void actualizarCliente(String telefonoActual, String nombre, String telefonoNuevo,
                                  String telefono2, String notas, OperacionCallback callback) {
        String actual = FirebaseConstants.normalizarTelefono(telefonoActual);
        String nuevo = FirebaseConstants.normalizarTelefono(telefonoNuevo);
        // The comparison is on normalized phones, so a change in formatting only takes the
        // in-place path.
        if (actual.equals(nuevo)) {
            Map<String, Object> data = new HashMap<>();
            data.put("nombre", nombre);
            data.put("telefono2", telefono2);
            data.put("notas", notas);
            // update touches only these three fields and fails if the document does not exist;
            // correo, direccion and uid are kept.
            EmpresaActual.coleccionEmpresa("clientes").document(actual)
                    .update(data)
                    .addOnSuccessListener(v -> callback.onExito())
                    .addOnFailureListener(callback::onError);
            return;
        }

        DocumentReference docActual = EmpresaActual.coleccionEmpresa("clientes").document(actual);
        docActual.get()
                .addOnSuccessListener(snapshot -> {
                    // If the old document is missing, contains returns false and both fields
                    // become null.
                    String correo = snapshot.contains("correo") ? snapshot.getString("correo") : null;
                    String direccion = snapshot.contains("direccion") ? snapshot.getString("direccion") : null;
                    EmpresaActual.coleccionEmpresa("transacciones")
                            .whereEqualTo("clienteId", actual)
                            .get()
                            .addOnSuccessListener(transacciones -> {
                                // The new document is built from scratch: only these fields carry
                                // over, so uid and any other stored field of the old document are
                                // not copied.
                                Cliente nuevoDoc = new Cliente();
                                nuevoDoc.setId(nuevo);
                                nuevoDoc.setNombre(nombre);
                                // telefono1 keeps the text as entered while the ID uses the
                                // normalized form.
                                nuevoDoc.setTelefono1(telefonoNuevo);
                                nuevoDoc.setTelefono2(telefono2);
                                nuevoDoc.setNotas(notas);
                                nuevoDoc.setCorreo(correo);
                                nuevoDoc.setDireccion(direccion);

                                WriteBatch batch = db.batch();
                                DocumentReference docNuevo = EmpresaActual.coleccionEmpresa("clientes").document(nuevo);
                                batch.set(docNuevo, nuevoDoc);
                                for (DocumentSnapshot tx : transacciones) {
                                    Map<String, Object> patch = new HashMap<>();
                                    patch.put("clienteId", nuevo);
                                    // clienteUid is cleared because the new document carries no
                                    // uid.
                                    patch.put("clienteUid", null);
                                    batch.update(tx.getReference(), patch);
                                }
                                // Creating the new document, repointing the transactions and
                                // deleting the old document commit as one unit; a failure leaves
                                // the old document and its transactions untouched.
                                batch.delete(docActual);
                                batch.commit()
                                        .addOnSuccessListener(v -> callback.onExito())
                                        .addOnFailureListener(callback::onError);
                            })
                            .addOnFailureListener(callback::onError);
                })
                .addOnFailureListener(callback::onError);
    }

    /** Actualiza el perfil propio desde la app del cliente. */
    public void actualizarPerfilPropio(String telefono, String nombre, String telefono2,
                                       String correo, String direccion, OperacionCallback callback) {
        String id = FirebaseConstants.normalizarTelefono(telefono);
        Map<String, Object> data = new HashMap<>();
        data.put("nombre", nombre);
        data.put("telefono2", telefono2);
        data.put("correo", correo);
        data.put("direccion", direccion);
        // Writes through the client-app collection; update fails if the document does not exist.
        EmpresaActual.coleccionEmpresaCliente("clientes").document(id)
                .update(data)
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /**
     * Elimina el documento de un cliente de la empresa activa.
     * No elimina su cuenta de Auth.
     */
    public void eliminarCliente(String telefono, OperacionCallback callback) {
        String id = FirebaseConstants.normalizarTelefono(telefono);
        // Transactions that reference this ID are not changed.
        EmpresaActual.coleccionEmpresa("clientes").document(id)
                .delete()
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /** Busca un cliente por teléfono en la empresa activa. Retorna null si no existe. */
    public void obtenerPorTelefono(String telefono, ClienteCallback callback) {
        String id = FirebaseConstants.normalizarTelefono(telefono);
        // Reads through the client-app collection, unlike obtenerTodos and the other admin
        // operations.
        EmpresaActual.coleccionEmpresaCliente("clientes").document(id)
                .get()
                .addOnSuccessListener(doc -> {
                    Cliente cliente = doc.exists() ? doc.toObject(Cliente.class) : null;
                    if (cliente != null) cliente.setId(doc.getId());
                    callback.onExito(cliente);
                })
                .addOnFailureListener(callback::onError);
    }

    /** Obtiene todos los clientes de la empresa activa, ordenados por nombre. */
    public void obtenerTodos(ClienteListCallback callback) {
        // Documents without a nombre field are left out by Firestore's orderBy.
        EmpresaActual.coleccionEmpresa("clientes")
                .orderBy("nombre")
                .get()
                .addOnSuccessListener(query -> {
                    List<Cliente> lista = new ArrayList<>();
                    for (DocumentSnapshot doc : query) {
                        Cliente c = doc.toObject(Cliente.class);
                        if (c != null) {
                            c.setId(doc.getId());
                            lista.add(c);
                        }
                    }
                    callback.onExito(lista);
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Escucha la lista completa de clientes de la empresa activa, ordenada por
     * nombre. A diferencia de {@link #obtenerTodos}, se entrega una vez y luego
     * mantiene la lista sincronizada en tiempo real.
     */
    public ListenerRegistration escucharTodos(final ClienteStreamCallback callback) {
        // Each snapshot rebuilds the full list, and a null snapshot delivers an empty list. The
        // caller must remove the returned registration.
        return EmpresaActual.coleccionEmpresa("clientes")
                .orderBy("nombre")
                .addSnapshotListener((snapshot, error) -> {
                    if (error != null) {
                        callback.onError(error);
                        return;
                    }
                    List<Cliente> lista = new ArrayList<>();
                    if (snapshot != null) {
                        for (DocumentSnapshot doc : snapshot) {
                            Cliente cliente = doc.toObject(Cliente.class);
                            if (cliente != null) {
                                cliente.setId(doc.getId());
                                lista.add(cliente);
                            }
                        }
                    }
                    callback.onCambio(lista);
                });
    }

    /**
     * Busca en la empresa activa otro cliente (distinto de {@code telefonoAExcluir})
     * cuyo nombre coincida, sin distinguir mayúsculas/minúsculas ni espacios
     * al inicio o al final. Retorna {@code null} si no hay coincidencia.
     */
    public void buscarNombreDuplicado(String nombre, String telefonoAExcluir, ClienteCallback callback) {
        // A null phone excludes no one, so every client is checked.
        String idAExcluir = telefonoAExcluir != null
                ? FirebaseConstants.normalizarTelefono(telefonoAExcluir) : null;
        obtenerTodos(new ClienteListCallback() {
            @Override
            public void onExito(List<Cliente> clientes) {
                // nombre must not be null. Only leading and trailing spaces are ignored; inner
                // spacing must match exactly. The first match in name order is returned.
                String nombreNorm = nombre.trim();
                for (Cliente c : clientes) {
                    // Exclusion compares the normalized phone with the document ID, the same ID
                    // rule that guardar uses.
                    if (idAExcluir != null && idAExcluir.equals(c.getId())) continue;
                    if (c.getNombre() != null && c.getNombre().trim().equalsIgnoreCase(nombreNorm)) {
                        callback.onExito(c);
                        return;
                    }
                }
                callback.onExito(null);
            }

            @Override
            public void onError(Exception e) {
                // Si la verificación falla se responde como si no hubiera coincidencia.
                callback.onExito(null);
            }
        });
    }

    /** Vincula el UID de Firebase Auth al documento del cliente. */
    public void vincularUid(String telefono, String uid, OperacionCallback callback) {
        String id = FirebaseConstants.normalizarTelefono(telefono);
        EmpresaActual.coleccionEmpresaCliente("clientes").document(id)
                .update("uid", uid)
                .addOnSuccessListener(v -> callback.onExito())
                .addOnFailureListener(callback::onError);
    }

    /** Guarda el token FCM del dispositivo del cliente en su documento. */
    public void guardarFcmToken(String telefono, String fcmToken) {
        // No callback: the result of this write is not reported, and update fails if the document
        // does not exist.
        String id = FirebaseConstants.normalizarTelefono(telefono);
        EmpresaActual.coleccionEmpresaCliente("clientes").document(id)
                .update("fcmToken", fcmToken);
    }

    /**
     * Valida que la sesión activa siga perteneciendo al documento del cliente
     * apuntado por {@code telefono}: el documento debe existir y su uid debe
     * coincidir con el usuario autenticado.
     */
    public void verificarSesionDeCliente(String telefono, SesionValidaCallback callback) {
        FirebaseUser actual = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user the session is invalid and Firestore is not read.
        if (actual == null) {
            callback.onInvalida();
            return;
        }

        obtenerPorTelefono(telefono, new ClienteCallback() {
            @Override
            public void onExito(Cliente cliente) {
                // A client document without uid never matches, since equals on null is false.
                if (cliente != null && actual.getUid().equals(cliente.getUid())) {
                    callback.onValida();
                } else {
                    callback.onInvalida();
                }
            }

            @Override
            public void onError(Exception e) {
                // A read error is treated as an invalid session.
                callback.onInvalida();
            }
        });
    }
}
