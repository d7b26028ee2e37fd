/*
 * Shows a signed-in client's own laundry orders and keeps the list live. onCreate sends anyone
 * without a client session to AccesoClienteActivity. Otherwise it builds the views and adapter,
 * asks for the notification permission and stores the messaging token. Each onStart asks the
 * server whether the session is still valid, and only then attaches a listener on the client's
 * orders; onStop removes it. Every list the listener delivers first raises notifications for
 * orders whose state changed since last seen, then refreshes the list, the pending total and the
 * empty message.
 */
package com.zalnevik.app.cliente;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.ClienteRepository;
import com.zalnevik.app.firebase.MensajeChatRepository;
import com.zalnevik.app.firebase.TransaccionRepository;
import com.zalnevik.app.inicio.SeleccionModoActivity;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.notificaciones.EstadoCache;
import com.zalnevik.app.notificaciones.NotificationHelper;
import com.zalnevik.app.sesion.SesionManager;
import com.zalnevik.app.sesion.SesionValidaCallback;
import com.zalnevik.app.util.Estado;
import com.zalnevik.app.util.FormatoMonto;

import java.util.ArrayList;
import java.util.List;

/**
 * Portal simplificado del cliente: lista solo sus propias órdenes, avisa por
 * notificación local cuando cambia su estado (recordando el último estado visto
 * con EstadoCache) y da acceso a su perfil.
 */
public class MisLavadosActivity extends AppCompatActivity {

    private TransaccionRepository transaccionRepo;
    private ClienteRepository clienteRepo;
    private LavadoAdapter adapter;
    private SesionManager sesionManager;
    private EstadoCache estadoCache;
    /**
     * Set only after the server confirms the session in onStart and removed in onStop, so orders
     * are listened to only while the screen is started.
     */
    private ListenerRegistration listenerOrdenes;

    private TextView txtSaludo, txtTotalPendiente, textoVacio;
    private RecyclerView recyclerLavados;

