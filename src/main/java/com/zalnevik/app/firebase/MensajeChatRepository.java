package com.zalnevik.app.firebase;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.zalnevik.app.model.MensajeChat;
import com.zalnevik.app.util.FechaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Repositorio para gestionar la conversación de chat por transacción.
 *
 * <p>Cada mensaje se guarda en la subcolección {@code mensajes} del documento
 * de la transacción.
 *
 * <p>La pantalla lista mensajes ordenados por {@code timestamp} ascendente y usa listeners
 * en tiempo real para reflejar cambios sin refrescar la pantalla.
 */
public class MensajeChatRepository {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Only the exact string "CLIENTE" selects the client-side collection, and anything else,
     * including null, uses the main one. Sending, listening and counting for the same chat must
     * pass the same kind of remitente, or they touch different collections.
     */
    private CollectionReference coleccionMensajes(String transaccionId, String remitente) {
        // Si el remitente es CLIENTE, usar la colección accesible por clientes.
        // En otro caso, usar la colección principal.
        CollectionReference trans = "CLIENTE".equals(remitente) ?
                EmpresaActual.coleccionEmpresaCliente("transacciones") :
                EmpresaActual.coleccionEmpresa("transacciones");
        return trans.document(transaccionId).collection("mensajes");
    }

    /**
     * Envía un nuevo mensaje al chat de una transacción.
     *
     * @param transaccionId ID del documento de la transacción.
     * @param remitente     Quién envía el mensaje (p. ej. "CLIENTE").
     * @param contenido     Texto del mensaje.
     * @param cb            Callback de éxito/error.
     */
    public void enviarMensaje(String transaccionId, String remitente,
                              String contenido, OperacionCallback cb) {
        MensajeChat msg = new MensajeChat(transaccionId, remitente, contenido, FechaUtils.fechaHoraHoy());
        // Sets the field that escucharMensajes orders by. The date string from FechaUtils is kept
        // only for display.
        msg.setTimestamp(Timestamp.now());
        coleccionMensajes(transaccionId, remitente).add(msg)
                .addOnSuccessListener(ref -> cb.onExito())
                .addOnFailureListener(cb::onError);
    }

    /**
     * Escucha en tiempo real los mensajes de una transacción ordenados por tiempo.
     *
     * <p>Cada invocación a {@code onCambio} recibe la lista completa ordenada de ascendente
     * por timestamp.
     *
     * @param cb Callback con la lista de mensajes y errores ocurridos al leer Firestore.
     * @return Listener activo; debe cancelarse con {@code remove()} cuando no se necesite.
     */
    public ListenerRegistration escucharMensajes(String transaccionId,
                                                 String remitente,
                                                 MensajesCallback cb) {
        return coleccionMensajes(transaccionId, remitente)
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .addSnapshotListener((snap, e) -> {
                    if (e != null) { cb.onError(e); return; }
                    List<MensajeChat> lista = new ArrayList<>();
                    if (snap != null) {
                        for (DocumentSnapshot doc : snap) {
                            MensajeChat m = doc.toObject(MensajeChat.class);
                            // Unmappable documents are skipped. Unlike the other repositories, the
                            // document id is not copied into the model.
                            if (m != null) lista.add(m);
                        }
                    }
                    cb.onCambio(lista);
                });
    }

    /**
     * Cuenta el número total de mensajes en el chat de una transacción.
     *
     * <p>Si la lectura falla, se informa un total de 0.
     *
     * @param cb Callback con la cantidad de mensajes.
     */
    public void contarMensajes(String transaccionId, String remitente, ContadorCallback cb) {
        // A read failure is reported as 0 through onExito, so callers cannot tell it apart from an
        // empty chat. The count downloads every message in the collection.
        coleccionMensajes(transaccionId, remitente).get()
                .addOnSuccessListener(snap -> cb.onExito(snap.size()))
                .addOnFailureListener(e -> cb.onExito(0));
    }

    // ── Callbacks ─────────────────────────────────────────────────────────

    public interface MensajesCallback {
        void onCambio(List<MensajeChat> mensajes);
        void onError(Exception e);
    }

    public interface OperacionCallback {
        void onExito();
        void onError(Exception e);
    }

    public interface ContadorCallback {
        void onExito(int total);
    }
}
