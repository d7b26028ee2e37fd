/*
 * Adapter that lists laundry work orders (OT) in a RecyclerView for the business side. Each row
 * shows the order number, client, weight and amount, both dates, a five-step progress stepper and
 * action buttons. The buttons open dialogs that write through TransaccionRepository: advancing the
 * state (asking for the payment on the way to LISTO and closing the order at ENTREGADO), issuing
 * an invoice, annulling it with a credit note, and deleting the order. The list and the admin flag
 * are the only shared state, and each is replaced by a setter that rebinds every row. Write
 * results surface only as toasts; a row's content changes only when it is rebound.
 */
package com.zalnevik.app.libro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnevik.app.R;
import com.zalnevik.app.chat.ChatActivity;
import com.zalnevik.app.firebase.MensajeChatRepository;
import com.zalnevik.app.firebase.TransaccionRepository;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.reportes.NotaCreditoPdfGenerator;
import com.zalnevik.app.reportes.TiqueFacturaPdfGenerator;
import com.zalnevik.app.sesion.SesionManager;
import com.zalnevik.app.util.Estado;
import com.zalnevik.app.util.FormatoMonto;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Rows are bound from whatever list reference was last handed in. Every bind resets each button's
 * text, visibility and listener, because holders are reused across orders.
 */
public class TransaccionAdapter extends RecyclerView.Adapter<TransaccionAdapter.TransaccionViewHolder> {

    // Etiquetas cortas de los pasos del stepper.
    private static final String[] ETIQUETAS_ESTADOS = {"Recibido", "Lavando", "Secando", "Ropa Lista", "Entregado"};

    /**
     * Looks up every child view once, when the row is inflated, so binding does no view searches.
     */
    static class TransaccionViewHolder extends RecyclerView.ViewHolder {
        TextView txtNumeroOt, txtCliente, txtDetalle, txtFechas;
        Button btnActualizarEstado, btnAbrirChat, btnEliminarOt, btnImprimirFactura, btnAnularFactura;

        // Vistas del stepper: círculo, línea izquierda, línea derecha y etiqueta, por cada paso.
        TextView[] circulosTracker = new TextView[5];
        View[] lineasTrackerIzq = new View[5];
        View[] lineasTrackerDer = new View[5];
        TextView[] etiquetasTracker = new TextView[5];

        /**
         * These ID arrays must stay in step order and hold five entries each, because the
         * constructor loop reads indices 0 to 4 from all of them.
         */
        private static final int[] IDS_CIRCULOS = {R.id.circuloTracker1, R.id.circuloTracker2, R.id.circuloTracker3, R.id.circuloTracker4, R.id.circuloTracker5};
        private static final int[] IDS_LINEAS_IZQ = {R.id.lineaTracker1Izq, R.id.lineaTracker2Izq, R.id.lineaTracker3Izq, R.id.lineaTracker4Izq, R.id.lineaTracker5Izq};
        private static final int[] IDS_LINEAS_DER = {R.id.lineaTracker1Der, R.id.lineaTracker2Der, R.id.lineaTracker3Der, R.id.lineaTracker4Der, R.id.lineaTracker5Der};
        private static final int[] IDS_ETIQUETAS = {R.id.etiquetaTracker1, R.id.etiquetaTracker2, R.id.etiquetaTracker3, R.id.etiquetaTracker4, R.id.etiquetaTracker5};

