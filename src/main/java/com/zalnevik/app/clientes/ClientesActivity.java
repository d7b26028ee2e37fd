/*
 * Client list screen that keeps live listeners on all clients and on all transactions while it is
 * visible, and filters the list locally by name or phone as the user types. Each client snapshot
 * is stored in clientesActuales and passed through aplicarFiltro to the adapter. Each transaction
 * snapshot is reduced to per-client statistics by calcularEstadisticasPorCliente and handed to the
 * adapter separately. Listeners are attached in onStart and removed in onStop, so they are created
 * anew each time the screen becomes visible again, for example after returning from the add-client
 * form.
 */
package com.zalnevik.app.clientes;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.ListenerRegistration;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.ClienteRepository;
import com.zalnevik.app.firebase.TransaccionRepository;
import com.zalnevik.app.model.Cliente;
import com.zalnevik.app.model.EstadisticasCliente;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.util.BusquedaTexto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientesActivity extends AppCompatActivity {

    private ClienteRepository clienteRepo;
    private TransaccionRepository transaccionRepo;

    private RecyclerView recyclerClientes;
    private TextView textoVacio, txtTotalClientes;
    private EditText inputBuscarClientes;
    private ClienteAdapter adapter;

    // Guardamos la última lista completa que llegó de Firestore, para
    // poder re-filtrarla localmente cuando el usuario escribe en el
    // buscador sin volver a consultar la nube.
    private List<Cliente> clientesActuales = new ArrayList<>();

    private ListenerRegistration listenerClientes;
    private ListenerRegistration listenerTransacciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientes);

        clienteRepo = new ClienteRepository();
        transaccionRepo = new TransaccionRepository();

        recyclerClientes = findViewById(R.id.recyclerClientes);
        textoVacio = findViewById(R.id.textoVacio);
        txtTotalClientes = findViewById(R.id.txtTotalClientes);
        inputBuscarClientes = findViewById(R.id.inputBuscarClientes);
        Button btnAgregarCliente = findViewById(R.id.btnAgregarCliente);

        inputBuscarClientes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke re-filters the last snapshot locally, with no new query.
                aplicarFiltro();
            }
        });

        recyclerClientes.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list so getItemCount works before the first snapshot arrives. The
        // history callback passes the client's id as the phone that the history screen filters by.
        adapter = new ClienteAdapter(new ArrayList<>(), clienteRepo, cliente -> {
            // Botón "Historial de OT" en cada cliente.
            Intent intent = new Intent(this, HistorialOrdenesClienteActivity.class);
            intent.putExtra(HistorialOrdenesClienteActivity.EXTRA_TELEFONO, cliente.getId());
            intent.putExtra(HistorialOrdenesClienteActivity.EXTRA_NOMBRE, cliente.getNombre());
            startActivity(intent);
        });
        recyclerClientes.setAdapter(adapter);

        btnAgregarCliente.setOnClickListener(v ->
                startActivity(new Intent(this, AgregarClienteActivity.class)));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Escuchamos la lista de clientes y todas las transacciones, para
        // calcular las estadísticas que aparecen en cada tarjeta.
        listenerClientes = clienteRepo.escucharTodos(new ClienteRepository.ClienteStreamCallback() {
            @Override
            public void onCambio(List<Cliente> clientes) {
                // The full list is stored before filtering so later keystrokes can filter it
                // without waiting for another snapshot.
                clientesActuales = clientes;
                mostrarClientes(clientes);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(ClientesActivity.this, "No se pudo actualizar la lista de clientes", Toast.LENGTH_SHORT).show();
            }
        });

        listenerTransacciones = transaccionRepo.escucharTodas(new TransaccionRepository.TransaccionListCallback() {
            @Override
            public void onCambio(List<Transaccion> transacciones) {
                Map<String, EstadisticasCliente> porCliente =
                        transaccionRepo.calcularEstadisticasPorCliente(transacciones);
                // Statistics come from a separate listener, so they may arrive before or after the
                // clients. The adapter matches them by id each time it redraws.
                adapter.actualizarEstadisticas(porCliente);
            }

            @Override
            public void onError(Exception e) {
                // Si fallan las estadísticas, dejamos la lista de clientes
                // visible con todo en cero.
                adapter.actualizarEstadisticas(new HashMap<>());
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cortamos los listeners de Firestore al salir de la pantalla.
        if (listenerClientes != null) listenerClientes.remove();
        if (listenerTransacciones != null) listenerTransacciones.remove();
    }

    private void mostrarClientes(List<Cliente> clientes) {
        // The total counts every client received, not just the ones that pass the current search.
        txtTotalClientes.setText(String.valueOf(clientes.size()));
        aplicarFiltro();
    }

    private void aplicarFiltro() {
        // The query is normalized once, and each name goes through the same normalizar before the
        // contains check so both sides compare alike.
        String textoBusqueda = BusquedaTexto.normalizar(
                inputBuscarClientes != null ? inputBuscarClientes.getText().toString() : "");

        List<Cliente> clientesFiltrados;
        if (textoBusqueda.isEmpty()) {
            // With an empty query the stored list itself goes to the adapter, without a copy.
            clientesFiltrados = clientesActuales;
        } else {
            // Digits are taken from the query and from both stored phones, so formatting doesn't
            // affect matching. Example: typing "9876" keeps a client whose phone 1 is "+504
            // 9876-1234", since its digits "50498761234" contain "9876". A query with no digits
            // matches by name only.
            String soloDigitos = textoBusqueda.replaceAll("\\D", "");
            clientesFiltrados = new ArrayList<>();
            for (Cliente c : clientesActuales) {
                boolean coincideNombre = BusquedaTexto.normalizar(c.getNombre()).contains(textoBusqueda);
                boolean coincideTelefono = false;
                if (!soloDigitos.isEmpty()) {
                    String t1 = c.getTelefono1() != null
                            ? c.getTelefono1().replaceAll("\\D", "") : "";
                    String t2 = c.getTelefono2() != null
                            ? c.getTelefono2().replaceAll("\\D", "") : "";
                    coincideTelefono = t1.contains(soloDigitos) || t2.contains(soloDigitos);
                }
                if (coincideNombre || coincideTelefono) {
                    clientesFiltrados.add(c);
                }
            }
        }

        adapter.actualizarLista(clientesFiltrados);
        // The empty-state text separates having no clients at all from having clients where none
        // match the search.
        if (clientesFiltrados.isEmpty()) {
            textoVacio.setText(clientesActuales.isEmpty()
                    ? "Aún no hay clientes.\nPresiona + para agregar el primero."
                    : "No se encontraron clientes con ese nombre o teléfono.");
            textoVacio.setVisibility(View.VISIBLE);
            recyclerClientes.setVisibility(View.GONE);
        } else {
            textoVacio.setVisibility(View.GONE);
            recyclerClientes.setVisibility(View.VISIBLE);
        }
    }
}
