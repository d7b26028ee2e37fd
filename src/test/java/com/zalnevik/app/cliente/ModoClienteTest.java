/*
 * Tests the client mode under Robolectric: choosing a laundry, signing in with an SMS code,
 * resuming the session after a restart, following the client's own orders live with notifications,
 * chatting, editing the profile and signing out. Every test starts from Escenario.reiniciar and
 * empresaVigente. The helpers build state in a fixed order: clienteDelNegocio stores the client
 * document at CLIENTE. sesionCliente then signs in through the backend's phone flow, writes the
 * Auth uid into that document, and stores the chosen laundry and the session. reiniciarProceso
 * keeps the stored data but reruns startup. FuncionSinConexion makes callable functions fail.
 */
package com.zalnevik.app.cliente;

import static com.zalnevik.app.Escenario.EMPRESA;
import static com.zalnevik.app.Escenario.abrir;
import static com.zalnevik.app.Escenario.abrirSiguiente;
import static com.zalnevik.app.Escenario.campos;
import static com.zalnevik.app.Escenario.codigoSms;
import static com.zalnevik.app.Escenario.datos;
import static com.zalnevik.app.Escenario.escribir;
import static com.zalnevik.app.Escenario.fila;
import static com.zalnevik.app.Escenario.idle;
import static com.zalnevik.app.Escenario.texto;
import static com.zalnevik.app.Escenario.tocar;
import static com.zalnevik.app.Escenario.tocarYAbrir;
import static com.zalnevik.app.Escenario.ultimoToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.backend.Backend;
import com.google.firebase.functions.HttpsCallableReference;
import com.google.firebase.functions.HttpsCallableResult;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.LavanderiaApplication;
import com.zalnevik.app.R;
import com.zalnevik.app.chat.ChatActivity;
import com.zalnevik.app.firebase.EmpresaActual;
import com.zalnevik.app.firebase.MensajeChatRepository;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.inicio.SeleccionModoActivity;
import com.zalnevik.app.sesion.SesionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModoClienteTest {

    /**
     * The client document id is the eight phone digits without a dash; the code is sent to the
     * same digits with the +504 prefix.
     */
    private static final String CLIENTE = "empresas/" + EMPRESA + "/clientes/98765432";
    /**
     * Application context shared by the SesionManager and EmpresaActual calls in these tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Escenario.reiniciar();
        Escenario.empresaVigente();
    }

    @Test
    public void eligeSuLavanderiaYLaEleccionSobreviveAlReinicio() {
        // Registers a second laundry with an expiry one day ahead, so the list holds two buttons
        // and the second is this one.
        Escenario.empresa("e2", "Lavandería Norte", true, System.currentTimeMillis() + Escenario.DIA);
        SeleccionEmpresaClienteActivity seleccion = tocarYAbrir(abrir(SeleccionModoActivity.class),
                R.id.btnIniciarSesion, SeleccionEmpresaClienteActivity.class);
        LinearLayout lista = seleccion.findViewById(R.id.contenedorEmpresasCliente);
        assertEquals(2, lista.getChildCount());
        assertEquals("Lavandería Norte", ((Button) lista.getChildAt(1)).getText().toString());

        lista.getChildAt(1).performClick();
        abrirSiguiente(seleccion, AccesoClienteActivity.class);

        // After the restart, the chosen laundry must come back from stored data, and the sign-in
        // button then skips the choice and goes straight to AccesoClienteActivity.
        reiniciarProceso();
        assertEquals("Lavandería Norte", EmpresaActual.obtenerEmpresaNombreClienteActual());
        tocarYAbrir(abrir(SeleccionModoActivity.class), R.id.btnIniciarSesion, AccesoClienteActivity.class);
    }

    @Test
    public void listaDeLavanderiasVacia() {
        // Clearing the backend removes the seeded laundry, so the container holds only the
        // empty-state text view.
        Backend.reset();
        LinearLayout lista = abrir(SeleccionEmpresaClienteActivity.class).findViewById(R.id.contenedorEmpresasCliente);
        assertEquals("Todavía no hay ninguna lavandería disponible.", ((TextView) lista.getChildAt(0)).getText().toString());
    }

    @Test
    @Config(shadows = FuncionSinConexion.class, instrumentedPackages = "com.google.firebase.functions")
    public void listaDeLavanderiasSinConexion() {
        SeleccionEmpresaClienteActivity seleccion = abrir(SeleccionEmpresaClienteActivity.class);
        TextView error = seleccion.findViewById(R.id.txtErrorSeleccionEmpresaCliente);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("No se pudo cargar la lista de lavanderías. Revisa tu conexión e intenta de nuevo.",
                error.getText().toString());
    }

    @Test
    public void pideElCodigoSoloConLosOchoDigitos() {
        AccesoClienteActivity acceso = accesoEnLaEmpresa();
        EditText telefono = acceso.findViewById(R.id.etTelefono);
        // Three cases in turn: an empty field and a five-digit number each get their own error,
        // while eight digits are accepted and shown as 9876-5432.
        tocar(acceso, R.id.btnContinuar);
        assertEquals("Escribe tu número de teléfono", telefono.getError().toString());
        escribir(acceso, R.id.etTelefono, "98765");
        tocar(acceso, R.id.btnContinuar);
        assertEquals("Completa los 8 dígitos de tu número", telefono.getError().toString());

        escribir(acceso, R.id.etTelefono, "98765432");
        assertEquals("9876-5432", telefono.getText().toString());
        tocar(acceso, R.id.btnContinuar);
        VerificarCodigoActivity verificar = abrirSiguiente(acceso, VerificarCodigoActivity.class);
        // The code goes to the number with the country prefix, so "98765432" becomes
        // "+50498765432".
        assertEquals("Enviamos un código a +50498765432", texto(verificar, R.id.txtTelefonoEnviado));
    }

    @Test
    public void elCodigoCorrectoVinculaAlClienteQueYaTenia() {
        clienteDelNegocio();
        VerificarCodigoActivity verificar = codigoPedido("98765432");
        // codigoSms yields the code the scenario backend issued for that number, so this is the
        // correct code.
        escribir(verificar, R.id.etCodigo, codigoSms("+50498765432"));
        tocar(verificar, R.id.btnVerificar);

        // Linking writes the signed-in user's uid into the existing client document, and stores
        // the client id and the business-registered name in the session.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), Backend.document(CLIENTE).get("uid"));
        SesionManager sesion = new SesionManager(app);
        assertEquals("98765432", sesion.obtenerClienteIdSesion());
        assertEquals("Marta López", sesion.obtenerClienteNombreSesion());
        abrirSiguiente(verificar, MisLavadosActivity.class);
        assertTrue(verificar.isFinishing());
    }

    @Test
    public void codigoIncorrectoYClienteNuevoQueDiceSuNombre() {
        VerificarCodigoActivity verificar = codigoPedido("98765432");
        // A five-digit code is refused with a field error before any check is made; the next try
        // is a full but wrong code.
        escribir(verificar, R.id.etCodigo, "12345");
        tocar(verificar, R.id.btnVerificar);
        assertEquals("Escribe el código completo", ((EditText) verificar.findViewById(R.id.etCodigo)).getError().toString());
        String correcto = codigoSms("+50498765432");
        // Picks a six-digit code certain to differ from the correct one: if the correct code is
        // 000000, 111111 is used.
        escribir(verificar, R.id.etCodigo, correcto.equals("000000") ? "111111" : "000000");
        tocar(verificar, R.id.btnVerificar);
        assertEquals("Código incorrecto o vencido", ultimoToast());
        // A rejected code leaves nobody signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        escribir(verificar, R.id.etCodigo, correcto);
        tocar(verificar, R.id.btnVerificar);
        // No client document exists for this number, so the right code opens a dialog whose first
        // field takes the new client's name.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        campos(dialogo).get(0).setText("Pedro Gómez");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Map<String, Object> nuevo = Backend.document(CLIENTE);
        assertEquals("Pedro Gómez", nuevo.get("nombre"));
        // A client created here stores telefono1 as 9876-5432, while clienteDelNegocio stores the
        // +504 form.
        assertEquals("9876-5432", nuevo.get("telefono1"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), nuevo.get("uid"));
        assertEquals("98765432", new SesionManager(app).obtenerClienteIdSesion());
        abrirSiguiente(verificar, MisLavadosActivity.class);
    }

    @Test
    public void elAvisoDeSmsSoloSeAtiendeSiLoEnviaQuienTieneElPermisoDePlayServices() {
        VerificarCodigoActivity verificar = codigoPedido("98765432");
        // The broadcast carries a success status and a consent intent sender. Until the Play
        // Services send permission is granted, the receiver must ignore it, so no intent sender is
        // launched. After the grant, the same broadcast makes the activity launch it.
        Intent aviso = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, PendingIntent.getActivity(app, 0,
                        new Intent(app, MisLavadosActivity.class), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        app.sendBroadcast(aviso);
        idle();
        assertNull(shadowOf(verificar).getLastIntentSenderRequest());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        app.sendBroadcast(aviso);
        idle();
        assertNotNull(shadowOf(verificar).getLastIntentSenderRequest());
    }

    @Test
    public void unaFilaReusadaNoTomaLoQueLlegaTardeDeSuOrdenAnterior() {
        // The fake repository records each count callback instead of answering it, so the test can
        // deliver counts late and out of order.
        List<MensajeChatRepository.ContadorCallback> conteos = new ArrayList<>();
        LavadoAdapter adapter = new LavadoAdapter(new ArrayList<>(), new MensajeChatRepository() {
            @Override
            public void contarMensajes(String transaccionId, String remitente, ContadorCallback cb) {
                conteos.add(cb);
            }
        });
        Transaccion lavando = new Transaccion();
        lavando.setId("t1");
        lavando.setEstado("LAVANDO");
        Transaccion recibida = new Transaccion();
        recibida.setId("t2");
        recibida.setEstado("RECIBIDO");
        adapter.actualizarLista(Collections.singletonList(lavando));
        LavadoAdapter.LavadoViewHolder fila = adapter.onCreateViewHolder(
                new FrameLayout(new ContextThemeWrapper(app, R.style.Theme_Lavanderia)), 0);
        // t1 is bound twice (LAVANDO, then LISTO), then the row is recycled and bound to t2, so
        // callbacks 0 and 1 belong to t1 and callback 2 to t2.
        adapter.onBindViewHolder(fila, 0);
        lavando.setEstado("LISTO");
        adapter.onBindViewHolder(fila, 0);

        adapter.onViewRecycled(fila);
        adapter.actualizarLista(Collections.singletonList(recibida));
        adapter.onBindViewHolder(fila, 0);
        // The current order's count of 0 arrives first, then a stale count of 3 from t1. The row
        // must ignore the stale count: it keeps the label without a count and shows the received
        // animation rather than the ready one.
        conteos.get(2).onExito(0);
        conteos.get(0).onExito(3);
        // Runs main-looper work due within 500 ms before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("💬 Chat con la lavandería", fila.btnAbrirChat.getText().toString());
        assertEquals(View.VISIBLE, fila.animRecibido.getVisibility());
        assertEquals(View.GONE, fila.animListo.getVisibility());
    }

    @Test
    public void retomaLaSesionDelClienteTrasReiniciarSoloSiSigueSiendoSuya() {
        sesionCliente();
        reiniciarProceso();
        tocarYAbrir(abrir(SeleccionModoActivity.class), R.id.btnIniciarSesion, MisLavadosActivity.class);

        // The stored client document is copied and its uid replaced, as if another phone had
        // linked it. The saved session no longer matches, so sign-in shows a toast, clears the
        // client session and opens the access screen.
        Map<String, Object> otroCelular = new HashMap<>(Backend.document(CLIENTE));
        otroCelular.put("uid", "otroUid");
        Backend.setDocument(CLIENTE, otroCelular);
        SeleccionModoActivity modo = abrir(SeleccionModoActivity.class);
        tocar(modo, R.id.btnIniciarSesion);
        assertEquals("Tu sesión ya no es válida en este dispositivo. Inicia sesión de nuevo.", ultimoToast());
        assertFalse(new SesionManager(app).haySesionCliente());
        abrirSiguiente(modo, AccesoClienteActivity.class);
    }

    @Test
    public void susOrdenesEnVivoYAvisoCuandoElNegocioCambiaElEstado() {
        // The notification permission is granted up front so that the status change later in the
        // test can post its notice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        sesionCliente();
        // Orders t1 to t3 belong to the session client and have creation seconds 1 to 3. tOtro has
        // another clienteId, so it must not be listed, which leaves 3 rows.
        ot("t1", "OT-001", "RECIBIDO", 12.5, 200, 1);
        ot("t2", "OT-002", "LISTO", 3, 48.5, 2);
        ot("t3", "OT-003", "ENTREGADO", 4, 64, 3);
        Map<String, Object> deOtroCliente = ot("tOtro", "OT-004", "RECIBIDO", 1, 16, 4);
        deOtroCliente.put("clienteId", "11112222");
        Backend.setDocument("empresas/" + EMPRESA + "/transacciones/tOtro", deOtroCliente);
        MisLavadosActivity mis = abrir(MisLavadosActivity.class);

        assertEquals("Hola, Marta López", texto(mis, R.id.txtSaludoCliente));
        // 200 (RECIBIDO) + 48.50 (LISTO) = 248.50; the delivered OT-003 (64) and the other
        // client's order (16) are not counted.
        assertEquals("Total pendiente por pagar: L. 248.50", texto(mis, R.id.txtTotalPendiente));
        // Opening the screen stores the backend's messaging token on the client document.
        assertEquals(Backend.messagingToken(), Backend.document(CLIENTE).get("fcmToken"));
        RecyclerView lista = mis.findViewById(R.id.recyclerLavados);
        assertEquals(3, lista.getAdapter().getItemCount());
        // OT-001 has the oldest timestamp and sits in the last of the three rows, so the list
        // shows the newest order first.
        View fila = fila(lista, 2);
        assertEquals("OT-001", texto(fila, R.id.txtNumeroOtCliente));
        assertEquals("Peso: 12.50 lb", texto(fila, R.id.txtPesoOrden));
        assertEquals("Recibido", texto(fila, R.id.txtEstadoOrden));
        assertEquals("Paso 1 de 5  ●○○○○", texto(fila, R.id.txtProgresoOrden));
        assertEquals("Total a pagar: L. 200.00", texto(fila, R.id.txtTotalOrden));

        // Rewriting t1 as LAVANDO while the screen listens both updates the row and posts exactly
        // one notification on the estado_lavado channel.
        Backend.setDocument("empresas/" + EMPRESA + "/transacciones/t1", ot("t1", "OT-001", "LAVANDO", 12.5, 200, 1));
        idle();
        assertEquals("Lavando", texto(fila(lista, 2), R.id.txtEstadoOrden));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> avisos = shadowOf(nm).getAllNotifications();
        assertEquals(1, avisos.size());
        assertEquals("estado_lavado", avisos.get(0).getChannelId());
        assertTrue(nm.getNotificationChannel("estado_lavado") != null);
        assertEquals("Actualización de tu ropa 🧺", avisos.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("OT-001 ahora está: Lavando", avisos.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void chatDelClienteEnVivoYConteoEnLaFila() {
        sesionCliente();
        ot("t1", "OT-001", "LAVANDO", 5, 80, 1);
        mensaje("m1", "NEGOCIO", "Ya la estamos lavando", 1);
        // A controller is used so the list can be paused, stopped and later restarted around the
        // chat, as when the chat screen covers it.
        ActivityController<MisLavadosActivity> control = Robolectric.buildActivity(MisLavadosActivity.class).setup();
        idle();
        RecyclerView lista = control.get().findViewById(R.id.recyclerLavados);
        Button chat = fila(lista, 0).findViewById(R.id.btnAbrirChat);
        assertEquals("💬 Chat con la lavandería (1)", chat.getText().toString());

        chat.performClick();
        control.pause().stop();
        ChatActivity pantalla = abrirSiguiente(control.get(), ChatActivity.class);
        escribir(pantalla, R.id.etMensaje, "  ¿A qué hora estará?  ");
        tocar(pantalla, R.id.btnEnviarMensaje);
        // This business message is stamped one minute ahead, so it sorts after the client's own
        // reply, giving the order m1, the reply, m9.
        mensaje("m9", "NEGOCIO", "A las 3", System.currentTimeMillis() + 60_000);
        idle();
        RecyclerView mensajes = pantalla.findViewById(R.id.recyclerMensajes);
        assertEquals(3, mensajes.getAdapter().getItemCount());
        assertEquals("¿A qué hora estará?", texto(fila(mensajes, 1), R.id.txtMensaje));
        assertEquals("A las 3", texto(fila(mensajes, 2), R.id.txtMensaje));
        tocar(pantalla, R.id.btnVolverChat);

        // Returning to the list must refresh the count from 1 to 3 without recreating the
        // activity.
        control.restart().resume();
        idle();
        assertEquals("💬 Chat con la lavandería (3)", texto(fila(lista, 0), R.id.btnAbrirChat));
    }

    @Test
    public void editaSuPerfilConValidacion() {
        sesionCliente();
        MiPerfilActivity perfil = tocarYAbrir(abrir(MisLavadosActivity.class), R.id.btnMiPerfil, MiPerfilActivity.class);
        assertEquals("Marta López", texto(perfil, R.id.etNombrePerfil));
        assertEquals("+504 9876-5432", texto(perfil, R.id.etTelefono1Perfil));
        assertEquals("marta@correo.hn", texto(perfil, R.id.etCorreoPerfil));

        // A blank name is refused. Then a four-digit second phone is refused. Then the full digits
        // are saved as "+504 3333-4444", the cleared email is stored as absent, and the new name
        // also replaces the one in the session.
        escribir(perfil, R.id.etNombrePerfil, "  ");
        tocar(perfil, R.id.btnGuardarPerfil);
        assertEquals("El nombre no puede quedar vacío", ((EditText) perfil.findViewById(R.id.etNombrePerfil)).getError().toString());
        escribir(perfil, R.id.etNombrePerfil, "Marta Reyes");
        escribir(perfil, R.id.etTelefono2Perfil, "3333");
        tocar(perfil, R.id.btnGuardarPerfil);
        assertEquals("Completa el teléfono: +504 ####-####, o déjalo en blanco",
                ((EditText) perfil.findViewById(R.id.etTelefono2Perfil)).getError().toString());

        escribir(perfil, R.id.etTelefono2Perfil, "33334444");
        escribir(perfil, R.id.etCorreoPerfil, "");
        escribir(perfil, R.id.etDireccionPerfil, "Barrio Abajo");
        tocar(perfil, R.id.btnGuardarPerfil);
        assertEquals("Perfil actualizado", ultimoToast());
        assertTrue(perfil.isFinishing());
        Map<String, Object> guardado = Backend.document(CLIENTE);
        assertEquals("Marta Reyes", guardado.get("nombre"));
        assertEquals("+504 3333-4444", guardado.get("telefono2"));
        assertNull(guardado.get("correo"));
        assertEquals("Barrio Abajo", guardado.get("direccion"));
        assertEquals("Marta Reyes", new SesionManager(app).obtenerClienteNombreSesion());
    }

    @Test
    public void cierraSuSesion() {
        sesionCliente();
        // A business user name is stored first to show that signing out clears only the client
        // session and keeps this name.
        new SesionManager(app).guardarNombreUsuario("Luis");
        MisLavadosActivity mis = abrir(MisLavadosActivity.class);
        tocarYAbrir(mis, R.id.btnCerrarSesionCliente, SeleccionModoActivity.class);
        assertTrue(mis.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(new SesionManager(app).haySesionCliente());
        assertEquals("Luis", new SesionManager(app).obtenerNombreUsuarioSesion());
    }

    /** Callables fail, as without a connection. */
    @Implements(HttpsCallableReference.class)
    public static class FuncionSinConexion {
        /**
         * Robolectric runs this instead of the real no-argument call(), which returns a task
         * already failed with an UNAVAILABLE FirebaseException.
         */
        @Implementation
        protected Task<HttpsCallableResult> call() {
            return Tasks.forException(new FirebaseException("UNAVAILABLE"));
        }
    }

    private AccesoClienteActivity accesoEnLaEmpresa() {
        // Selects the scenario's laundry for the client side before the access screen opens.
        EmpresaActual.establecerEmpresaClienteSeleccionada(app, EMPRESA, "Lavandería Centro");
        return abrir(AccesoClienteActivity.class);
    }

    /**
     * Types the number and continues, returning the code screen from which each sign-in test
     * starts.
     */
    private VerificarCodigoActivity codigoPedido(String telefono) {
        AccesoClienteActivity acceso = accesoEnLaEmpresa();
        escribir(acceso, R.id.etTelefono, telefono);
        tocar(acceso, R.id.btnContinuar);
        return abrirSiguiente(acceso, VerificarCodigoActivity.class);
    }

    /** A client the business registered, as ClientesActivity stores it. */
    private static void clienteDelNegocio() {
        Backend.setDocument(CLIENTE, datos("nombre", "Marta López", "telefono1", "+504 9876-5432",
                "correo", "marta@correo.hn"));
    }

    /** That client signed in on this phone earlier: Auth user, linked uid, stored session and laundry. */
    private void sesionCliente() {
        clienteDelNegocio();
        // sendCode returns a verification id; paired with the issued code it builds the credential
        // that signs in.
        String id = Backend.sendCode("+50498765432");
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id, codigoSms("+50498765432")));
        // The document is copied into a new map, the uid is added, and the whole document is
        // written back.
        Map<String, Object> datos = new HashMap<>(Backend.document(CLIENTE));
        datos.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
        Backend.setDocument(CLIENTE, datos);
        EmpresaActual.establecerEmpresaClienteSeleccionada(app, EMPRESA, "Lavandería Centro");
        new SesionManager(app).guardarSesionCliente("98765432", "Marta López");
        idle();
    }

    /** A new process: the in-memory state is gone, stored preferences and the backend remain. */
    private static void reiniciarProceso() {
        // Drops the cached company data; calling onCreate again then reruns the application's
        // startup over the same preferences and backend.
        Escenario.olvidarEmpresasEnMemoria();
        ((LavanderiaApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    private static Map<String, Object> ot(String id, String numero, String estado, double peso, double total, long orden) {
        // The orden argument becomes the creation timestamp's seconds, so a higher orden means a
        // newer order; the received date is fixed.
        Map<String, Object> datos = datos("id", id, "clienteId", "98765432", "numeroOt", numero, "estado", estado,
                "pesoLibras", peso, "totalLempiras", total, "fechaRecibida", "05/01/2025",
                "timestampCreacion", new Timestamp(orden, 0));
        Backend.setDocument("empresas/" + EMPRESA + "/transacciones/" + id, datos);
        return datos;
    }

    private static void mensaje(String id, String remitente, String texto, long millis) {
        // Stored under t1's mensajes; only the timestamp differs between messages, while fechaHora
        // is fixed text.
        Backend.setDocument("empresas/" + EMPRESA + "/transacciones/t1/mensajes/" + id, datos("transaccionId", "t1",
                "remitente", remitente, "mensaje", texto, "fechaHora", "05/01/2025 10:00",
                "timestamp", new Timestamp(new Date(millis))));
    }
}
