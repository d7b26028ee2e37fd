/*
 * Runs the app's main menu: a greeting, navigation cards to each module, a dark-mode switch and a
 * sign-out button. While the screen is started, it keeps Firestore live listeners that rewrite
 * each card's subtitle with counts for today, the current month or overall totals. The listeners
 * are registered in onStart, after the current company has been resolved if needed, and removed in
 * onStop. The supplies card combines the data of two listeners, which is kept in fields. Each
 * creation also checks for a newer published build, and each resume re-verifies the business
 * session, sending the user to mode selection if it is no longer valid.
 */
package com.zalnevik.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.firestore.ListenerRegistration;
import com.zalnevik.app.caja.BancoActivity;
import com.zalnevik.app.caja.CajaActivity;
import com.zalnevik.app.clientes.ClientesActivity;
import com.zalnevik.app.cobros.CobroActivity;
import com.zalnevik.app.firebase.BancoRepository;
import com.zalnevik.app.firebase.CajaRepository;
import com.zalnevik.app.firebase.ClienteRepository;
import com.zalnevik.app.firebase.EmpresaActual;
import com.zalnevik.app.firebase.InsumoRepository;
import com.zalnevik.app.firebase.TransaccionRepository;
import com.zalnevik.app.firebase.UsuarioRepository;
import com.zalnevik.app.inicio.InicioActivity;
import com.zalnevik.app.inicio.SeleccionModoActivity;
import com.zalnevik.app.insumos.InsumosActivity;
import com.zalnevik.app.libro.LibroDiarioActivity;
import com.zalnevik.app.model.Cliente;
import com.zalnevik.app.model.Insumo;
import com.zalnevik.app.model.MovimientoBanco;
import com.zalnevik.app.model.MovimientoCaja;
import com.zalnevik.app.model.MovimientoInsumo;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.model.Usuario;
import com.zalnevik.app.negocio.UsuariosActivity;
import com.zalnevik.app.reportes.ReportesActivity;
import com.zalnevik.app.sesion.SesionManager;
import com.zalnevik.app.util.Estado;
import com.zalnevik.app.util.FechaUtils;
import com.zalnevik.app.util.TemaPreferencia;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and reused by every listener and callback on this screen.
     */
    private UsuarioRepository usuarioRepo;
    private TransaccionRepository transaccionRepo;
    private ClienteRepository clienteRepo;
    private CajaRepository cajaRepo;
    private BancoRepository bancoRepo;
    private InsumoRepository insumoRepo;
    private SesionManager sesionManager;

    /**
     * Card subtitles. Only the listener callbacks write to them after creation.
     */
    private TextView txtInicioSubtitulo;
    private TextView txtCajaSubtitulo;
    private TextView txtBancoSubtitulo;
    private TextView txtClientesSubtitulo;
    private TextView txtLibroDiarioSubtitulo;
    private TextView txtPersonalSubtitulo;
    private TextView txtInsumosSubtitulo;

    /**
     * Each field holds a live registration set by iniciarListenersDeMenu and removed in onStop.
     * Each stays null until the first registration.
     */
    private ListenerRegistration listenerMes;
    private ListenerRegistration listenerCaja;
    private ListenerRegistration listenerBanco;
    private ListenerRegistration listenerClientes;
    private ListenerRegistration listenerPersonal;

    /**
     * Both lists start empty and are replaced whole by each snapshot. This lets
     * mostrarResumenInsumos run whichever of its two listeners reports first.
     */
    private List<Insumo> catalogoInsumos = new ArrayList<>();
    private List<MovimientoInsumo> movimientosInsumos = new ArrayList<>();
    private ListenerRegistration listenerInsumoCatalogo;
    private ListenerRegistration listenerInsumoMovimientos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sesionManager = new SesionManager(this);
        usuarioRepo = new UsuarioRepository();
        transaccionRepo = new TransaccionRepository();
        clienteRepo = new ClienteRepository();
        cajaRepo = new CajaRepository();
        bancoRepo = new BancoRepository();
        insumoRepo = new InsumoRepository();

        TextView txtSaludo = findViewById(R.id.txtSaludoNegocio);
        mostrarSaludoNegocio(txtSaludo);

        txtInicioSubtitulo = findViewById(R.id.txtInicioSubtitulo);
        txtCajaSubtitulo = findViewById(R.id.txtCajaSubtitulo);
        txtBancoSubtitulo = findViewById(R.id.txtBancoSubtitulo);
        txtClientesSubtitulo = findViewById(R.id.txtClientesSubtitulo);
        txtLibroDiarioSubtitulo = findViewById(R.id.txtLibroDiarioSubtitulo);
        txtPersonalSubtitulo = findViewById(R.id.txtPersonalSubtitulo);
        txtInsumosSubtitulo = findViewById(R.id.txtInsumosSubtitulo);

        View cardInicio = findViewById(R.id.cardInicio);
        View cardCaja = findViewById(R.id.cardCaja);
        View cardBanco = findViewById(R.id.cardBanco);
        View cardClientes = findViewById(R.id.cardClientes);
        View cardNuevaOt = findViewById(R.id.cardNuevaOt);
        View cardLibroDiario = findViewById(R.id.cardLibroDiario);
        View cardPersonal = findViewById(R.id.cardPersonal);
        View cardInsumos = findViewById(R.id.cardInsumos);
        View cardReportes = findViewById(R.id.cardReportes);
        View btnChatsClientes = findViewById(R.id.btnChatsClientes);
        Button btnCerrarSesion = findViewById(R.id.btnCerrarSesion);

        // Opens the same screen as cardLibroDiario.
        btnChatsClientes.setOnClickListener(v -> startActivity(new Intent(this, com.zalnevik.app.libro.LibroDiarioActivity.class)));
        cardInsumos.setOnClickListener(v -> startActivity(new Intent(this, InsumosActivity.class)));

        Switch switchModoOscuro = findViewById(R.id.switchModoOscuro);
        // The saved state is applied before the listener is attached, so this setChecked does not
        // trigger TemaPreferencia.alternar.
        switchModoOscuro.setChecked(TemaPreferencia.estaOscuroActivado(this));
        switchModoOscuro.setOnCheckedChangeListener((buttonView, isChecked) -> TemaPreferencia.alternar(this, isChecked));

        cardInicio.setOnClickListener(v -> startActivity(new Intent(this, InicioActivity.class)));
        cardCaja.setOnClickListener(v -> startActivity(new Intent(this, CajaActivity.class)));
        cardBanco.setOnClickListener(v -> startActivity(new Intent(this, BancoActivity.class)));
        cardClientes.setOnClickListener(v -> startActivity(new Intent(this, ClientesActivity.class)));
        cardNuevaOt.setOnClickListener(v -> startActivity(new Intent(this, CobroActivity.class)));
        cardLibroDiario.setOnClickListener(v -> startActivity(new Intent(this, LibroDiarioActivity.class)));
        cardPersonal.setOnClickListener(v -> startActivity(new Intent(this, UsuariosActivity.class)));
        cardReportes.setOnClickListener(v -> startActivity(new Intent(this, ReportesActivity.class)));

        btnCerrarSesion.setOnClickListener(v -> {
            // Signs out of the user repository and clears the stored business session. Mode
            // selection then opens, and finish drops the menu from the back stack.
            usuarioRepo.cerrarSesion();
            sesionManager.cerrarSesionNegocio();
            startActivity(new Intent(this, SeleccionModoActivity.class));
            finish();
        });
        // Runs once per creation of the screen, not on each resume.
        verificarActualizacionDisponible();
    }

    /**
     * Listeners are registered here and not in onCreate, so they pair with the removal in onStop.
     * With a known company id they register at once. Otherwise they wait for company resolution.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (EmpresaActual.obtenerEmpresaIdActual() != null) {
            iniciarListenersDeMenu();
        } else {
            EmpresaActual.resolverEmpresaActual(empresa -> {
                // The callback may arrive after the screen is closing or stopped, so it touches no
                // views and registers nothing then; the next onStart registers them.
                // A destroyed screen is never STARTED, so that case is covered too.
                if (isFinishing() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
                // A null company registers nothing, so the subtitles keep their layout text.
                if (empresa != null) iniciarListenersDeMenu();
            });
        }
    }

    /**
     * A cached name is shown directly. Otherwise the greeting shows "Hola" and the profile is
     * fetched only once a company id is known. If resolution yields null, or the profile has no
     * name, the greeting stays "Hola".
     */
    private void mostrarSaludoNegocio(TextView txtSaludo) {
        String nombreGuardado = sesionManager.obtenerNombreUsuarioSesion();

        // obtenerNombreUsuarioSesion() must not return null here. A stored name skips the profile
        // fetch.
        if (!nombreGuardado.isEmpty()) {
            establecerSaludoConNombre(txtSaludo, nombreGuardado);
            return;
        }

        txtSaludo.setText("Hola");

        Runnable cargarPerfil = () -> usuarioRepo.obtenerPerfilActual(new UsuarioRepository.UsuarioCallback() {
            @Override
            public void onExito(Usuario usuario) {
                // The fetch can finish after the screen has closed. In that case the views are
                // left untouched.
                if (isFinishing() || isDestroyed()) return;
                // A null user or name becomes "". An empty name leaves "Hola" and caches nothing.
                String nombre = usuario != null && usuario.getNombreCompleto() != null ? usuario.getNombreCompleto() : "";

                if (!nombre.isEmpty()) {
                    // Cached so the next creation of the screen skips the fetch.
                    sesionManager.guardarNombreUsuario(nombre);
                    establecerSaludoConNombre(txtSaludo, nombre);
                }
            }
            @Override public void onError(Exception e) { /* queda Hola */ }
        });

        if (EmpresaActual.obtenerEmpresaIdActual() != null) {
            cargarPerfil.run();
        } else {
            EmpresaActual.resolverEmpresaActual(empresa -> {
                if (isFinishing() || isDestroyed()) return;
                if (empresa != null) cargarPerfil.run();
            });
        }
    }

    /**
     * Only the name is coloured and underlined. The span starts at 6, the length of "Hola, ", so
     * "Hola, Ana" (length 9) styles characters 6 to 9.
     */
    private void establecerSaludoConNombre(TextView txtSaludo, String nombre) {
        String textoCompleto = "Hola, " + nombre;
        SpannableString ss = new SpannableString(textoCompleto);

        int color = androidx.core.content.ContextCompat.getColor(this, R.color.teal_accent);
        ss.setSpan(new ForegroundColorSpan(color), 6, textoCompleto.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan(), 6, textoCompleto.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtSaludo.setText(ss);
    }

    /**
     * Registers all seven menu listeners. The transaction listener is limited to the current
     * month. For example, on the 15th of March, inicio is March 1 00:00:00.000 and fin is April 1
     * 00:00:00.000 minus 1 ms, which is March 31 23:59:59.999, so the range is inclusive of the
     * whole month.
     */
    private void iniciarListenersDeMenu() {
        Calendar inicio = Calendar.getInstance();
        inicio.set(Calendar.DAY_OF_MONTH, 1);
        inicio.set(Calendar.HOUR_OF_DAY, 0);
        inicio.set(Calendar.MINUTE, 0);
        inicio.set(Calendar.SECOND, 0);
        inicio.set(Calendar.MILLISECOND, 0);

        Calendar fin = (Calendar) inicio.clone();
        fin.add(Calendar.MONTH, 1);
        fin.add(Calendar.MILLISECOND, -1);

        listenerMes = transaccionRepo.escucharPorRangoTimestamp(
                new com.google.firebase.Timestamp(inicio.getTime()),
                new com.google.firebase.Timestamp(fin.getTime()),
                new TransaccionRepository.TransaccionListCallback() {
                    @Override
                    public void onCambio(List<Transaccion> transacciones) {
                        mostrarResumenOts(transacciones);
                    }
                    @Override public void onError(Exception e) { /* menú queda con valores previos */ }
                }
        );

        // Receives the movements and counts the ones dated today on the device side.
        listenerCaja = cajaRepo.escucharMovimientos(new CajaRepository.MovimientoListCallback() {
            @Override
            public void onCambio(List<MovimientoCaja> movimientos) {
                txtCajaSubtitulo.setText(textoMovimientosHoy(contarDeHoy(movimientos)));
            }
            @Override public void onError(Exception e) { }
        });

        listenerBanco = bancoRepo.escucharMovimientos(new BancoRepository.MovimientoListCallback() {
            @Override
            public void onCambio(List<MovimientoBanco> movimientos) {
                txtBancoSubtitulo.setText(textoMovimientosHoy(contarDeHoy(movimientos)));
            }
            @Override public void onError(Exception e) { }
        });

        listenerClientes = clienteRepo.escucharTodos(new ClienteRepository.ClienteStreamCallback() {
            @Override
            public void onCambio(List<Cliente> clientes) {
                int total = clientes.size();
                // Plural text for every count but 1, so 0 gives "0 clientes en total".
                txtClientesSubtitulo.setText(total == 1 ? "1 cliente en total" : total + " clientes en total");
            }
            @Override public void onError(Exception e) { }
        });

        listenerPersonal = usuarioRepo.escucharTodos(new UsuarioRepository.UsuarioStreamCallback() {
            @Override
            public void onCambio(List<Usuario> usuarios) {
                int total = usuarios.size();
                txtPersonalSubtitulo.setText(total == 1 ? "1 en el equipo" : total + " en el equipo");
            }
            @Override public void onError(Exception e) { }
        });

        listenerInsumoCatalogo = insumoRepo.escucharCatalogo(new InsumoRepository.InsumoListCallback() {
            @Override
            public void onCambio(List<Insumo> insumos) {
                // A catalogue update re-evaluates alerts against the movements received so far,
                // which is an empty list before the first movement snapshot.
                catalogoInsumos = insumos;
                mostrarResumenInsumos();
            }
            @Override public void onError(Exception e) { }
        });

        listenerInsumoMovimientos = insumoRepo.escucharMovimientos(new InsumoRepository.MovimientoListCallback() {
            @Override
            public void onCambio(List<MovimientoInsumo> movimientos) {
                movimientosInsumos = movimientos;
                mostrarResumenInsumos();
            }
            @Override public void onError(Exception e) { }
        });
    }

    /**
     * The null checks cover stops where no listener was ever registered, for example while company
     * resolution is pending or when it returned null.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (listenerMes != null) listenerMes.remove();
        if (listenerCaja != null) listenerCaja.remove();
        if (listenerBanco != null) listenerBanco.remove();
        if (listenerClientes != null) listenerClientes.remove();
        if (listenerPersonal != null) listenerPersonal.remove();
        if (listenerInsumoCatalogo != null) listenerInsumoCatalogo.remove();
        if (listenerInsumoMovimientos != null) listenerInsumoMovimientos.remove();
    }

    /**
     * An OT is "in progress today" when its creation date string equals today's and Estado.esFinal
     * rejects its state. hoy is the receiver of equals, so a null creation date simply does not
     * count. The monthly figure counts every transaction the listener delivers for the month,
     * whatever its state.
     */
    private void mostrarResumenOts(List<Transaccion> transacciones) {
        String hoy = FechaUtils.fechaHoy();
        int enProceso = 0;
        for (Transaccion t : transacciones) {
            if (hoy.equals(t.getFechaCreacion()) && !Estado.esFinal(t.getEstado())) {
                enProceso++;
            }
        }
        txtInicioSubtitulo.setText(enProceso == 1 ? "1 OT en proceso hoy" : enProceso + " OT en proceso hoy");

        int totalMes = transacciones.size();
        String mes = FechaUtils.nombreMesActual();
        txtLibroDiarioSubtitulo.setText(totalMes == 1 ? "1 OT de " + mes : totalMes + " OT de " + mes);
    }

    private String textoMovimientosHoy(int cantidad) {
        // Zero gets its own phrase instead of "0 movimientos hoy".
        if (cantidad == 0) return "Sin movimientos hoy";
        return cantidad == 1 ? "1 movimiento hoy" : cantidad + " movimientos hoy";
    }

    /**
     * Compares date strings with today's. A movement with a null date is not counted.
     */
    private int contarDeHoy(List<MovimientoCaja> movimientos) {
        String hoy = FechaUtils.fechaHoy();
        int n = 0;
        for (MovimientoCaja m : movimientos) {
            if (hoy.equals(m.getFecha())) n++;
        }
        return n;
    }

    /**
     * Takes a Collection so that it does not clash with the MovimientoCaja overload after erasure.
     * The List<MovimientoBanco> from the bank listener resolves here.
     */
    private int contarDeHoy(java.util.Collection<MovimientoBanco> movimientos) {
        String hoy = FechaUtils.fechaHoy();
        int n = 0;
        for (MovimientoBanco m : movimientos) {
            if (hoy.equals(m.getFecha())) n++;
        }
        return n;
    }

    /**
     * An item is in alert only when it has a positive minimum and its stock is at or below it. For
     * example, a minimum of 5 with a stock of 5 alerts, a stock of 5.1 does not, and a minimum of
     * 0 never alerts.
     */
    private void mostrarResumenInsumos() {
        if (catalogoInsumos.isEmpty()) {
            txtInsumosSubtitulo.setText("Sin insumos registrados");
            return;
        }
        int enAlerta = 0;
        for (Insumo insumo : catalogoInsumos) {
            // Stock comes from insumoRepo.calcularStock, which is given the item id, its initial
            // stock and the full list of movements.
            double stock = insumoRepo.calcularStock(insumo.getId(), insumo.getStockInicial(), movimientosInsumos);
            double minimo = insumo.getStockMinimo();
            if (minimo > 0 && stock <= minimo) {
                enAlerta++;
            }
        }
        txtInsumosSubtitulo.setText(
                enAlerta == 0 ? "Todo en orden" :
                        enAlerta == 1 ? "⚠️ 1 con stock bajo" :
                                "⚠️ " + enAlerta + " con stock bajo"
        );
    }

    /**
     * If the package's own info cannot be read, the check is skipped silently. Otherwise the
     * installed version code is compared with the published one. A dialog appears only when the
     * published one is strictly greater, and errors are ignored.
     */
    private void verificarActualizacionDisponible() {
        long versionActual;
        try {
            android.content.pm.PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            versionActual = info.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return;
        }
        // Copied into a final local so the anonymous callback can capture it.
        final long versionInstalada = versionActual;

        com.zalnevik.app.firebase.VersionRepository repo =
                new com.zalnevik.app.firebase.VersionRepository();

        repo.obtenerVersionDisponible(new com.zalnevik.app.firebase.VersionRepository.VersionCallback() {
            @Override
            public void onDatos(long versionDisponible, String versionNombre, String notasCambios) {
                // The answer can arrive after the screen has started finishing. No dialog is shown
                // then.
                if (isFinishing()) return;
                if (versionDisponible > versionInstalada) {
                    mostrarDialogoActualizacion(versionDisponible, versionNombre, notasCambios);
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * The name and the notes are each added only when non-empty. For example, name "2.1" with
     * empty notes gives "Hay una nueva versión disponible (2.1)."
     */
    private void mostrarDialogoActualizacion(long versionDisponible, String versionNombre, String notasCambios) {
        StringBuilder mensaje = new StringBuilder("Hay una nueva versión disponible");
        if (versionNombre != null && !versionNombre.isEmpty()) {
            mensaje.append(" (").append(versionNombre).append(")");
        }
        mensaje.append(".");
        if (notasCambios != null && !notasCambios.isEmpty()) {
            mensaje.append("\n\n").append(notasCambios);
        }

        new android.app.AlertDialog.Builder(this)
                .setTitle("Actualización disponible")
                .setMessage(mensaje.toString())
                .setPositiveButton("Actualizar ahora", (dialog, which) -> {
                    // The download address carries the offered version as a query parameter, so
                    // version 42 appends "?v=42". ACTION_VIEW hands the address to an app that can
                    // open it.
                    String urlDescarga = "https://app-host.example/descargas/washsyspro.apk"
                            + "?v=" + versionDisponible;
                    android.content.Intent intent = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse(urlDescarga));
                    startActivity(intent);
                })
                .setNegativeButton("Después", null)
                .setCancelable(true)
                .show();
    }
    /**
     * Runs on every return to the screen, so a session revoked while the app was in the background
     * is caught.
     */
    @Override
    protected void onResume() {
        super.onResume();
        verificarSesionValida();
    }

    /**
     * A valid session changes nothing. An invalid one clears the stored business session, shows a
     * message chosen by the reason code, opens mode selection and finishes the menu.
     */
    private void verificarSesionValida() {
        usuarioRepo.verificarSesionDeNegocio(new UsuarioRepository.VerificacionEmpresaCallback() {
            @Override
            public void onValida() { /* sesión intacta, usuario se queda */ }

            @Override
            public void onInvalida(String motivo) {
                sesionManager.cerrarSesionNegocio();
                String mensaje;
                // The constants are on the left, so a null reason falls through to the generic
                // message.
                if ("empresa_vencida".equals(motivo)) {
                    mensaje = "La licencia de tu empresa venció. Contacta al administrador para renovarla.";
                } else if ("empresa_desactivada".equals(motivo)) {
                    mensaje = "El acceso de tu empresa fue desactivado. Contacta al administrador.";
                } else {
                    mensaje = "Tu sesión de negocio ya no es válida en este dispositivo. Inicia sesión de nuevo.";
                }
                android.widget.Toast.makeText(MainActivity.this, mensaje, android.widget.Toast.LENGTH_LONG).show();
                startActivity(new Intent(MainActivity.this, SeleccionModoActivity.class));
                finish();
            }
        });
    }

}
