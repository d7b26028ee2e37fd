/*
 * Screen for registering a new work order. It asynchronously loads the client list into a spinner
 * and the price per pound, and recalculates the total as the weight is typed. Date pickers collect
 * the received and delivery dates. Saving validates client, weight and received date, then builds
 * a Transaccion from the fields filled in by those callbacks and sends it to
 * TransaccionRepository. On success it shows a non-cancelable dialog with the order number, then
 * closes the activity.
 */
package com.zalnevik.app.cobros;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnevik.app.R;
import com.zalnevik.app.firebase.ClienteRepository;
import com.zalnevik.app.firebase.ConfiguracionRepository;
import com.zalnevik.app.firebase.TransaccionRepository;
import com.zalnevik.app.model.Cliente;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.util.FechaUtils;
import com.zalnevik.app.util.FormatoMonto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CobroActivity extends AppCompatActivity {

    private ClienteRepository clienteRepo;
    private TransaccionRepository transaccionRepo;
    private ConfiguracionRepository configuracionRepo;

    /**
     * Used until the configuration callback replaces it, so a total typed before that callback
     * uses this default price.
     */
    private double tarifaPorLibra = ConfiguracionRepository.PRECIO_POR_DEFECTO;
    /**
     * Starts empty so a save attempt before the clients arrive is rejected instead of failing.
     */
    private List<Cliente> listaClientes = new ArrayList<>();

    private Spinner spinnerCliente;
    private EditText etPeso;
    private TextView txtTotal;
    private Button btnFechaRecibida, btnFechaEntrega, btnGuardarTransaccion;

    /**
     * Stays null until the user picks a date. The received date is required to save; the delivery
     * date may stay null and is stored that way.
     */
    private String fechaRecibidaSeleccionada;
    private String fechaEntregaSeleccionada;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobro);

        clienteRepo = new ClienteRepository();
        transaccionRepo = new TransaccionRepository();
        configuracionRepo = new ConfiguracionRepository();

        spinnerCliente = findViewById(R.id.spinnerCliente);
        etPeso = findViewById(R.id.etPeso);
        txtTotal = findViewById(R.id.txtTotal);
        btnFechaRecibida = findViewById(R.id.btnFechaRecibida);
        btnFechaEntrega = findViewById(R.id.btnFechaEntrega);
        btnGuardarTransaccion = findViewById(R.id.btnGuardarTransaccion);

        // Runs after all views are bound, because the price callback calls calcularYMostrarTotal,
        // which reads etPeso and writes txtTotal.
        cargarSpinnerClientes();
        cargarPrecioPorLibra();
        configurarCalculoAutomatico();
        configurarSelectoresDeFecha();

        btnGuardarTransaccion.setOnClickListener(v -> guardarTransaccion());
    }

    private void cargarPrecioPorLibra() {
        configuracionRepo.obtenerPrecioPorLibra(precio -> {
            tarifaPorLibra = precio;
            // Recalculates so a weight entered before the price arrived is shown with the loaded
            // price.
            calcularYMostrarTotal();
        });
    }

    private void cargarSpinnerClientes() {
        clienteRepo.obtenerTodos(new ClienteRepository.ClienteListCallback() {
            @Override
            public void onExito(List<Cliente> clientes) {
                listaClientes = clientes;

                // The adapter is still set with the empty list, leaving the spinner blank;
                // guardarTransaccion then refuses to save.
                if (listaClientes.isEmpty()) {
                    Toast.makeText(CobroActivity.this, "Primero registra al menos un cliente en el módulo de Clientes", Toast.LENGTH_LONG).show();
                }

                ArrayAdapter<Cliente> adapter = new ArrayAdapter<>(
                        CobroActivity.this,
                        android.R.layout.simple_spinner_dropdown_item,
                        listaClientes
                );
                spinnerCliente.setAdapter(adapter);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(CobroActivity.this, "No se pudo cargar la lista de clientes", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void configurarCalculoAutomatico() {
        etPeso.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit. For example, typing "2.5" with a price of 20 shows a total
                // of 50.
                calcularYMostrarTotal();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void calcularYMostrarTotal() {
        double peso = obtenerPesoIngresado();
        double total = peso * tarifaPorLibra;
        txtTotal.setText("Total a cobrar: L. " + FormatoMonto.monto(total));
    }

    /**
     * Empty or unparsable text such as "." yields 0, so the total shows zero and saving is
     * rejected. A negative number like "-3" parses as is: it shows a negative total until saving
     * rejects it.
     */
    private double obtenerPesoIngresado() {
        String textoPeso = etPeso.getText().toString().trim();
        if (textoPeso.isEmpty()) return 0;
        try {
            return Double.parseDouble(textoPeso);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void configurarSelectoresDeFecha() {
        btnFechaRecibida.setOnClickListener(v -> mostrarSelectorDeFecha(true));
        btnFechaEntrega.setOnClickListener(v -> mostrarSelectorDeFecha(false));
    }

    private void mostrarSelectorDeFecha(boolean esFechaRecibida) {
        // The picker always opens on today's date, not on a previously chosen one. Both Calendar
        // and the dialog callback use zero-based months, so the month passes to
        // FechaUtils.formatear unchanged.
        final Calendar calendario = Calendar.getInstance();
        DatePickerDialog selectorDeFecha = new DatePickerDialog(
                this,
                (view, anio, mes, dia) -> {
                    String fechaElegida = FechaUtils.formatear(anio, mes, dia);
                    if (esFechaRecibida) {
                        fechaRecibidaSeleccionada = fechaElegida;
                        btnFechaRecibida.setText(fechaElegida);
                    } else {
                        fechaEntregaSeleccionada = fechaElegida;
                        btnFechaEntrega.setText(fechaElegida);
                    }
                },
                calendario.get(Calendar.YEAR),
                calendario.get(Calendar.MONTH),
                calendario.get(Calendar.DAY_OF_MONTH)
        );
        selectorDeFecha.show();
    }

    private void guardarTransaccion() {
        // Checks run in this order: clients, weight, received date, spinner selection. Only the
        // first failing check is reported.
        if (listaClientes == null || listaClientes.isEmpty()) {
            Toast.makeText(this, "No hay clientes registrados todavía", Toast.LENGTH_SHORT).show();
            return;
        }

        double peso = obtenerPesoIngresado();
        if (peso <= 0) {
            etPeso.setError("Ingresa un peso válido mayor a 0");
            etPeso.requestFocus();
            return;
        }

        if (fechaRecibidaSeleccionada == null) {
            Toast.makeText(this, "Selecciona la fecha en que se recibió la ropa", Toast.LENGTH_SHORT).show();
            return;
        }

        Object clienteSeleccionadoBruto = spinnerCliente.getSelectedItem();
        // The instanceof test also rejects null, which getSelectedItem returns when nothing is
        // selected.
        if (!(clienteSeleccionadoBruto instanceof Cliente)) {
            Toast.makeText(this, "Selecciona un cliente válido", Toast.LENGTH_SHORT).show();
            return;
        }
        final Cliente clienteSeleccionado = (Cliente) clienteSeleccionadoBruto;

        // The total is recalculated from the current weight and price rather than read from
        // txtTotal. For example, 3 lb at 25 gives 75.
        double total = peso * tarifaPorLibra;

        final Transaccion nuevaTransaccion = new Transaccion();
        nuevaTransaccion.setClienteId(clienteSeleccionado.getId());
        nuevaTransaccion.setClienteUid(clienteSeleccionado.getUid());
        nuevaTransaccion.setNombreCliente(clienteSeleccionado.getNombre());
        nuevaTransaccion.setPesoLibras(peso);
        nuevaTransaccion.setTotalLempiras(total);
        nuevaTransaccion.setFechaRecibida(fechaRecibidaSeleccionada);
        nuevaTransaccion.setFechaEntrega(fechaEntregaSeleccionada);

        // Blocks repeated taps while the write is pending. It is re-enabled only on error, since
        // success ends in finish().
        btnGuardarTransaccion.setEnabled(false);

        transaccionRepo.crearOt(nuevaTransaccion, new TransaccionRepository.TransaccionCallback() {
            @Override
            public void onExito(Transaccion transaccionCreada) {
                // The dialog reads the order number from the object returned by crearOt, because
                // nuevaTransaccion gets no number here.
                mostrarConfirmacionDeOt(transaccionCreada, clienteSeleccionado);
            }

            @Override
            public void onError(Exception e) {
                btnGuardarTransaccion.setEnabled(true);
                Toast.makeText(CobroActivity.this, "Ocurrió un error al guardar el registro: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void mostrarConfirmacionDeOt(Transaccion transaccion, Cliente cliente) {
        // The default locale decides the decimal separator for the weight.
        String mensaje = String.format(
                Locale.getDefault(),
                "Cliente: %s\nPeso: %.2f lb\nTotal a cobrar: L. %s\n\nAnota este número en la prenda.",
                cliente.getNombre(),
                transaccion.getPesoLibras(),
                FormatoMonto.monto(transaccion.getTotalLempiras())
        );

        // Not cancelable, so "Listo" is the only way to dismiss it, and that closes the screen.
        new AlertDialog.Builder(this)
                .setTitle("✅ " + transaccion.getNumeroOt())
                .setMessage(mensaje)
                .setCancelable(false)
                .setPositiveButton("Listo", (dialog, which) -> finish())
                .show();
    }
}
