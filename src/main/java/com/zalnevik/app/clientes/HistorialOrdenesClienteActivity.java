/*
 * Shows one client's order history: while visible, it listens live to the transactions of the
 * client passed in EXTRA_TELEFONO and shows EXTRA_NOMBRE as the header. onCreate only reads the
 * extras and sets up the list. onStart attaches a listener that replaces the adapter's list on
 * each change and toggles the empty message, and onStop removes it.
 */
package com.zalnevik.app.clientes;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.ListenerRegistration;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.TransaccionRepository;
import com.zalnevik.app.model.Transaccion;

import java.util.List;

public class HistorialOrdenesClienteActivity extends AppCompatActivity {

    public static final String EXTRA_TELEFONO = "telefono";
    public static final String EXTRA_NOMBRE = "nombre";

    private TransaccionRepository transaccionRepo;

    private HistorialOtAdapter adapter;
    private TextView textoVacio;

    private ListenerRegistration listenerHistorial;
    private String telefonoCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_cliente);

        transaccionRepo = new TransaccionRepository();

        telefonoCliente = getIntent().getStringExtra(EXTRA_TELEFONO);
        String nombreCliente = getIntent().getStringExtra(EXTRA_NOMBRE);

        TextView txtNombreCliente = findViewById(R.id.txtNombreClienteHistorial);
        txtNombreCliente.setText(nombreCliente != null ? nombreCliente : "");

        textoVacio = findViewById(R.id.textoVacioHistorial);

        RecyclerView recyclerHistorial = findViewById(R.id.recyclerHistorialCliente);
        recyclerHistorial.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistorialOtAdapter();
        recyclerHistorial.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without a client key no listener is attached, so the list stays empty and
        // listenerHistorial stays null, a case onStop's null check covers.
        if (telefonoCliente == null) return;

        listenerHistorial = transaccionRepo.escucharPorCliente(telefonoCliente, new TransaccionRepository.TransaccionListCallback() {
            @Override
            public void onCambio(List<Transaccion> transacciones) {
                adapter.actualizarLista(transacciones);
                // The empty message follows each snapshot: it hides as soon as a transaction
                // arrives and returns if they all go away.
                textoVacio.setVisibility(transacciones.isEmpty()
                        ? android.view.View.VISIBLE : android.view.View.GONE);
            }

            @Override
            public void onError(Exception e) {
                // On error the adapter isn't touched, so the last list shown stays in place.
                Toast.makeText(HistorialOrdenesClienteActivity.this,
                        "No se pudo cargar el historial de este cliente", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing here pairs with the attach in onStart, so coming back to the screen doesn't
        // stack a second listener.
        if (listenerHistorial != null) listenerHistorial.remove();
    }
}
