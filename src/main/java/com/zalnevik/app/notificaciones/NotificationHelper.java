package com.zalnevik.app.notificaciones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zalnevik.app.R;

/**
 * Utilidad para crear el canal de notificaciones y mostrar notificaciones locales.
 */
public class NotificationHelper {

    private static final String CANAL_ID   = "estado_lavado";
    private static final String CANAL_NOMBRE = "Estado de mi ropa";

    /** Crea el canal de notificaciones (idempotente — no hace nada si ya existe). */
    public static void crearCanal(Context ctx) {
        // Channels exist only from Android 8 (API 26). On older versions the builder ignores the
        // channel id and uses setPriority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(
                    CANAL_ID, CANAL_NOMBRE, NotificationManager.IMPORTANCE_HIGH);
            canal.setDescription("Avisos cuando cambia el estado de tu ropa (Lavando, Secando, Lista, etc.)");
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(canal);
        }
    }

    /**
     * Verifica que el permiso POST_NOTIFICATIONS esté concedido (Android 13+).
     * En versiones anteriores siempre devuelve true.
     */
    public static boolean tienePermiso(Context ctx) {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Muestra una notificación. No lanza excepción si falta el permiso. */
    @SuppressWarnings("MissingPermission")
    public static void mostrarNotificacion(Context ctx, int id, String titulo, String cuerpo) {
        // Without permission the message is dropped silently, not queued for later.
        if (!tienePermiso(ctx)) return;

        // This posts to CANAL_ID, so on Android 8+ crearCanal must already have run or the system
        // will not show the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CANAL_ID)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle(titulo)
                .setContentText(cuerpo)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        try {
            NotificationManagerCompat.from(ctx).notify(id, builder.build());
        } catch (SecurityException ignored) {
            // El permiso fue revocado entre la verificación y la llamada; ignorar.
        }
    }
}
