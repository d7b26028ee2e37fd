package com.zalnevik.app.firebase;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.zalnevik.app.model.Insumo;
import com.zalnevik.app.model.MovimientoInsumo;
import com.zalnevik.app.util.FechaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acceso a Firestore para el módulo de insumos:
 *
 * • {@code insumos}            — catálogo de materiales (jabón, suavitzante, etc.)
 * • {@code movimientosInsumo}  — registro de entradas, salidas y ajustes por insumo.
 *
 */
public class InsumoRepository {

    // ── Constantes de tipo ────────────────────────────────────────────────
    public static final String TIPO_ENTRADA = "ENTRADA";
    /**
     * Adjustments are stored with this tipo, and their sign comes from esIngreso, not from the
     * tipo.
     */
    public static final String TIPO_AJUSTE  = "AJUSTE";

    // Formas de pago de una compra de insumos
    public static final String PAGO_CAJA    = "caja";
    public static final String PAGO_BANCO   = "banco";
    public static final String PAGO_NINGUNO = "ninguno";

    /**
     * Used only to open write batches. Collection paths always go through EmpresaActual.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    // ── Callbacks ─────────────────────────────────────────────────────────

    public interface InsumoListCallback {
        void onCambio(List<Insumo> insumos);
        void onError(Exception e);
    }

    public interface MovimientoListCallback {
        void onCambio(List<MovimientoInsumo> movimientos);
        void onError(Exception e);
    }

    public interface OperacionCallback {
        void onExito();
        void onError(Exception e);
    }

    // ── Catálogo ──────────────────────────────────────────────────────────

    /** Stream en tiempo real de todo el catálogo (activos e inactivos). */
    public ListenerRegistration escucharCatalogo(InsumoListCallback callback) {
        return EmpresaActual.coleccionEmpresa("insumos")
                .addSnapshotListener((snap, e) -> {
                    if (e != null) { callback.onError(e); return; }
                    callback.onCambio(convertirListaInsumos(snap));
                });
    }

    // ── Movimientos ───────────────────────────────────────────────────────

    /**
     * Stream en tiempo real de todos los movimientos de insumo, ordenados
     * cronológicamente (más reciente primero).
     */
    public ListenerRegistration escucharMovimientos(MovimientoListCallback callback) {
        return EmpresaActual.coleccionEmpresa("movimientosInsumo")
                .orderBy("timestampCreacion", Query.Direction.DESCENDING)
                .addSnapshotListener((snap, e) -> {
                    if (e != null) { callback.onError(e); return; }
                    callback.onCambio(convertirListaMovimientos(snap));
                });
    }

    // ── Stock ─────────────────────────────────────────────────────────────

    /**
     * Calcula el stock actual de un insumo a partir de su stockInicial y la
     * lista completa de movimientos ya cargada en memoria.
     *
     * Regla: stockActual = stockInicial + Σ(ingresos) − Σ(egresos)
     *
     * @param insumoId    ID del insumo.
     * @param stockInicial Valor inicial guardado en el documento del insumo.
     * @param todosMovimientos Lista completa de movimientos (sin filtrar por insumo).
     * @return Cantidad de stock actualmente disponible.
     */
    public double calcularStock(String insumoId, double stockInicial,
                                List<MovimientoInsumo> todosMovimientos) {
        // Stock is never stored. It is rebuilt on each call from stockInicial plus every movement
        // of this insumo. Example: initial 10, purchase 5, adjustment egreso 3 gives 12.
        double stock = stockInicial;
        // A null list means no movements, so the initial stock is returned unchanged.
        if (todosMovimientos == null) return stock;
        for (MovimientoInsumo m : todosMovimientos) {
            // Movements of other insumos are skipped. A movement with a null insumoId never
            // matches.
            if (!insumoId.equals(m.getInsumoId())) continue;
            if (m.isEsIngreso()) {
                stock += m.getCantidad();
            } else {
                stock -= m.getCantidad();
            }
        }
        return stock;
    }

    // ── Crear insumo ──────────────────────────────────────────────────────

    /**
     * Crea un nuevo insumo en el catálogo.
     *
     * @param nombre        Nombre descriptivo del insumo.
     * @param unidadMedida  Unidad de medida (ej. "Litros", "Kilos").
     * @param stockInicial  Existencia anterior al inicio de la app (0 si no se conoce).
     * @param stockMinimo   Umbral para generar alertas de reabastecimiento.
     * @param cb callback de resultado
     */
    public void crearInsumo(String nombre, String unidadMedida,
                            double stockInicial, double stockMinimo,
                            OperacionCallback cb) {
        // The stock level itself is not kept here. calcularStock derives it from stockInicial and
        // the movements, so changing stockInicial later shifts every computed stock.
        Map<String, Object> datos = new HashMap<>();
        datos.put("nombre",        nombre);
        datos.put("unidadMedida",  unidadMedida);
        datos.put("stockInicial",  stockInicial);
        datos.put("stockMinimo",   stockMinimo);
        datos.put("activo",        true);
        datos.put("fechaCreacion", Timestamp.now());

        EmpresaActual.coleccionEmpresa("insumos").add(datos)
                .addOnSuccessListener(ref -> cb.onExito())
                .addOnFailureListener(cb::onError);
    }

