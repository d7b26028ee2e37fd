/*
 * Runs the bank-account screen: it keeps a live list of bank movements and the configured starting
 * balance, derives the current balance from both, and offers dialogs to record an expense,
 * reconcile against a statement, set the starting balance, void an expense and wipe the history.
 * Two repository listeners registered in onStart feed movimientosActuales and saldoInicialActual,
 * and each update recomputes the balance text. The balance stays masked until the user re-enters
 * their password, and a main-thread Handler masks it again after a minute or when the screen
 * stops. Admin-only buttons are shown only after the current user's profile loads with admin
 * rights. Dialogs never patch the local state after a write; the list and balance refresh when the
 * listeners deliver the next snapshot.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.ListenerRegistration;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.BancoRepository;
import com.zalnevik.app.firebase.ConfiguracionRepository;
import com.zalnevik.app.firebase.UsuarioRepository;
import com.zalnevik.app.model.MovimientoBanco;
import com.zalnevik.app.model.Usuario;
import com.zalnevik.app.sesion.SesionManager;
import com.zalnevik.app.util.FormatoMonto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the latest movements and starting balance received from the listeners as the single source
 * for every balance shown or checked on this screen.
 */
public class BancoActivity extends AppCompatActivity {

    /**
     * Delay before a revealed balance is masked again: 60,000 ms, the one minute promised in the
     * password dialog.
     */
    private static final long TIEMPO_REVELAR_SALDO_MS = 60_000L;

    private RecyclerView recyclerMovimientos;
    private TextView txtBancoHistorialVacio;
    private TextView txtSaldoBancoHero;
    private TextView txtSaldoInicialBancoHero;
    private Button btnRegistrarGastoBanco;
    private Button btnArqueoBanco;
    private Button btnConfigurarSaldoBanco;
    private Button btnRevelarSaldoBanco;
    private Button btnVaciarHistorialBanco;

    private MovimientoBancoAdapter adapter;
    private BancoRepository bancoRepo;
    private ConfiguracionRepository configuracionRepo;
    private ListenerRegistration listenerMovimientos;
    private ListenerRegistration listenerConfiguracionBanco;

    /**
     * Replaced wholesale by each movements snapshot; starts empty so a balance can be computed
     * before the first snapshot arrives.
     */
    private List<MovimientoBanco> movimientosActuales = new ArrayList<>();
    /**
     * Zero until the configuration listener delivers a value, so an early balance reflects only
     * the movements.
     */
    private double saldoInicialActual = 0;
    /**
     * Stays false unless the profile lookup succeeds with an admin user; it is also forwarded to
     * the adapter.
     */
    private boolean esAdmin = false;
    /**
     * Read once from the session and sent as the staff name with every expense, reconciliation and
     * void.
     */
    private String nombreStaffActual = "";
    /**
     * True only between a successful password check and the next call to ocultarSaldo.
     */
    private boolean saldoVisible = false;

    /**
     * Bound to the main looper so the delayed hide runs on the UI thread and can touch views
     * directly.
     */
    private final Handler handlerOcultarSaldo = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending hide task, or null when none is scheduled; kept so it can be cancelled.
     */
    private Runnable runnableOcultarSaldo;

