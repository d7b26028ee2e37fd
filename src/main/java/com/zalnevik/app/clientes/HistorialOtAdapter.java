/*
 * RecyclerView adapter that turns a list of Transaccion objects into history rows. Each row shows
 * the order number, amount, state label, received and delivery dates, and an invoice line that
 * appears only when the order has a non-empty invoice number. The whole list is swapped through
 * actualizarLista, which forces a full rebind.
 */
package com.zalnevik.app.clientes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnevik.app.R;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.util.Estado;
import com.zalnevik.app.util.FormatoMonto;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador para una lista simple de transacciones (OTs).
 */
public class HistorialOtAdapter extends RecyclerView.Adapter<HistorialOtAdapter.HistorialViewHolder> {

    private List<Transaccion> lista = new ArrayList<>();

    /**
     * Stores the caller's list reference as is and redraws every row. nuevaTransaccion must not be
     * null, because getItemCount calls size() on it.
     */
    public void actualizarLista(List<Transaccion> nuevaLista) {
        this.lista = nuevaLista;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HistorialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View vista = inflater.inflate(R.layout.item_historial_ot, parent, false);
        return new HistorialViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull HistorialViewHolder holder, int position) {
        Transaccion transaccion = lista.get(position);

        // Número OT
        String numeroOt = transaccion.getNumeroOt() != null ? transaccion.getNumeroOt() : "OT-?";
        // A null number shows the placeholder "OT-?" instead of leaving text from a recycled row.
        holder.txtNumeroOt.setText(numeroOt);

        // Monto formateado
        holder.txtMonto.setText(FormatoMonto.lempiras(transaccion.getTotalLempiras()));

        // Estado legible
        holder.txtEstado.setText(Estado.etiqueta(transaccion.getEstado()));

        // Fechas: Recibida y Entrega
        String fechaRec = transaccion.getFechaRecibida() != null
                ? transaccion.getFechaRecibida() : "-";
        // Only the delivery date gets a word placeholder. With a received date and no delivery
        // date the row reads "Recibida: <fecha>  |  Entrega: pendiente".
        String fechaEnt = transaccion.getFechaEntrega() != null
                ? transaccion.getFechaEntrega() : "pendiente";
        holder.txtFechas.setText("Recibida: " + fechaRec + "  |  Entrega: " + fechaEnt);

        // Factura — la muestra solo si la OT ya fue facturada
        if (transaccion.getNumeroFactura() != null && !transaccion.getNumeroFactura().isEmpty()) {
            // Visibility is set on both branches because holders are recycled. A row that was
            // hidden for an unbilled order would otherwise stay hidden when reused for a billed
            // one.
            holder.txtFactura.setVisibility(View.VISIBLE);
            String etiqueta = "🧾 Factura " + transaccion.getNumeroFactura();
            if (transaccion.isFacturaAnulada()) etiqueta += " (anulada)";
            holder.txtFactura.setText(etiqueta);
        } else {
            // Both null and empty invoice numbers take this branch, so neither shows an invoice
            // line.
            holder.txtFactura.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return lista.size();
    }

    /**
     * Looks up the five TextViews once per inflated row, so binding does no view searches.
     */
    static class HistorialViewHolder extends RecyclerView.ViewHolder {
        TextView txtNumeroOt, txtMonto, txtEstado, txtFechas, txtFactura;

        HistorialViewHolder(@NonNull View itemView) {
            super(itemView);
            txtNumeroOt = itemView.findViewById(R.id.txtNumeroOtHistorial);
            txtMonto = itemView.findViewById(R.id.txtMontoHistorial);
            txtEstado = itemView.findViewById(R.id.txtEstadoHistorial);
            txtFechas = itemView.findViewById(R.id.txtFechasHistorial);
            txtFactura = itemView.findViewById(R.id.txtFacturaHistorial);
        }
    }
}
