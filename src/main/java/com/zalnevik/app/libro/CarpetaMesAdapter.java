/*
 * Shows one card per month summary, with a readable month name, an order-count and weight line, a
 * formatted total, and a badge on the current month only. The caller passes the summaries, the
 * current month text to match against, and a listener; tapping a card hands its ResumenMes back
 * through that listener. Month keys are expected in year-dash-month form, which
 * nombreLegibleDelMes turns into a Spanish name plus year using NOMBRES_MESES.
 */
package com.zalnevik.app.libro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnevik.app.R;
import com.zalnevik.app.firebase.TransaccionRepository;
import com.zalnevik.app.util.FormatoMonto;

import java.util.List;
import java.util.Locale;

/**
 * Lista de carpetas del Libro: una por mes, con su número de órdenes,
 * peso y total.
 */
public class CarpetaMesAdapter
        extends RecyclerView.Adapter<CarpetaMesAdapter.CarpetaViewHolder> {

    /** Se invoca al tocar una carpeta. */
    public interface OnCarpetaClickListener {
        void onCarpetaClick(TransaccionRepository.ResumenMes mes);
    }

    /** Nombres de los meses en español, de enero a diciembre. */
    private static final String[] NOMBRES_MESES = {
            "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
            "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"
    };

    private List<TransaccionRepository.ResumenMes> meses;
    /**
     * Compared with equals against each summary's mes, so it must use the same year-dash-month
     * text for the badge to appear.
     */
    private final String mesActualTexto;
    private final OnCarpetaClickListener listener;

    public CarpetaMesAdapter(List<TransaccionRepository.ResumenMes> meses,
                             String mesActualTexto, OnCarpetaClickListener listener) {
        this.meses = meses;
        this.mesActualTexto = mesActualTexto;
        this.listener = listener;
    }

    /**
     * Replaces the reference, without copying, and rebinds every card.
     */
    public void actualizarLista(List<TransaccionRepository.ResumenMes> nuevosMeses) {
        this.meses = nuevosMeses;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CarpetaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_carpeta_mes, parent, false);
        return new CarpetaViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull CarpetaViewHolder holder, int posicion) {
        // The click lambda below captures this summary; setting it again on each bind keeps
        // recycled cards pointing at their current month.
        TransaccionRepository.ResumenMes carpeta = meses.get(posicion);

        holder.txtNombre.setText("📁 " + nombreLegibleDelMes(carpeta.mes));

        // El badge solo se muestra en la carpeta del mes actual.
        holder.txtBadge.setVisibility(carpeta.mes.equals(mesActualTexto) ? View.VISIBLE : View.GONE);

        // The default locale decides the decimal separator; e.g. 3 orders and 12.34 lb show "3
        // órdenes · 12.3 lb".
        holder.txtDetalle.setText(String.format(Locale.getDefault(),
                "%d órdenes · %.1f lb", carpeta.ordenes, carpeta.peso));

        holder.txtTotal.setText(FormatoMonto.lempiras(carpeta.total));

        // Toda la tarjeta abre el mes.
        holder.itemView.setOnClickListener(v -> listener.onCarpetaClick(carpeta));
    }

    @Override
    public int getItemCount() {
        return meses.size();
    }

    /** "2026-07" → "Julio 2026". */
    private String nombreLegibleDelMes(String mesTexto) {
        // Expects exactly year-dash-month; parseInt accepts the leading zero, so "07" becomes 7,
        // and non-numeric parts throw NumberFormatException.
        String[] partes = mesTexto.split("-"); // "2026-07" → año, mes
        int anio = Integer.parseInt(partes[0]);
        int numeroMes = Integer.parseInt(partes[1]);
        // Month 7 picks index 6, "Julio"; a month outside 1 to 12 throws
        // ArrayIndexOutOfBoundsException.
        return NOMBRES_MESES[numeroMes - 1] + " " + anio;
    }

    static class CarpetaViewHolder extends RecyclerView.ViewHolder {
        final TextView txtNombre;
        final TextView txtBadge;
        final TextView txtDetalle;
        final TextView txtTotal;

        /**
         * Looks up the four text views once, so each bind only sets their contents.
         */
        CarpetaViewHolder(View vista) {
            super(vista);
            txtNombre = vista.findViewById(R.id.txtCarpetaMesNombre);
            txtBadge = vista.findViewById(R.id.txtCarpetaMesBadge);
            txtDetalle = vista.findViewById(R.id.txtCarpetaMesDetalle);
            txtTotal = vista.findViewById(R.id.txtCarpetaMesTotal);
        }
    }
}
