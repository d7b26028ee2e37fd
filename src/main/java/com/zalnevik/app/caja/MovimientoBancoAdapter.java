/*
 * Binds a list of bank movements to rows that show an icon, a description with its category, a
 * line with the date, the registrant and the reference, and a signed, coloured amount. It also
 * decides for each row whether a GASTO can be voided. Each time the list changes,
 * recalcularAnulados rebuilds a set of ids taken from REVERSION_GASTO entries, so onBindViewHolder
 * can tell which GASTO rows already have a reversal in the same list. The void button appears only
 * when the admin flag set through actualizarEsAdmin is on and the GASTO has no reversal yet. A tap
 * on it hands the movement to the listener given at construction.
 */
package com.zalnevik.app.caja;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnevik.app.R;
import com.zalnevik.app.model.MovimientoBanco;
import com.zalnevik.app.util.FormatoMonto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MovimientoBancoAdapter extends RecyclerView.Adapter<MovimientoBancoAdapter.MovimientoViewHolder> {

    /**
     * Receives the movement whose void button was tapped; the adapter changes no data itself.
     */
    public interface OnAnularClickListener {
        void onAnular(MovimientoBanco m);
    }

    private List<MovimientoBanco> lista;
    private final OnAnularClickListener listener;
    /**
     * Starts false, so no void button shows until actualizarEsAdmin(true) is called.
     */
    private boolean esAdmin = false;
    /**
     * Holds the ids that a REVERSION_GASTO in the current list points to; it is replaced whole on
     * every list change, so it never keeps ids from an earlier list.
     */
    private Set<String> idsYaAnulados = new HashSet<>();

    public MovimientoBancoAdapter(List<MovimientoBanco> lista, OnAnularClickListener listener) {
        this.lista = lista;
        this.listener = listener;
        // Computed here too, so a list passed to the constructor already marks its reversed
        // expenses on the first bind.
        recalcularAnulados();
    }

    /**
     * The set must be rebuilt before notifyDataSetChanged, because binding reads it.
     */
    public void actualizarLista(List<MovimientoBanco> nuevaLista) {
        this.lista = nuevaLista;
        recalcularAnulados();
        notifyDataSetChanged();
    }

    /**
     * Only a redraw is needed; the set of voided ids does not depend on this flag.
     */
    public void actualizarEsAdmin(boolean admin) {
        this.esAdmin = admin;
        notifyDataSetChanged();
    }

    /**
     * Example: a list holding a GASTO with id "g1" and a REVERSION_GASTO whose movimientoAnuladoId
     * is "g1" yields {"g1"}, so that GASTO row shows the voided label. A reversal with a null
     * voided id is skipped, and a null list gives an empty set.
     */
    private void recalcularAnulados() {
        Set<String> anulados = new HashSet<>();
        if (lista != null) {
            for (MovimientoBanco m : lista) {
                if ("REVERSION_GASTO".equals(m.getTipo())
                        && m.getMovimientoAnuladoId() != null) {
                    anulados.add(m.getMovimientoAnuladoId());
                }
            }
        }
        // A new set is assigned instead of clearing the old one, so ids from a previous list
        // cannot linger.
        this.idsYaAnulados = anulados;
    }

    @Override
    public MovimientoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_movimiento_banco, parent, false);
        return new MovimientoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MovimientoViewHolder holder, int position) {
        MovimientoBanco m = lista.get(position);

        // Icono según tipo
        holder.txtIcono.setText(iconoParaTipo(m.getTipo()));

        // Descripción + categoría
        String desc = m.getDescripcion() != null ? m.getDescripcion() : "";
        if (m.getCategoria() != null && !m.getCategoria().isEmpty()) {
            desc += " (" + m.getCategoria() + ")";
        }
        holder.txtDescripcion.setText(desc);

        // Meta: fecha + registrado por + referencia
        String meta = (m.getFecha() != null ? m.getFecha() : "")
                + " · Registrado por: "
                + (m.getRegistradoPor() != null ? m.getRegistradoPor() : "—");
        // The reference is appended only when it is non-empty, so rows without one get no trailing
        // " · Ref: ".
        if (m.getNumeroReferencia() != null && !m.getNumeroReferencia().isEmpty()) {
            meta += " · Ref: " + m.getNumeroReferencia();
        }
        holder.txtMeta.setText(meta);

        // Monto con signo y color
        String signo = m.isEsIngreso() ? "+" : "-";
        holder.txtMonto.setText(signo + FormatoMonto.lempiras(m.getMonto()));
        int color = holder.itemView.getResources().getColor(
                m.isEsIngreso() ? R.color.verde_exito : R.color.rojo_alerta);
        holder.txtMonto.setTextColor(color);

        // Botón/etiqueta anulado
        boolean esGasto = "GASTO".equals(m.getTipo());
        // Only GASTO rows are checked against the set, so a row of another type never shows the
        // label, even if its id appears there.
        boolean yaAnulado = esGasto && idsYaAnulados.contains(m.getId());
        // Example: with an admin and a GASTO not in the set, the button shows; once a reversal for
        // it arrives in a new list, the label shows instead and the button hides.
        boolean puedeAnular = esGasto && esAdmin && !yaAnulado;

        holder.btnAnular.setVisibility(puedeAnular ? View.VISIBLE : View.GONE);
        holder.txtAnulado.setVisibility(yaAnulado ? View.VISIBLE : View.GONE);

        // Rows are recycled, so the click handler is cleared on rows that cannot be voided;
        // otherwise a holder reused from a voidable row would keep its old handler.
        if (puedeAnular) {
            holder.btnAnular.setOnClickListener(v -> {
                // The lambda captures the movement bound at this moment, so a tap reports that
                // row's item.
                if (listener != null) listener.onAnular(m);
            });
        } else {
            holder.btnAnular.setOnClickListener(null);
        }
    }

    /**
     * A null type and any unlisted type both get the default icon; REVERSION_OT and
     * REVERSION_GASTO share one icon.
     */
    private String iconoParaTipo(String tipo) {
        if (tipo == null) return "🏦";
        switch (tipo) {
            case "DEPOSITO_CAJA":  return "📥";
            case "GASTO":          return "🧾";
            case "REVERSION_OT":
            case "REVERSION_GASTO": return "↩️";
            case "ARQUEO":         return "⚖️";
            case "COBRO_OT":       return "💵";
            default:               return "🏦";
        }
    }

    @Override
    public int getItemCount() { return lista.size(); }

    /**
     * Looks up the row's views once, when the row is inflated, and reuses them on every bind.
     */
    static class MovimientoViewHolder extends RecyclerView.ViewHolder {
        TextView txtIcono, txtDescripcion, txtMeta, txtMonto, txtAnulado;
        Button btnAnular;

        MovimientoViewHolder(View v) {
            super(v);
            txtIcono       = v.findViewById(R.id.txtIconoMovimientoBanco);
            txtDescripcion = v.findViewById(R.id.txtDescripcionMovimientoBanco);
            txtMeta        = v.findViewById(R.id.txtMetaMovimientoBanco);
            txtMonto       = v.findViewById(R.id.txtMontoMovimientoBanco);
            btnAnular      = v.findViewById(R.id.btnAnularMovimientoBanco);
            txtAnulado     = v.findViewById(R.id.txtEtiquetaAnuladoBanco);
        }
    }
}