    // ── Registrar compra ──────────────────────────────────────────────────

    /**
     * Registra una compra de insumos (entrada al inventario).
     * Opcionalmente crea el egreso correspondiente en caja o banco.
     *
     * <p>Si {@code tipoPago} es {@link #PAGO_CAJA} se crea un GASTO
     * en {@code movimientosCaja}. Si es {@link #PAGO_BANCO} se crea un GASTO
     * en {@code movimientosBanco}. En cualquier otro caso
     * no se crea ningún egreso.</p>
     *
     * @param insumo         Insumo al que se le suma existencia.
     * @param cantidad       Cantidad ingresada al inventario.
     * @param costoTotal     Monto pagado (null si no se conoce).
     * @param proveedor      Nombre del proveedor (puede ser null).
     * @param numeroFactura  Número de factura o referencia (puede ser null).
     * @param tipoPago       {@link #PAGO_CAJA}, {@link #PAGO_BANCO} o {@link #PAGO_NINGUNO}.
     * @param registradoPor  Usuario que registra.
     * @param cb             callback de resultado
     */
    public void registrarCompra(Insumo insumo, double cantidad, Double costoTotal,
                                String proveedor, String numeroFactura,
                                String tipoPago, String registradoPor,
                                OperacionCallback cb) {
        // Computed once, so every document in the batch shares the same fecha and
        // timestampCreacion. Timestamp.now() is the device clock, not server time.
        String hoy = FechaUtils.fechaHoy();
        Timestamp ahora = Timestamp.now();
        String detalle = "Compra de " + insumo.getNombre()
                + (proveedor != null && !proveedor.isEmpty() ? " — " + proveedor : "");

        // Referencia al movimientoInsumo para enlazarlo con los egresos creados.
        DocumentReference refMov = EmpresaActual.coleccionEmpresa("movimientosInsumo").document();

        WriteBatch batch = db.batch();

        // equals on the constant makes a null or unknown tipoPago, as well as PAGO_NINGUNO, skip
        // both branches. Only the stock entry is written then.
        boolean pagarEnCaja  = PAGO_CAJA.equals(tipoPago);
        boolean pagarEnBanco = PAGO_BANCO.equals(tipoPago);

        // Both stay null unless their branch runs. The entry then stores null in movimientoCajaId
        // and movimientoBancoId.
        String movCajaId  = null;
        String movBancoId = null;

        // 1. Egreso opcional en caja
        if (pagarEnCaja) {
            DocumentReference refCaja = EmpresaActual.coleccionEmpresa("movimientosCaja").document();
            movCajaId = refCaja.getId();
            Map<String, Object> egreso = new HashMap<>();
            egreso.put("tipo",               "GASTO");
            egreso.put("esIngreso",          false);
            // A null costoTotal becomes 0.0 in the money movement. The stock entry keeps
            // costoTotal as null (see "costoTotal" below).
            egreso.put("monto",              costoTotal != null ? costoTotal : 0.0);
            egreso.put("categoria",          "Insumos de Lavandería");
            // For cash, the invoice number is appended to the description text. For bank, it goes
            // into its own numeroReferencia field.
            egreso.put("descripcion",        detalle
                    + (numeroFactura != null && !numeroFactura.isEmpty()
                    ? " (Factura " + numeroFactura + ")" : ""));
            egreso.put("fecha",              hoy);
            egreso.put("timestampCreacion",  ahora);
            egreso.put("registradoPor",      registradoPor);
            egreso.put("movimientoInsumoId", refMov.getId());
            batch.set(refCaja, egreso);

        } else if (pagarEnBanco) {
            DocumentReference refBanco = EmpresaActual.coleccionEmpresa("movimientosBanco").document();
            movBancoId = refBanco.getId();
            Map<String, Object> egreso = new HashMap<>();
            egreso.put("tipo",               "GASTO");
            egreso.put("esIngreso",          false);
            egreso.put("monto",              costoTotal != null ? costoTotal : 0.0);
            egreso.put("categoria",          "Insumos de Lavandería");
            egreso.put("numeroReferencia",   numeroFactura);
            egreso.put("descripcion",        detalle);
            egreso.put("fecha",              hoy);
            egreso.put("timestampCreacion",  ahora);
            egreso.put("registradoPor",      registradoPor);
            egreso.put("movimientoInsumoId", refMov.getId());
            batch.set(refBanco, egreso);
        }

        // 2. MovimientoInsumo de entrada
        Map<String, Object> entrada = new HashMap<>();
        entrada.put("insumoId",       insumo.getId());
        entrada.put("insumoNombre",   insumo.getNombre());
        entrada.put("tipo",           TIPO_ENTRADA);
        entrada.put("esIngreso",      true);
        entrada.put("cantidad",       cantidad);
        entrada.put("unidadMedida",   insumo.getUnidadMedida());
        entrada.put("costoTotal",     costoTotal);
        entrada.put("proveedor",      proveedor);
        entrada.put("numeroFactura",  numeroFactura);
        entrada.put("descripcion",    null);
        entrada.put("fecha",              hoy);
        entrada.put("timestampCreacion",  ahora);
        entrada.put("registradoPor",      registradoPor);
        entrada.put("movimientoCajaId",   movCajaId);
        entrada.put("movimientoBancoId",  movBancoId);
        batch.set(refMov, entrada);

        // The batch is atomic: the expense and the stock entry are either both written or neither
        // is. cb then fires exactly once.
        batch.commit()
                .addOnSuccessListener(v -> cb.onExito())
                .addOnFailureListener(cb::onError);
    }

