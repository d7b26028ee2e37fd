/*
 * Business login screen that signs in through UsuarioRepository and then checks the company before
 * letting the user in. Control runs through three nested callbacks: sign-in, company check, then
 * profile read. Only after the check passes is a display name saved through SesionManager and
 * MainActivity started, and this activity is finished so Back does not return to login. A failed
 * check signs out again and shows why, while a failed sign-in shows a generic message. The button
 * and progress bar stay in the loading state from the first call until one of these outcomes.
 */
package com.zalnevik.app.negocio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.UsuarioRepository;
import com.zalnevik.app.model.Usuario;
import com.zalnevik.app.sesion.SesionManager;

public class LoginNegocioActivity extends AppCompatActivity {

    private UsuarioRepository usuarioRepo;
    private EditText    etUsuario, etContrasena;
    private Button      btnIngresar;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_negocio);

        usuarioRepo  = new UsuarioRepository();
        etUsuario    = findViewById(R.id.etUsuario);
        etContrasena = findViewById(R.id.etContrasena);
        btnIngresar  = findViewById(R.id.btnIngresar);
        progress     = findViewById(R.id.progressLogin);

        btnIngresar.setOnClickListener(v -> intentarIngresar());
    }

    private void intentarIngresar() {
        String usuario    = etUsuario.getText().toString().trim();
        // Both values are trimmed, so a password with surrounding spaces is sent without them. An
        // empty or whitespace-only field stops here with a single toast covering both fields.
        String contrasena = etContrasena.getText().toString().trim();

        if (usuario.isEmpty() || contrasena.isEmpty()) {
            Toast.makeText(this, "Escribe usuario y contraseña", Toast.LENGTH_SHORT).show();
            return;
        }

        mostrarCargando(true);

        usuarioRepo.iniciarSesion(usuario, contrasena, new UsuarioRepository.OperacionCallback() {
            // The loading state stays on here. It is cleared only in the innermost profile
            // callbacks or when the company check fails.
            @Override public void onExito() {
                // Verificar que la empresa está activa y con licencia vigente antes de entrar
                usuarioRepo.verificarSesionDeNegocio(new UsuarioRepository.VerificacionEmpresaCallback() {
                    @Override
                    public void onValida() {
                        // Obtener el nombre desde el perfil del usuario
                        usuarioRepo.obtenerPerfilActual(new UsuarioRepository.UsuarioCallback() {
                            @Override public void onExito(Usuario perfil) {
                                // When no profile comes back, the typed username is used as the
                                // display name instead.
                                String nombre = (perfil != null)
                                        ? perfil.getNombreCompleto()
                                        : usuario;
                                new SesionManager(LoginNegocioActivity.this).guardarNombreUsuario(nombre);
                                mostrarCargando(false);
                                startActivity(new Intent(LoginNegocioActivity.this, MainActivity.class));
                                finish();
                            }
                            @Override public void onError(Exception e) {
                                // Si falla la lectura del perfil, entrar igual con el usuario como nombre
                                new SesionManager(LoginNegocioActivity.this).guardarNombreUsuario(usuario);
                                mostrarCargando(false);
                                startActivity(new Intent(LoginNegocioActivity.this, MainActivity.class));
                                finish();
                            }
                        });
                    }
                    @Override
                    public void onInvalida(String motivo) {
                        // cerrarSesion runs before the message is chosen. Any motivo other than
                        // the two compared strings, null included, falls through to the generic
                        // text.
                        usuarioRepo.cerrarSesion();
                        mostrarCargando(false);
                        String mensaje;
                        if ("empresa_vencida".equals(motivo)) {
                            mensaje = "Tu cuenta venció. Contacta al administrador para renovar la licencia.";
                        } else if ("empresa_desactivada".equals(motivo)) {
                            mensaje = "El acceso de tu empresa fue desactivado. Contacta al administrador.";
                        } else {
                            mensaje = "No se pudo iniciar sesión. Contacta al administrador.";
                        }
                        Toast.makeText(LoginNegocioActivity.this, mensaje, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override public void onError(Exception e) {
                mostrarCargando(false);
                // The message does not distinguish a wrong password from any other failure of the
                // sign-in call, and the exception itself is not shown.
                Toast.makeText(LoginNegocioActivity.this,
                        "Usuario o contraseña incorrectos", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void mostrarCargando(boolean cargando) {
        // Disabling the button while loading keeps a second tap from starting another sign-in
        // chain on top of the running one.
        progress.setVisibility(cargando ? View.VISIBLE : View.GONE);
        btnIngresar.setEnabled(!cargando);
    }
}
