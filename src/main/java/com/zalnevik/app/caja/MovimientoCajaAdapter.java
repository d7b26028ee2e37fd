/*
 * Binds cash movements to rows that show an icon, a description with its category, a date and
 * registrant line, and a signed, coloured amount. It also controls when a GASTO row offers
 * voiding. recalcularAnulados runs on construction and on every list replacement, and collects the
 * ids targeted by REVERSION_GASTO entries. onBindViewHolder then uses that set to show either the
 * void button or the voided label. The button needs the admin flag from actualizarEsAdmin, and a
 * tap passes the movement to the listener supplied at construction.
 */
package com.zalnevik.app.caja;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnevik.app.R;
import com.zalnevik.app.model.MovimientoCaja;
import com.zalnevik.app.util.FormatoMonto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MovimientoCajaAdapter extends RecyclerView.Adapter<MovimientoCajaAdapter.MovimientoViewHolder> {

    /**
     * Called with the movement whose void button was tapped; any data change happens in the
     * implementer.
     */
    public interface OnAnularClickListener {
        void onAnular(MovimientoCaja m);
    }

    private List<MovimientoCaja> lista;
    private final OnAnularClickListener listener;
    /**
     * Defaults to false, so voiding stays hidden until actualizarEsAdmin(true).
     */
    private boolean esAdmin = false;
    /**
     * Holds the ids that a REVERSION_GASTO in the current list points to; a new set replaces it on
     * each list change.
     */
    private Set<String> idsYaAnulados = new HashSet<>();

    public MovimientoCajaAdapter(List<MovimientoCaja> lista, OnAnularClickListener listener) {
        this.lista = lista;
        this.listener = listener;
        // Also run here, so the constructor's list is marked correctly before the first bind.
        recalcularAnulados();
    }

    /**
     * Recomputes the voided ids before notifyDataSetChanged, since binding depends on them.
     */
    public void actualizarLista(List<MovimientoCaja> nuevaLista) {
        this.lista = nuevaLista;
        recalcularAnulados();
        notifyDataSetChanged();
    }

    /**
     * Only a redraw is needed; the set of voided ids is independent of this flag.
     */
    public void actualizarEsAdmin(boolean admin) {
        this.esAdmin = admin;
        notifyDataSetChanged();
    }

    /**
     * Example: a GASTO with id "c7" plus a REVERSION_GASTO with movimientoAnuladoId "c7" yields
     * {"c7"}. A reversal with a null voided id adds nothing, and a null list leaves the set empty.
     */
    private void recalcularAnulados() {
        Set<String> anulados = new HashSet<>();
        if (lista != null) {
            for (MovimientoCaja m : lista) {
                if ("REVERSION_GASTO".equals(m.getTipo())
                        && m.getMovimientoAnuladoId() != null) {
                    anulados.add(m.getMovimientoAnuladoId());
                }
            }
        }
        this.idsYaAnulados = anulados;
    }

    @Override
    public MovimientoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_movimiento_caja, parent, false);
        return new MovimientoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MovimientoViewHolder holder, int position) {
        MovimientoCaja m = lista.get(position);

        // Icono según tipo
        holder.txtIcono.setText(iconoParaTipo(m.getTipo()));

        // Descripción + categoría
        String desc = m.getDescripcion() != null ? m.getDescripcion() : "";
        if (m.getCategoria() != null && !m.getCategoria().isEmpty()) {
            desc += " (" + m.getCategoria() + ")";
        }
        holder.txtDescripcion.setText(desc);

        // Meta: fecha + quién registró
        String meta = (m.getFecha() != null ? m.getFecha() : "")
                + " · Registrado por: "
                + (m.getRegistradoPor() != null ? m.getRegistradoPor() : "—");
        holder.txtMeta.setText(meta);

        // Monto con signo y color
        String signo = m.isEsIngreso() ? "+" : "-";
        holder.txtMonto.setText(signo + FormatoMonto.lempiras(m.getMonto()));
        int color = holder.itemView.getResources().getColor(
                m.isEsIngreso() ? R.color.verde_exito : R.color.rojo_alerta);
        holder.txtMonto.setTextColor(color);

        // Botón/etiqueta anulado
        boolean esGasto = "GASTO".equals(m.getTipo());
        // Only GASTO rows consult the set, so other types never show the voided label.
        boolean yaAnulado = esGasto && idsYaAnulados.contains(m.getId());
        // The button requires all three conditions: a GASTO, an admin and no reversal in the
        // current list.
        boolean puedeAnular = esGasto && esAdmin && !yaAnulado;

        holder.btnAnular.setVisibility(puedeAnular ? View.VISIBLE : View.GONE);
        holder.txtAnulado.setVisibility(yaAnulado ? View.VISIBLE : View.GONE);

        // Holders are reused, so non-voidable rows drop the click handler that an earlier bind may
        // have set.
        if (puedeAnular) {
            holder.btnAnular.setOnClickListener(v -> {
                if (listener != null) listener.onAnular(m);
            });
        } else {
            holder.btnAnular.setOnClickListener(null);
        }
    }

    /**
     * A null type and any unknown type fall back to the default icon; both reversal types share
     * one icon.
     */
    private String iconoParaTipo(String tipo) {
        if (tipo == null) return "💰";
        switch (tipo) {
            case "DEPOSITO_BANCO": return "🏦";
            case "GASTO":          return "🧾";
            case "REVERSION_OT":
            case "REVERSION_GASTO": return "↩️";
            case "ARQUEO":         return "⚖️";
            case "COBRO_OT":       return "💵";
            default:               return "💰";
        }
    }

    @Override
    public int getItemCount() { return lista.size(); }

    /**
     * Caches the row's view lookups once per inflated row.
     */
    static class MovimientoViewHolder extends RecyclerView.ViewHolder {
        TextView txtIcono, txtDescripcion, txtMeta, txtMonto, txtAnulado;
        Button btnAnular;

        MovimientoViewHolder(View v) {
            super(v);
            txtIcono       = v.findViewById(R.id.txtIconoMovimientoCaja);
            txtDescripcion = v.findViewById(R.id.txtDescripcionMovimientoCaja);
            txtMeta        = v.findViewById(R.id.txtMetaMovimientoCaja);
            txtMonto       = v.findViewById(R.id.txtMontoMovimientoCaja);
            btnAnular      = v.findViewById(R.id.btnAnularMovimientoCaja);
            txtAnulado     = v.findViewById(R.id.txtEtiquetaAnuladoCaja);
        }
    }
}
