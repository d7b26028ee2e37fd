/*
 * Renders chat messages with one of two row layouts, picked by comparing each message's sender
 * with the viewer's sender name given at construction. getItemViewType decides the type,
 * onCreateViewHolder inflates the matching layout, and one shared holder binds both, so each
 * layout must contain txtMensaje and txtHora.
 */
package com.zalnevik.app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnevik.app.R;
import com.zalnevik.app.model.MensajeChat;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Dos tipos de vista según quién manda el mensaje
    private static final int TIPO_MIO  = 1;
    /**
     * These values only need to differ from each other; the RecyclerView keeps a separate pool of
     * recycled rows for each one.
     */
    private static final int TIPO_OTRO = 2;

    /**
     * Replaced whole by actualizarLista.
     */
    private List<MensajeChat> mensajes;

    // Define qué mensajes son "míos"
    private final String remitenteDelViewer;

    public ChatAdapter(List<MensajeChat> mensajes, String remitenteDelViewer) {
        this.mensajes           = mensajes;
        this.remitenteDelViewer = remitenteDelViewer;
    }

    public void actualizarLista(List<MensajeChat> nuevaLista) {
        this.mensajes = nuevaLista;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        MensajeChat m = mensajes.get(position);
        // Example: with viewer "X", a message from "X" gets TIPO_MIO and the item_mensaje_mio
        // layout, while one from "Y" or with a null sender gets TIPO_OTRO.
        return remitenteDelViewer.equals(m.getRemitente()) ? TIPO_MIO : TIPO_OTRO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TIPO_MIO ? R.layout.item_mensaje_mio : R.layout.item_mensaje_otro;
        View vista  = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new MensajeViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MensajeChat m = mensajes.get(position);
        // The cast holds because onCreateViewHolder only creates MensajeViewHolder, whatever the
        // view type.
        MensajeViewHolder h = (MensajeViewHolder) holder;
        h.txtMensaje.setText(m.getMensaje());
        h.txtHora.setText(m.getFechaHora());
    }

    @Override
    public int getItemCount() { return mensajes.size(); }

    static class MensajeViewHolder extends RecyclerView.ViewHolder {
        TextView txtMensaje;
        TextView txtHora;

        MensajeViewHolder(View v) {
            super(v);
            txtMensaje = v.findViewById(R.id.txtMensaje);
            txtHora    = v.findViewById(R.id.txtHora);
        }
    }
}