        TransaccionViewHolder(@NonNull View itemView) {
            super(itemView);
            txtNumeroOt = itemView.findViewById(R.id.txtNumeroOtTransaccion);
            txtCliente = itemView.findViewById(R.id.txtClienteTransaccion);
            txtDetalle = itemView.findViewById(R.id.txtDetalleTransaccion);
            txtFechas = itemView.findViewById(R.id.txtFechasTransaccion);
            btnActualizarEstado = itemView.findViewById(R.id.btnActualizarEstado);
            btnAbrirChat = itemView.findViewById(R.id.btnAbrirChatNegocio);
            btnEliminarOt = itemView.findViewById(R.id.btnEliminarOt);
            btnImprimirFactura = itemView.findViewById(R.id.btnImprimirFactura);
            btnAnularFactura = itemView.findViewById(R.id.btnAnularFactura);

            // The bound of 5 matches the size of the view arrays and of the ID arrays above.
            for (int i = 0; i < 5; i++) {
                circulosTracker[i] = itemView.findViewById(IDS_CIRCULOS[i]);
                lineasTrackerIzq[i] = itemView.findViewById(IDS_LINEAS_IZQ[i]);
                lineasTrackerDer[i] = itemView.findViewById(IDS_LINEAS_DER[i]);
                etiquetasTracker[i] = itemView.findViewById(IDS_ETIQUETAS[i]);
            }
        }
    }
    
    /**
     * Stored as given, not copied. It must not be null, because getItemCount and onBindViewHolder
     * read it directly.
     */
    private List<Transaccion> listaTransacciones;
    /**
     * Starts false, so the annul-invoice button stays hidden until
     * actualizarVisitanteEsAdmin(true) is called.
     */
    private boolean visitanteEsAdmin = false;
    private final TransaccionRepository transaccionRepo;
    private final MensajeChatRepository mensajeChatRepo;

    /**
     * Both repositories are shared by every row and every dialog this adapter opens. The list goes
     * through the same rule as actualizarLista.
     */
    public TransaccionAdapter(List<Transaccion> lista, TransaccionRepository transaccionRepo, MensajeChatRepository mensajeChatRepo) {
        this.listaTransacciones = lista;
        this.transaccionRepo = transaccionRepo;
        this.mensajeChatRepo = mensajeChatRepo;
    }

    /** Indica si el usuario de la sesión es el Administrador y fuerza un redibujado completo. */
    public void actualizarVisitanteEsAdmin(boolean adminLogueado) {
        this.visitanteEsAdmin = adminLogueado;
        // A full refresh is needed because the admin flag decides the annul button's visibility in
        // every row, not just in one.
        notifyDataSetChanged();
    }

    /**
     * Swaps the whole list with no diffing, so every visible row rebinds and asks
     * MensajeChatRepository for its message count again.
     */
    public void actualizarLista(List<Transaccion> nuevaLista) {
        this.listaTransacciones = nuevaLista;
        notifyDataSetChanged(); // Actualiza la vista automáticamente
    }

