/*
 * Shows the petty-cash screen: a live list of cash movements, a balance that stays masked until
 * the user re-enters their password, and dialogs to record expenses, bank deposits, cash counts,
 * fund settings, voids and a full history wipe. Two repository listeners, started in onStart and
 * removed in onStop, keep the latest movement list and the fund and minimum settings in fields.
 * Every balance shown or checked is recomputed from those fields. Writes go through the
 * repositories, and the screen is redrawn only by the listener callbacks. Admin-only buttons are
 * shown or hidden once the current user's profile arrives asynchronously.
 */
package com.zalnevik.app.caja;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.ListenerRegistration;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.CajaRepository;
import com.zalnevik.app.firebase.ConfiguracionRepository;
import com.zalnevik.app.firebase.UsuarioRepository;
import com.zalnevik.app.model.MovimientoCaja;
import com.zalnevik.app.model.Usuario;
import com.zalnevik.app.sesion.SesionManager;
import com.zalnevik.app.util.FormatoMonto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A single activity holds all the shared state: live data fields, the admin flag, the visibility
 * flag and the pending auto-hide task. The dialog builders read these fields when they open, so a
 * dialog works with the values that were current at that moment.
 */
public class CajaActivity extends AppCompatActivity {

    // Tiempo tras el cual el saldo revelado se vuelve a ocultar solo.
    private static final long TIEMPO_REVELAR_SALDO_MS = 60_000;

    /**
     * Created in onCreate and used for three things: subscribing to movements, computing the
     * balance, and writing every movement type as well as the history wipe.
     */
    private CajaRepository cajaRepo;
    private ConfiguracionRepository configuracionRepo;

    /**
     * These views are looked up once in onCreate and are used later by the listener callbacks, so
     * they must be bound before onStart registers any listener.
     */
    private RecyclerView recyclerMovimientos;
    private TextView txtCajaHistorialVacio;
    private TextView txtSaldoCajaHero;
    private TextView txtFondoInicialCajaHero;
    private TextView txtAvisoSaldoBajoCaja;
    private Button btnRegistrarGastoCaja;
    private Button btnDepositoCaja;
    private Button btnArqueoCaja;
    private Button btnConfigurarFondoCaja;
    private Button btnRevelarSaldoCaja;
    private Button btnVaciarHistorialCaja;

    private MovimientoCajaAdapter adapter;

    /**
     * Assigned in onStart and removed in onStop, so updates arrive only while the screen is
     * started, and each start creates fresh registrations.
     */
    private ListenerRegistration listenerMovimientos;
    private ListenerRegistration listenerConfiguracionCaja;

    // Últimos valores observados en vivo, necesarios para recalcular
    // el saldo actual al hacer un depósito o arqueo sin volver a
    // consultar Firebase (el listener ya mantiene esta info al día).
    private List<MovimientoCaja> movimientosActuales = new ArrayList<>();
    /**
     * Stays 0 until the configuration listener first delivers, so a balance computed before then
     * uses a fund of zero.
     */
    private double fondoInicialActual = 0;
    /**
     * A value of 0 or less turns the low-balance warning off, as mostrarAvisoSaldoBajo checks, and
     * the settings dialog hints 0 for that purpose.
     */
    private double montoMinimoActual = 0;
    /**
     * Starts false and only the profile callback's success path changes it, so until then, or if
     * that lookup fails, the admin buttons keep whatever visibility the layout gives them.
     */
    private boolean esAdmin = false;
    /**
     * Read once from the session in onCreate and attached to every expense, deposit, count and
     * void this screen records.
     */
    private String nombreStaffActual = "";

