/*
 * Turns each supply movement in a list into one RecyclerView row showing an icon, the supply name,
 * a date-and-details line and a signed, colored quantity. The list comes in through the
 * constructor and can be swapped later with actualizarLista, after which every row is rebound.
 * onCreateViewHolder inflates the row layout and the holder looks up its four text views once, so
 * onBindViewHolder only fills them in from the movement at the given position.
 */
package com.zalnevik.app.insumos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnevik.app.R;
import com.zalnevik.app.model.MovimientoInsumo;

import java.util.List;

/**
 * Adaptador para la lista de movimientos de insumos (entradas y salidas).
 *
 * Convención de signo y color:
 *   - Ingreso → "+X" en verde_exito.
 *   - Salida  → "−X" en rojo_alerta.
 */
public class MovimientoInsumoAdapter
        extends RecyclerView.Adapter<MovimientoInsumoAdapter.MovimientoInsumoViewHolder> {

    /**
     * Kept as the caller's reference, not copied; getItemCount and onBindViewHolder read it
     * directly, so it must not be null.
     */
    private List<MovimientoInsumo> lista;

    public MovimientoInsumoAdapter(List<MovimientoInsumo> lista) {
        this.lista = lista;
    }

    /**
     * Swaps in the new list and redraws every row, since notifyDataSetChanged carries no per-item
     * change information.
     */
    public void actualizarLista(List<MovimientoInsumo> nuevaLista) {
        this.lista = nuevaLista;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MovimientoInsumoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_movimiento_insumo, parent, false);
        return new MovimientoInsumoViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull MovimientoInsumoViewHolder holder, int posicion) {
        MovimientoInsumo movimiento = lista.get(posicion);

        // The icon depends on getTipo being exactly "ENTRADA", while the sign and color below come
        // from isEsIngreso, so the two are decided by separate fields.
        holder.txtIcono.setText("ENTRADA".equals(movimiento.getTipo()) ? "🛒" : "🧮");
        holder.txtInsumo.setText(movimiento.getInsumoNombre() != null
                ? movimiento.getInsumoNombre() : "");

        // Segunda línea: número de factura y/o proveedor, si los hay.
        String meta = "";
        // Invoice number comes first and the supplier is appended with " — ", e.g. invoice F-12
        // and supplier Acme give "F-12 — Acme"; either one alone stands by itself.
        if (movimiento.getNumeroFactura() != null && !movimiento.getNumeroFactura().isEmpty()) {
            meta = movimiento.getNumeroFactura();
        }
        if (movimiento.getProveedor() != null && !movimiento.getProveedor().isEmpty()) {
            meta = meta.isEmpty()
                    ? movimiento.getProveedor()
                    : meta + " — " + movimiento.getProveedor();
        }
        // Sin número ni proveedor: queda la descripción del movimiento.
        if (meta.isEmpty() && movimiento.getDescripcion() != null) {
            // A non-null but empty description leaves meta empty, so the line still falls through
            // to the registered-by text.
            meta = movimiento.getDescripcion();
        }

        String fecha = movimiento.getFecha() != null ? movimiento.getFecha() : "";
        // The date always leads, followed by a middle dot, even when the date is empty; with no
        // other details the registering user is shown, or a dash if that is null.
        holder.txtMeta.setText(fecha + " \u00b7 " + (meta.isEmpty()
                ? "Registrado por: " + safe(movimiento.getRegistradoPor())
                : meta));

        String signo = movimiento.isEsIngreso() ? "+" : "\u2212"; // − tipográfico
        holder.txtCantidad.setText(signo + formatearCantidad(movimiento.getCantidad())
                + " " + safe(movimiento.getUnidadMedida()));
        // Color is set on every bind because holders are recycled between incoming and outgoing
        // rows, so a stale color would otherwise remain.
        holder.txtCantidad.setTextColor(holder.itemView.getResources().getColor(
                movimiento.isEsIngreso() ? R.color.verde_exito : R.color.rojo_alerta));
    }

    /** 25.0 → "25", 27.5 → "27.5". Las cantidades enteras no muestran ".0". */
    private String formatearCantidad(double cantidad) {
        // Other values print through String.valueOf(double), e.g. 0.25 gives "0.25".
        return cantidad == Math.floor(cantidad)
                ? String.valueOf((long) cantidad)
                : String.valueOf(cantidad);
    }

    /**
     * Gives a dash for a missing registrant or unit, so the row never shows the text "null".
     */
    private String safe(String texto) {
        return texto != null ? texto : "—";
    }

    @Override
    public int getItemCount() {
        return lista.size();
    }

    static class MovimientoInsumoViewHolder extends RecyclerView.ViewHolder {

        TextView txtIcono;
        TextView txtInsumo;
        TextView txtMeta;
        TextView txtCantidad;

        /**
         * Views are found once per holder and reused across binds.
         */
        MovimientoInsumoViewHolder(View itemView) {
            super(itemView);
            txtIcono = itemView.findViewById(R.id.txtIconoMovimientoInsumo);
            txtInsumo = itemView.findViewById(R.id.txtInsumoMovimientoInsumo);
            txtMeta = itemView.findViewById(R.id.txtMetaMovimientoInsumo);
            txtCantidad = itemView.findViewById(R.id.txtCantidadMovimientoInsumo);
        }
    }
}