    // El resultado de la solicitud de permiso no se usa.
    private final ActivityResultLauncher<String> solicitarPermisoNotificaciones =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), concedido -> { });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_lavados);

        sesionManager = new SesionManager(this);
        // Without a client session the screen hands over to the client login and stops here. The
        // return keeps the repositories and views from being set up, and finishing inside onCreate
        // means onStart is not reached.
        if (!sesionManager.haySesionCliente()) {
            startActivity(new Intent(this, AccesoClienteActivity.class));
            finish();
            return;
        }

        transaccionRepo = new TransaccionRepository();
        clienteRepo = new ClienteRepository();
        estadoCache = new EstadoCache(this);
        MensajeChatRepository chatRepo = new MensajeChatRepository();

        txtSaludo = findViewById(R.id.txtSaludoCliente);
        txtTotalPendiente = findViewById(R.id.txtTotalPendiente);
        textoVacio = findViewById(R.id.textoVacioLavados);
        recyclerLavados = findViewById(R.id.recyclerLavados);
        Button btnCerrarSesion = findViewById(R.id.btnCerrarSesionCliente);
        Button btnMiPerfil = findViewById(R.id.btnMiPerfil);

        btnMiPerfil.setOnClickListener(v -> startActivity(new Intent(this, MiPerfilActivity.class)));

        txtSaludo.setText("Hola, " + sesionManager.obtenerClienteNombreSesion());

        recyclerLavados.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty and is filled each time the orders listener delivers a list.
        adapter = new LavadoAdapter(new java.util.ArrayList<>(), chatRepo);
        recyclerLavados.setAdapter(adapter);

        btnCerrarSesion.setOnClickListener(v -> cerrarSesion());

        pedirPermisoDeNotificacionesSiHaceFalta();
        // Runs on every creation that has a session, without waiting for the permission request
        // above to be answered.
        registrarTokenDeNotificaciones();
    }

    // En Android 13+ el permiso POST_NOTIFICATIONS debe pedirse en tiempo de ejecución.
    private void pedirPermisoDeNotificacionesSiHaceFalta() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                solicitarPermisoNotificaciones.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Fetches the device's messaging token and stores it for the client id held in the session,
     * using a fresh ClienteRepository for the write.
     */
    private void registrarTokenDeNotificaciones() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            String clienteId = sesionManager.obtenerClienteIdSesion();
            new ClienteRepository().guardarFcmToken(clienteId, token);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The id is read once here and used by both the session check and the listener it may
        // attach.
        String clienteId = sesionManager.obtenerClienteIdSesion();
        // Comprueba con el servidor que la sesión del cliente siga siendo válida en
        // este dispositivo; si no, se cierra la sesión aquí.
        clienteRepo.verificarSesionDeCliente(clienteId, new SesionValidaCallback() {
            @Override
            public void onValida() {
                // An answer that arrives after onStop registers nothing; the next onStart checks
                // again.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
                conectarListenerDeOrdenes(clienteId);
            }

            @Override
            public void onInvalida() {
                sesionManager.cerrarSesionCliente();
                Toast.makeText(MisLavadosActivity.this,
                        "Tu sesión ya no es válida en este dispositivo. Inicia sesión de nuevo.",
                        Toast.LENGTH_LONG).show();
                startActivity(new Intent(MisLavadosActivity.this, SeleccionModoActivity.class));
                finish();
            }
        });
    }

    /**
     * Keeps the registration returned by the repository so onStop can detach it. Each delivered
     * list goes through the notification check before it is shown.
     */
    private void conectarListenerDeOrdenes(String clienteId) {
        listenerOrdenes = transaccionRepo.escucharPorClienteComoCliente(clienteId,
                new TransaccionRepository.TransaccionListCallback() {
                    @Override
                    public void onCambio(List<Transaccion> ordenes) {
                        // Both steps get the same list; only the notification step reads and
                        // updates the cached states, and display does not touch the cache.
                        notificarCambiosDeEstado(ordenes);
                        mostrarOrdenes(ordenes);
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(MisLavadosActivity.this,
                                "No se pudieron cargar tus lavados.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the listener attached after the last successful session check; a later onStart
        // checks again and attaches a new one.
        if (listenerOrdenes != null) listenerOrdenes.remove();
    }

    /**
     * Replaces the adapter's list and recomputes the pending total from scratch. Any order whose
     * state is not "ENTREGADO" counts, including one with no state. For example, orders of 150 and
     * 200 where only the second is delivered give L. 150.
     */
    private void mostrarOrdenes(List<Transaccion> ordenes) {
        adapter.actualizarLista(ordenes);

        // Suma el total de todas las órdenes que todavía no se han entregado.
        double totalPendiente = 0;
        for (Transaccion orden : ordenes) {
            if (!"ENTREGADO".equals(orden.getEstado())) {
                totalPendiente += orden.getTotalLempiras();
            }
        }
        txtTotalPendiente.setText("Total pendiente por pagar: L. " + FormatoMonto.monto(totalPendiente));

        // An empty list hides the recycler and shows the empty-state text instead.
        if (ordenes.isEmpty()) {
            textoVacio.setVisibility(View.VISIBLE);
            recyclerLavados.setVisibility(View.GONE);
        } else {
            textoVacio.setVisibility(View.GONE);
            recyclerLavados.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compara cada orden con el último estado que se le mostró al cliente. Si ya
     * había un estado guardado y cambió, avisa por notificación local. Después
     * guarda el estado actual como visto.
     */
    private void notificarCambiosDeEstado(List<Transaccion> ordenes) {
        for (Transaccion orden : ordenes) {
            // Null means this order has no stored state yet, so a newly seen order is recorded
            // silently without a notification.
            String estadoAnterior = estadoCache.obtenerUltimoEstadoVisto(orden.getId());
            String estadoActual = orden.getEstado();

            if (estadoAnterior != null && !estadoAnterior.equals(estadoActual)) {
                String mensaje = orden.getNumeroOt() + " ahora está: " + Estado.etiqueta(estadoActual);
                // The notification number comes from the order id's hash, so the same order always
                // passes the same number.
                NotificationHelper.mostrarNotificacion(this, orden.getId().hashCode(),
                        "Actualización de tu ropa \uD83E\uDDFA", mensaje);
            }
            // Saving after the comparison is what makes the next delivery compare against this
            // state. It runs for every order, changed or not.
            estadoCache.guardarEstadoVisto(orden.getId(), estadoActual);
        }
    }

    private void cerrarSesion() {
        // Signs out of Firebase Auth and clears the local client session before returning to mode
        // selection; finish keeps this screen from being reached with Back.
        FirebaseAuth.getInstance().signOut();
        sesionManager.cerrarSesionCliente();
        startActivity(new Intent(this, SeleccionModoActivity.class));
        finish();
    }
}
