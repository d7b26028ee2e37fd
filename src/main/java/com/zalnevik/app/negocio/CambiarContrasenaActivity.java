/*
 * Screen for changing a password. It checks that the current password is present, that the new one
 * has at least six characters after trimming, and that it matches its confirmation, then calls
 * UsuarioRepository.cambiarContrasena. mostrarCargando toggles the progress bar and the save
 * button together, so the button is disabled exactly while the request is pending. Success shows a
 * toast and closes the screen; failure shows the exception's message and leaves the form open for
 * another try.
 */
package com.zalnevik.app.negocio;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnevik.app.R;
import com.zalnevik.app.firebase.UsuarioRepository;

public class CambiarContrasenaActivity extends AppCompatActivity {

    private EditText      etActual, etNueva, etConfirmar;
    private Button        btnGuardar;
    private ProgressBar   progress;
    private UsuarioRepository usuarioRepo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_contrasena);

        usuarioRepo   = new UsuarioRepository();
        etActual      = findViewById(R.id.etContrasenaActual);
        etNueva       = findViewById(R.id.etContrasenaNueva);
        etConfirmar   = findViewById(R.id.etContrasenaConfirmar);
        btnGuardar    = findViewById(R.id.btnGuardarContrasena);
        progress      = findViewById(R.id.progressCambiarContrasena);

        btnGuardar.setOnClickListener(v -> intentarCambiar());
    }

    private void intentarCambiar() {
        String actual   = etActual.getText().toString().trim();
        String nueva    = etNueva.getText().toString().trim();
        String confirma = etConfirmar.getText().toString().trim();

        // Checks run in this order and stop at the first failure, so only one field shows an error
        // at a time. The current password is only tested for emptiness here, and its correctness
        // is not checked.
        if (actual.isEmpty()) { etActual.setError("Escribe tu contraseña actual"); return; }
        if (nueva.length() < 6) { etNueva.setError("La nueva contraseña debe tener al menos 6 caracteres"); return; }
        // The comparison uses trimmed values, so "secret1 " and "secret1" count as matching.
        if (!nueva.equals(confirma)) { etConfirmar.setError("No coincide con la nueva contraseña"); return; }

        mostrarCargando(true);

        usuarioRepo.cambiarContrasena(actual, nueva, new UsuarioRepository.OperacionCallback() {
            @Override public void onExito() {
                mostrarCargando(false);
                Toast.makeText(CambiarContrasenaActivity.this,
                        "Contraseña actualizada correctamente", Toast.LENGTH_SHORT).show();
                finish();
            }
            @Override public void onError(Exception e) {
                mostrarCargando(false);
                // Falls back to a fixed text when the exception carries no message, so the toast
                // always has readable text.
                Toast.makeText(CambiarContrasenaActivity.this,
                        e.getMessage() != null ? e.getMessage() : "No se pudo cambiar la contraseña",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void mostrarCargando(boolean cargando) {
        progress.setVisibility(cargando ? View.VISIBLE : View.GONE);
        btnGuardar.setEnabled(!cargando);
    }
}
