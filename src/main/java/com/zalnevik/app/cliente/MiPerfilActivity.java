package com.zalnevik.app.cliente;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnevik.app.R;
import com.zalnevik.app.firebase.ClienteRepository;
import com.zalnevik.app.model.Cliente;
import com.zalnevik.app.sesion.SesionManager;
import com.zalnevik.app.util.TelefonoFormatoWatcher;

/**
 * Pantalla "Mi perfil" del cliente autenticado. Permite corregir o
 * completar sus propios datos: el nombre, el segundo teléfono, el
 * correo y la dirección.
 *
 * El <b>primer teléfono</b> identifica la sesión del cliente y no se
 * guarda desde acá: solo se muestra.
 */
public class MiPerfilActivity extends AppCompatActivity {

    private ClienteRepository clienteRepo;
    private SesionManager sesionManager;

    private EditText etNombre;
    private EditText etTelefono1;
    private EditText etTelefono2;
    private EditText etCorreo;
    private EditText etDireccion;
    private Button btnGuardar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_perfil);

        clienteRepo = new ClienteRepository();
        sesionManager = new SesionManager(this);

        etNombre = findViewById(R.id.etNombrePerfil);
        etTelefono1 = findViewById(R.id.etTelefono1Perfil);
        etTelefono2 = findViewById(R.id.etTelefono2Perfil);
        etCorreo = findViewById(R.id.etCorreoPerfil);
        etDireccion = findViewById(R.id.etDireccionPerfil);
        btnGuardar = findViewById(R.id.btnGuardarPerfil);

        // El segundo teléfono sí se puede editar: se adjunta el watcher
        // que maneja el prefijo "+504" sin obligar a quien escribe a
        // pensarlo. El primer teléfono no lleva watcher -- se muestra
        // ya formateado al cargar.
        etTelefono2.addTextChangedListener(new TelefonoFormatoWatcher(etTelefono2));

        cargarDatosActuales();
        btnGuardar.setOnClickListener(v -> guardarCambios());
    }

    /**
     * Muestra los datos actuales del cliente como punto de partida.
     * Un fallo al leerlos se avisa con un Toast.
     */
    private void cargarDatosActuales() {
        // The session's client id is used as the first phone number. It serves as the lookup here
        // and as the key when saving.
        String clienteId = sesionManager.obtenerClienteIdSesion();
        clienteRepo.obtenerPorTelefono(clienteId, new ClienteRepository.ClienteCallback() {
            @Override
            public void onExito(Cliente cliente) {
                // When no client is found, the fields stay blank and no message is shown.
                if (cliente == null) return;
                etNombre.setText(cliente.getNombre());
                // The first phone is formatted for display only. guardarCambios never reads this
                // field back.
                etTelefono1.setText(TelefonoFormatoWatcher.formatear(cliente.getTelefono1(), true));
                etTelefono2.setText(cliente.getTelefono2());
                etCorreo.setText(cliente.getCorreo());
                etDireccion.setText(cliente.getDireccion());
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(MiPerfilActivity.this, "No se pudo cargar tu perfil", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void guardarCambios() {
        String nombre = etNombre.getText().toString().trim();
        String telefono2Completo = etTelefono2.getText().toString().trim();
        String correo = etCorreo.getText().toString().trim();
        String direccion = etDireccion.getText().toString().trim();

        // Solo el nombre es obligatorio; correo y dirección pueden
        // quedar vacíos.
        if (nombre.isEmpty()) {
            etNombre.setError("El nombre no puede quedar vacío");
            return;
        }

        // En blanco está bien, pero si se escribe algo a medias se
        // avisa ahora mismo en vez de guardar un teléfono inválido en
        // silencio.
        if (!telefono2Completo.isEmpty() && !TelefonoFormatoWatcher.esCompletoConPrefijo(telefono2Completo)) {
            etTelefono2.setError("Completa el teléfono: +504 ####-####, o déjalo en blanco");
            return;
        }

        // Blank optional fields are sent as null rather than as empty strings.
        String telefono2 = telefono2Completo.isEmpty() ? null : telefono2Completo;
        String correoNormalizado = correo.isEmpty() ? null : correo;
        String direccionNormalizada = direccion.isEmpty() ? null : direccion;

        String telefono = sesionManager.obtenerClienteIdSesion();
        // The button is disabled to block a second save. Only an error re-enables it, because a
        // successful save closes the screen.
        btnGuardar.setEnabled(false);

        clienteRepo.actualizarPerfilPropio(telefono, nombre, telefono2, correoNormalizado, direccionNormalizada, new ClienteRepository.OperacionCallback() {
            @Override
            public void onExito() {
                // Refresca la sesión local también por si cambió el
                // nombre.
                sesionManager.guardarSesionCliente(telefono, nombre);
                Toast.makeText(MiPerfilActivity.this, "Perfil actualizado", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(Exception e) {
                btnGuardar.setEnabled(true);
                Toast.makeText(MiPerfilActivity.this, "No se pudo guardar: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
