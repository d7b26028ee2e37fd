package com.zalnevik.app.libro;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.ListenerRegistration;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.ConfiguracionRepository;
import com.zalnevik.app.firebase.MensajeChatRepository;
import com.zalnevik.app.firebase.TransaccionRepository;
import com.zalnevik.app.firebase.UsuarioRepository;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.model.Usuario;
import com.zalnevik.app.util.BusquedaTexto;
import com.zalnevik.app.util.Estado;
import com.zalnevik.app.util.FechaUtils;
import com.zalnevik.app.util.FormatoMonto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LibroDiarioActivity extends AppCompatActivity {

    public static final String EXTRA_MODO_INICIAL = "modo_inicial";
    public static final String EXTRA_FILTRAR_MES_ACTUAL = "filtrar_mes_actual";
    // Umbral a partir del cual el contador de facturas restantes se pinta en rojo en vez de naranja.
    private static final long UMBRAL_ALERTA_FACTURAS = 15L;

    private static final String[] NOMBRES_MESES = {
            "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
            "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"
    };

    private TransaccionRepository transaccionRepo;
    private RecyclerView recyclerTransacciones;
    private TransaccionAdapter adapter;
    private TextView textoVacioLibro;
    private TextView txtTotalGeneral;
    private TextView etiquetaTotalLibroDiario;
    private TextView txtOrdenesTotalesLibroDiario;
    private TextView txtOrdenesEnProcesoLibroDiario;
    private LinearLayout cardEnProcesoLibroDiario;
    private ListenerRegistration listenerActivo;
    private EditText inputBuscarLibroDiario;
    private Button btnFiltroHoy;
    private Button btnFiltroTodas;
    private LinearLayout filaFiltroEstadoLibroDiario;

    private String filtroEstadoActual = ""; // "" = TODOS
    private TextView chipEstadoTodos;
    private TextView chipEstadoRecibido;
    private TextView chipEstadoLavando;
    private TextView chipEstadoSecando;
    private TextView chipEstadoListo;
    private TextView chipEstadoEntregado;

    // Vista de carpetas por año (solo para el modo "TODAS")
    private View scrollPastillaAnios;
    private LinearLayout contenedorPastillaAnios;
    private LinearLayout cardFacturasRestantesLibroDiario;
    private TextView txtFacturasRestantesLibroDiario;
    private TextView btnVolverCarpetasLibroDiario;
    private LinearLayout tarjetaResumenAnio;
    private TextView txtResumenAnioEtiqueta;
    private TextView txtResumenAnioDatos;
    private RecyclerView recyclerCarpetasMeses;
    private CarpetaMesAdapter carpetaMesAdapter;
    private ConfiguracionRepository configuracionRepo;
    private ListenerRegistration listenerFacturasRestantes;
    private List<Integer> aniosDisponiblesCarpetas = null;
    private Integer anioSeleccionadoCarpetas = null;
    // Caché de los resúmenes por mes ya cargados, indexado por año. Se carga
    // una sola vez (12 lecturas agregadas) y se reutiliza al cambiar
    // de año sin volver a consultar Firestore.
    private final Map<Integer, List<TransaccionRepository.ResumenMes>> cacheCarpetasPorAnio = new HashMap<>();
    // Caché transitoria de la búsqueda global sobre "Todas" (modo historial
    // completo). Se llena una sola vez la primera vez que el usuario teclea y
    // se reutiliza mientras la búsqueda siga activa. Se invalida SOLO al
    // cambiar de modo (HOY/TODAS) — el filtro de estado actúa sobre una copia
    // en memoria de esta misma caché, no la invalida.
    private List<Transaccion> cacheBusquedaGlobalHistorial = null;
    private String modoActual = "HOY"; // "HOY" o "TODAS"
    // null = "Todas" (vista de carpetas); no-null = mes (ej. "2026-07") que se está mostrando como lista.
    // Solo tiene sentido cuando modoActual = "TODAS".
    private String mesSeleccionado = null;
    // Última lista COMPLETA recibida del listener para el modo/mes actual, SIN el filtro
    // de estado aplicado. Los filtros de estado trabajan sobre esta copia en memoria para
    // no tener que volver a leer Firestore al cambiar de chip de estado.
    private List<Transaccion> ultimaListaTransacciones = new ArrayList<>();
    // Filtro de la tarjeta "en proceso": oculta las órdenes en estado final.
    private boolean soloEnProceso = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_libro_diario);

        transaccionRepo = new TransaccionRepository();
        configuracionRepo = new ConfiguracionRepository();
        MensajeChatRepository mensajeChatRepo = new MensajeChatRepository();

        recyclerTransacciones = findViewById(R.id.recyclerTransacciones);
        textoVacioLibro = findViewById(R.id.textoVacioLibro);
        txtTotalGeneral = findViewById(R.id.txtTotalGeneral);
        etiquetaTotalLibroDiario = findViewById(R.id.etiquetaTotalLibroDiario);
        txtOrdenesTotalesLibroDiario = findViewById(R.id.txtOrdenesTotalesLibroDiario);
        txtOrdenesEnProcesoLibroDiario = findViewById(R.id.txtOrdenesEnProcesoLibroDiario);
        txtFacturasRestantesLibroDiario = findViewById(R.id.txtFacturasRestantesLibroDiario);
        cardEnProcesoLibroDiario = findViewById(R.id.cardEnProcesoLibroDiario);
        cardFacturasRestantesLibroDiario = findViewById(R.id.cardFacturasRestantesLibroDiario);
        inputBuscarLibroDiario = findViewById(R.id.inputBuscarLibroDiario);
        btnFiltroHoy = findViewById(R.id.btnFiltroHoy);
        btnFiltroTodas = findViewById(R.id.btnFiltroTodas);
        filaFiltroEstadoLibroDiario = findViewById(R.id.filaFiltroEstadoLibroDiario);
        chipEstadoTodos = findViewById(R.id.chipEstadoTodos);
        chipEstadoRecibido = findViewById(R.id.chipEstadoRecibido);
        chipEstadoLavando = findViewById(R.id.chipEstadoLavando);
        chipEstadoSecando = findViewById(R.id.chipEstadoSecando);
        chipEstadoListo = findViewById(R.id.chipEstadoListo);
        chipEstadoEntregado = findViewById(R.id.chipEstadoEntregado);

        chipEstadoTodos.setOnClickListener(v -> seleccionarFiltroEstado(""));
        chipEstadoRecibido.setOnClickListener(v -> seleccionarFiltroEstado("RECIBIDO"));
        chipEstadoLavando.setOnClickListener(v -> seleccionarFiltroEstado("LAVANDO"));
        chipEstadoSecando.setOnClickListener(v -> seleccionarFiltroEstado("SECANDO"));
        chipEstadoListo.setOnClickListener(v -> seleccionarFiltroEstado("LISTO"));
        chipEstadoEntregado.setOnClickListener(v -> seleccionarFiltroEstado("ENTREGADO"));

        scrollPastillaAnios = findViewById(R.id.scrollPastillaAnios);
        contenedorPastillaAnios = findViewById(R.id.contenedorPastillaAnios);
        btnVolverCarpetasLibroDiario = findViewById(R.id.btnVolverCarpetasLibroDiario);
        tarjetaResumenAnio = findViewById(R.id.tarjetaResumenAnio);
        txtResumenAnioEtiqueta = findViewById(R.id.txtResumenAnioEtiqueta);
        txtResumenAnioDatos = findViewById(R.id.txtResumenAnioDatos);
        recyclerCarpetasMeses = findViewById(R.id.recyclerCarpetasMeses);

        cardEnProcesoLibroDiario.setOnClickListener(v -> alternarFiltroEnProceso());
        btnVolverCarpetasLibroDiario.setOnClickListener(v -> volverACarpetas());

        inputBuscarLibroDiario.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { alCambiarTextoBusqueda(); }
        });

        recyclerTransacciones.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TransaccionAdapter(new ArrayList<>(), transaccionRepo, mensajeChatRepo);
        recyclerTransacciones.setAdapter(adapter);
        new UsuarioRepository().obtenerPerfilActual(new UsuarioRepository.UsuarioCallback() {
            @Override
            public void onExito(Usuario usuario) {
                // A null profile is treated as not admin. On error the adapter keeps whatever it
                // had before.
                adapter.actualizarVisitanteEsAdmin(usuario != null && usuario.isEsAdmin());
            }

            @Override
            public void onError(Exception e) {
            }
        });

        String extraModoInicial = getIntent().getStringExtra(EXTRA_MODO_INICIAL);
        // Only the exact value "TODAS" changes the starting mode. Any other value or a missing
        // extra leaves HOY.
        if ("TODAS".equals(extraModoInicial)) {
            modoActual = "TODAS";
            // Con el extra activo se abre directamente el mes actual, saltando la vista de carpetas.
            // Sin él se muestra todo el historial en carpetas por año/mes.
            if (getIntent().getBooleanExtra(EXTRA_FILTRAR_MES_ACTUAL, false)) {
                java.util.Calendar ahora = java.util.Calendar.getInstance();
                // The key has the form "YYYY-MM". Locale.US keeps the digits ASCII, and
                // Calendar.MONTH is 0-based, so July gives "YYYY-07". It has to match the format
                // that activarListenerSegunModo and nombreLegibleDelMes split on "-".
                mesSeleccionado = String.format(Locale.US, "%04d-%02d",
                        ahora.get(java.util.Calendar.YEAR),
                        ahora.get(java.util.Calendar.MONTH) + 1);
            }
        }
        btnFiltroHoy.setOnClickListener(v -> cambiarModo("HOY"));
        btnFiltroTodas.setOnClickListener(v -> cambiarModo("TODAS"));

        actualizarEstiloBotonesFiltro();
    }

    @Override
    protected void onStart() {
        super.onStart();
        restaurarVistaSegunEstado();
        // This is registered on every onStart and removed in onStop, so it only listens while the
        // screen is visible.
        listenerFacturasRestantes = configuracionRepo.escucharFacturasRestantes(this::mostrarAvisoFacturasRestantes);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed here but the mode, month and text are kept. onStart uses them to
        // register it again through restaurarVistaSegunEstado.
        if (listenerActivo != null) {
            listenerActivo.remove();
        }
        if (listenerFacturasRestantes != null) {
            listenerFacturasRestantes.remove();
        }
    }

    // Rebobina la pantalla al estado correcto después de un onStop/onStart.
    private void restaurarVistaSegunEstado() {
        String textoBusqueda = BusquedaTexto.normalizar(inputBuscarLibroDiario.getText().toString());
        // Folder mode means TODAS with no month open. With text typed in that state, the global
        // search is shown instead of the folders.
        boolean estabaEnModoCarpetas = "TODAS".equals(modoActual) && mesSeleccionado == null;

        if (estabaEnModoCarpetas && textoBusqueda.isEmpty()) {
            // El usuario está explorando carpetas por mes.
            // mostrarVistaCarpetas() remueve el listener del mes y reutiliza los datos ya
            // cacheados si existen.
            mostrarVistaCarpetas();
        } else if (estabaEnModoCarpetas) {
            // Búsqueda global en Todas: reutiliza la caché transitoria del historial o la
            // carga una vez si todavía no existe.
            buscarEnTodoElHistorial(textoBusqueda);
        } else {
            mostrarVistaLista();
            activarListenerSegunModo();
        }
    }

    private void mostrarAvisoFacturasRestantes(long facturasRestantes) {
        // A negative count hides the card. Counts from 0 to 15 are shown in red and 16 or more in
        // orange.
        if (facturasRestantes < 0) {
            cardFacturasRestantesLibroDiario.setVisibility(View.GONE);
            return;
        }

        boolean enAlerta = facturasRestantes <= UMBRAL_ALERTA_FACTURAS;
        txtFacturasRestantesLibroDiario.setText(String.valueOf(facturasRestantes));
        txtFacturasRestantesLibroDiario.setTextColor(ContextCompat.getColor(
                this,
                enAlerta ? R.color.rojo_alerta : R.color.naranja_accent
        ));
        cardFacturasRestantesLibroDiario.setVisibility(View.VISIBLE);
    }

    private void cambiarModo(String modo) {
        if (listenerActivo != null) {
            listenerActivo.remove();
        }
        // Mode and month are updated before the text is cleared. setText("") fires the
        // TextWatcher, which decides between the folder view and the list view from modoActual and
        // mesSeleccionado.
        modoActual = modo;
        mesSeleccionado = null;
        // The global search cache is cleared on every mode change, both HOY and TODAS. This is the
        // only place it is invalidated.
        cacheBusquedaGlobalHistorial = null;
        actualizarEstiloBotonesFiltro();
        inputBuscarLibroDiario.setText("");
        seleccionarFiltroEstado("");

        if ("TODAS".equals(modoActual)) {
            mostrarVistaCarpetas();
        } else {
            mostrarVistaLista();
            activarListenerSegunModo();
        }
    }

    private void volverACarpetas() {
        if (listenerActivo != null) {
            listenerActivo.remove();
            listenerActivo = null;
        }
        // The month is cleared before setText("") so the watcher that fires sees the folder view.
        mesSeleccionado = null;
        inputBuscarLibroDiario.setText("");
        mostrarVistaCarpetas();
    }

    private void activarListenerSegunModo() {
        TransaccionRepository.TransaccionListCallback callback = new TransaccionRepository.TransaccionListCallback() {
            @Override
            public void onCambio(List<Transaccion> transacciones) {
                ultimaListaTransacciones = transacciones;
                aplicarFiltros();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(LibroDiarioActivity.this,
                        "No se pudo mantener la lista actualizada en tiempo real. Vuelve a entrar a esta pantalla.",
                        Toast.LENGTH_LONG).show();
            }
        };

        if ("TODAS".equals(modoActual) && mesSeleccionado != null) {
            // Modo "historial por meses": lista atada al listener solo mientras este
            // mes está abierto. Al entrar a otro mes o volver a la vista de carpetas
            // se remueve y deja de consumir lecturas de ese mes.
            String[] partes = mesSeleccionado.split("-");
            int anio = Integer.parseInt(partes[0]);
            int mesIndex = Integer.parseInt(partes[1]) - 1; // Calendar usa 0-11
            java.util.Calendar inicio = java.util.Calendar.getInstance();
            // The six-argument set() does not touch milliseconds, which is why the next line is
            // needed. Without it the start would carry the current millisecond and miss orders
            // from the first instant of the month.
            inicio.set(anio, mesIndex, 1, 0, 0, 0);
            inicio.set(java.util.Calendar.MILLISECOND, 0);
            // The range runs from the 1st at 00:00:00.000 to one millisecond before the next month
            // starts. For a February key that ends on the 28th (or 29th) at 23:59:59.999, so both
            // ends can be inclusive. It uses the device's default time zone.
            java.util.Calendar fin = (java.util.Calendar) inicio.clone();
            fin.add(java.util.Calendar.MONTH, 1);
            fin.add(java.util.Calendar.MILLISECOND, -1);
            listenerActivo = transaccionRepo.escucharPorRangoTimestamp(
                    new Timestamp(inicio.getTime()),
                    new Timestamp(fin.getTime()),
                    callback
            );
            // The empty-list message is set when the listener is registered, so it matches the
            // mode or month being listened to.
            textoVacioLibro.setText("Todavía no hay ventas registradas en " + nombreLegibleDelMes(mesSeleccionado) + ".");
        } else if ("TODAS".equals(modoActual)) {
            listenerActivo = transaccionRepo.escucharTodas(callback);
            textoVacioLibro.setText("Todavía no hay ventas registradas.\nGenera una desde 'Nueva OT'.");
        } else {
            listenerActivo = transaccionRepo.escucharPorFechaCreacion(FechaUtils.fechaHoy(), callback);
            textoVacioLibro.setText("Todavía no hay OT registradas hoy.\nGenera una desde 'Nueva OT'.");
        }
    }

    private void actualizarEstiloBotonesFiltro() {
        int colorActivo = ContextCompat.getColor(this, R.color.blanco);
        int fondoInactivo = ContextCompat.getColor(this, R.color.gris_borde);
        int textoActivo = ContextCompat.getColor(this, R.color.azul_oscuro);
        int textoInactivo = ContextCompat.getColor(this, R.color.gris_texto);

        aplicarEstiloBoton(btnFiltroHoy, "HOY".equals(modoActual), colorActivo, fondoInactivo, textoActivo, textoInactivo);
        aplicarEstiloBoton(btnFiltroTodas, "TODAS".equals(modoActual), colorActivo, fondoInactivo, textoActivo, textoInactivo);
    }

    private void aplicarEstiloBoton(Button boton, boolean activo, int colorActivo, int fondoInactivo, int textoActivo, int textoInactivo) {
        boton.setBackgroundTintList(ColorStateList.valueOf(activo ? colorActivo : fondoInactivo));
        boton.setTextColor(activo ? textoActivo : textoInactivo);
    }

    private void alternarFiltroEnProceso() {
        soloEnProceso = !soloEnProceso;
        cardEnProcesoLibroDiario.setBackgroundResource(soloEnProceso ? R.drawable.bg_card_rounded_filtro_activo : R.drawable.bg_card_rounded);
        // As with the state chips, the folder view filters only a loaded global search. The day
        // or month list is not shown there, so it is not drawn over the folders.
        if ("TODAS".equals(modoActual) && mesSeleccionado == null) {
            if (cacheBusquedaGlobalHistorial != null) filtrarYMostrarBusquedaGlobal();
        } else {
            aplicarFiltros();
        }
    }

    private void seleccionarFiltroEstado(String estado) {
        filtroEstadoActual = estado;
        actualizarEstiloChipsEstado();

        // In the folder view with a global search already loaded, the chip filters that cached
        // full history. ultimaListaTransacciones belongs to the last month or day listener, not to
        // the search.
        if ("TODAS".equals(modoActual) && mesSeleccionado == null && cacheBusquedaGlobalHistorial != null) {
            filtrarYMostrarBusquedaGlobal();
        } else {
            aplicarFiltros();
        }
    }

    private void actualizarEstiloChipsEstado() {
        aplicarEstiloChip(chipEstadoTodos, filtroEstadoActual.isEmpty());
        aplicarEstiloChip(chipEstadoRecibido, "RECIBIDO".equals(filtroEstadoActual));
        aplicarEstiloChip(chipEstadoLavando, "LAVANDO".equals(filtroEstadoActual));
        aplicarEstiloChip(chipEstadoSecando, "SECANDO".equals(filtroEstadoActual));
        aplicarEstiloChip(chipEstadoListo, "LISTO".equals(filtroEstadoActual));
        aplicarEstiloChip(chipEstadoEntregado, "ENTREGADO".equals(filtroEstadoActual));
    }

    private void aplicarEstiloChip(TextView chip, boolean activo) {
        chip.setBackgroundResource(activo ? R.drawable.bg_chip_estado_activo : R.drawable.bg_chip_estado);
        chip.setTextColor(ContextCompat.getColor(this, activo ? R.color.blanco : R.color.texto_oscuro));
    }

    private void alCambiarTextoBusqueda() {
        String textoNormalizado = BusquedaTexto.normalizar(inputBuscarLibroDiario.getText().toString());

        if ("TODAS".equals(modoActual) && mesSeleccionado == null) {
            // Vista de carpetas: el texto habilita/deshabilita la búsqueda global
            // sobre TODO el historial.
            if (textoNormalizado.isEmpty()) {
                mostrarVistaCarpetas();
            } else {
                // Hay texto: busca en TODO el historial (una lectura única, cacheada).
                buscarEnTodoElHistorial(textoNormalizado);
            }
        } else {
            // Historial por mes o modo HOY: ambos trabajan con la lista en memoria
            // del listener correspondiente.
            aplicarFiltros();
        }
    }

    private void aplicarFiltros() {
        // ultimaListaTransacciones is never modified. Each filter builds a new list in this order:
        // in-process, state chip, text. This lets any chip or the card be undone without reading
        // again.
        List<Transaccion> enMemoria = ultimaListaTransacciones;

        // Primero se apilan todos los filtros en memoria (mismo dataset, sin volver a leer
        // Firestore). Cada filtro nuevo recibe la lista ya recortada del anterior.
        if (soloEnProceso) {
            enMemoria = filtrarEnProceso(enMemoria);
        }

        if (!filtroEstadoActual.isEmpty()) {
            List<Transaccion> filtradaPorChip = new ArrayList<>();
            for (Transaccion t : enMemoria) {
                if (filtroEstadoActual.equals(t.getEstado())) {
                    filtradaPorChip.add(t);
                }
            }
            enMemoria = filtradaPorChip;
        }

        // Sin campo de búsqueda disponible se trata el texto como vacío (sin filtro de texto).
        String textoNormalizado = BusquedaTexto.normalizar(
                inputBuscarLibroDiario != null ? inputBuscarLibroDiario.getText().toString() : "");
        if (!textoNormalizado.isEmpty()) {
            List<Transaccion> filtradaPorTexto = new ArrayList<>();
            for (Transaccion t : enMemoria) {
                String cliente = BusquedaTexto.normalizar(t.getNombreCliente());
                String ot = BusquedaTexto.normalizar(t.getNumeroOt());
                // The match is a substring of the normalized client name or the normalized OT
                // number. For example, "ana" matches "Mariana" as well as "Ana".
                if (cliente.contains(textoNormalizado) || ot.contains(textoNormalizado)) {
                    filtradaPorTexto.add(t);
                }
            }
            enMemoria = filtradaPorTexto;
        }

        mostrarTransacciones(enMemoria);
    }

    /** The orders of the list that are not in a final state, as a new list. */
    private static List<Transaccion> filtrarEnProceso(List<Transaccion> transacciones) {
        List<Transaccion> filtradaPorEnProceso = new ArrayList<>();
        for (Transaccion t : transacciones) {
            // Estado.esFinal decides which orders are excluded. The same criterion is used for
            // the in-process counter in mostrarTransacciones.
            if (!Estado.esFinal(t.getEstado())) {
                filtradaPorEnProceso.add(t);
            }
        }
        return filtradaPorEnProceso;
    }

    // Búsqueda global sobre TODAS las órdenes (todo el historial). La primera vez
    // que se teclea hace UNA lectura única (cacheada en cacheBusquedaGlobalHistorial);
    // las teclas siguientes solo refiltran la caché en memoria. La caché se invalida
    // al cambiar de modo (HOY/TODAS) — el filtro de estado NO la invalida.
    private void buscarEnTodoElHistorial(String textoNormalizado) {
        // Se muestra la vista lista, con los chips de estado visibles aunque sea modo
        // "Todas" sin mes seleccionado.
        mostrarVistaLista();

        // Once the history has been read, each keystroke only filters in memory and causes no new
        // Firestore read.
        if (cacheBusquedaGlobalHistorial != null) {
            filtrarYMostrarBusquedaGlobal();
            return;
        }

        textoVacioLibro.setText("Buscando en todo el historial...");
        textoVacioLibro.setVisibility(View.VISIBLE);
        recyclerTransacciones.setVisibility(View.GONE);

        transaccionRepo.obtenerTodasUnaVez(new TransaccionRepository.TransaccionListCallback() {
            @Override
            public void onCambio(List<Transaccion> transacciones) {
                // The cache holds the full, unfiltered history. The in-process, chip and text
                // filters are applied again on every call.
                cacheBusquedaGlobalHistorial = transacciones;
                filtrarYMostrarBusquedaGlobal();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(LibroDiarioActivity.this,
                        "No se pudo buscar en todo el historial.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void filtrarYMostrarBusquedaGlobal() {
        if (!("TODAS".equals(modoActual) && mesSeleccionado == null)) {
            // A Firestore answer that arrives after the user opened a month or switched to HOY
            // must not overwrite that list. The cache is still filled by the caller and reused
            // next time.
            return; // el usuario ya cambió de vista/modo mientras se leía Firestore
        }

        String textoNormalizado = BusquedaTexto.normalizar(inputBuscarLibroDiario.getText().toString());
        if (textoNormalizado.isEmpty()) {
            // If the text was cleared while the history was loading, this goes back to the folder
            // view instead of showing everything.
            mostrarVistaCarpetas(); // borró el texto antes de que llegara Firestore
            return;
        }

        List<Transaccion> fuente = cacheBusquedaGlobalHistorial;
        if (soloEnProceso) {
            fuente = filtrarEnProceso(fuente);
        }
        if (!filtroEstadoActual.isEmpty()) {
            List<Transaccion> filtradaPorEstado = new ArrayList<>();
            for (Transaccion t : fuente) {
                if (filtroEstadoActual.equals(t.getEstado())) {
                    filtradaPorEstado.add(t);
                }
            }
            fuente = filtradaPorEstado;
        }

        List<Transaccion> resultado = new ArrayList<>();
        for (Transaccion t : fuente) {
            String cliente = BusquedaTexto.normalizar(t.getNombreCliente());
            String ot = BusquedaTexto.normalizar(t.getNumeroOt());
            if (cliente.contains(textoNormalizado) || ot.contains(textoNormalizado)) {
                resultado.add(t);
            }
        }

        // Replaces the "searching" text, which would otherwise stay when nothing matches.
        textoVacioLibro.setText("Ninguna orden del historial coincide con la búsqueda.");
        mostrarTransacciones(resultado);
    }

    // Muestra la lista normal de órdenes (modo HOY, o un mes específico dentro de "Todas").
    private void mostrarVistaLista() {
        scrollPastillaAnios.setVisibility(View.GONE);
        btnVolverCarpetasLibroDiario.setVisibility(View.GONE);
        tarjetaResumenAnio.setVisibility(View.GONE);
        recyclerCarpetasMeses.setVisibility(View.GONE);
        filaFiltroEstadoLibroDiario.setVisibility(View.VISIBLE);
    }

    // Muestra la vista de carpetas (año + lista de meses) cuando estamos en "Todas" sin mes seleccionado.
    private void mostrarVistaCarpetas() {
        // This removes the month or day listener and sets it to null, so that list stops consuming
        // reads while folders are shown.
        if (listenerActivo != null) {
            listenerActivo.remove();
            listenerActivo = null;
        }

        textoVacioLibro.setVisibility(View.GONE);
        recyclerTransacciones.setVisibility(View.GONE);
        scrollPastillaAnios.setVisibility(View.VISIBLE);
        btnVolverCarpetasLibroDiario.setVisibility(View.VISIBLE);
        tarjetaResumenAnio.setVisibility(View.VISIBLE);
        recyclerCarpetasMeses.setVisibility(View.VISIBLE);
        filaFiltroEstadoLibroDiario.setVisibility(View.GONE);

        etiquetaTotalLibroDiario.setText("TOTAL ACUMULADO");
        // While folders are shown, the top card is reset to zero. The year's totals are shown in
        // tarjetaResumenAnio.
        txtTotalGeneral.setText("L. 0.00");
        txtOrdenesTotalesLibroDiario.setText("0");
        txtOrdenesEnProcesoLibroDiario.setText("0");

        // The year range is requested only once per activity instance. Later visits reuse the
        // years and the selected year.
        if (aniosDisponiblesCarpetas == null) {
            transaccionRepo.obtenerPrimerAnioConDatos(new TransaccionRepository.AnioCallback() {
                @Override
                public void onExito(int primerAnio) {
                    int anioActual = Calendar.getInstance().get(Calendar.YEAR);
                    List<Integer> anios = new ArrayList<>();
                    // Years go from newest to oldest. If primerAnio is after the current year, the
                    // list is empty and no pills are drawn, but the current year is still selected
                    // and loaded.
                    for (int a = anioActual; a >= primerAnio; a--) {
                        anios.add(a);
                    }
                    aniosDisponiblesCarpetas = anios;
                    anioSeleccionadoCarpetas = anioActual;
                    renderizarPastillaAnios();
                    cargarCarpetasDeAnio(anioSeleccionadoCarpetas);
                }

                @Override
                public void onError(Exception e) {
                    Toast.makeText(LibroDiarioActivity.this, "No se pudo cargar el historial por año/mes.", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            renderizarPastillaAnios();
            cargarCarpetasDeAnio(anioSeleccionadoCarpetas);
        }
    }

    private void renderizarPastillaAnios() {
        contenedorPastillaAnios.removeAllViews();
        if (aniosDisponiblesCarpetas == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int anio : aniosDisponiblesCarpetas) {
            Button pastilla = (Button) inflater.inflate(R.layout.item_pastilla_anio, contenedorPastillaAnios, false);
            pastilla.setText(String.valueOf(anio));

            boolean seleccionada = anioSeleccionadoCarpetas != null && anio == anioSeleccionadoCarpetas;
            pastilla.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, seleccionada ? R.color.azul_principal : R.color.gris_borde)));
            pastilla.setTextColor(ContextCompat.getColor(this, seleccionada ? R.color.blanco : R.color.gris_texto));

            // Each pill captures its own year. A click redraws all the pills to move the
            // highlight, then loads that year from the cache or from Firestore.
            pastilla.setOnClickListener(v -> {
                anioSeleccionadoCarpetas = anio;
                renderizarPastillaAnios();
                cargarCarpetasDeAnio(anio);
            });

            contenedorPastillaAnios.addView(pastilla);
        }
    }

    // Carga (o reutiliza de caché) los 12 resúmenes mensuales del año seleccionado y dibuja
    // la lista de carpetas-mes. Los 12 conteos agregados se disparan a la vez en vez de
    // uno por uno.
    private void cargarCarpetasDeAnio(int anio) {
        // A cache hit skips all 12 queries.
        List<TransaccionRepository.ResumenMes> cacheado = cacheCarpetasPorAnio.get(anio);
        if (cacheado != null) {
            renderizarCarpetasDeAnio(cacheado);
            return;
        }

        txtResumenAnioEtiqueta.setText("Cargando " + anio + "...");
        txtResumenAnioDatos.setText("");

        // The list is pre-filled with 12 nulls so each month's callback can write to index mes - 1
        // in whatever order the answers arrive. The list stays January-to-December, and a month
        // whose query failed stays null. nCopies itself is immutable, so it is copied into an
        // ArrayList to allow set().
        final List<TransaccionRepository.ResumenMes> resultados = new ArrayList<>(Collections.nCopies(12, (TransaccionRepository.ResumenMes) null));
        // These are single-element arrays so the anonymous callbacks can change them. Every
        // success and every error decrements the counter, so finalizarCargaAnio runs once, after
        // the twelfth answer. This assumes each query calls back exactly once and that all
        // callbacks run on one thread, because the counter is not synchronized.
        final int[] pendientes = {12};
        final boolean[] huboError = {false};
        // Only the first error's text is kept for the dialog. Later errors only keep huboError
        // set.
        final String[] detalleError = {null};

        for (int m = 1; m <= 12; m++) {
            final int mes = m;
            transaccionRepo.obtenerResumenMesAgregado(anio, mes, new TransaccionRepository.ResumenMesCallback() {
                @Override
                public void onExito(TransaccionRepository.ResumenMes resumen) {
                    resultados.set(mes - 1, resumen);
                    pendientes[0]--;
                    if (pendientes[0] == 0) {
                        finalizarCargaAnio(anio, resultados, huboError[0], detalleError[0]);
                    }
                }

                @Override
                public void onError(Exception e) {
                    huboError[0] = true;
                    if (detalleError[0] == null) {
                        String detalle = e.toString();
                        if (e.getCause() != null) {
                            detalle += " | causa: " + e.getCause();
                        }
                        detalleError[0] = detalle;
                    }
                    pendientes[0]--;
                    if (pendientes[0] == 0) {
                        finalizarCargaAnio(anio, resultados, huboError[0], detalleError[0]);
                    }
                }
            });
        }
    }

    private void finalizarCargaAnio(int anio, List<TransaccionRepository.ResumenMes> resultados, boolean huboError, String detalleError) {
        if (huboError) {
            // The dialog only reports the failure. The months that did load are still cached and
            // drawn below.
            String detalle = (detalleError == null || detalleError.isEmpty()) ? "(sin detalle adicional del sistema)" : detalleError;
            new AlertDialog.Builder(this)
                    .setTitle("No se pudo cargar el historial")
                    .setMessage("Ocurrió un error al consultar algún mes del historial.\n\nDetalle técnico:\n" + detalle)
                    .setPositiveButton("Entendido", null)
                    .show();
        }

        List<TransaccionRepository.ResumenMes> conVentas = new ArrayList<>();
        for (TransaccionRepository.ResumenMes r : resultados) {
            // Null slots (failed months) and months with zero orders are both dropped, so neither
            // becomes a folder.
            if (r != null && r.ordenes > 0) {
                conVentas.add(r);
            }
        }
        // If March, July and November had sales, the list goes from [3, 7, 11] to [11, 7, 3].
        Collections.reverse(conVentas); // más reciente primero (el mes 12 llegó al final de la lista original)

        // The result is cached even when some month failed. Coming back to this year reuses it
        // without querying again, for as long as this activity instance lives.
        cacheCarpetasPorAnio.put(anio, conVentas);

        // Si el usuario ya se movió a otro año mientras esto cargaba, no pisar esa vista.
        if (anioSeleccionadoCarpetas != null && anioSeleccionadoCarpetas == anio) {
            renderizarCarpetasDeAnio(conVentas);
        }
    }

    private void renderizarCarpetasDeAnio(List<TransaccionRepository.ResumenMes> carpetas) {
        if (carpetaMesAdapter == null) {
            // The current-month key is calculated only when the adapter is first created. Later
            // updates keep that same key.
            java.util.Calendar ahora = java.util.Calendar.getInstance();
            String claveMesActual = String.format(Locale.US, "%04d-%02d",
                    ahora.get(java.util.Calendar.YEAR),
                    ahora.get(java.util.Calendar.MONTH) + 1);
            carpetaMesAdapter = new CarpetaMesAdapter(carpetas, claveMesActual, this::onCarpetaMesClick);
            recyclerCarpetasMeses.setLayoutManager(new LinearLayoutManager(this));
            recyclerCarpetasMeses.setAdapter(carpetaMesAdapter);
        } else {
            carpetaMesAdapter.actualizarLista(carpetas);
        }

        actualizarResumenAnio(carpetas);
    }

    private void actualizarResumenAnio(List<TransaccionRepository.ResumenMes> carpetas) {
        long totalOrdenes = 0;
        double totalVentas = 0;
        for (TransaccionRepository.ResumenMes r : carpetas) {
            totalOrdenes += r.ordenes;
            totalVentas += r.total;
        }

        if (carpetas.isEmpty()) {
            txtResumenAnioEtiqueta.setText("Sin ventas registradas este año.");
            txtResumenAnioDatos.setText("");
        } else {
            txtResumenAnioEtiqueta.setText(totalOrdenes + " órdenes en el año");
            txtResumenAnioDatos.setText(FormatoMonto.lempiras(totalVentas));
        }
    }

    private void onCarpetaMesClick(TransaccionRepository.ResumenMes carpeta) {
        mesSeleccionado = carpeta.mes;
        mostrarVistaLista();
        activarListenerSegunModo();
    }

    private String nombreLegibleDelMes(String claveMes) {
        String[] partes = claveMes.split("-");
        int anio = Integer.parseInt(partes[0]);
        int mesNumero = Integer.parseInt(partes[1]);
        // The month must be between 01 and 12, or the index goes out of range. "YYYY-07" becomes
        // "Julio de YYYY".
        return NOMBRES_MESES[mesNumero - 1] + " de " + anio;
    }

    private void mostrarTransacciones(List<Transaccion> transacciones) {
        adapter.actualizarLista(transacciones);

        double total = 0;
        int enProceso = 0;
        for (Transaccion t : transacciones) {
            // The totals and counters are taken from the already filtered list, so they always
            // match what the list shows.
            total += t.getTotalLempiras();
            if (!Estado.esFinal(t.getEstado())) {
                enProceso++;
            }
        }

        String etiquetaTotal;
        if ("TODAS".equals(modoActual)) {
            // A null month in TODAS mode only reaches here from the global search, so the label
            // says search results.
            etiquetaTotal = mesSeleccionado != null ? "TOTAL DEL MES" : "RESULTADOS DE LA BÚSQUEDA";
        } else {
            etiquetaTotal = "TOTAL DE HOY";
        }

        etiquetaTotalLibroDiario.setText(etiquetaTotal);
        txtTotalGeneral.setText(FormatoMonto.lempiras(total));
        txtOrdenesTotalesLibroDiario.setText(String.valueOf(transacciones.size()));
        txtOrdenesEnProcesoLibroDiario.setText(String.valueOf(enProceso));

        if (transacciones.isEmpty()) {
            textoVacioLibro.setVisibility(View.VISIBLE);
            recyclerTransacciones.setVisibility(View.GONE);
        } else {
            textoVacioLibro.setVisibility(View.GONE);
            recyclerTransacciones.setVisibility(View.VISIBLE);
        }
    }
}
