/*
 * Form screen that creates a client or edits an existing one, deciding the mode only from whether
 * an original phone extra arrived in the intent. onCreate wires the views, gives both phone fields
 * a format watcher and pre-fills the form in edit mode. The save button runs validarYGuardar,
 * which checks the fields and then asks ClienteRepository for another client with the same name
 * before guardarDeVerdad writes. When a namesake turns up, mostrarAvisoDeDuplicado lets the user
 * go back to the name or save anyway. The save button is disabled while a lookup or write is
 * pending and is turned back on whenever the user can act again.
 */
package com.zalnevik.app.clientes;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnevik.app.R;
import com.zalnevik.app.firebase.ClienteRepository;
import com.zalnevik.app.model.Cliente;
import com.zalnevik.app.util.TelefonoFormatoWatcher;

public class AgregarClienteActivity extends AppCompatActivity {

    /**
     * Intent keys filled by ClienteAdapter's edit button. EXTRA_TELEFONO_ORIGINAL carries the
     * client's id, and its presence alone switches this screen into edit mode.
     */
    public static final String EXTRA_TELEFONO_ORIGINAL = "telefono_original";
    public static final String EXTRA_NOMBRE = "nombre";
    public static final String EXTRA_TELEFONO1 = "telefono1";
    public static final String EXTRA_TELEFONO2 = "telefono2";
    public static final String EXTRA_NOTAS = "notas";

    private ClienteRepository clienteRepo;

    private TextView txtTitulo;
    private EditText etNombre, etTelefono1, etTelefono2, etNotas;
    private Button btnGuardar;

