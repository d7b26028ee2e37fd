/*
 * Robolectric tests for the push-message service. One test checks that received messages are
 * posted as notifications on the estado_lavado channel, with their own title and text or default
 * ones. The other checks that a refreshed token is written to a client document only once a client
 * session and company are stored. setUp seeds that client document, whose id matches the session
 * saved in the second test.
 */
package com.zalnevik.app.notificaciones;

import static com.zalnevik.app.Escenario.EMPRESA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.google.firebase.backend.Backend;
import com.google.firebase.messaging.RemoteMessage;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.firebase.EmpresaActual;
import com.zalnevik.app.sesion.SesionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LavanderiaFirebaseMessagingServiceTest {

    /**
     * Client document the token is written to; its last segment is the client id the session uses.
     */
    private static final String CLIENTE = "empresas/" + EMPRESA + "/clientes/98765432";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Escenario.reiniciar();
        Backend.setDocument(CLIENTE, Escenario.datos("nombre", "Marta López"));
    }

    /** Instrumenting the service makes its System.currentTimeMillis() follow the looper's clock. */
    @Test
    @Config(instrumentedPackages = "com.zalnevik.app.notificaciones")
    public void unPushSeMuestraConTituloYTextoOLosDeSiempre() {
        // Posting notifications needs this runtime permission, granted here.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LavanderiaFirebaseMessagingService servicio = Robolectric.buildService(LavanderiaFirebaseMessagingService.class).create().get();
        servicio.onMessageReceived(new RemoteMessage("OT-001", "Tu ropa está lista"));
        // Moves the looper clock on by one millisecond, so the second message is handled at a
        // later instant than the first; the test expects two separate notifications.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // A message with null title and body falls back to the default title and text.
        servicio.onMessageReceived(new RemoteMessage(null, null));

        List<String> avisos = new ArrayList<>();
        for (Notification aviso : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            avisos.add(aviso.getChannelId() + " | " + aviso.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + aviso.extras.getString(Notification.EXTRA_TEXT));
        }
        // Sorting makes the check independent of the order in which the manager returns
        // notifications.
        Collections.sort(avisos);
        assertEquals(Arrays.asList("estado_lavado | Comercial Acme | Tu ropa tuvo una actualización",
                "estado_lavado | OT-001 | Tu ropa está lista"), avisos);
    }

    @Test
    public void unTokenNuevoSeGuardaSoloConSesionDeCliente() {
        LavanderiaFirebaseMessagingService servicio = Robolectric.buildService(LavanderiaFirebaseMessagingService.class).create().get();
        // With no client session stored, the token is not saved.
        servicio.onNewToken("token-1");
        assertFalse(Backend.document(CLIENTE).containsKey("fcmToken"));

        // Selecting the company and saving a client session with the client id from CLIENTE makes
        // the next token land in that document.
        EmpresaActual.establecerEmpresaClienteSeleccionada(app, EMPRESA, "Lavandería Centro");
        new SesionManager(app).guardarSesionCliente("98765432", "Marta López");
        servicio.onNewToken("token-2");
        assertEquals("token-2", Backend.document(CLIENTE).get("fcmToken"));
    }

}
