/*
 * Shows the catalogue of insumos with their current stock, plus a list of recent movements, both
 * fed by InsumoRepository listeners that are attached in onStart and removed in onStop. Each
 * listener stores its list in a field and re-renders. A card's stock is derived from the catalogue
 * and the movement list together, so either listener can rebuild the catalogue. Dialogs built in
 * code collect input to create an insumo, record a purchase or record a counted adjustment;
 * leerNumero parses the numbers, and each dialog validates them, calls the repository and reports
 * the result in a toast. The admin flag is loaded once from the user profile and gates the
 * new-insumo button, the per-card "Ajustar" button and the adjustment dialog itself.
 */
package com.zalnevik.app.insumos;

import android.app.AlertDialog;
import android.os.Bundle;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.ListenerRegistration;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.InsumoRepository;
import com.zalnevik.app.firebase.UsuarioRepository;
import com.zalnevik.app.model.Insumo;
import com.zalnevik.app.model.MovimientoInsumo;
import com.zalnevik.app.model.Usuario;
import com.zalnevik.app.sesion.SesionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pantalla de Gestión de Insumos.
 *
 * Arriba: catálogo de insumos con su tarjeta y su stock actual. Abajo: los
 * movimientos de insumos más recientes.
 *
 * Cualquier usuario puede registrar compras. Solo el administrador puede
 * crear insumos nuevos y ve el botón "Ajustar" en cada insumo, porque el
 * conteo físico del inventario y la corrección del stock teórico es una
 * función administrativa.
 */
public class InsumosActivity extends AppCompatActivity {

    /**
     * Caps only how many movements are rendered; the stock calculation in mostrarCatalogo still
     * receives the full movement list.
     */
    private static final int MAX_MOVIMIENTOS_MOSTRADOS = 50;

    private RecyclerView recyclerInsumos, recyclerMovimientos;
    private TextView txtInsumosVacio, txtMovimientosVacio;
    private Button btnNuevoInsumo;

    private InsumoAdapter adapterInsumos;
    private MovimientoInsumoAdapter adapterMovimientos;

    private InsumoRepository insumoRepo;
    private ListenerRegistration listenerCatalogo;
    private ListenerRegistration listenerMovimientos;

    /**
     * Both lists start empty so either render method can run before both listeners have delivered;
     * callbacks replace them whole and never modify them in place.
     */
    private List<Insumo> catalogoActual = new ArrayList<>();
    private List<MovimientoInsumo> movimientosActuales = new ArrayList<>();
    /**
     * Read once in onCreate and then attached to every purchase and adjustment this screen
     * records.
     */
    private String nombreStaffActual;