    private boolean modoEdicion = false;
    /**
     * Key of the client being edited. It is passed both to the duplicate check, so the client
     * doesn't match itself, and to actualizarCliente. It is null in new mode.
     */
    private String telefonoOriginal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_cliente);

        clienteRepo = new ClienteRepository();

        txtTitulo = findViewById(R.id.txtTituloAgregarCliente);
        etNombre = findViewById(R.id.etNombre);
        etTelefono1 = findViewById(R.id.etTelefono1);
        etTelefono2 = findViewById(R.id.etTelefono2);
        etNotas = findViewById(R.id.etNotasCliente);
        btnGuardar = findViewById(R.id.btnGuardarCliente);

        // Each phone field gets its own TelefonoFormatoWatcher, built around that same field.
        etTelefono1.addTextChangedListener(new TelefonoFormatoWatcher(etTelefono1));
        etTelefono2.addTextChangedListener(new TelefonoFormatoWatcher(etTelefono2));

        // Si llegó el teléfono original por el intent, estamos en MODO EDICION
        telefonoOriginal = getIntent().getStringExtra(EXTRA_TELEFONO_ORIGINAL);
        modoEdicion = (telefonoOriginal != null);

        if (modoEdicion) {
            txtTitulo.setText("Editar cliente");
            btnGuardar.setText("Guardar cambios");
            // A missing extra comes back as null, and setText(null) leaves the field empty, so
            // editing a client without a second phone or notes shows blanks.
            etNombre.setText(getIntent().getStringExtra(EXTRA_NOMBRE));
            etTelefono1.setText(getIntent().getStringExtra(EXTRA_TELEFONO1));
            etTelefono2.setText(getIntent().getStringExtra(EXTRA_TELEFONO2));
            etNotas.setText(getIntent().getStringExtra(EXTRA_NOTAS));
        }

        btnGuardar.setOnClickListener(v -> validarYGuardar());
    }

    /**
     * Checks run in this order and stop at the first failure, putting the error and the focus on
     * that field: name, phone 1 present, phone 1 complete, then phone 2 complete. Values are
     * trimmed first, so a name made only of spaces counts as empty.
     */
    private void validarYGuardar() {
        String nombre = etNombre.getText().toString().trim();
        String telefono1 = etTelefono1.getText().toString().trim();
        String telefono2 = etTelefono2.getText().toString().trim();
        String notas = etNotas.getText().toString().trim();

        if (nombre.isEmpty()) {
            etNombre.setError("El nombre es obligatorio");
            etNombre.requestFocus();
            return;
        }
        if (telefono1.isEmpty()) {
            etTelefono1.setError("El teléfono 1 es obligatorio");
            etTelefono1.requestFocus();
            return;
        }
        if (!TelefonoFormatoWatcher.esCompletoConPrefijo(telefono1)) {
            etTelefono1.setError("Completa el teléfono: +504 ####-####");
            etTelefono1.requestFocus();
            return;
        }
        // Phone 2 is optional: an empty field passes here, and guardarDeVerdad later stores it as
        // null.
        if (!telefono2.isEmpty() && !TelefonoFormatoWatcher.esCompletoConPrefijo(telefono2)) {
            etTelefono2.setError("Completa el teléfono: +504 ####-####, o déjalo en blanco");
            etTelefono2.requestFocus();
            return;
        }

        // Disabled before the asynchronous lookup so a second tap can't start another check and
        // save while this one is still pending.
        btnGuardar.setEnabled(false);

        // Antes de guardar, mira si ya hay alguien con el mismo nombre.
        // En modo edicion se ignora al propio cliente que estamos editando.
        String ignorar = modoEdicion ? telefonoOriginal : null;
        clienteRepo.buscarNombreDuplicado(nombre, ignorar, new ClienteRepository.ClienteCallback() {
            @Override
            public void onExito(Cliente posibleDuplicado) {
                if (posibleDuplicado != null) {
                    // Ya hay alguien con ese mismo nombre: se pregunta al
                    // usuario si lo corrige o guarda de todos modos.
                    btnGuardar.setEnabled(true);
                    mostrarAvisoDeDuplicado(posibleDuplicado, nombre, telefono1, telefono2, notas);
                } else {
                    guardarDeVerdad(nombre, telefono1, telefono2, notas);
                }
            }

            @Override
            public void onError(Exception e) {
                // Si falla esta verificación, se guarda igualmente.
                guardarDeVerdad(nombre, telefono1, telefono2, notas);
            }
        });
    }

    /**
     * The positive button only refocuses the name and saves nothing. The negative button saves the
     * trimmed values captured when save was first tapped.
     */
    private void mostrarAvisoDeDuplicado(Cliente existente, String nombre,
                                          String telefono1, String telefono2, String notas) {
        String tel = telefonoParaMostrar(existente.getTelefono1());
        new AlertDialog.Builder(this)
                .setTitle("Ya existe un cliente con ese nombre")
                .setMessage("\"" + existente.getNombre() + "\" ya está registrado con el " +
                        "teléfono " + tel + ".\n\n" +
                        "¿Es la misma persona? Corrige el nombre para evitar duplicados, " +
                        "o continúa si son dos personas distintas.")
                .setPositiveButton("Corregir nombre", (dialog, which) -> {
                    // No guardamos nada: el usuario vuelve a editar el nombre.
                    etNombre.requestFocus();
                })
                .setNegativeButton("Guardar de todos modos", (dialog, which) ->
                        guardarDeVerdad(nombre, telefono1, telefono2, notas))
                .show();
    }

    /**
     * Formatea el telefono para mostrarlo en el aviso; si no se puede
     * formatear, devuelve el valor guardado (o vacío si es null).
     */
    private String telefonoParaMostrar(String telefonoGuardado) {
        String formateado = TelefonoFormatoWatcher.formatear(telefonoGuardado, true);
        // If formatear returns an empty string, the stored value is shown as it is, and a null
        // stored value becomes an empty string, so the message never reads "null".
        return formateado.isEmpty() ? (telefonoGuardado != null ? telefonoGuardado : "") : formateado;
    }

    private void guardarDeVerdad(String nombre, String telefono1,
                                 String telefono2, String notas) {
        btnGuardar.setEnabled(false);

        // Blank optional fields are stored as null rather than as empty strings, in both modes.
        String telefono2Final = telefono2.isEmpty() ? null : telefono2;
        String notasFinal = notas.isEmpty() ? null : notas;

        if (modoEdicion) {
            // --- Modo EDICION: actualizamos el cliente existente ---
            clienteRepo.actualizarCliente(telefonoOriginal, nombre, telefono1,
                    telefono2Final, notasFinal, new ClienteRepository.OperacionCallback() {
                @Override
                public void onExito() {
                    Toast.makeText(AgregarClienteActivity.this,
                            "Cliente actualizado", Toast.LENGTH_SHORT).show();
                    // On success the screen closes. On failure the button is re-enabled and the
                    // form is kept so the user can retry.
                    finish();
                }

                @Override
                public void onError(Exception e) {
                    btnGuardar.setEnabled(true);
                    Toast.makeText(AgregarClienteActivity.this,
                            "No se pudo actualizar: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // --- Modo NUEVO: guardamos un cliente por primera vez ---
            Cliente cliente = new Cliente();
            cliente.setNombre(nombre);
            cliente.setTelefono1(telefono1);
            cliente.setTelefono2(telefono2Final);
            cliente.setNotas(notasFinal);

            clienteRepo.guardar(cliente, new ClienteRepository.OperacionCallback() {
                @Override
                public void onExito() {
                    Toast.makeText(AgregarClienteActivity.this,
                            "Cliente guardado correctamente", Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onError(Exception e) {
                    btnGuardar.setEnabled(true);
                    Toast.makeText(AgregarClienteActivity.this,
                            "Ocurrió un error al guardar: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
