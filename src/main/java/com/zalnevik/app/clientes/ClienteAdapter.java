/*
 * RecyclerView adapter that draws one card per client: the name, the formatted phones, optional
 * notes and per-client order statistics, plus edit, delete and history buttons. The list and the
 * statistics map are replaced from outside through actualizarLista and actualizarEstadisticas, and
 * each of these redraws every row. Statistics are looked up by client id, so a client missing from
 * the map shows zeros. Edit opens AgregarClienteActivity in edit mode, delete asks for
 * confirmation before calling the repository, and history is handed to the listener supplied by
 * the owning screen.
 */
package com.zalnevik.app.clientes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnevik.app.R;
import com.zalnevik.app.firebase.ClienteRepository;
import com.zalnevik.app.model.Cliente;
import com.zalnevik.app.model.EstadisticasCliente;
import com.zalnevik.app.util.FormatoMonto;
import com.zalnevik.app.util.TelefonoFormatoWatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClienteAdapter extends RecyclerView.Adapter<ClienteAdapter.ClienteViewHolder> {

    /**
     * Implemented by the owning screen to decide what opening a client's history does. The adapter
     * only forwards the tapped client.
     */
    public interface OnHistorialClickListener {
        void onHistorialClick(Cliente cliente);
    }

    private List<Cliente> listaClientes;
    private final ClienteRepository clienteRepo;
    private final OnHistorialClickListener historialListener;
    /**
     * Statistics keyed by client id. This map is never null, because actualizarEstadisticas swaps
     * a null argument for an empty map and onBindViewHolder calls get on it directly.
     */
    private Map<String, EstadisticasCliente> estadisticas = new HashMap<>();

    public ClienteAdapter(List<Cliente> listaClientes, ClienteRepository clienteRepo,
                          OnHistorialClickListener historialListener) {
        this.listaClientes = listaClientes;
        this.clienteRepo = clienteRepo;
        this.historialListener = historialListener;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws every row. The list must not be null,
     * because getItemCount and onBindViewHolder read it directly.
     */
    public void actualizarLista(List<Cliente> nuevaLista) {
        this.listaClientes = nuevaLista;
        notifyDataSetChanged();
    }

    public void actualizarEstadisticas(Map<String, EstadisticasCliente> nuevasEstadisticas) {
        this.estadisticas = nuevasEstadisticas != null ? nuevasEstadisticas : new HashMap<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ClienteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cliente, parent, false);
        return new ClienteViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull ClienteViewHolder holder, int position) {
        Cliente cliente = listaClientes.get(position);

        holder.txtNombre.setText(cliente.getNombre());

        // Teléfonos formateados; si no se pueden formatear se muestra el valor guardado.
        String telefono1Fmt = TelefonoFormatoWatcher.formatear(cliente.getTelefono1(), true);
        // Falls back to the stored phone when formatear returns an empty string, and to an empty
        // string when phone 1 is null. Phone 2 is appended after a slash only when it has
        // non-blank text, so its raw fallback is never null.
        StringBuilder telefonos = new StringBuilder("📞 ")
                .append(telefono1Fmt.isEmpty() ? (cliente.getTelefono1() != null ? cliente.getTelefono1() : "") : telefono1Fmt);
        if (cliente.getTelefono2() != null && !cliente.getTelefono2().trim().isEmpty()) {
            String telefono2Fmt = TelefonoFormatoWatcher.formatear(cliente.getTelefono2(), true);
            telefonos.append("  /  ").append(telefono2Fmt.isEmpty() ? cliente.getTelefono2() : telefono2Fmt);
        }
        holder.txtTelefonos.setText(telefonos.toString());

        // GONE is used rather than INVISIBLE so a card without notes keeps no blank space. The
        // else branch matters because a recycled holder may still show a previous client's notes.
        if (cliente.getNotas() != null && !cliente.getNotas().trim().isEmpty()) {
            holder.txtNotas.setVisibility(View.VISIBLE);
            holder.txtNotas.setText("Notas: " + cliente.getNotas());
        } else {
            holder.txtNotas.setVisibility(View.GONE);
        }

        // Estadísticas del cliente; sin datos, todo queda en cero.
        EstadisticasCliente stats = estadisticas.get(cliente.getId());
        // Example: a client with no entry in the map shows 0 orders, zero amounts formatted by
        // FormatoMonto.lempiras, and a grey pending amount.
        int cantidadOt = stats != null ? stats.getCantidadOt() : 0;
        double totalGastado = stats != null ? stats.getTotalGastado() : 0;
        double porCobrar = stats != null ? stats.getMontoPorCobrar() : 0;

        holder.txtCantidadOt.setText(String.valueOf(cantidadOt));
        holder.txtTotalGastado.setText(FormatoMonto.lempiras(totalGastado));
        holder.txtPorCobrar.setText(FormatoMonto.lempiras(porCobrar));
        // Resalta el "por cobrar" en rojo cuando hay saldo pendiente de cobro.
        holder.txtPorCobrar.setTextColor(holder.itemView.getResources().getColor(
                porCobrar > 0 ? R.color.rojo_alerta : R.color.gris_texto));

        // Listeners are set again on every bind because holders are recycled, and each lambda
        // captures this position's client. The id goes under EXTRA_TELEFONO_ORIGINAL, which is
        // what puts AgregarClienteActivity into edit mode.
        holder.btnEditar.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), AgregarClienteActivity.class);
            intent.putExtra(AgregarClienteActivity.EXTRA_TELEFONO_ORIGINAL, cliente.getId());
            intent.putExtra(AgregarClienteActivity.EXTRA_NOMBRE, cliente.getNombre());
            intent.putExtra(AgregarClienteActivity.EXTRA_TELEFONO1, cliente.getTelefono1());
            intent.putExtra(AgregarClienteActivity.EXTRA_TELEFONO2, cliente.getTelefono2());
            intent.putExtra(AgregarClienteActivity.EXTRA_NOTAS, cliente.getNotas());
            v.getContext().startActivity(intent);
        });

        holder.btnEliminar.setOnClickListener(v -> confirmarEliminar(v.getContext(), cliente));

        holder.btnVerHistorial.setOnClickListener(v -> {
            // With a null listener the history button does nothing.
            if (historialListener != null) historialListener.onHistorialClick(cliente);
        });
    }

    /**
     * The list isn't changed here: the card only disappears when a new list arrives through
     * actualizarLista. Both result toasts use the context of the tapped button.
     */
    private void confirmarEliminar(Context context, final Cliente cliente) {
        new AlertDialog.Builder(context)
                .setTitle("Eliminar cliente")
                .setMessage("¿Eliminar a \"" + cliente.getNombre() + "\"? " +
                        "Su historial de OT no se borra, pero ya no podrá iniciar " +
                        "sesión con este número hasta que se registre de nuevo.")
                .setPositiveButton("Eliminar", (dialog, which) -> clienteRepo.eliminarCliente(cliente.getId(),
                        new ClienteRepository.OperacionCallback() {
                            @Override
                            public void onExito() {
                                Toast.makeText(context, "Cliente eliminado", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(Exception e) {
                                Toast.makeText(context, "No se pudo eliminar el cliente", Toast.LENGTH_SHORT).show();
                            }
                        }))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    @Override
    public int getItemCount() {
        return listaClientes.size();
    }

    /**
     * Looks up each view once when the card is inflated, so a bind only sets texts, colors and
     * listeners.
     */
    static class ClienteViewHolder extends RecyclerView.ViewHolder {
        TextView txtNombre, txtTelefonos, txtNotas;
        TextView txtCantidadOt, txtTotalGastado, txtPorCobrar;
        Button btnEditar, btnEliminar, btnVerHistorial;

        ClienteViewHolder(@NonNull View itemView) {
            super(itemView);
            txtNombre = itemView.findViewById(R.id.txtNombreCliente);
            txtTelefonos = itemView.findViewById(R.id.txtTelefonosCliente);
            txtNotas = itemView.findViewById(R.id.txtNotasCliente);
            txtCantidadOt = itemView.findViewById(R.id.txtCantidadOtCliente);
            txtTotalGastado = itemView.findViewById(R.id.txtTotalGastadoCliente);
            txtPorCobrar = itemView.findViewById(R.id.txtPorCobrarCliente);
            btnEditar = itemView.findViewById(R.id.btnEditarCliente);
            btnEliminar = itemView.findViewById(R.id.btnEliminarCliente);
            btnVerHistorial = itemView.findViewById(R.id.btnVerHistorialCliente);
        }
    }
}