    /**
     * Builds the view references and the adapter, whose item callback opens the void dialog, then
     * starts the asynchronous profile lookup; listeners are attached in onStart, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banco);

        bancoRepo = new BancoRepository();
        configuracionRepo = new ConfiguracionRepository();
        SesionManager sesionManager = new SesionManager(this);
        nombreStaffActual = sesionManager.obtenerNombreUsuarioSesion();

        recyclerMovimientos = findViewById(R.id.recyclerMovimientosBanco);
        txtBancoHistorialVacio = findViewById(R.id.txtBancoHistorialVacio);
        txtSaldoBancoHero = findViewById(R.id.txtSaldoBancoHero);
        txtSaldoInicialBancoHero = findViewById(R.id.txtSaldoInicialBancoHero);
        btnRegistrarGastoBanco = findViewById(R.id.btnRegistrarGastoBanco);
        btnArqueoBanco = findViewById(R.id.btnArqueoBanco);
        btnConfigurarSaldoBanco = findViewById(R.id.btnConfigurarSaldoBanco);
        btnRevelarSaldoBanco = findViewById(R.id.btnRevelarSaldoBanco);
        btnVaciarHistorialBanco = findViewById(R.id.btnVaciarHistorialBanco);

        recyclerMovimientos.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MovimientoBancoAdapter(new ArrayList<>(), this::mostrarDialogoAnularGasto);
        recyclerMovimientos.setAdapter(adapter);

        // The profile arrives asynchronously, so the admin buttons and the adapter's admin flag
        // change only when this callback fires, after the screen is already showing.
        new UsuarioRepository().obtenerPerfilActual(new UsuarioRepository.UsuarioCallback() {
            @Override
            public void onExito(Usuario usuario) {
                // A null profile counts as non-admin.
                esAdmin = usuario != null && usuario.isEsAdmin();
                actualizarVisibilidadAdmin();
                adapter.actualizarEsAdmin(esAdmin);
            }

            @Override
            public void onError(Exception e) {
                // Sin perfil no se cambia la visibilidad de las opciones de administrador.
            }
        });

        btnRegistrarGastoBanco.setOnClickListener(v -> mostrarDialogoGasto());
        btnArqueoBanco.setOnClickListener(v -> mostrarDialogoArqueo());
        btnConfigurarSaldoBanco.setOnClickListener(v -> mostrarDialogoConfigurarSaldo());
        btnRevelarSaldoBanco.setOnClickListener(v -> alternarVisibilidadSaldo());
        btnVaciarHistorialBanco.setOnClickListener(v -> mostrarDialogoVaciarHistorial());
    }

    /**
     * Attaches both listeners each time the screen becomes visible; the registrations are kept so
     * onStop can detach them, otherwise every start/stop cycle would add another pair of
     * listeners.
     */
    @Override
    protected void onStart() {
        super.onStart();

        listenerMovimientos = bancoRepo.escucharMovimientos(new BancoRepository.MovimientoListCallback() {
            @Override
            public void onCambio(List<MovimientoBanco> movimientos) {
                // The list and the balance both derive from this snapshot, so it is stored before
                // either is refreshed.
                movimientosActuales = movimientos;
                mostrarMovimientos(movimientos);
                actualizarSaldo();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(BancoActivity.this, "No se pudo actualizar el historial del banco", Toast.LENGTH_SHORT).show();
            }
        });

        // Only the starting balance is taken from the configuration; the balance is recomputed
        // with the movements already held.
        listenerConfiguracionBanco = configuracionRepo.escucharConfiguracionBanco(configuracion -> {
            saldoInicialActual = configuracion.saldoInicial;
            actualizarSaldo();
        });
    }

