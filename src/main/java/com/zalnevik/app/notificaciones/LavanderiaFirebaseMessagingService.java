/*
 * Turns each Firebase Cloud Messaging push into a local notification through NotificationHelper.
 * Fixed texts are used when the notification part is absent or lacks a title or body. When
 * Firebase issues a new token, it is stored for the client of the current session, if there is
 * one.
 */
package com.zalnevik.app.notificaciones;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalnevik.app.firebase.ClienteRepository;
import com.zalnevik.app.sesion.SesionManager;

public class LavanderiaFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);

        // Valores por defecto si el mensaje no trae título o cuerpo.
        String titulo = "Comercial Acme";
        String cuerpo = "Tu ropa tuvo una actualización";

        // Data-only messages have no notification part, so they show both default texts.
        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null)
                titulo = message.getNotification().getTitle();
            if (message.getNotification().getBody() != null)
                cuerpo = message.getNotification().getBody();
        }

        // The id is the current milliseconds truncated to int, so pushes received in different
        // milliseconds get different ids and do not replace each other.
        NotificationHelper.mostrarNotificacion(this,
                (int) System.currentTimeMillis(), titulo, cuerpo);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Actualizar el token en la BD si hay sesión de cliente activa
        SesionManager sesion = new SesionManager(this);
        // Without a client session the new token is not saved here.
        if (sesion.haySesionCliente()) {
            new ClienteRepository().guardarFcmToken(sesion.obtenerClienteIdSesion(), token);
        }
    }
}