    @NonNull
    @Override
    public TransaccionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaccion, parent, false);
        return new TransaccionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransaccionViewHolder holder, int position) {
        Transaccion t = listaTransacciones.get(position);
        
        // Atamos los textos y montos
        holder.txtNumeroOt.setText(t.getNumeroOt() != null ? t.getNumeroOt() : "OT-?");
        // The detail line formats the weight with the device locale. For example, 12.5 lb gives
        // "12.50 lb  →  L. " followed by FormatoMonto's rendering of the total, and a
        // comma-decimal locale gives "12,50".
        holder.txtCliente.setText(t.getNombreCliente());
        String detalle = String.format(Locale.getDefault(), "%.2f lb  →  L. ", t.getPesoLibras()) + FormatoMonto.monto(t.getTotalLempiras());
        holder.txtDetalle.setText(detalle);

        // Ambas fechas en una sola línea: fecha de recibo y fecha de entrega.
        String fechaEntregaTxt = (t.getFechaEntrega() != null && !t.getFechaEntrega().isEmpty())
                ? t.getFechaEntrega() : "pendiente";
        holder.txtFechas.setText("Recibida: " + t.getFechaRecibida() + "   |   Entrega: " + fechaEntregaTxt);

        // Stepper visual de progreso — no es interactivo, solo muestra en qué paso va la OT.
        bindTracker(holder, t.getEstado());

        // Resets the label before the asynchronous count arrives, so a reused holder never keeps
        // the previous order's number.
        holder.btnAbrirChat.setText("💬 Chat con el cliente");
        // The count arrives through a callback, so the label can change after binding has
        // finished. A count of zero leaves the label without a number, and a count that arrives
        // after the row was rebound to another order is dropped.
        holder.btnAbrirChat.setTag(t.getId());
        // The "NEGOCIO" role used for the count is the same value sent below as the remitente
        // extra when the chat opens.
        mensajeChatRepo.contarMensajes(t.getId(), "NEGOCIO", cantidad -> {
            if (!Objects.equals(t.getId(), holder.btnAbrirChat.getTag())) return;
            holder.btnAbrirChat.setText(cantidad > 0 ? "💬 Chat con el cliente (" + cantidad + ")" : "💬 Chat con el cliente");
        });

        // ChatActivity gets the order id, OT number, client name and the "NEGOCIO" sender role as
        // intent extras. The listener captures this bind's order, so each rebind replaces it.
        holder.btnAbrirChat.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), ChatActivity.class);
            intent.putExtra("transaccion_id", t.getId());
            intent.putExtra("numero_ot", t.getNumeroOt());
            intent.putExtra("nombre_cliente", t.getNombreCliente());
            intent.putExtra("remitente", "NEGOCIO");
            v.getContext().startActivity(intent);
        });

        // Sets the advance button's text, colour, enabled state and listener from the order's
        // current state.
        configurarBotonAvanzar(holder, t);

        // Eliminar OT (con su chat) en cualquier estado, pero solo si todavía no tiene factura
        // emitida; una orden facturada se anula con Nota de Crédito.
        holder.btnEliminarOt.setOnClickListener(v -> confirmarEliminarOt(v.getContext(), t));

        // "Imprimir factura" — visible para cualquier empleado cuando ya está lista para
        // cobrar/entregada
        boolean mostrarImprimir = "LISTO".equals(t.getEstado()) || "ENTREGADO".equals(t.getEstado());
        // The listener is attached only when the button is shown. A hidden button keeps whatever
        // listener it had, but it cannot be tapped.
        holder.btnImprimirFactura.setVisibility(mostrarImprimir ? View.VISIBLE : View.GONE);
        if (mostrarImprimir) {
            holder.btnImprimirFactura.setOnClickListener(v -> iniciarEmisionFactura(v.getContext(), t));
        }

        // "Anular factura" -- solo aparece si hay factura emitida y no está ya anulada, y solo
        // para el Administrador. Genera una Nota de Crédito.
        boolean hayFacturaEmitida = t.getNumeroFactura() != null && !t.getNumeroFactura().isEmpty()
                && !t.isFacturaAnulada();
        // Both conditions must hold. If the order has a number and is not annulled but the viewer
        // is not the admin, the button stays gone. Once isFacturaAnulada is true, it is gone for
        // everyone.
        boolean puedeAnular = visitanteEsAdmin && hayFacturaEmitida;
        holder.btnAnularFactura.setVisibility(puedeAnular ? View.VISIBLE : View.GONE);
        if (puedeAnular) {
            holder.btnAnularFactura.setOnClickListener(v -> iniciarAnulacionFactura(v.getContext(), t));
        }
    }

    /**
     * Pinta el stepper de progreso de la orden según su estado actual.
     *
     * Para cada paso: hecho (✓), actual (su número, resaltado) o pendiente (su número, gris).
     * En el estado final, el paso actual también se marca como hecho.
     */
    private void bindTracker(@NonNull TransaccionViewHolder holder, String estadoActual) {
        // A null state is treated as "RECIBIDO". Any state not found in Estado.ORDEN leaves the
        // index at 0, so only the first step is shown as current.
        Context ctx = holder.itemView.getContext();
        String estado = estadoActual != null ? estadoActual : "RECIBIDO";

        // Cada paso del tracker es un estado de Estado.ORDEN; si no se encuentra, se usa el primero.
        int indiceActual = 0;
        for (int i = 0; i < Estado.ORDEN.length; i++) {
            if (Estado.ORDEN[i].equals(estado)) { indiceActual = i; break; }
        }
        boolean esFinal = Estado.esFinal(estado);

        // Colours are resolved from resources on every bind, from the row's own context.
        int colorAcento = ContextCompat.getColor(ctx, R.color.teal_accent);
        int colorBorde = ContextCompat.getColor(ctx, R.color.gris_borde);
        int colorGrisTexto = ContextCompat.getColor(ctx, R.color.gris_texto);
        int colorTextoOscuro = ContextCompat.getColor(ctx, R.color.texto_oscuro);
        int colorBlanco = ContextCompat.getColor(ctx, R.color.blanco);

        // Worked case: with indiceActual 2 and a non-final state, steps 1 and 2 get ✓, step 3
        // shows "3" in the accent colour, and steps 4 and 5 show gray numbers. With a final state
        // at index 4, all five steps get ✓.
        for (int i = 0; i < holder.circulosTracker.length; i++) {
            boolean hecho = i < indiceActual
                    || (i == indiceActual && esFinal);
            boolean actual = i == indiceActual && !esFinal;

            TextView circulo = holder.circulosTracker[i];
            View lineaIzq = holder.lineasTrackerIzq[i];
            View lineaDer = holder.lineasTrackerDer[i];
            TextView etiqueta = holder.etiquetasTracker[i];

            // A finished step turns both of its connector lines to the accent colour. Current and
            // pending steps keep them at the border colour, so the accent line stops at the last
            // finished step.
            if (hecho) {
                circulo.setBackgroundResource(R.drawable.bg_tracker_circulo_hecho);
                circulo.setText("✓");
                circulo.setTextColor(colorBlanco);
                lineaIzq.setBackgroundColor(colorAcento);
                lineaDer.setBackgroundColor(colorAcento);
                etiqueta.setTextColor(colorTextoOscuro);
            } else if (actual) {
                circulo.setBackgroundResource(R.drawable.bg_tracker_circulo_actual);
                circulo.setText(String.valueOf(i + 1));
                circulo.setTextColor(colorAcento);
                lineaIzq.setBackgroundColor(colorBorde);
                lineaDer.setBackgroundColor(colorBorde);
                etiqueta.setTextColor(colorTextoOscuro);
            } else {
                circulo.setBackgroundResource(R.drawable.bg_tracker_circulo_pendiente);
                circulo.setText(String.valueOf(i + 1));
                circulo.setTextColor(colorGrisTexto);
                lineaIzq.setBackgroundColor(colorBorde);
                lineaDer.setBackgroundColor(colorBorde);
                etiqueta.setTextColor(colorGrisTexto);
            }
        }
    }

    /**
     * Pregunta al negocio si incluir RTN en la factura. Si sí, abre un formulario donde además
     * puede cambiar el nombre impreso (por ejemplo, el de una empresa en vez del cliente
     * registrado); si no, emite la factura a nombre del cliente.
     */
    private void iniciarEmisionFactura(Context ctx, Transaccion t) {
        // There are three outcomes. "Sí" opens the name/RTN form, "No incluir" issues the invoice
        // right away with the registered name and a null RTN, and "Cancelar" only dismisses.
        new AlertDialog.Builder(ctx)
                .setTitle("Factura de " + t.getNumeroOt())
                .setMessage("¿Incluir RTN en esta factura?\n\n"
                        + "Si quien recoge la ropa es un mensajero o conserje de una empresa, puedes "
                        + "cambiar el nombre para que aparezca el de la empresa en vez del cliente registrado.")
                .setPositiveButton("Sí, incluir RTN", (d, w) -> pedirNombreYRtn(ctx, t))
                .setNegativeButton("No incluir", (d, w) -> emitirYCompartirFactura(ctx, t, t.getNombreCliente(), null))
                .setNeutralButton("Cancelar", null)
                .show();
    }

    /** Pide el nombre a imprimir en la factura (editable, prellenado con el cliente
     *  registrado) y el RTN, en un solo AlertDialog con dos campos. */
    private void pedirNombreYRtn(Context ctx, Transaccion t) {
        // Sizes are given in dp and converted to pixels. At density 2.0, the 20 dp padding becomes
        // 40 px on the sides and 20 px on top.
        float density = ctx.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density);

        android.widget.LinearLayout container = new android.widget.LinearLayout(ctx);
        container.setOrientation(android.widget.LinearLayout.VERTICAL);
        container.setPadding(padding, padding / 2, padding, 0);

        EditText inputNombre = new EditText(ctx);
        inputNombre.setHint("Nombre para la factura");
        // Prefilled with the registered client so that keeping the name needs no typing.
        inputNombre.setText(t.getNombreCliente());

        EditText inputRtn = new EditText(ctx);
        inputRtn.setHint("RTN (14 dígitos)");
        // The input type only brings up a numeric keyboard. This dialog passes on whatever digits
        // are typed, without checking their count.
        inputRtn.setInputType(InputType.TYPE_CLASS_NUMBER);

        android.view.View espacio = new android.view.View(ctx);
        // Spacer of 10 dp between the two fields.
        espacio.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, (int) (10 * density)));

        container.addView(inputNombre);
        container.addView(espacio);
        container.addView(inputRtn);

        new AlertDialog.Builder(ctx)
                .setTitle("Datos para la factura")
                .setView(container)
                .setPositiveButton("Generar factura", (d, w) -> {
                    // A blank name falls back to the registered client. A blank RTN stops with a
                    // toast, and since the dialog button has already dismissed the form, nothing
                    // is sent and the user must start again from the print button.
                    String nombreFinal = inputNombre.getText().toString().trim();
                    String rtnIngresado = inputRtn.getText().toString().trim();
                    if (nombreFinal.isEmpty()) nombreFinal = t.getNombreCliente();
                    if (rtnIngresado.isEmpty()) {
                        android.widget.Toast.makeText(ctx,
                                "Escribe el RTN, o regresa y elige \"No incluir\"",
                                android.widget.Toast.LENGTH_LONG).show();
                        return;
                    }
                    emitirYCompartirFactura(ctx, t, nombreFinal, rtnIngresado);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /** Asigna el número de factura y genera el PDF sobre la OT re-leída después de asignarlo,
     *  no sobre el objeto `t` de la lista, que puede estar desactualizado. */
    private void emitirYCompartirFactura(Context ctx, Transaccion t, String nombreParaImprimir, String rtnIngresado) {
        // Runs in three steps, in order: assign the invoice number (with the printed name and
        // RTN), re-read the order, then build and share the PDF from the re-read copy. A failure
        // at the first or second step ends in a different toast, and no PDF is made.
        transaccionRepo.asignarNumeroFactura(t.getId(), nombreParaImprimir, rtnIngresado,
                new TransaccionRepository.FacturaCallback() {
                    @Override
                    public void onExito(String numeroFactura) {
                        transaccionRepo.obtenerOtPorId(t.getId(), new TransaccionRepository.TransaccionCallback() {
                            @Override
                            public void onExito(Transaccion actualizada) {
                                // A null read stops before PDF generation, so no invoice file is
                                // produced for an order that could not be read back.
                                if (actualizada == null) {
                                    android.widget.Toast.makeText(ctx,
                                            "No se pudo leer la factura generada",
                                            android.widget.Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                TiqueFacturaPdfGenerator.generarYCompartir(ctx, actualizada);
                            }

                            @Override
                            public void onError(Exception e) {
                                android.widget.Toast.makeText(ctx,
                                        "No se pudo generar la factura: " + e.getMessage(),
                                        android.widget.Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        android.widget.Toast.makeText(ctx,
                                "No se pudo emitir la factura: " + e.getMessage(),
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Runs on every bind. Re-enabling the button, re-tinting it and replacing its listener stops a
     * reused holder from keeping a closed order's disabled state.
     */
    private void configurarBotonAvanzar(@NonNull TransaccionViewHolder holder, Transaccion t) {
        String estadoActual = t.getEstado();
        Context ctx = holder.itemView.getContext();

        // Ya terminó el ciclo (Entregado) — botón deshabilitado para que no se pueda retroceder
        // ni volver a ejecutar la secuencia de cobro ni de entrega.
        if (Estado.esFinal(estadoActual)) {
            // Removing the listener as well as disabling the button means a reused row cannot fire
            // an earlier order's advance action.
            holder.btnActualizarEstado.setText("✅ OT Cerrada");
            holder.btnActualizarEstado.setEnabled(false);
            holder.btnActualizarEstado.setOnClickListener(null);
            holder.btnActualizarEstado.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.gris_texto)));
            return;
        }

        // The next state is worked out at bind time and captured by the listener, so a tap acts on
        // the state the row showed when it was last bound.
        String siguiente = Estado.siguiente(estadoActual);
        holder.btnActualizarEstado.setEnabled(true);
        holder.btnActualizarEstado.setText("Avanzar a: " + Estado.etiqueta(siguiente));
        holder.btnActualizarEstado.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.azul_principal)));

        holder.btnActualizarEstado.setOnClickListener(v ->
                confirmarAvance(v.getContext(), t, siguiente));
    }

    /**
     * Routes by target state. LISTO goes to the payment dialog, ENTREGADO goes to the delivery
     * confirmation, and any other state gets a plain yes/no before actualizarEstado.
     */
    private void confirmarAvance(Context ctx, Transaccion t, String siguienteEstado) {
        if ("LISTO".equals(siguienteEstado)) {
            confirmarCobroYMarcarListo(ctx, t);
        } else if ("ENTREGADO".equals(siguienteEstado)) {
            confirmarEntrega(ctx, t);
        } else {
            new AlertDialog.Builder(ctx)
                    .setTitle(t.getNumeroOt())
                    .setMessage("¿Cambiar el estado a \"" + Estado.etiqueta(siguienteEstado) + "\"?")
                    .setPositiveButton("Confirmar", (d, w) ->
                            transaccionRepo.actualizarEstado(t.getId(), siguienteEstado, new TransaccionRepository.OperacionCallback() {
                                // Success does nothing here. The row changes only when the adapter
                                // receives a new list or is rebound.
                                @Override public void onExito() {}
                                @Override public void onError(Exception e) {
                                    android.widget.Toast.makeText(ctx,
                                            "No se pudo actualizar: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                                }
                            }))
                    .setNegativeButton("Cancelar", null)
                    .show();
        }
    }

    /** Para avanzar a LISTO: el negocio confirma o ajusta el monto cobrado (ej. redondeo
     *  porque no había cambio exacto) y elige el método de pago en un desplegable
     *  (EFECTIVO/TARJETA/TRANSFERENCIA) antes de confirmar el cobro. */
    private void confirmarCobroYMarcarListo(Context ctx, Transaccion t) {
        EditText inputMonto = new EditText(ctx);
        // Allows digits and one decimal point. The comma replacement below also accepts
        // comma-decimal text.
        inputMonto.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Prefilled in the device locale. A total of 150 shows "150.00", or "150,00" in a
        // comma-decimal locale, and either form parses below.
        inputMonto.setText(String.format(Locale.getDefault(), "%.2f", t.getTotalLempiras()));
        // Seleccionar todo al abrir, para poder escribir un monto nuevo directamente.
        inputMonto.setSelectAllOnFocus(true);
        inputMonto.selectAll();

        // Stored codes, kept in the same order as the spinner labels. Position 1 ("💳 Tarjeta")
        // maps to "TARJETA".
        String[] metodos = {"EFECTIVO", "TARJETA", "TRANSFERENCIA"};
        android.widget.Spinner spinnerMetodo = new android.widget.Spinner(ctx);
        android.widget.ArrayAdapter<String> adapterMetodo = new android.widget.ArrayAdapter<>(ctx,
                android.R.layout.simple_spinner_item,
                new String[]{"💵 Efectivo", "💳 Tarjeta", "🏦 Transferencia"});
        adapterMetodo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMetodo.setAdapter(adapterMetodo);

        TextView txtEtiquetaMetodo = new TextView(ctx);
        txtEtiquetaMetodo.setText("¿Cómo pagó?");
        txtEtiquetaMetodo.setTextSize(13);

        // 20 dp of side padding, 8 dp of top padding, and 12 dp of margin above the payment-method
        // label, each converted with the screen density.
        int padding = (int) (20 * ctx.getResources().getDisplayMetrics().density);
        int espacio = (int) (8 * ctx.getResources().getDisplayMetrics().density);
        int espacioAbajo = (int) (12 * ctx.getResources().getDisplayMetrics().density);
        android.widget.LinearLayout container = new android.widget.LinearLayout(ctx);
        container.setOrientation(android.widget.LinearLayout.VERTICAL);
        container.setPadding(padding, espacio, padding, 0);
        container.addView(inputMonto);
        android.widget.LinearLayout.LayoutParams lpEtiqueta = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lpEtiqueta.topMargin = espacioAbajo;
        container.addView(txtEtiquetaMetodo, lpEtiqueta);
        container.addView(spinnerMetodo);

        // The message repeats the OT number and the calculated total, so the business can compare
        // it with the amount it types.
        String mensaje = String.format(Locale.getDefault(),
                "%s\nTotal calculado: L. %s\n\n"
                        + "¿Cuánto pagó el cliente en realidad? Ajusta el monto si hubo redondeo "
                        + "(por ejemplo, si no había cambio exacto). Este será el cobro oficial de la OT, "
                        + "listo para su factura.",
                t.getNumeroOt(), FormatoMonto.monto(t.getTotalLempiras()));

        // The signed-in user's name is read once, when the dialog is built, and sent with the
        // payment record.
        String nombreUsuario = new SesionManager(ctx).obtenerNombreUsuarioSesion();

        // Both the amount and the payment method are read only when "Confirmar cobro" is tapped,
        // not when the dialog is built.
        new AlertDialog.Builder(ctx)
                .setTitle("Confirmar cobro — Ropa Lista")
                .setMessage(mensaje)
                .setView(container)
                .setPositiveButton("Confirmar cobro", (d, w) -> {
                    // Parsing: "150,50" becomes "150.50", which is 150.5. Empty text, "abc" or
                    // "1.234,50" (which becomes "1.234.50") throws NumberFormatException and falls
                    // back to the calculated total.
                    double montoFinal;
                    try {
                        montoFinal = Double.parseDouble(inputMonto.getText().toString().trim().replace(",", "."));
                    } catch (NumberFormatException e) {
                        montoFinal = t.getTotalLempiras();
                    }
                    String metodoPago = metodos[spinnerMetodo.getSelectedItemPosition()];
                    // Sends the order id, OT number, final amount, method and the signed-in user's
                    // name together. As in the other advance paths, only a failure is reported.
                    transaccionRepo.marcarListoConCobro(t.getId(), t.getNumeroOt(), montoFinal, metodoPago, nombreUsuario, new TransaccionRepository.OperacionCallback() {
                        @Override public void onExito() {}
                        @Override public void onError(Exception e) {
                            android.widget.Toast.makeText(ctx,
                                    "No se pudo actualizar: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Advancing to ENTREGADO goes through cerrarOt rather than actualizarEstado. After that, the
     * order is final and its advance button is disabled on the next bind.
     */
    private void confirmarEntrega(Context ctx, Transaccion t) {
        new AlertDialog.Builder(ctx)
                .setTitle(t.getNumeroOt())
                .setMessage("¿Confirmas que el cliente se lleva su ropa? La OT quedará cerrada.")
                .setPositiveButton("Confirmar entrega", (d, w) ->
                        transaccionRepo.cerrarOt(t.getId(), new TransaccionRepository.OperacionCallback() {
                            @Override public void onExito() {}
                            @Override public void onError(Exception e) {
                                android.widget.Toast.makeText(ctx,
                                        "No se pudo cerrar la OT: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Pide confirmación y motivo de la anulación; si la anulación sale bien, genera el PDF de
     * Nota de Crédito sobre esta misma OT.
     */
    private void iniciarAnulacionFactura(Context ctx, Transaccion t) {
        // The reason is required. The hint only shows examples.
        EditText inputMotivo = new EditText(ctx);
        inputMotivo.setHint("Ej. Error en el monto, cliente canceló el servicio...");

        // The FrameLayout exists only to give the field 20 dp of side padding and 10 dp of top
        // padding inside the dialog.
        android.widget.FrameLayout container = new android.widget.FrameLayout(ctx);
        int padding = (int) (20 * ctx.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(inputMotivo);

        new AlertDialog.Builder(ctx)
                .setTitle("Anular factura " + t.getNumeroFactura())
                .setMessage("Esto genera una Nota de Crédito formal que anula la factura. "
                        + "La OT queda marcada como \"Factura anulada\" -- no se borra nada, "
                        + "queda todo registrado para tu contador.")
                .setView(container)
                .setPositiveButton("Anular y generar Nota de Crédito", (d, w) -> {
                    String motivo = inputMotivo.getText().toString().trim();
                    // A blank reason shows a toast and returns. The dialog has already been
                    // dismissed, so nothing is sent.
                    if (motivo.isEmpty()) {
                        android.widget.Toast.makeText(ctx, "Escribe el motivo de la anulación",
                                android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Same three steps as invoice issuing: annul, re-read the order, then generate
                    // and share the credit note PDF from the re-read copy.
                    transaccionRepo.anularFactura(t.getId(), motivo, new TransaccionRepository.FacturaCallback() {
                        @Override
                        public void onExito(String numeroNota) {
                            // Generar el PDF sobre una lectura FRESCA de la OT ya anulada
                            // (igual que con la factura, `t` original puede estar desactualizado)
                            transaccionRepo.obtenerOtPorId(t.getId(), new TransaccionRepository.TransaccionCallback() {
                                @Override
                                public void onExito(com.zalnevik.app.model.Transaccion actualizada) {
                                    // A null read ends silently here, with no toast, unlike the
                                    // invoice path.
                                    if (actualizada == null) return;
                                    NotaCreditoPdfGenerator.generarYCompartir(ctx, actualizada);
                                }
                                @Override
                                public void onError(Exception e) {
                                    android.widget.Toast.makeText(ctx,
                                            "No se pudo generar la Nota de Crédito: " + e.getMessage(),
                                            android.widget.Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        @Override
                        public void onError(Exception e) {
                            android.widget.Toast.makeText(ctx,
                                    "No se pudo anular: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Deletion is blocked whenever an invoice number exists, even if that invoice is already
     * annulled, because isFacturaAnulada is not checked. Only orders that never got an invoice
     * number reach the delete confirmation.
     */
    private void confirmarEliminarOt(Context ctx, Transaccion t) {
        if (t.getNumeroFactura() != null && !t.getNumeroFactura().isEmpty()) {
            new AlertDialog.Builder(ctx)
                    .setTitle("No se puede eliminar")
                    .setMessage(t.getNumeroOt() + " ya tiene la factura " + t.getNumeroFactura() + " emitida. "
                            + "Por normativa de la SAR, una orden facturada no se puede borrar (dejaría un número "
                            + "de factura sin explicación). Para anularla, usa una Nota de Crédito.")
                    .setPositiveButton("Entendido", null)
                    .show();
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle("Eliminar " + t.getNumeroOt())
                .setMessage("¿Eliminar esta orden por completo? Esto también borra su conversación de chat con el cliente. Esta acción no se puede deshacer.")
                .setPositiveButton("Eliminar", (d, w) -> {
                    // The signed-in user's name is sent with the delete request. The
                    // confirmation text states the order's chat is removed too.
                    transaccionRepo.eliminarOt(t.getId(), new SesionManager(ctx).obtenerNombreUsuarioSesion(), new TransaccionRepository.OperacionCallback() {
                        // This is the only operation in this adapter that confirms success with a
                        // toast.
                        @Override public void onExito() {
                            android.widget.Toast.makeText(ctx, "OT eliminada", android.widget.Toast.LENGTH_SHORT).show();
                        }
                        @Override public void onError(Exception e) {
                            android.widget.Toast.makeText(ctx,
                                    "No se pudo eliminar: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
    
    @Override
    public int getItemCount() {
        // Reads the current list reference, which is the one last set by the constructor or by
        // actualizarLista.
        return listaTransacciones.size();
    }
}
