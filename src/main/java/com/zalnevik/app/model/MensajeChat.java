package com.zalnevik.app.model;

import com.google.firebase.Timestamp;

/**
 * One chat message of a work order. fechaHora is display text only; the messages are ordered by
 * the timestamp property.
 */
public class MensajeChat {

    private String    transaccionId;   // ID de la transacción del chat
    private String    remitente;       // "CLIENTE" o "NEGOCIO"
    private String    mensaje;         // Texto del mensaje
    private String    fechaHora;       // Fecha y hora legibles
    private Timestamp timestamp;       // Orden de los mensajes

    /**
     * The public no-argument constructor and getter/setter pairs are what Firestore's object
     * mapping needs; keep them if instances are read with toObject.
     */
    public MensajeChat() {}

    public MensajeChat(String transaccionId, String remitente, String mensaje, String fechaHora) {
        this.transaccionId = transaccionId;
        this.remitente     = remitente;
        this.mensaje       = mensaje;
        this.fechaHora     = fechaHora;
    }

    public String getTransaccionId()               { return transaccionId; }
    public void   setTransaccionId(String v)       { this.transaccionId = v; }

    public String getRemitente()                   { return remitente; }
    public void   setRemitente(String remitente)   { this.remitente = remitente; }

    public String getMensaje()                     { return mensaje; }
    public void   setMensaje(String mensaje)       { this.mensaje = mensaje; }

    public String getFechaHora()                   { return fechaHora; }
    public void   setFechaHora(String fechaHora)   { this.fechaHora = fechaHora; }

    public Timestamp getTimestamp()                    { return timestamp; }
    public void      setTimestamp(Timestamp timestamp) { this.timestamp = timestamp; }
}
