package com.zalnevik.app.insumos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.zalnevik.app.R;
import com.zalnevik.app.model.Insumo;

import java.util.List;

/**
 * Catálogo de insumos en tarjetas dentro de una grilla de 2 columnas.
 *
 * Cada insumo muestra una animación Lottie cuando su stock queda en o bajo la
 * cantidad de alerta definida para él, y un botón "Comprar" — el botón
 * "Ajustar" (para cuadrar la cantidad real del inventario físico) solo lo ve
 * el administrador.
 */
public class InsumoAdapter extends RecyclerView.Adapter<InsumoAdapter.InsumoViewHolder> {

    /** Un insumo de la lista junto con su stock actual ya calculado. */
    public static class InsumoConStock {
        public final Insumo insumo;
        public final double stock;
        public final boolean stockBajo;

        /**
         * Computed once here, so a card only changes its alert state when a new list is built. For
         * example, with an alert amount of 5, a stock of 5 is low but 5.5 is not. An alert amount
         * of 0 or less never marks the item as low.
         */
        public InsumoConStock(Insumo insumo, double stock) {
            this.insumo = insumo;
            this.stock = stock;
            // stockMinimo es la cantidad de alerta del insumo; 0 significa sin alerta.
            this.stockBajo = insumo.getStockMinimo() > 0 && stock <= insumo.getStockMinimo();
        }
    }

    public interface OnAccionInsumoListener {
        void onComprar(Insumo insumo, double stockActual);
        void onAjustar(Insumo insumo, double stockActual);
    }

    private List<InsumoConStock> lista;
    private final OnAccionInsumoListener listener;
    private boolean esAdmin = false;

    public InsumoAdapter(List<InsumoConStock> lista, OnAccionInsumoListener listener) {
        this.lista = lista;
        this.listener = listener;
    }

    public void actualizarLista(List<InsumoConStock> nuevaLista) {
        // Swaps the reference and redraws everything. Later changes to the old list are no longer
        // shown.
        this.lista = nuevaLista;
        notifyDataSetChanged();
    }

    /** El botón "Ajustar" solo se muestra si el usuario es admin. */
    public void actualizarEsAdmin(boolean esAdmin) {
        this.esAdmin = esAdmin;
        // Rebinds the visible cards so the "Ajustar" button picks up the new visibility.
        notifyDataSetChanged();
    }

    @Override
    public InsumoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_insumo, parent, false);
        return new InsumoViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(InsumoViewHolder holder, int position) {
        InsumoConStock item = lista.get(position);
        Insumo insumo = item.insumo;

        holder.txtNombre.setText(insumo.getNombre());
        holder.txtStock.setText(formatearCantidad(item.stock) + " " + safe(insumo.getUnidadMedida()));

        // Every visual is set in both branches because a recycled holder keeps whatever the
        // previous card left on it.
        holder.badgeStockBajo.setVisibility(item.stockBajo ? View.VISIBLE : View.GONE);
        holder.animStockBajo.setVisibility(item.stockBajo ? View.VISIBLE : View.GONE);
        holder.contenedor.setBackgroundResource(
                item.stockBajo ? R.drawable.bg_card_stock_bajo : R.drawable.bg_card_rounded);
        holder.txtStock.setTextColor(holder.itemView.getResources().getColor(
                item.stockBajo ? R.color.rojo_alerta : R.color.verde_exito));

        if (item.stockBajo) {
            holder.animStockBajo.playAnimation();
        } else {
            // Recycled holders may still be playing the animation from a low-stock card, so it has
            // to be stopped explicitly.
            holder.animStockBajo.cancelAnimation();
        }

        // Solo el administrador puede ajustar la cantidad del inventario fisico.
        holder.btnAjustar.setVisibility(esAdmin ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind because holders are recycled. Each lambda captures
        // the item at this position, so a reused card never acts on a previous insumo.
        holder.btnComprar.setOnClickListener(v -> {
            if (listener != null) listener.onComprar(insumo, item.stock);
        });
        holder.btnAjustar.setOnClickListener(v -> {
            if (listener != null) listener.onAjustar(insumo, item.stock);
        });

        // Grilla de 2 columnas con aire entre tarjetas: margen horizontal
        // (derecho en la columna izquierda, izquierdo en la derecha, según la
        // posición par o impar) y margen inferior entre filas.
        int aireHorizontal = dp(holder.itemView, 6);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        if (lp != null) {
            // This assumes every card spans one cell of a 2-column grid, so even positions fall in
            // the left column.
            boolean esColumnaIzquierda = position % 2 == 0;
            lp.leftMargin = esColumnaIzquierda ? 0 : aireHorizontal;
            lp.rightMargin = esColumnaIzquierda ? aireHorizontal : 0;
            lp.bottomMargin = dp(holder.itemView, 10);
            holder.itemView.setLayoutParams(lp);
        }
    }

    private int dp(View view, int valor) {
        // Truncates toward zero. For example, 6 dp at density 2.75 is 16.5, which becomes 16 px.
        return (int) (valor * view.getResources().getDisplayMetrics().density);
    }

    /** Muestra la cantidad sin decimales innecesarios (ej. "12" en vez de "12.0"). */
    private String formatearCantidad(double cantidad) {
        // Whole values drop the ".0", so 12.0 shows "12", 12.5 shows "12.5", and -3.0 shows "-3".
        if (cantidad == Math.floor(cantidad)) {
            return String.valueOf((long) cantidad);
        }
        return String.valueOf(cantidad);
    }

    private String safe(String s) { return s == null ? "" : s; }

    @Override
    public int getItemCount() { return lista.size(); }

    static class InsumoViewHolder extends RecyclerView.ViewHolder {
        View contenedor;
        TextView txtNombre, txtStock, badgeStockBajo;
        LottieAnimationView animStockBajo;
        Button btnComprar, btnAjustar;

        InsumoViewHolder(View vista) {
            super(vista);
            contenedor = vista.findViewById(R.id.contenedorTarjetaInsumo);
            txtNombre = vista.findViewById(R.id.txtNombreInsumo);
            txtStock = vista.findViewById(R.id.txtStockInsumo);
            badgeStockBajo = vista.findViewById(R.id.badgeStockBajoInsumo);
            animStockBajo = vista.findViewById(R.id.animStockBajoInsumo);
            btnComprar = vista.findViewById(R.id.btnComprarInsumo);
            btnAjustar = vista.findViewById(R.id.btnAjustarInsumo);
        }
    }
}