    /** Cualquiera registra compras; solo el admin crea insumos y ajusta el stock. */
    private boolean esAdmin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insumos);

        insumoRepo = new InsumoRepository();
        // The session name is captured here, so a session change while the activity is alive is
        // not reflected until it is recreated.
        nombreStaffActual = new SesionManager(this).obtenerNombreUsuarioSesion();

        recyclerInsumos = findViewById(R.id.recyclerInsumos);
        recyclerMovimientos = findViewById(R.id.recyclerMovimientosInsumo);
        txtInsumosVacio = findViewById(R.id.txtInsumosVacio);
        txtMovimientosVacio = findViewById(R.id.txtMovimientosInsumoVacio);
        btnNuevoInsumo = findViewById(R.id.btnNuevoInsumo);

        // Catálogo en tarjetas con 2 columnas
        recyclerInsumos.setLayoutManager(new GridLayoutManager(this, 2));
        // The stockActual each callback receives is the value computed when the card was last
        // bound, and the dialogs show and submit that value.
        adapterInsumos = new InsumoAdapter(new ArrayList<>(), new InsumoAdapter.OnAccionInsumoListener() {
            @Override
            public void onComprar(Insumo insumo, double stockActual) {
                mostrarDialogoComprar(insumo, stockActual);
            }

            @Override
            public void onAjustar(Insumo insumo, double stockActual) {
                mostrarDialogoAjustar(insumo, stockActual);
            }
        });
        recyclerInsumos.setAdapter(adapterInsumos);

        recyclerMovimientos.setLayoutManager(new LinearLayoutManager(this));
        adapterMovimientos = new MovimientoInsumoAdapter(new ArrayList<>());
        recyclerMovimientos.setAdapter(adapterMovimientos);

        // Averiguamos si el usuario es admin para decidir qué botones mostrar.
        new UsuarioRepository().obtenerPerfilActual(new UsuarioRepository.UsuarioCallback() {
            @Override
            public void onExito(Usuario usuario) {
                // A null profile counts as non-admin. Both the button and the adapter are updated
                // so that the card buttons and the create button agree.
                esAdmin = usuario != null && usuario.isEsAdmin();
                btnNuevoInsumo.setVisibility(esAdmin ? View.VISIBLE : View.GONE);
                adapterInsumos.actualizarEsAdmin(esAdmin);
            }

            @Override
            public void onError(Exception e) {
                // Sin perfil confirmado, esAdmin se queda en false.
            }
        });

        btnNuevoInsumo.setOnClickListener(v -> mostrarDialogoNuevoInsumo());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart rather than onCreate, so the pairing with onStop gives exactly one
        // live listener per visible period.
        listenerCatalogo = insumoRepo.escucharCatalogo(new InsumoRepository.InsumoListCallback() {
            @Override
            public void onCambio(List<Insumo> insumos) {
                // If the catalogue arrives before any movement, stock is computed against the
                // initial empty movement list and then recomputed when movements arrive.
                catalogoActual = insumos;
                mostrarCatalogo();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(InsumosActivity.this,
                        "No se pudo cargar el catálogo de insumos", Toast.LENGTH_SHORT).show();
            }
        });

        listenerMovimientos = insumoRepo.escucharMovimientos(new InsumoRepository.MovimientoListCallback() {
            @Override
            public void onCambio(List<MovimientoInsumo> movimientos) {
                // Movements drive both sections, so this callback refreshes the catalogue as well
                // as the history.
                movimientosActuales = movimientos;
                mostrarCatalogo(); // el stock mostrado en cada tarjeta depende de los movimientos
                mostrarMovimientos();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(InsumosActivity.this,
                        "No se pudo cargar los movimientos de insumos", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing here stops callbacks from touching views while the screen is stopped; onStart
        // registers new ones and overwrites these fields.
        if (listenerCatalogo != null) listenerCatalogo.remove();
        if (listenerMovimientos != null) listenerMovimientos.remove();
    }

    // ── Catálogo ─────────────────────────────────────────────────────────────

    private void mostrarCatalogo() {
        // The empty branch returns before actualizarLista, so the adapter keeps its previous items
        // while the recycler is hidden.
        if (catalogoActual.isEmpty()) {
            txtInsumosVacio.setVisibility(View.VISIBLE);
            recyclerInsumos.setVisibility(View.GONE);
            return;
        }

        txtInsumosVacio.setVisibility(View.GONE);
        recyclerInsumos.setVisibility(View.VISIBLE);

        // Orden alfabético fijo por nombre.
        List<Insumo> ordenado = new ArrayList<>(catalogoActual);
        // A null name compares as "" and sorts first. Case is ignored, so "agua" precedes
        // "Bolsas", which a plain compareTo would put first because uppercase letters sort before
        // lowercase.
        ordenado.sort((a, b) -> {
            String na = a.getNombre() != null ? a.getNombre() : "";
            String nb = b.getNombre() != null ? b.getNombre() : "";
            return na.compareToIgnoreCase(nb);
        });

        List<InsumoAdapter.InsumoConStock> lista = new ArrayList<>();
        for (Insumo insumo : ordenado) {
            // Each card's stock comes from the repository, given the insumo's id, its initial
            // stock and every movement currently loaded, not only the displayed 50.
            double stock = insumoRepo.calcularStock(insumo.getId(), insumo.getStockInicial(), movimientosActuales);
            lista.add(new InsumoAdapter.InsumoConStock(insumo, stock));
        }
        // The adapter swaps the list and calls notifyDataSetChanged, so every visible card is
        // rebound, including its stock-alert state.
        adapterInsumos.actualizarLista(lista);
    }

    // ── Historial de movimientos ─────────────────────────────────────────────

    private void mostrarMovimientos() {
        // Catalogue and history handle their empty states separately; one section can be empty
        // while the other shows data.
        if (movimientosActuales.isEmpty()) {
            txtMovimientosVacio.setVisibility(View.VISIBLE);
            recyclerMovimientos.setVisibility(View.GONE);
            return;
        }

        txtMovimientosVacio.setVisibility(View.GONE);
        recyclerMovimientos.setVisibility(View.VISIBLE);

        // Keeps the first 50 entries in the order the listener delivered them; a list of 50 or
        // fewer is passed through unchanged.
        List<MovimientoInsumo> aMostrar = movimientosActuales.size() > MAX_MOVIMIENTOS_MOSTRADOS
                ? movimientosActuales.subList(0, MAX_MOVIMIENTOS_MOSTRADOS)
                : movimientosActuales;
        adapterMovimientos.actualizarLista(aMostrar);
    }

    // ── Crear insumo nuevo ───────────────────────────────────────────────────

    private void mostrarDialogoNuevoInsumo() {
        // Converted to pixels with the screen density, e.g. 32 and 20 px at density 2.0.
        int pad = dp(16), gap = dp(10);

        EditText inputNombre = new EditText(this);
        inputNombre.setHint("Nombre (ej. Jabón líquido)");

        EditText inputUnidad = new EditText(this);
        inputUnidad.setHint("Unidad de medida (ej. galones, litros, unidades)");

        EditText inputStockInicial = new EditText(this);
        inputStockInicial.setHint("Stock inicial");
        // The numeric keyboard limits typing, but leerNumero still validates the text, because a
        // bad value there becomes null instead of throwing.
        inputStockInicial.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        EditText inputStockMinimo = new EditText(this);
        inputStockMinimo.setHint("Alertar cuando el stock baje de (0 = sin alerta)");
        inputStockMinimo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setPadding(pad, pad, pad, 0);
        contenedor.addView(inputNombre);
        contenedor.addView(inputUnidad, margenArriba(gap));
        contenedor.addView(inputStockInicial, margenArriba(gap));
        contenedor.addView(inputStockMinimo, margenArriba(gap));

        new AlertDialog.Builder(this)
                .setTitle("Nuevo insumo")
                .setView(contenedor)
                .setPositiveButton("Crear", (dialog, which) -> {
                    String nombre = inputNombre.getText().toString().trim();
                    String unidad = inputUnidad.getText().toString().trim();
                    // Blank or unparseable stock fields come back as null here and are turned into
                    // 0.0 below, so only name and unit are required.
                    Double stockInicial = leerNumero(inputStockInicial);
                    Double stockMinimo = leerNumero(inputStockMinimo);

                    // The dialog closes anyway, because AlertDialog buttons dismiss on click, so
                    // the user has to reopen it and retype everything after this toast.
                    if (nombre.isEmpty() || unidad.isEmpty()) {
                        Toast.makeText(this, "Escribe el nombre y la unidad de medida", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A minimum of 0.0 disables the low-stock alert, since InsumoAdapter only
                    // flags stock when stockMinimo is above zero.
                    insumoRepo.crearInsumo(nombre, unidad,
                            stockInicial == null ? Double.valueOf(0.0) : stockInicial,
                            stockMinimo == null ? Double.valueOf(0.0) : stockMinimo,
                            new InsumoRepository.OperacionCallback() {
                                @Override
                                public void onExito() {
                                    Toast.makeText(InsumosActivity.this, "Insumo creado.", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(Exception e) {
                                    Toast.makeText(InsumosActivity.this,
                                            "No se pudo crear el insumo: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ── Registrar compra ─────────────────────────────────────────────────────

    private void mostrarDialogoComprar(Insumo insumo, double stockActual) {
        int pad = dp(16), gap = dp(10);

        EditText inputCantidad = new EditText(this);
        inputCantidad.setHint("Cantidad comprada (" + safe(insumo.getUnidadMedida()) + ")");
        inputCantidad.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        EditText inputCosto = new EditText(this);
        inputCosto.setHint("Costo total (L.)");
        inputCosto.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        EditText inputProveedor = new EditText(this);
        inputProveedor.setHint("Proveedor (opcional)");

        EditText inputFactura = new EditText(this);
        inputFactura.setHint("Número de factura (opcional)");

        // Con qué plata se pagó esta compra — "ninguno" significa que quien la
        // registra ya la anotó aparte, y en ese caso no se crea un gasto en el
        // libro contable.
        Spinner spinnerCanal = new Spinner(this);
        // labelsCanal and valoresCanal are parallel arrays: the spinner position indexes both, so
        // reordering one without the other records the wrong channel.
        String[] labelsCanal = {"Pagado con Caja Chica", "Pagado con Banco", "Ya lo anoté aparte (no crear gasto)"};
        String[] valoresCanal = {"caja", "banco", "ninguno"};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labelsCanal);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCanal.setAdapter(spinnerAdapter);

        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setPadding(pad, pad, pad, 0);
        contenedor.addView(inputCantidad);
        contenedor.addView(inputCosto, margenArriba(gap));
        contenedor.addView(inputProveedor, margenArriba(gap));
        contenedor.addView(inputFactura, margenArriba(gap));
        contenedor.addView(spinnerCanal, margenArriba(gap));

        new AlertDialog.Builder(this)
                .setTitle("Comprar: " + insumo.getNombre())
                .setMessage("Stock actual: " + formatearCantidad(stockActual) + " " + safe(insumo.getUnidadMedida()))
                .setView(contenedor)
                .setPositiveButton("Registrar compra", (dialog, which) -> {
                    Double cantidad = leerNumero(inputCantidad);
                    Double costo = leerNumero(inputCosto);
                    // The spinner starts on its first entry, so an untouched selection yields
                    // "caja".
                    String canal = valoresCanal[spinnerCanal.getSelectedItemPosition()];

                    // Zero or negative quantities are rejected, and so is text that leerNumero
                    // cannot parse, e.g. "1.234,5", which becomes "1.234.5" after the comma swap.
                    if (cantidad == null || cantidad <= 0) {
                        Toast.makeText(this, "Ingresa una cantidad válida", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Cost is required only when a ledger expense is requested; with "ninguno" a
                    // blank cost goes to the repository as null.
                    if (!"ninguno".equals(canal)
                            && (costo == null || costo <= 0)) {
                        Toast.makeText(this, "Ingresa el costo total (o elige \"Ya lo anoté aparte\")",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Optional fields left blank are sent as null instead of empty strings.
                    String proveedor = inputProveedor.getText().toString().trim();
                    String factura = inputFactura.getText().toString().trim();

                    // The success toast below tells the user whether a ledger expense was
                    // requested, based on the canal captured when the button was pressed.
                    insumoRepo.registrarCompra(insumo, cantidad, costo,
                            proveedor.isEmpty() ? null : proveedor,
                            factura.isEmpty() ? null : factura,
                            canal, nombreStaffActual,
                            new InsumoRepository.OperacionCallback() {
                                @Override
                                public void onExito() {
                                    Toast.makeText(InsumosActivity.this,
                                            "ninguno".equals(canal)
                                                    ? "Compra registrada."
                                                    : "Compra registrada, con su gasto en el libro contable.",
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(Exception e) {
                                    Toast.makeText(InsumosActivity.this,
                                            "No se pudo registrar la compra: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ── Ajustar inventario (solo admin) ──────────────────────────────────────

    private void mostrarDialogoAjustar(Insumo insumo, double stockActual) {
        // The adapter already hides the button for non-admins; this check also refuses the dialog
        // while the profile is still loading or failed to load, since esAdmin starts false.
        if (!esAdmin) return;

        int pad = dp(16), gap = dp(10);

        EditText inputContado = new EditText(this);
        inputContado.setHint("Cantidad contada (" + safe(insumo.getUnidadMedida()) + ")");
        inputContado.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Prefilled with two decimals in the device locale, which may use a comma. leerNumero
        // turns the comma back into a dot, so an edited value parses. For example, "12,50"
        // parses as 12.5.
        String prellenado = String.format(Locale.getDefault(), "%.2f", stockActual);
        // The exact prefilled string is kept in prellenado so the positive button can tell whether
        // the user edited the field.
        inputContado.setText(prellenado);
        // Selecting all the text lets a typed count replace the prefill instead of being appended
        // to it.
        inputContado.setSelectAllOnFocus(true);
        inputContado.selectAll();

        EditText inputMotivo = new EditText(this);
        inputMotivo.setHint("Motivo (opcional, ej. conteo mensual)");

        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setPadding(pad, pad, pad, 0);
        contenedor.addView(inputContado);
        contenedor.addView(inputMotivo, margenArriba(gap));

        new AlertDialog.Builder(this)
                .setTitle("Ajustar: " + insumo.getNombre())
                .setMessage("Stock esperado según el sistema: " + formatearCantidad(stockActual)
                        + " " + safe(insumo.getUnidadMedida())
                        + "\n\nCuenta el insumo físicamente y escribe la cantidad real.")
                .setView(contenedor)
                .setPositiveButton("Registrar ajuste", (dialog, which) -> {
                    // The untouched, rounded prefill stands for the expected stock itself, so it
                    // records no difference.
                    Double contado = prellenado.equals(inputContado.getText().toString())
                            ? Double.valueOf(stockActual) : leerNumero(inputContado);
                    // A count of zero is accepted, meaning the insumo ran out; only negative or
                    // unreadable counts are refused.
                    if (contado == null || contado < 0) {
                        Toast.makeText(this, "Ingresa una cantidad válida", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String motivo = inputMotivo.getText().toString().trim();

                    // The counted and expected quantities are both sent, so the repository
                    // receives the difference as seen when the dialog opened.
                    insumoRepo.registrarAjuste(insumo, contado, stockActual,
                            motivo.isEmpty() ? null : motivo, nombreStaffActual,
                            new InsumoRepository.OperacionCallback() {
                                @Override
                                public void onExito() {
                                    // For example, counting 10 against an expected 12 gives -2,
                                    // shown as "-2"; an untouched prefill gives exactly 0 and the
                                    // "cuadra perfecto" message.
                                    double ajuste = contado - stockActual;
                                    Toast.makeText(InsumosActivity.this,
                                            ajuste == 0
                                                    ? "¡Ajuste registrado, cuadra perfecto!"
                                                    : "Ajuste registrado. Diferencia: " + formatearCantidad(ajuste) + " " + safe(insumo.getUnidadMedida()),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(Exception e) {
                                    Toast.makeText(InsumosActivity.this,
                                            "No se pudo registrar el ajuste: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private Double leerNumero(EditText input) {
        try {
            // Commas become dots, so "12,50" and "12.50" both parse as 12.5; thousands separators
            // are not handled.
            String texto = input.getText().toString().trim().replace(",", ".");
            if (texto.isEmpty()) return null;
            // Non-numeric text throws NumberFormatException, which is caught and returned as null
            // like blank input, so callers check only for null.
            return Double.parseDouble(texto);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String formatearCantidad(double cantidad) {
        // Whole values drop the ".0", e.g. 12.0 becomes "12" and -2.0 becomes "-2"; fractions such
        // as 12.5 print through String.valueOf.
        if (cantidad == Math.floor(cantidad)) return String.valueOf((long) cantidad);
        return String.valueOf(cantidad);
    }

    private String safe(String s) { return s == null ? "" : s; }

    /**
     * The int cast truncates, e.g. 10 dp at density 2.625 gives 26.25 and returns 26.
     */
    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Each call returns new params: full width, content height and only a top margin. The first
     * child of each dialog is added without them and gets the container's default params.
     */
    private LinearLayout.LayoutParams margenArriba(int margenPx) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = margenPx;
        return params;
    }
}