    // ── Registrar ajuste de inventario ────────────────────────────────────

    /**
     * Registra un ajuste de inventario por conteo físico.
     * NO genera movimientos de caja ni banco.
     *
     * @param insumo          Insumo que se inventaría.
     * @param stockContado    Cantidad real encontrada al momento del conteo.
     * @param stockCalculado  Cantidad que la app esperaba según sus registros.
     * @param razon           Explicación de la diferencia (opcional).
     * @param registradoPor   Usuario que registra.
     * @param cb              callback de resultado
     */
    public void registrarAjuste(Insumo insumo,
                                double stockContado,
                                double stockCalculado,
                                String razon,
                                String registradoPor,
                                OperacionCallback cb) {
        // The adjustment records only the gap between count and expectation, not the counted
        // total. stockCalculado must therefore come from the same movements calcularStock will
        // later sum.
        double diferencia = stockContado - stockCalculado;
        String detalle = (diferencia == 0
                ? "Ajuste: cuadra perfecto (" + formatearCantidad(stockContado)
                + " " + insumo.getUnidadMedida() + ")"
                : "Ajuste: contado " + formatearCantidad(stockContado)
                + " vs esperado " + formatearCantidad(stockCalculado)
                + " " + insumo.getUnidadMedida())
                + (razon != null && !razon.isEmpty() ? " — " + razon : "");

        Map<String, Object> ajuste = new HashMap<>();
        ajuste.put("insumoId",       insumo.getId());
        ajuste.put("insumoNombre",   insumo.getNombre());
        ajuste.put("tipo",           TIPO_AJUSTE);
        // A zero difference is stored as an ingreso of quantity 0, which leaves calcularStock
        // unchanged. Example: counted 8, expected 10 gives diferencia -2, stored as an egreso of
        // 2, so the recalculated stock drops to 8.
        ajuste.put("esIngreso",      diferencia >= 0);
        ajuste.put("cantidad",       Math.abs(diferencia));
        ajuste.put("unidadMedida",   insumo.getUnidadMedida());
        ajuste.put("costoTotal",     null);
        ajuste.put("proveedor",      null);
        ajuste.put("numeroFactura",  null);
        ajuste.put("descripcion",       detalle);
        ajuste.put("fecha",              FechaUtils.fechaHoy());
        ajuste.put("timestampCreacion",  Timestamp.now());
        ajuste.put("registradoPor",      registradoPor);
        ajuste.put("movimientoCajaId",   null);
        ajuste.put("movimientoBancoId",  null);
        EmpresaActual.coleccionEmpresa("movimientosInsumo").add(ajuste)
                .addOnSuccessListener(ref -> cb.onExito())
                .addOnFailureListener(cb::onError);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /**
     * Devuelve la cantidad sin decimales innecesarios.
     * Ej: 5.0 → "5", 2.5 → "2.5".
     */
    private String formatearCantidad(double cantidad) {
        // Whole values lose the ".0". Example: 5.0 becomes "5", while 2.5 is printed by
        // String.valueOf as "2.5".
        return cantidad == Math.floor(cantidad)
                ? String.valueOf((long) cantidad)
                : String.valueOf(cantidad);
    }

    // ── Conversión ────────────────────────────────────────────────────────

    private List<Insumo> convertirListaInsumos(QuerySnapshot snap) {
        List<Insumo> lista = new ArrayList<>();
        if (snap == null) return lista;
        // Documents that fail to map are dropped. The Firestore id is copied into the model,
        // because toObject does not fill it.
        for (DocumentSnapshot doc : snap) {
            Insumo i = doc.toObject(Insumo.class);
            if (i != null) { i.setId(doc.getId()); lista.add(i); }
        }
        return lista;
    }

    private List<MovimientoInsumo> convertirListaMovimientos(QuerySnapshot snap) {
        List<MovimientoInsumo> lista = new ArrayList<>();
        if (snap == null) return lista;
        for (DocumentSnapshot doc : snap) {
            MovimientoInsumo m = doc.toObject(MovimientoInsumo.class);
            if (m != null) { m.setId(doc.getId()); lista.add(m); }
        }
        return lista;
    }
}
