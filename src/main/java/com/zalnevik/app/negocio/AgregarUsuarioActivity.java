/*
 * Screen that collects a full name, username and password, checks them locally, then passes them
 * to UsuarioRepository.registrar and closes on success. Checking stops at the first failing field
 * and marks only that field. The save button stays disabled while the request runs and is
 * re-enabled only on error, since success finishes the activity.
 */
package com.zalnevik.app.negocio;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnevik.app.R;
import com.zalnevik.app.firebase.UsuarioRepository;

public class AgregarUsuarioActivity extends AppCompatActivity {

    private UsuarioRepository usuarioRepo;
    private EditText  etNombreCompleto, etNuevoUsuario, etNuevaContrasena;
    private Button    btnGuardar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_usuario);

        usuarioRepo        = new UsuarioRepository();
        etNombreCompleto   = findViewById(R.id.etNombreCompleto);
        etNuevoUsuario     = findViewById(R.id.etNuevoUsuario);
        etNuevaContrasena  = findViewById(R.id.etNuevaContrasena);
        btnGuardar         = findViewById(R.id.btnGuardarUsuario);

        btnGuardar.setOnClickListener(v -> guardarUsuario());
    }

    private void guardarUsuario() {
        // Inputs are trimmed, so whitespace-only entries count as empty. A password also loses its
        // leading and trailing spaces before the length check and before it is saved.
        String nombre   = etNombreCompleto.getText().toString().trim();
        String usuario  = etNuevoUsuario.getText().toString().trim();
        String password = etNuevaContrasena.getText().toString().trim();

        if (nombre.isEmpty()) {
            etNombreCompleto.setError("El nombre es obligatorio");
            return;
        }
        if (usuario.isEmpty()) {
            etNuevoUsuario.setError("El usuario es obligatorio");
            return;
        }
        // Length is counted after trimming: "  abc12  " trims to "abc12", which has five
        // characters and is rejected.
        if (password.length() < 6) {
            etNuevaContrasena.setError("La contraseña debe tener al menos 6 caracteres");
            return;
        }

        // Disabling the button first keeps a second tap from sending a duplicate registration
        // while the first is still pending.
        btnGuardar.setEnabled(false);
        usuarioRepo.registrar(this, nombre, usuario, password, new UsuarioRepository.OperacionCallback() {
            @Override public void onExito() {
                Toast.makeText(AgregarUsuarioActivity.this,
                        "Usuario creado correctamente", Toast.LENGTH_SHORT).show();
                finish();
            }
            @Override public void onError(Exception e) {
                btnGuardar.setEnabled(true);
                Toast.makeText(AgregarUsuarioActivity.this,
                        "No se pudo crear el usuario: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