    /**
     * Detaches the listeners registered in onStart so no updates reach the screen while it is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (listenerMovimientos != null) {
            listenerMovimientos.remove();
        }
        if (listenerConfiguracionBanco != null) {
            listenerConfiguracionBanco.remove();
        }

        // Vuelve a ocultar el saldo al salir de la pantalla.
        ocultarSaldo();
    }

    /**
     * Toggles the three admin-only buttons together; registering an expense and revealing the
     * balance stay available to everyone.
     */
    private void actualizarVisibilidadAdmin() {
        btnArqueoBanco.setVisibility(esAdmin ? View.VISIBLE : View.GONE);
        btnConfigurarSaldoBanco.setVisibility(esAdmin ? View.VISIBLE : View.GONE);
        btnVaciarHistorialBanco.setVisibility(esAdmin ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes the list to the adapter and swaps between the list and the empty-state text, so an
     * empty snapshot shows the message instead of a blank list.
     */
    private void mostrarMovimientos(List<MovimientoBanco> movimientos) {
        adapter.actualizarLista(movimientos);
        if (movimientos.isEmpty()) {
            txtBancoHistorialVacio.setVisibility(View.VISIBLE);
            recyclerMovimientos.setVisibility(View.GONE);
        } else {
            txtBancoHistorialVacio.setVisibility(View.GONE);
            recyclerMovimientos.setVisibility(View.VISIBLE);
        }
    }

    /** Saldo "real" calculado (saldo inicial + todos los movimientos), sin importar si se está ocultando. */
    private double saldoActual() {
        // Delegates to the repository with whatever snapshot and starting balance were last
        // received, so the value can lag behind writes the listeners have not yet reported.
        return bancoRepo.calcularSaldo(saldoInicialActual, movimientosActuales);
    }

    /**
     * Always recomputes the balance but shows it only while saldoVisible is true, otherwise the
     * placeholder 'L. --'; the starting-balance line is never masked.
     */
    private void actualizarSaldo() {
        double saldoActual = saldoActual();
        txtSaldoBancoHero.setText(saldoVisible ? FormatoMonto.lempiras(saldoActual) : "L. --");
        txtSaldoInicialBancoHero.setText("Saldo inicial: " + FormatoMonto.lempiras(saldoInicialActual));
    }

    // ---------- Ocultar/revelar saldo ----------

    private void alternarVisibilidadSaldo() {
        // Hiding needs no check, while showing always goes through the password dialog.
        if (saldoVisible) {
            ocultarSaldo();
        } else {
            mostrarDialogoVerificarContrasena();
        }
    }

    /**
     * The positive button gets a null listener in the builder and is rewired in the show listener,
     * because a builder-set button would close the dialog even when the password is empty or
     * wrong.
     */
    private void mostrarDialogoVerificarContrasena() {
        int padding = dp(16);
        EditText inputContrasena = new EditText(this);
        inputContrasena.setHint("Contraseña");
        inputContrasena.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setPadding(padding, padding, padding, 0);
        contenedor.addView(inputContrasena);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Verificar identidad")
                .setMessage("Por seguridad, escribe tu contraseña para ver el saldo. Se ocultará de nuevo en 1 minuto.")
                .setView(contenedor)
                .setPositiveButton("Verificar y mostrar", null)
                .setNegativeButton("Cancelar", null)
                .create();

        dialog.setOnShowListener(d -> {
            Button btnPositivo = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnPositivo.setOnClickListener(v -> {
                String contrasena = inputContrasena.getText().toString();
                if (contrasena.isEmpty()) {
                    Toast.makeText(this, "Escribe tu contraseña", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled while the check is in flight so repeated taps don't start parallel
                // checks; it is enabled again only on failure, since success closes the dialog.
                btnPositivo.setEnabled(false);
                new UsuarioRepository().verificarContrasenaActual(contrasena, new UsuarioRepository.OperacionCallback() {
                    @Override
                    public void onExito() {
                        dialog.dismiss();
                        revelarSaldo();
                    }

                    @Override
                    public void onError(Exception e) {
                        btnPositivo.setEnabled(true);
                        Toast.makeText(BancoActivity.this, "Contraseña incorrecta", Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * Shows the balance and schedules the hide; an earlier pending hide is cancelled first so only
     * one timer is active and the full minute restarts from this reveal.
     */
    private void revelarSaldo() {
        saldoVisible = true;
        actualizarSaldo();
        btnRevelarSaldoBanco.setText("🙈");
        if (runnableOcultarSaldo != null) {
            handlerOcultarSaldo.removeCallbacks(runnableOcultarSaldo);
        }
        runnableOcultarSaldo = this::ocultarSaldo;
        handlerOcultarSaldo.postDelayed(runnableOcultarSaldo, TIEMPO_REVELAR_SALDO_MS);
    }

    /**
     * Cancels any pending timer before resetting the state, so a manual hide is not followed by a
     * timed one; it also works when nothing is revealed, as in onStop.
     */
    private void ocultarSaldo() {
        if (runnableOcultarSaldo != null) {
            handlerOcultarSaldo.removeCallbacks(runnableOcultarSaldo);
            runnableOcultarSaldo = null;
        }
        saldoVisible = false;
        btnRevelarSaldoBanco.setText("👁️");
        actualizarSaldo();
    }

    // ---------- Diálogos ----------

    private void mostrarDialogoGasto() {
        // Unlike the other confirmation dialogs, the Registrar handler is set on the builder, so
        // the dialog closes on tap even when validation fails and only a Toast explains why.
        int padding = dp(16);
        int separacion = dp(10);

        EditText inputMonto = new EditText(this);
        inputMonto.setHint("Monto (L.)");
        // Numeric keyboard with decimals; leerMonto also accepts a comma as the decimal separator.
        inputMonto.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        Spinner spinnerCategoria = new Spinner(this);
        ArrayAdapter<String> adapterCategorias = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, BancoRepository.CATEGORIAS_GASTO_BANCO);
        adapterCategorias.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategoria.setAdapter(adapterCategorias);

        EditText inputDetalle = new EditText(this);
        inputDetalle.setHint("Detalle (ej. proveedor o motivo del pago)");

        EditText inputNumeroReferencia = new EditText(this);
        inputNumeroReferencia.setHint("Número de referencia (opcional)");

        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setPadding(padding, padding, padding, 0);
        contenedor.addView(inputMonto);
        contenedor.addView(spinnerCategoria, margenArriba(separacion));
        contenedor.addView(inputDetalle, margenArriba(separacion));
        contenedor.addView(inputNumeroReferencia, margenArriba(separacion));

        new AlertDialog.Builder(this)
                .setTitle("Registrar gasto de Banco")
                .setMessage("Solo pagos hechos desde la cuenta del banco (ej. por transferencia). "
                        + "El monto se descuenta del saldo disponible.")
                .setView(contenedor)
                .setPositiveButton("Registrar", (dialog, which) -> {
                    // Zero, negative or unparsable amounts are rejected before the balance is
                    // checked.
                    Double monto = leerMonto(inputMonto);
                    if (monto == null || monto <= 0) {
                        Toast.makeText(this, "Ingresa un monto válido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // No se puede registrar la salida de un monto mayor al saldo disponible en Banco.
                    double saldoActual = saldoActual();
                    // With a balance of 500.00, an amount of 500.00 passes because the check is
                    // strictly greater, leaving 0, while 500.01 is rejected.
                    if (monto > saldoActual) {
                        Toast.makeText(this, "No puedes registrar un gasto de " + FormatoMonto.lempiras(monto)
                                + ": el saldo actual del banco es " + FormatoMonto.lempiras(saldoActual),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Category is the spinner's current item; detail and reference are trimmed so
                    // whitespace-only input counts as empty.
                    String categoria = (String) spinnerCategoria.getSelectedItem();
                    String detalle = inputDetalle.getText().toString().trim();
                    if (detalle.isEmpty()) {
                        detalle = "Gasto de " + categoria;
                    }
                    String numeroReferencia = inputNumeroReferencia.getText().toString().trim();
                    // An empty reference is sent as null rather than an empty string; the list
                    // refreshes through the listener, not through this callback.
                    bancoRepo.registrarGasto(monto, categoria, detalle, numeroReferencia.isEmpty() ? null : numeroReferencia,
                            nombreStaffActual, callbackSimple("Gasto registrado"));
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void mostrarDialogoArqueo() {
        // The expected balance is captured once when the dialog opens, and that same value is sent
        // on confirm even if a snapshot changes it meanwhile.
        double saldoActual = saldoActual();
        int padding = dp(16);

        EditText inputSaldoReal = new EditText(this);
        inputSaldoReal.setHint("Saldo real según el estado de cuenta (L.)");
        inputSaldoReal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Pre-filled with the expected balance so confirming without edits reports no difference;
        // with a comma-decimal default locale, 1500.5 becomes '1500,50', which leerMonto reads
        // back as 1500.5.
        inputSaldoReal.setText(String.format(Locale.getDefault(), "%.2f", saldoActual));
        inputSaldoReal.setSelectAllOnFocus(true);
        inputSaldoReal.selectAll();

        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setPadding(padding, padding, padding, 0);
        contenedor.addView(inputSaldoReal);

        new AlertDialog.Builder(this)
                .setTitle("Conciliación bancaria")
                .setMessage("Saldo esperado según el sistema: " + FormatoMonto.lempiras(saldoActual)
                        + "\n\nCompara con el estado de cuenta real del banco y escribe el saldo real. "
                        + "Si hay diferencia, se registra un ajuste para que el sistema quede igual.")
                .setView(contenedor)
                .setPositiveButton("Registrar conciliación", (dialog, which) -> {
                    Double saldoReal = leerMonto(inputSaldoReal);
                    // Zero is accepted as a real balance; negatives are not.
                    if (saldoReal == null || saldoReal < 0) {
                        Toast.makeText(this, "Ingresa un monto válido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Passes both the real and the expected balance; the adjustment itself is left
                    // to the repository.
                    bancoRepo.registrarArqueo(saldoReal, saldoActual, nombreStaffActual,
                            callbackSimple("Conciliación registrada"));
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void mostrarDialogoConfigurarSaldo() {
        // Pre-fills the current starting balance and writes the new one through the configuration
        // repository.
        int padding = dp(16);

        EditText inputSaldoInicial = new EditText(this);
        inputSaldoInicial.setHint("Saldo inicial (L.)");
        inputSaldoInicial.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inputSaldoInicial.setText(String.format(Locale.getDefault(), "%.2f", saldoInicialActual));

        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setPadding(padding, padding, padding, 0);
        contenedor.addView(inputSaldoInicial);

        new AlertDialog.Builder(this)
                .setTitle("Configurar saldo inicial de Banco")
                .setMessage("El saldo inicial es la base del saldo del banco: se define una sola vez al empezar a usar este control. "
                        + "Cambiarlo después ajusta el saldo calculado desde el día 1.")
                .setView(contenedor)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    Double nuevoSaldo = leerMonto(inputSaldoInicial);
                    // Zero is allowed; only negative or unparsable input is rejected.
                    if (nuevoSaldo == null || nuevoSaldo < 0) {
                        Toast.makeText(this, "Ingresa un monto válido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // saldoInicialActual is not set here; the new value appears when the
                    // configuration listener reports it, and the balance is recalculated then.
                    configuracionRepo.actualizarConfiguracionBanco(nuevoSaldo, new ConfiguracionRepository.OperacionCallback() {
                        @Override
                        public void onExito() {
                            Toast.makeText(BancoActivity.this, "Saldo inicial actualizado", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(BancoActivity.this, "No se pudo guardar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Opened from the adapter's item callback with the tapped movement; a non-empty reason is
     * required before the repository is asked to void it.
     */
    private void mostrarDialogoAnularGasto(MovimientoBanco movimiento) {
        int padding = dp(16);
        EditText inputMotivo = new EditText(this);
        inputMotivo.setHint("Ej. Monto incorrecto, el pago no se realizó");

        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setPadding(padding, padding, padding, 0);
        contenedor.addView(inputMotivo);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Anular gasto")
                .setMessage(String.format(Locale.getDefault(),
                        "Vas a anular: \"%s\" por L. %s. Se registra un movimiento de reversión por el mismo monto -- el gasto original queda en el historial, para que quede constancia.",
                        movimiento.getDescripcion() != null ? movimiento.getDescripcion() : "",
                        FormatoMonto.monto(movimiento.getMonto())))
                .setView(contenedor)
                .setPositiveButton("Anular gasto", null)
                .setNegativeButton("Cancelar", null)
                .create();

        // Same manual button wiring as the password dialog, so a missing reason keeps the dialog
        // open.
        dialog.setOnShowListener(d -> {
            Button btnPositivo = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnPositivo.setOnClickListener(v -> {
                String motivo = inputMotivo.getText().toString().trim();
                if (motivo.isEmpty()) {
                    Toast.makeText(this, "Escribe el motivo de la anulación", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled during the request and re-enabled only on error, so a second tap cannot
                // send another void while the first is pending.
                btnPositivo.setEnabled(false);
                bancoRepo.anularGasto(movimiento, motivo, nombreStaffActual,
                        new BancoRepository.OperacionCallback() {
                            @Override
                            public void onExito() {
                                dialog.dismiss();
                                Toast.makeText(BancoActivity.this, "Gasto anulado. El saldo ya quedó corregido.",
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(Exception e) {
                                btnPositivo.setEnabled(true);
                                Toast.makeText(BancoActivity.this, "No se pudo anular: " + e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            });
        });
        dialog.show();
    }

    private void mostrarDialogoVaciarHistorial() {
        // Requires a non-empty password and the confirmation word before anything runs, then
        // checks the password and only after that calls vaciarHistorial.
        int padding = dp(16);
        int separacion = dp(10);

        EditText inputContrasena = new EditText(this);
        inputContrasena.setHint("Contraseña");
        inputContrasena.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        EditText inputConfirmacion = new EditText(this);
        inputConfirmacion.setHint("Escribe BORRAR para confirmar");

        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setPadding(padding, padding, padding, 0);
        contenedor.addView(inputContrasena);
        contenedor.addView(inputConfirmacion, margenArriba(separacion));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Vaciar historial de Banco")
                .setMessage("Esto borra PERMANENTEMENTE todos los movimientos registrados en Banco -- no se puede deshacer. "
                        + "Está pensado para limpiar datos de prueba antes de que el personal empiece a trabajar de verdad; "
                        + "usarlo después destruye el historial contable.")
                .setView(contenedor)
                .setPositiveButton("Vaciar historial", null)
                .setNegativeButton("Cancelar", null)
                .create();

        dialog.setOnShowListener(d -> {
            Button btnPositivo = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnPositivo.setOnClickListener(v -> {
                String contrasena = inputContrasena.getText().toString();
                String confirmacion = inputConfirmacion.getText().toString().trim();
                if (contrasena.isEmpty()) {
                    Toast.makeText(this, "Escribe tu contraseña", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Trimmed and compared ignoring case, so ' borrar ' also confirms.
                if (!confirmacion.equalsIgnoreCase("BORRAR")) {
                    Toast.makeText(this, "Escribe la palabra \"BORRAR\" para confirmar", Toast.LENGTH_SHORT).show();
                    return;
                }
                btnPositivo.setEnabled(false);
                // The wipe is nested in the password success callback, so a failed check never
                // reaches vaciarHistorial; either failure re-enables the button and leaves the
                // dialog open.
                new UsuarioRepository().verificarContrasenaActual(contrasena, new UsuarioRepository.OperacionCallback() {
                    @Override
                    public void onExito() {
                        bancoRepo.vaciarHistorial(new BancoRepository.OperacionCallback() {
                            @Override
                            public void onExito() {
                                dialog.dismiss();
                                Toast.makeText(BancoActivity.this, "Historial vaciado. El saldo vuelve al saldo inicial.",
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(Exception e) {
                                btnPositivo.setEnabled(true);
                                Toast.makeText(BancoActivity.this, "No se pudo vaciar: " + e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        btnPositivo.setEnabled(true);
                        Toast.makeText(BancoActivity.this, "Contraseña incorrecta", Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * Shared by the expense and reconciliation dialogs; both only report the outcome with a Toast,
     * and a failure shows the exception message after 'No se pudo registrar'.
     */
    private BancoRepository.OperacionCallback callbackSimple(String mensajeExito) {
        return new BancoRepository.OperacionCallback() {
            @Override
            public void onExito() {
                Toast.makeText(BancoActivity.this, mensajeExito, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(BancoActivity.this, "No se pudo registrar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    private Double leerMonto(EditText input) {
        try {
            // Returns null for blank or unparsable text instead of throwing; commas become dots,
            // so '12,5' reads as 12.5, while '1,234.56' becomes '1.234.56' and yields null.
            return Double.parseDouble(input.getText().toString().trim().replace(",", "."));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private int dp(int valor) {
        // Converts dp to pixels by the screen density and truncates; at density 2.625, dp(16) is
        // 42 px and dp(10) is 26 px, cut down from 26.25.
        return (int) (valor * getResources().getDisplayMetrics().density);
    }

    /** Genera un LayoutParams con margen superior, para separar campos apilados dentro de un LinearLayout vertical. */
    private LinearLayout.LayoutParams margenArriba(int margenPx) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = margenPx;
        return params;
    }
}