    // El saldo se muestra oculto: solo se revela si alguien verifica
    // su contraseña y se vuelve a ocultar solo al cabo de un minuto.
    private boolean saldoVisible = false;
    /**
     * Bound to the main looper so the delayed hide runs on the UI thread and can touch views
     * directly.
     */
    private final Handler handlerOcultarSaldo = new Handler(Looper.getMainLooper());
    /**
     * Not null only while an automatic hide is scheduled. Keeping the reference lets revelarSaldo
     * and ocultarSaldo cancel that exact task.
     */
    private Runnable runnableOcultarSaldo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caja);

        cajaRepo = new CajaRepository();
        configuracionRepo = new ConfiguracionRepository();
        // Must be set before any dialog can submit, because every write passes it as the staff
        // name.
        nombreStaffActual = new SesionManager(this).obtenerNombreUsuarioSesion();

        recyclerMovimientos = findViewById(R.id.recyclerMovimientosCaja);
        txtCajaHistorialVacio = findViewById(R.id.txtCajaHistorialVacio);
        txtSaldoCajaHero = findViewById(R.id.txtSaldoCajaHero);
        txtFondoInicialCajaHero = findViewById(R.id.txtFondoInicialCajaHero);
        txtAvisoSaldoBajoCaja = findViewById(R.id.txtAvisoSaldoBajoCaja);
        btnRegistrarGastoCaja = findViewById(R.id.btnRegistrarGastoCaja);
        btnDepositoCaja = findViewById(R.id.btnDepositoCaja);
        btnArqueoCaja = findViewById(R.id.btnArqueoCaja);
        btnConfigurarFondoCaja = findViewById(R.id.btnConfigurarFondoCaja);
        btnRevelarSaldoCaja = findViewById(R.id.btnRevelarSaldoCaja);
        btnVaciarHistorialCaja = findViewById(R.id.btnVaciarHistorialCaja);

        recyclerMovimientos.setLayoutManager(new LinearLayoutManager(this));
        // Tapping a movement's void action routes back into mostrarDialogoAnularGasto with that
        // movement.
        adapter = new MovimientoCajaAdapter(new ArrayList<>(), this::mostrarDialogoAnularGasto);
        recyclerMovimientos.setAdapter(adapter);

        // Cualquiera puede registrar un gasto; depósito a banco, arqueo,
        // configuración del fondo y vaciado del historial quedan
        // reservados para el admin.
        new UsuarioRepository().obtenerPerfilActual(new UsuarioRepository.UsuarioCallback() {
            @Override
            public void onExito(Usuario perfil) {
                // A null profile is treated as non-admin.
                esAdmin = perfil != null && perfil.isEsAdmin();
                actualizarVisibilidadAdmin();
                // The adapter gets the flag after it may already be showing rows, so it receives
                // the change separately from the list updates.
                adapter.actualizarEsAdmin(esAdmin);
            }

            // A failed profile lookup is ignored: esAdmin stays false and no visibility is
            // changed.
            @Override
            public void onError(Exception e) {}
        });

        // Every button opens a dialog except the reveal button, which toggles visibility; no write
        // happens without a dialog confirmation.
        btnRegistrarGastoCaja.setOnClickListener(v -> mostrarDialogoGasto());
        btnDepositoCaja.setOnClickListener(v -> mostrarDialogoDeposito());
        btnArqueoCaja.setOnClickListener(v -> mostrarDialogoArqueo());
        btnConfigurarFondoCaja.setOnClickListener(v -> mostrarDialogoConfigurarFondo());
        btnRevelarSaldoCaja.setOnClickListener(v -> alternarVisibilidadSaldo());
        btnVaciarHistorialCaja.setOnClickListener(v -> mostrarDialogoVaciarHistorial());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Movements and configuration come from two separate listeners, and both call
        // actualizarSaldo because the balance depends on both. Whichever arrives first computes
        // with the other's default, either an empty list or a fund of 0.
        listenerMovimientos = cajaRepo.escucharMovimientos(new CajaRepository.MovimientoListCallback() {
            @Override
            public void onCambio(List<MovimientoCaja> movimientos) {
                // The list is kept so that later dialogs can compute the balance without querying
                // again.
                movimientosActuales = movimientos;
                mostrarMovimientos(movimientos);
                actualizarSaldo();
            }

            @Override
            public void onError(Exception e) {
                // On a listener error the previous list and balance stay on screen; only a toast
                // is shown.
                Toast.makeText(CajaActivity.this, "No se pudo actualizar el historial de caja", Toast.LENGTH_SHORT).show();
            }
        });

        // Unlike the movements listener, this one has no error branch here, so the last fund and
        // minimum stay in use.
        listenerConfiguracionCaja = configuracionRepo.escucharConfiguracionCaja(configuracion -> {
            fondoInicialActual = configuracion.fondoInicial;
            montoMinimoActual = configuracion.montoMinimo;
            actualizarSaldo();
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Each removal is guarded so that a missing registration does not throw when the screen
        // stops.
        if (listenerMovimientos != null) {
            listenerMovimientos.remove();
        }
        if (listenerConfiguracionCaja != null) {
            listenerConfiguracionCaja.remove();
        }

        // Al salir de la pantalla el saldo siempre se vuelve a ocultar.
        ocultarSaldo();
    }

    /**
     * Only the four admin actions are toggled; the expense button is never hidden, so every user
     * can register expenses.
     */
    private void actualizarVisibilidadAdmin() {
        btnDepositoCaja.setVisibility(esAdmin ? View.VISIBLE : View.GONE);
        btnArqueoCaja.setVisibility(esAdmin ? View.VISIBLE : View.GONE);
        btnConfigurarFondoCaja.setVisibility(esAdmin ? View.VISIBLE : View.GONE);
        btnVaciarHistorialCaja.setVisibility(esAdmin ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty list hides the recycler and shows the empty-history text instead, and any non-empty
     * list does the reverse.
     */
    private void mostrarMovimientos(List<MovimientoCaja> movimientos) {
        adapter.actualizarLista(movimientos);

        boolean hayMovimientos = !movimientos.isEmpty();
        txtCajaHistorialVacio.setVisibility(hayMovimientos ? View.GONE : View.VISIBLE);
        recyclerMovimientos.setVisibility(hayMovimientos ? View.VISIBLE : View.GONE);
    }

    // El saldo de caja no se guarda de forma independiente: se calcula
    // siempre a partir del fondo inicial y del historial de movimientos.
    private double saldoActual() {
        // The result is only as current as the two cached fields, for example fund 1000 with
        // whatever movements were last delivered.
        return cajaRepo.calcularSaldo(fondoInicialActual, movimientosActuales);
    }

    /**
     * Redraws the masked or plain balance, the fund line and the warning together, so every change
     * to the data or to visibility should go through here.
     */
    private void actualizarSaldo() {
        double saldo = saldoActual();

        // While the balance is hidden a fixed placeholder is shown instead of the amount; the fund
        // line below stays visible either way.
        txtSaldoCajaHero.setText(saldoVisible ? FormatoMonto.lempiras(saldo) : "L. --");
        txtFondoInicialCajaHero.setText("Fondo inicial: " + FormatoMonto.lempiras(fondoInicialActual));

        mostrarAvisoSaldoBajo(saldo);
    }

    private void mostrarAvisoSaldoBajo(double saldo) {
        // The warning is hidden when no minimum is set or the balance meets it. For example, with
        // a minimum of 500, a balance of 500 hides it and a balance of 499.99 shows it.
        if (montoMinimoActual <= 0 || saldo >= montoMinimoActual) {
            txtAvisoSaldoBajoCaja.setVisibility(View.GONE);
            return;
        }

        // Si el saldo está oculto, el aviso tampoco revela el monto exacto.
        if (saldoVisible) {
            txtAvisoSaldoBajoCaja.setText("⚠️ Saldo bajo: " + FormatoMonto.lempiras(saldo) +
                    " — por debajo del mínimo configurado (" + FormatoMonto.lempiras(montoMinimoActual) + ")");
        } else {
            txtAvisoSaldoBajoCaja.setText("⚠️ Saldo bajo — por debajo del mínimo configurado.");
        }
        // The colors are applied each time the warning is shown, not once at setup.
        txtAvisoSaldoBajoCaja.setBackgroundColor(ContextCompat.getColor(this, R.color.rojo_fondo));
        txtAvisoSaldoBajoCaja.setTextColor(ContextCompat.getColor(this, R.color.rojo_alerta));
        txtAvisoSaldoBajoCaja.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding needs no check, but showing always goes through password verification first.
     */
    private void alternarVisibilidadSaldo() {
        if (saldoVisible) {
            ocultarSaldo();
        } else {
            mostrarDialogoVerificarContrasena();
        }
    }

    /**
     * Builds a one-field password dialog; a successful verification is the only path into
     * revelarSaldo.
     */
    private void mostrarDialogoVerificarContrasena() {
        int pad = dp(16);

        EditText inputContrasena = new EditText(this);
        inputContrasena.setHint("Contraseña");
        inputContrasena.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(inputContrasena);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Verificar identidad")
                .setMessage("Por seguridad, escribe tu contraseña para ver el saldo. Se ocultará de nuevo en 1 minuto.")
                .setView(layout)
                .setPositiveButton("Verificar y mostrar", null)
                .setNegativeButton("Cancelar", null)
                .create();

        // The click listener is attached after show, replacing the builder's default, so the click
        // no longer closes the dialog; it stays open on an empty or rejected password and is
        // dismissed only after verification succeeds.
        dialog.setOnShowListener(d -> {
            Button botonPositivo = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            botonPositivo.setOnClickListener(view -> {
                String contrasena = inputContrasena.getText().toString();
                if (contrasena.isEmpty()) {
                    Toast.makeText(this, "Escribe tu contraseña", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Disabled while the check is pending so repeated taps cannot start several
                // verifications; the error path enables it again.
                botonPositivo.setEnabled(false);
                new UsuarioRepository().verificarContrasenaActual(contrasena, new UsuarioRepository.OperacionCallback() {
                    @Override
                    public void onExito() {
                        // The dialog is dismissed before the balance is revealed, so the reveal
                        // starts the one-minute timer only after the dialog is gone.
                        dialog.dismiss();
                        revelarSaldo();
                    }

                    @Override
                    public void onError(Exception e) {
                        botonPositivo.setEnabled(true);
                        Toast.makeText(CajaActivity.this, "Contraseña incorrecta", Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });

        dialog.show();
    }

    /**
     * Any earlier pending hide is cancelled before a new one is posted, so only one hide is ever
     * scheduled and it fires 60 seconds after the latest reveal.
     */
    private void revelarSaldo() {
        saldoVisible = true;
        actualizarSaldo();
        // The button label doubles as the state indicator and flips back in ocultarSaldo.
        btnRevelarSaldoCaja.setText("🙈");

        if (runnableOcultarSaldo != null) {
            handlerOcultarSaldo.removeCallbacks(runnableOcultarSaldo);
        }
        runnableOcultarSaldo = this::ocultarSaldo;
        handlerOcultarSaldo.postDelayed(runnableOcultarSaldo, TIEMPO_REVELAR_SALDO_MS);
    }

    /**
     * Called by the timer, by the toggle button and by onStop. Cancelling and clearing the task
     * first ensures that a hide triggered manually does not leave a stale timer running.
     */
    private void ocultarSaldo() {
        if (runnableOcultarSaldo != null) {
            handlerOcultarSaldo.removeCallbacks(runnableOcultarSaldo);
            runnableOcultarSaldo = null;
        }
        saldoVisible = false;
        btnRevelarSaldoCaja.setText("👁️");
        // Redrawing after clearing the flag puts the placeholder back and rewrites the warning
        // without the exact amounts.
        actualizarSaldo();
    }

    /**
     * Open to any user. The positive listener is passed to the builder, so the dialog closes
     * whatever the outcome, and a rejected amount only produces a toast.
     */
    private void mostrarDialogoGasto() {
        int pad = dp(16);
        int marginTop = dp(10);

        EditText inputMonto = new EditText(this);
        inputMonto.setHint("Monto (L.)");
        // The decimal flag allows a fractional amount; leerMonto also accepts a comma as the
        // decimal separator.
        inputMonto.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        Spinner spinnerCategoria = new Spinner(this);
        ArrayAdapter<String> adapterCategoria = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                CajaRepository.CATEGORIAS_GASTO
        );
        adapterCategoria.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategoria.setAdapter(adapterCategoria);

        EditText inputDetalle = new EditText(this);
        inputDetalle.setHint("Detalle (opcional, ej. proveedor o factura)");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(inputMonto);
        // The spinner and detail field get a top margin converted from dp; the first field relies
        // on the layout padding alone.
        layout.addView(spinnerCategoria, margenArriba(marginTop));
        layout.addView(inputDetalle, margenArriba(marginTop));

        new AlertDialog.Builder(this)
                .setTitle("Registrar gasto de caja")
                .setMessage("El monto se descuenta del efectivo disponible en caja.")
                .setView(layout)
                .setPositiveButton("Registrar", (dialog, which) -> {
                    Double monto = leerMonto(inputMonto);
                    // The amount must parse and be strictly positive, so an empty field or 0 is
                    // rejected before any write.
                    if (monto == null || monto <= 0) {
                        Toast.makeText(this, "Ingresa un monto válido", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The category comes from the repository's fixed list, so it is always one of
                    // CATEGORIAS_GASTO.
                    String categoria = (String) spinnerCategoria.getSelectedItem();
                    String detalle = inputDetalle.getText().toString().trim();
                    // An empty detail falls back to the text "Gasto de " followed by the category;
                    // any other detail replaces that text entirely.
                    String descripcion = detalle.isEmpty() ? "Gasto de " + categoria : detalle;

                    cajaRepo.registrarGasto(monto, categoria, descripcion, nombreStaffActual, callbackSimple("Gasto registrado"));
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * The balance is captured once, when the dialog opens, and is used both for the message and
     * for the upper limit, so movements that arrive while the dialog is open do not change the
     * limit.
     */
    private void mostrarDialogoDeposito() {
        double saldoActual = saldoActual();

        int pad = dp(16);
        int marginTop = dp(10);

        EditText inputMonto = new EditText(this);
        inputMonto.setHint("Monto a depositar (L.)");
        inputMonto.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        EditText inputDetalle = new EditText(this);
        inputDetalle.setHint("Detalle (opcional, ej. cuenta o referencia)");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(inputMonto);
        layout.addView(inputDetalle, margenArriba(marginTop));

        new AlertDialog.Builder(this)
                .setTitle("Enviar efectivo al banco")
                .setMessage("Saldo disponible en caja: " + FormatoMonto.lempiras(saldoActual) +
                        "\n\nEl monto que envíes se descuenta del efectivo de la caja.")
                .setView(layout)
                .setPositiveButton("Registrar depósito", (dialog, which) -> {
                    Double monto = leerMonto(inputMonto);
                    if (monto == null || monto <= 0) {
                        Toast.makeText(this, "Ingresa un monto válido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Depositing the whole balance is allowed but anything above it is not. For
                    // example, with 1000 in the till, 1000 passes and 1000.01 is rejected.
                    if (monto > saldoActual) {
                        Toast.makeText(this, "No puedes depositar más de lo que hay en caja (" +
                                FormatoMonto.lempiras(saldoActual) + ")", Toast.LENGTH_LONG).show();
                        return;
                    }

                    String detalle = inputDetalle.getText().toString().trim();
                    // The detail is passed as typed, including when it is empty; no default
                    // description is built here.
                    cajaRepo.registrarDepositoBanco(monto, detalle, nombreStaffActual, callbackSimple("Depósito registrado"));
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void mostrarDialogoArqueo() {
        // The expected balance is taken when the dialog opens and is sent unchanged with the
        // counted amount, so both values refer to the same moment.
        double saldoActual = saldoActual();

        int pad = dp(16);

        EditText inputMontoContado = new EditText(this);
        inputMontoContado.setHint("Efectivo contado (L.)");
        inputMontoContado.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The prefill uses the default locale, which may write a comma, as in 1234,50; leerMonto
        // turns the comma into a dot, so an unedited prefill parses back to the same value.
        inputMontoContado.setText(String.format(Locale.getDefault(), "%.2f", saldoActual));
        // Selecting all the text means the first keystroke replaces the prefilled amount.
        inputMontoContado.setSelectAllOnFocus(true);
        inputMontoContado.selectAll();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(inputMontoContado);

        new AlertDialog.Builder(this)
                .setTitle("Arqueo de caja")
                .setMessage("Saldo esperado según el sistema: " + FormatoMonto.lempiras(saldoActual) +
                        "\n\nCuenta el efectivo físico y escribe el monto real. Si hay diferencia, se registra un ajuste para que el sistema quede igual a lo contado.")
                .setView(layout)
                .setPositiveButton("Registrar arqueo", (dialog, which) -> {
                    Double montoContado = leerMonto(inputMontoContado);
                    // Zero is accepted here, unlike for expenses and deposits, because an empty
                    // till is a valid count; only unparsable or negative values are rejected.
                    if (montoContado == null || montoContado < 0) {
                        Toast.makeText(this, "Ingresa un monto válido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only the counted and expected amounts are passed; working out and recording
                    // any difference is left to the repository.
                    cajaRepo.registrarArqueo(montoContado, saldoActual, nombreStaffActual, callbackSimple("Arqueo registrado"));
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Both fields are prefilled from the live values, so saving without edits writes the current
     * settings back.
     */
    private void mostrarDialogoConfigurarFondo() {
        int pad = dp(16);
        int marginTop = dp(10);

        EditText inputFondo = new EditText(this);
        inputFondo.setHint("Fondo inicial (L.)");
        inputFondo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inputFondo.setText(String.format(Locale.getDefault(), "%.2f", fondoInicialActual));

        EditText inputMinimo = new EditText(this);
        inputMinimo.setHint("Monto mínimo de alerta (L., 0 = sin alerta)");
        inputMinimo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inputMinimo.setText(String.format(Locale.getDefault(), "%.2f", montoMinimoActual));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(inputFondo);
        layout.addView(inputMinimo, margenArriba(marginTop));

        new AlertDialog.Builder(this)
                .setTitle("Configurar fondo de caja")
                .setMessage("Cambiar el fondo inicial después de empezar a usar la caja ajusta el saldo calculado desde el día 1.")
                .setView(layout)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    Double nuevoFondo = leerMonto(inputFondo);
                    Double nuevoMinimo = leerMonto(inputMinimo);

                    // Both values must parse and be non-negative, and either failure blocks the
                    // whole save; a minimum of 0 is allowed and disables the warning.
                    if (nuevoFondo == null || nuevoFondo < 0 || nuevoMinimo == null || nuevoMinimo < 0) {
                        Toast.makeText(this, "Ingresa montos válidos", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Nothing is updated locally on success; the new fund and minimum reach the
                    // screen only through the configuration listener.
                    configuracionRepo.actualizarConfiguracionCaja(nuevoFondo, nuevoMinimo, new ConfiguracionRepository.OperacionCallback() {
                        @Override
                        public void onExito() {
                            Toast.makeText(CajaActivity.this, "Configuración guardada", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(CajaActivity.this, "No se pudo guardar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // Anula un gasto ya registrado por error (monto distinto al real,
    // el pago terminó no saliendo, etc.) registrando un movimiento de
    // reversión por el mismo monto -- el gasto original queda en el historial.
    private void mostrarDialogoAnularGasto(MovimientoCaja gasto) {
        // The reason field is required, which is enforced in the click handler below.
        int pad = dp(16);

        EditText inputMotivo = new EditText(this);
        inputMotivo.setHint("Ej. Monto incorrecto, el pago no se realizó");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(inputMotivo);

        // A null description is shown as an empty string, and the amount is formatted with monto
        // because the message text already supplies the currency prefix.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Anular gasto")
                .setMessage(String.format(Locale.getDefault(),
                        "Vas a anular: \"%s\" por L. %s. Se registra un movimiento de reversión por el mismo monto -- el gasto original queda en el historial, para que quede constancia.",
                        gasto.getDescripcion() != null ? gasto.getDescripcion() : "",
                        FormatoMonto.monto(gasto.getMonto())))
                .setView(layout)
                .setPositiveButton("Anular gasto", null)
                .setNegativeButton("Cancelar", null)
                .create();

        // The same manual-dismiss pattern as the password dialog: an empty reason or a failed
        // write keeps the dialog open so the user can retry.
        dialog.setOnShowListener(d -> {
            Button botonPositivo = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            botonPositivo.setOnClickListener(view -> {
                String motivo = inputMotivo.getText().toString().trim();
                if (motivo.isEmpty()) {
                    Toast.makeText(this, "Escribe el motivo de la anulación", Toast.LENGTH_SHORT).show();
                    return;
                }

                botonPositivo.setEnabled(false);
                // The movement object is passed as the adapter supplied it, together with the
                // reason and the staff name.
                cajaRepo.anularGasto(gasto, motivo, nombreStaffActual, new CajaRepository.OperacionCallback() {
                    @Override
                    public void onExito() {
                        dialog.dismiss();
                        Toast.makeText(CajaActivity.this, "Gasto anulado. El saldo ya quedó corregido.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        botonPositivo.setEnabled(true);
                        Toast.makeText(CajaActivity.this, "No se pudo anular: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });

        dialog.show();
    }

    // Borra permanentemente todos los movimientos de Caja Chica. A
    // diferencia de las otras acciones de este módulo (que agregan
    // un movimiento nuevo, sin tocar el historial), esta operación
    // sí destruye datos -- por eso pide contraseña y escribir una
    // palabra exacta antes de continuar.
    private void mostrarDialogoVaciarHistorial() {
        // The checks run cheapest first: an empty password, then the confirmation word, then the
        // remote password check, and only after that the deletion.
        int pad = dp(16);
        int marginTop = dp(10);

        EditText inputContrasena = new EditText(this);
        inputContrasena.setHint("Contraseña");
        inputContrasena.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        EditText inputConfirmacion = new EditText(this);
        inputConfirmacion.setHint("Escribe BORRAR para confirmar");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(inputContrasena);
        layout.addView(inputConfirmacion, margenArriba(marginTop));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Vaciar historial de Caja Chica")
                .setMessage("Esto borra PERMANENTEMENTE todos los movimientos registrados en Caja Chica -- no se puede deshacer. Está pensado para limpiar datos de prueba antes de que el personal empiece a trabajar de verdad; usarlo después destruye el historial contable.")
                .setView(layout)
                .setPositiveButton("Vaciar historial", null)
                .setNegativeButton("Cancelar", null)
                .create();

        dialog.setOnShowListener(d -> {
            Button botonPositivo = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            botonPositivo.setOnClickListener(view -> {
                String contrasena = inputContrasena.getText().toString();
                String confirmacion = inputConfirmacion.getText().toString().trim();

                if (contrasena.isEmpty()) {
                    Toast.makeText(this, "Escribe tu contraseña", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The confirmation word is trimmed and compared without regard to case, so
                // lowercase input or trailing spaces still count.
                if (!confirmacion.equalsIgnoreCase("BORRAR")) {
                    Toast.makeText(this, "Escribe la palabra \"BORRAR\" para confirmar", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The button stays disabled through both asynchronous steps and is enabled again
                // by either failure path.
                botonPositivo.setEnabled(false);
                new UsuarioRepository().verificarContrasenaActual(contrasena, new UsuarioRepository.OperacionCallback() {
                    @Override
                    public void onExito() {
                        // The wipe is started only from inside the password callback's success
                        // branch, so a wrong password never reaches it.
                        cajaRepo.vaciarHistorial(new CajaRepository.OperacionCallback() {
                            @Override
                            public void onExito() {
                                dialog.dismiss();
                                Toast.makeText(CajaActivity.this, "Historial vaciado. El saldo vuelve al fondo inicial.", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(Exception e) {
                                // A failed wipe keeps the dialog open with the fields filled in,
                                // so the user can retry.
                                botonPositivo.setEnabled(true);
                                Toast.makeText(CajaActivity.this, "No se pudo vaciar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        botonPositivo.setEnabled(true);
                        Toast.makeText(CajaActivity.this, "Contraseña incorrecta", Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });

        dialog.show();
    }

    /**
     * Shared by the expense, deposit and count writes. It only reports the result, because the
     * listener redraws the list and balance; any error is shown with its message.
     */
    private CajaRepository.OperacionCallback callbackSimple(String mensajeExito) {
        return new CajaRepository.OperacionCallback() {
            @Override
            public void onExito() {
                Toast.makeText(CajaActivity.this, mensajeExito, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(CajaActivity.this, "No se pudo registrar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Trims the input and turns commas into dots before parsing, so 12,5 gives 12.5. Text that
     * does not parse, including an empty field, gives null; for example 1,234.5 becomes 1.234.5
     * and is rejected.
     */
    private Double leerMonto(EditText input) {
        try {
            return Double.parseDouble(input.getText().toString().trim().replace(",", "."));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Multiplies by the display density and truncates the result; for example, 16 dp at density
     * 2.625 gives 42 pixels.
     */
    private int dp(int valor) {
        return (int) (valor * getResources().getDisplayMetrics().density);
    }

    /**
     * Makes the child full width with a height that wraps its content. The margin is given in
     * pixels, so callers pass a value already converted with dp.
     */
    private LinearLayout.LayoutParams margenArriba(int pixeles) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = pixeles;
        return params;
    }
}
