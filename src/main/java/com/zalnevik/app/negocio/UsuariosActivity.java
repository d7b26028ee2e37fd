/*
 * Screen that lists the business's users live and, for admins, edits three shared settings: the
 * price per pound, the invoice CAI and the credit-note CAI. onCreate builds the adapter with an
 * empty list and the admin flag off, then fetches the viewer's profile. For an admin it shows the
 * three cards and loads each value into a field that the matching editor dialog reads to prefill
 * its inputs. Each editor checks its input, writes through ConfiguracionRepository and reloads its
 * card on success. The user list comes from a listener added in onStart and removed in onStop.
 */
package com.zalnevik.app.negocio;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.ListenerRegistration;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.ConfiguracionRepository;
import com.zalnevik.app.firebase.UsuarioRepository;
import com.zalnevik.app.model.Usuario;
import com.zalnevik.app.util.FechaUtils;
import com.zalnevik.app.util.FormatoMonto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UsuariosActivity extends AppCompatActivity {

    /**
     * The adapter shares this instance, so revoke and reset calls from rows go through the same
     * repository the screen uses.
     */
    private UsuarioRepository usuarioRepo;
    private UsuarioAdapter adapter;
    /**
     * Registration of the live user query. It is set in onStart and removed in onStop.
     */
    private ListenerRegistration listenerUsuarios;

    // Tarjeta de precio por libra -- solo visible para admins, se revela
    // una vez confirmado su perfil.
    private ConfiguracionRepository configuracionRepo;
    private View tarjetaPrecioPorLibra;
    private TextView txtPrecioPorLibraActual;
    /**
     * Starts at the repository default and is replaced by cargarPrecioPorLibra.
     * mostrarEditorDePrecio prefills from it, so opening the editor before the load finishes shows
     * the default.
     */
    private double precioActual = ConfiguracionRepository.PRECIO_POR_DEFECTO;

    // Tarjeta del CAI -- mismo patrón que la de precio por libra, solo
    // visible para admins.
    private View tarjetaCai;
    private TextView txtCaiActual;
    /**
     * Last loaded invoice CAI, which mostrarEditorDeCai reads to prefill its fields. It is a
     * freshly built object until cargarCai replaces it.
     */
    private com.zalnevik.app.firebase.ConfiguracionRepository.ConfiguracionCai caiActual = new com.zalnevik.app.firebase.ConfiguracionRepository.ConfiguracionCai();

    // Tarjeta del CAI de Notas de Crédito -- rango separado del de
    // facturas, misma tarjeta de admin.
    private View tarjetaNotaCredito;
    private TextView txtNotaCreditoActual;
    /**
     * Same role as caiActual but for credit notes. mostrarEditorDeNotaCredito reads it and
     * cargarNotaCredito replaces it.
     */
    private com.zalnevik.app.firebase.ConfiguracionRepository.ConfiguracionNotaCredito notaCreditoActual = new com.zalnevik.app.firebase.ConfiguracionRepository.ConfiguracionNotaCredito();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuarios);

        usuarioRepo = new UsuarioRepository();
        configuracionRepo = new ConfiguracionRepository();

        RecyclerView recyclerUsuarios = findViewById(R.id.recyclerUsuarios);
        Button btnAgregarUsuario = findViewById(R.id.btnAgregarUsuario);
        Button btnCambiarContrasena = findViewById(R.id.btnCambiarContrasena);
        tarjetaPrecioPorLibra = findViewById(R.id.tarjetaPrecioPorLibra);
        txtPrecioPorLibraActual = findViewById(R.id.txtPrecioPorLibraActual);
        Button btnEditarPrecioPorLibra = findViewById(R.id.btnEditarPrecioPorLibra);
        tarjetaCai = findViewById(R.id.tarjetaCai);
        txtCaiActual = findViewById(R.id.txtCaiActual);
        Button btnEditarCai = findViewById(R.id.btnEditarCai);
        tarjetaNotaCredito = findViewById(R.id.tarjetaNotaCredito);
        txtNotaCreditoActual = findViewById(R.id.txtNotaCreditoActual);
        Button btnEditarNotaCredito = findViewById(R.id.btnEditarNotaCredito);

        recyclerUsuarios.setLayoutManager(new LinearLayoutManager(this));
        // "false" hasta que se resuelva el perfil de quien está viendo la
        // pantalla (ver más abajo).
        adapter = new UsuarioAdapter(new ArrayList<>(), usuarioRepo, usuarioRepo.obtenerUidActual(),
                false, () -> {});
        // The adapter starts with an empty list and a revocation callback that does nothing. Rows
        // appear only once the listener from onStart delivers users.
        recyclerUsuarios.setAdapter(adapter);

        // A un empleado común no se le muestran las opciones solo de admin.
        usuarioRepo.obtenerPerfilActual(new UsuarioRepository.UsuarioCallback() {
            @Override
            public void onExito(Usuario usuario) {
                // A null profile counts as non-admin, the same result as onError, so the admin
                // options stay hidden.
                boolean esAdmin = usuario != null && usuario.isEsAdmin();
                // Rows that are already bound are redrawn so their reset buttons match the
                // resolved flag.
                adapter.actualizarVisitanteEsAdmin(esAdmin);

                // Las tarjetas de configuración quedan ocultas hasta confirmar
                // que quien está usando la pantalla es admin.
                if (esAdmin) {
                    tarjetaPrecioPorLibra.setVisibility(View.VISIBLE);
                    // Each value is loaded right after its card is shown. The load fills both the
                    // card text and the field its editor prefills from.
                    cargarPrecioPorLibra();

                    tarjetaCai.setVisibility(View.VISIBLE);
                    cargarCai();

                    tarjetaNotaCredito.setVisibility(View.VISIBLE);
                    cargarNotaCredito();
                }
            }

            @Override
            public void onError(Exception e) {
                // Sin perfil, las opciones solo de admin quedan ocultas.
            }
        });

        // Each editor reads its field (precioActual, caiActual or notaCreditoActual) when the
        // dialog opens, not when the button is wired, so it uses whatever was loaded last.
        btnEditarPrecioPorLibra.setOnClickListener(v -> mostrarEditorDePrecio());
        btnEditarCai.setOnClickListener(v -> mostrarEditorDeCai());
        btnEditarNotaCredito.setOnClickListener(v -> mostrarEditorDeNotaCredito());

        // Both buttons open separate screens. Coming back here runs onStart again, which
        // subscribes to the user list anew.
        btnAgregarUsuario.setOnClickListener(v ->
                startActivity(new Intent(this, AgregarUsuarioActivity.class)));

        btnCambiarContrasena.setOnClickListener(v ->
                startActivity(new Intent(this, CambiarContrasenaActivity.class)));
    }

    /**
     * Stores the loaded invoice CAI for the editor and shows on the card how many numbers are
     * left. A rangoHasta of zero or less is shown as not yet configured. Otherwise, with
     * rangoDesde 1, rangoHasta 5000 and siguienteCorrelativo 121, disponibles is 5000 - 121 + 1 =
     * 4880 and total is 5000 - 1 + 1 = 5000.
     */
    private void cargarCai() {
        configuracionRepo.obtenerConfiguracionCai(configuracion -> {
            // Stored before the text is built, so the editor prefills from the latest read even
            // when the range is unset.
            caiActual = configuracion;
            if (configuracion.rangoHasta <= 0) {
                txtCaiActual.setText("🧾 CAI: sin configurar todavía");
            } else {
                long disponibles = configuracion.rangoHasta - configuracion.siguienteCorrelativo + 1;
                long total = configuracion.rangoHasta - configuracion.rangoDesde + 1;
                txtCaiActual.setText(String.format(Locale.getDefault(),
                        "🧾 CAI vigente hasta %s (%d de %d disponibles)",
                        configuracion.fechaLimite, disponibles, total));
            }
        });
    }

    /**
     * Mismo patrón que cargarCai() pero con el CAI de Notas de Crédito
     * (su propio rango/correlativo).
     */
    private void cargarNotaCredito() {
        // Same calculation on the credit-note range. rangoDesde 1, rangoHasta 500 and
        // siguienteCorrelativo 500 give 1 of 500 available, meaning only the last number of the
        // range is left.
        configuracionRepo.obtenerConfiguracionNotaCredito(configuracion -> {
            notaCreditoActual = configuracion;
            if (configuracion.rangoHasta <= 0) {
                txtNotaCreditoActual.setText("🧯 CAI Notas de Crédito: sin configurar todavía");
            } else {
                long disponibles = configuracion.rangoHasta - configuracion.siguienteCorrelativo + 1;
                long total = configuracion.rangoHasta - configuracion.rangoDesde + 1;
                txtNotaCreditoActual.setText(String.format(Locale.getDefault(),
                        "🧯 CAI Notas de Crédito vigente hasta %s (%d de %d disponibles)",
                        configuracion.fechaLimite, disponibles, total));
            }
        });
    }

    private void cargarPrecioPorLibra() {
        // precioActual and the card text are both set from the value the repository returns. After
        // a save, the card therefore shows the stored price rather than what was typed.
        configuracionRepo.obtenerPrecioPorLibra(precio -> {
            precioActual = precio;
            txtPrecioPorLibraActual.setText("💲 Precio por libra: " + FormatoMonto.lempiras(precio));
        });
    }

    /**
     * Opens a numeric dialog prefilled with the current price, fully selected so that typing
     * replaces it. Guardar parses the text, rejects anything that is not a number and any value of
     * zero or less, then saves and reloads the card.
     */
    private void mostrarEditorDePrecio() {
        EditText campo = new EditText(this);
        campo.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Formatted with the default locale, so the prefilled text may use a comma as the decimal
        // separator, for example 12,50.
        campo.setText(String.format(Locale.getDefault(), "%.2f", precioActual));
        campo.setSelectAllOnFocus(true);
        campo.selectAll();

        FrameLayout contenedor = new FrameLayout(this);
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        contenedor.setPadding(padding, padding / 2, padding, 0);
        contenedor.addView(campo);

        new AlertDialog.Builder(this)
                .setTitle("Precio por libra")
                .setMessage("Este cambio solo afecta a las órdenes que se creen a partir de ahora. "
                        + "Las órdenes ya existentes conservan su total original.")
                .setView(contenedor)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    double nuevo;
                    try {
                        // Commas become dots because Double.parseDouble accepts only a dot, so
                        // "12,50" becomes 12.5. Empty or other text throws NumberFormatException
                        // and shows a toast instead.
                        nuevo = Double.parseDouble(campo.getText().toString().trim()
                                .replace(",", "."));
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Escribe un número válido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Zero and negative prices are rejected. The dialog still closes, so the
                    // editor must be reopened to try again.
                    if (nuevo <= 0) {
                        Toast.makeText(this, "El precio debe ser mayor a 0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    configuracionRepo.actualizarPrecioPorLibra(nuevo,
                            new ConfiguracionRepository.OperacionCallback() {
                        @Override
                        public void onExito() {
                            Toast.makeText(UsuariosActivity.this, "Precio actualizado", Toast.LENGTH_SHORT).show();
                            // Reloads rather than copying nuevo into precioActual, so the card and
                            // the next prefill come from the stored value.
                            cargarPrecioPorLibra();
                        }

                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(UsuariosActivity.this,
                                    "No se pudo actualizar: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Builds a scrollable form, prefilled from caiActual, with the CAI code, the emission point,
     * both range bounds and a deadline chosen by tapping. Guardar checks the input locally and
     * then writes a new ConfiguracionCai with these five fields. The dialog text warns that saving
     * restarts the invoice counter at the start of the range.
     */
    private void mostrarEditorDeCai() {
        float density = getResources().getDisplayMetrics().density;
        // 20 dp and 10 dp in pixels; at a density of 3.0 these are 60 and 30.
        int padding = (int) (20 * density);
        int separacion = (int) (10 * density);

        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setPadding(padding, padding / 2, padding, padding / 2);

        EditText campoCai = new EditText(this);
        campoCai.setHint("Código CAI");
        campoCai.setText(caiActual.caiCodigo);

        EditText campoPuntoEmision = new EditText(this);
        campoPuntoEmision.setHint("Punto de emisión (ej. 001-001-01)");
        campoPuntoEmision.setText(caiActual.puntoEmision);

        EditText campoDesde = new EditText(this);
        campoDesde.setHint("Rango desde (ej. 1)");
        campoDesde.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // A bound of zero or less is shown as an empty field so that the hint appears instead.
        campoDesde.setText(caiActual.rangoDesde > 0 ? String.valueOf(caiActual.rangoDesde) : "");

        EditText campoHasta = new EditText(this);
        campoHasta.setHint("Rango hasta (ej. 5000)");
        campoHasta.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        campoHasta.setText(caiActual.rangoHasta > 0 ? String.valueOf(caiActual.rangoHasta) : "");

        // Fecha límite del CAI, elegida con un selector de fecha.
        TextView txtFechaLimite = new TextView(this);
        txtFechaLimite.setPadding(0, separacion, 0, separacion);
        txtFechaLimite.setTextColor(ContextCompat.getColor(this, R.color.azul_principal));
        // A one-element array lets the date listener replace the chosen date while the save lambda
        // reads the latest value. Lambdas can only capture effectively final variables, and the
        // array reference stays final.
        final String[] fechaLimiteElegida = {caiActual.fechaLimite};
        txtFechaLimite.setText(fechaLimiteElegida[0].isEmpty()
                ? "Fecha límite: toca para elegir"
                : "Fecha límite: " + fechaLimiteElegida[0]);
        txtFechaLimite.setOnClickListener(vista -> {
            // The picker always opens on today's date, not on the stored deadline.
            Calendar hoy = Calendar.getInstance();
            new DatePickerDialog(this, (datePicker, year, month, day) -> {
                fechaLimiteElegida[0] = FechaUtils.formatear(year, month, day);
                txtFechaLimite.setText("Fecha límite: " + fechaLimiteElegida[0]);
            }, hoy.get(Calendar.YEAR), hoy.get(Calendar.MONTH), hoy.get(Calendar.DAY_OF_MONTH)).show();
        });

        contenedor.addView(campoCai);
        // Spacer views put a fixed gap between the input fields. The deadline text gets its gap
        // from its own padding instead.
        contenedor.addView(espaciador(separacion));
        contenedor.addView(campoPuntoEmision);
        contenedor.addView(espaciador(separacion));
        contenedor.addView(campoDesde);
        contenedor.addView(espaciador(separacion));
        contenedor.addView(campoHasta);
        contenedor.addView(txtFechaLimite);

        // A ScrollView keeps the whole form reachable when the keyboard or a small screen leaves
        // too little height.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(contenedor);

        new AlertDialog.Builder(this)
                .setTitle("Datos del CAI (SAR)")
                .setMessage("Estos datos los asigna la SAR. Al guardar, el contador de facturas "
                        + "emitidas se reinicia al inicio de este rango.")
                .setView(scroll)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    String nuevoCai = campoCai.getText().toString().trim();
                    String nuevoPuntoEmision = campoPuntoEmision.getText().toString().trim();
                    String nuevoFechaLimite = fechaLimiteElegida[0];
                    long desde, hasta;
                    try {
                        // Both bounds are parsed before the empty-field checks, so an empty range
                        // field reports the numeric message first. Long.parseLong throws on empty
                        // text as well as on non-digits.
                        desde = Long.parseLong(campoDesde.getText().toString().trim());
                        hasta = Long.parseLong(campoHasta.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "El rango debe ser numérico", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The deadline is taken from fechaLimiteElegida, so a deadline prefilled from
                    // caiActual passes even when the picker was never opened.
                    if (nuevoCai.isEmpty() || nuevoPuntoEmision.isEmpty() || nuevoFechaLimite.isEmpty()) {
                        Toast.makeText(this, "Completa todos los campos", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Equal bounds are rejected too: desde 1 with hasta 1 fails, while desde 1
                    // with hasta 2 passes.
                    if (hasta <= desde) {
                        Toast.makeText(this, "El rango \"hasta\" debe ser mayor que \"desde\"", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A new object is built rather than editing caiActual, so a failed write
                    // leaves the prefill values as they were last loaded.
                    com.zalnevik.app.firebase.ConfiguracionRepository.ConfiguracionCai nuevaConfiguracion =
                            new com.zalnevik.app.firebase.ConfiguracionRepository.ConfiguracionCai();
                    nuevaConfiguracion.caiCodigo = nuevoCai;
                    nuevaConfiguracion.puntoEmision = nuevoPuntoEmision;
                    nuevaConfiguracion.rangoDesde = desde;
                    nuevaConfiguracion.rangoHasta = hasta;
                    nuevaConfiguracion.fechaLimite = nuevoFechaLimite;

                    configuracionRepo.actualizarConfiguracionCai(nuevaConfiguracion,
                            new ConfiguracionRepository.OperacionCallback() {
                        @Override
                        public void onExito() {
                            Toast.makeText(UsuariosActivity.this, "CAI actualizado", Toast.LENGTH_SHORT).show();
                            // Reloading refreshes both the card and caiActual, so reopening the
                            // editor shows the saved data.
                            cargarCai();
                        }

                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(UsuariosActivity.this,
                                    "No se pudo actualizar: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Mismo flujo que mostrarEditorDeCai() pero para el CAI de Notas
     * de Crédito, con su rango separado del de facturas.
     */
    private void mostrarEditorDeNotaCredito() {
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density);
        int separacion = (int) (10 * density);

        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setPadding(padding, padding / 2, padding, padding / 2);

        EditText campoCai = new EditText(this);
        campoCai.setHint("Código CAI");
        // Prefills come from notaCreditoActual. The two editors share no state here, so editing
        // one range does not change the other's fields.
        campoCai.setText(notaCreditoActual.caiCodigo);

        EditText campoPuntoEmision = new EditText(this);
        campoPuntoEmision.setHint("Punto de emisión (ej. 001-001-02)");
        campoPuntoEmision.setText(notaCreditoActual.puntoEmision);

        EditText campoDesde = new EditText(this);
        campoDesde.setHint("Rango desde (ej. 1)");
        campoDesde.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        campoDesde.setText(notaCreditoActual.rangoDesde > 0 ? String.valueOf(notaCreditoActual.rangoDesde) : "");

        EditText campoHasta = new EditText(this);
        campoHasta.setHint("Rango hasta (ej. 500)");
        campoHasta.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        campoHasta.setText(notaCreditoActual.rangoHasta > 0 ? String.valueOf(notaCreditoActual.rangoHasta) : "");

        TextView txtFechaLimite = new TextView(this);
        txtFechaLimite.setPadding(0, separacion, 0, separacion);
        txtFechaLimite.setTextColor(ContextCompat.getColor(this, R.color.azul_principal));
        // Same holder as in the invoice editor: the date picker writes it and Guardar reads it.
        final String[] fechaLimiteElegida = {notaCreditoActual.fechaLimite};
        txtFechaLimite.setText(fechaLimiteElegida[0].isEmpty()
                ? "Fecha límite: toca para elegir"
                : "Fecha límite: " + fechaLimiteElegida[0]);
        txtFechaLimite.setOnClickListener(vista -> {
            Calendar hoy = Calendar.getInstance();
            new DatePickerDialog(this, (datePicker, year, month, day) -> {
                fechaLimiteElegida[0] = FechaUtils.formatear(year, month, day);
                txtFechaLimite.setText("Fecha límite: " + fechaLimiteElegida[0]);
            }, hoy.get(Calendar.YEAR), hoy.get(Calendar.MONTH), hoy.get(Calendar.DAY_OF_MONTH)).show();
        });

        contenedor.addView(campoCai);
        contenedor.addView(espaciador(separacion));
        contenedor.addView(campoPuntoEmision);
        contenedor.addView(espaciador(separacion));
        contenedor.addView(campoDesde);
        contenedor.addView(espaciador(separacion));
        contenedor.addView(campoHasta);
        contenedor.addView(txtFechaLimite);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(contenedor);

        new AlertDialog.Builder(this)
                .setTitle("CAI de Notas de Crédito (SAR)")
                .setMessage("Este rango es SEPARADO del de facturas -- la SAR lo asigna aparte. "
                        + "Se usa solo para anular facturas ya emitidas. Al guardar, el contador se reinicia "
                        + "al inicio de este rango.")
                .setView(scroll)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    String nuevoCai = campoCai.getText().toString().trim();
                    String nuevoPuntoEmision = campoPuntoEmision.getText().toString().trim();
                    String nuevoFechaLimite = fechaLimiteElegida[0];
                    long desde, hasta;
                    try {
                        // Checks run in the same order as in the invoice editor: numeric bounds
                        // first, then non-empty code, emission point and deadline, then hasta
                        // strictly greater than desde.
                        desde = Long.parseLong(campoDesde.getText().toString().trim());
                        hasta = Long.parseLong(campoHasta.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "El rango debe ser numérico", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (nuevoCai.isEmpty() || nuevoPuntoEmision.isEmpty() || nuevoFechaLimite.isEmpty()) {
                        Toast.makeText(this, "Completa todos los campos", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (hasta <= desde) {
                        Toast.makeText(this, "El rango \"hasta\" debe ser mayor que \"desde\"", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Built fresh, so a failed write keeps notaCreditoActual as last loaded.
                    com.zalnevik.app.firebase.ConfiguracionRepository.ConfiguracionNotaCredito nuevaConfiguracion =
                            new com.zalnevik.app.firebase.ConfiguracionRepository.ConfiguracionNotaCredito();
                    nuevaConfiguracion.caiCodigo = nuevoCai;
                    nuevaConfiguracion.puntoEmision = nuevoPuntoEmision;
                    nuevaConfiguracion.rangoDesde = desde;
                    nuevaConfiguracion.rangoHasta = hasta;
                    nuevaConfiguracion.fechaLimite = nuevoFechaLimite;

                    configuracionRepo.actualizarConfiguracionNotaCredito(nuevaConfiguracion,
                            new ConfiguracionRepository.OperacionCallback() {
                        @Override
                        public void onExito() {
                            Toast.makeText(UsuariosActivity.this, "CAI de Notas de Crédito actualizado", Toast.LENGTH_SHORT).show();
                            // Reloads only the credit-note card and notaCreditoActual; the invoice
                            // card is untouched.
                            cargarNotaCredito();
                        }

                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(UsuariosActivity.this,
                                    "No se pudo actualizar: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Returns an empty full-width view of the given height in pixels. It uses
     * LinearLayout.LayoutParams, so it suits only a LinearLayout parent.
     */
    private View espaciador(int altura) {
        View espaciador = new View(this);
        espaciador.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, altura));
        return espaciador;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Escucha en tiempo real para que la lista refleje usuarios creados
        // o revocados al volver a esta pantalla.
        listenerUsuarios = usuarioRepo.escucharTodos(new UsuarioRepository.UsuarioStreamCallback() {
            @Override
            public void onCambio(List<Usuario> usuarios) {
                // Each delivery replaces the adapter's whole list.
                adapter.actualizarLista(usuarios);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(UsuariosActivity.this, "No se pudo actualizar la lista de personal", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check covers a stop with no registration stored.
        if (listenerUsuarios != null) listenerUsuarios.remove();
    }
}
