/*
 * Checks that the client typed a full 8-digit phone number, converts it to E.164 and asks Firebase
 * Auth to verify it by SMS. The callbacks given to PhoneAuthProvider decide where control goes
 * next. If the device verifies automatically, the client is signed in through
 * VerificarCodigoActivity.iniciarSesionConCredencial and sent to MisLavadosActivity. If a code is
 * sent, VerificarCodigoActivity opens. If the request fails, a Toast explains why. mostrarCargando
 * shows the progress bar and disables the button while a request is pending, and each callback
 * path turns it back off.
 */
package com.zalnevik.app.cliente;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.FirebaseConstants;
import com.zalnevik.app.util.TelefonoFormatoWatcher;

import java.util.concurrent.TimeUnit;

/**
 * Acceso del cliente en dos pasos:
 *
 * 1. El cliente escribe los 8 dígitos de su número de teléfono.
 * 2. Firebase Auth manda un código de verificación por SMS a ese
 *    número y esta pantalla pasa a la siguiente, donde lo escribe.
 */
public class AccesoClienteActivity extends AppCompatActivity {

    private EditText etTelefono;
    private Button btnContinuar;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceso_cliente);

        etTelefono = findViewById(R.id.etTelefono);
        btnContinuar = findViewById(R.id.btnContinuar);
        progress = findViewById(R.id.progressAcceso);

        // Da formato al número mientras se escribe, sin prefijo en el
        // propio texto: el cliente solo escribe los 8 dígitos.
        etTelefono.addTextChangedListener(new TelefonoFormatoWatcher(etTelefono, false));

        btnContinuar.setOnClickListener(v -> enviarCodigo());
    }

    /**
     * Runs on each tap of Continuar. It stops at the first failed check, marking the field with an
     * error and focusing it, so nothing is sent to Firebase until the number is complete.
     */
    private void enviarCodigo() {
        String entrada = etTelefono.getText().toString().trim();
        // The empty check runs first so a blank field gets its own message instead of the
        // "complete the 8 digits" one.
        if (entrada.isEmpty()) {
            etTelefono.setError("Escribe tu número de teléfono");
            etTelefono.requestFocus();
            return;
        }
        if (!TelefonoFormatoWatcher.esCompletoSinPrefijo(entrada)) {
            etTelefono.setError("Completa los 8 dígitos de tu número");
            etTelefono.requestFocus();
            return;
        }

        // Conversion happens only after validation. The unprefixed text in entrada is still what
        // gets passed on as the client's phone below.
        String numeroE164 = FirebaseConstants.aFormatoE164(entrada);
        // Loading starts before the asynchronous request, which keeps the button from launching a
        // second verification.
        mostrarCargando(true);

        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(numeroE164)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                    @Override
                    public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
                        // Algunos celulares detectan el código solos:
                        // se inicia sesión sin pedirlo a mano.
                        VerificarCodigoActivity.iniciarSesionConCredencial(
                                AccesoClienteActivity.this, credential, entrada,
                                new VerificarCodigoActivity.CallbackLogin() {
                                    @Override
                                    public void onExito() {
                                        mostrarCargando(false);
                                        irAMisLavados();
                                    }

                                    @Override
                                    public void onError(String mensaje) {
                                        mostrarCargando(false);
                                        Toast.makeText(AccesoClienteActivity.this, mensaje, Toast.LENGTH_LONG).show();
                                    }
                                });
                    }

                    @Override
                    public void onVerificationFailed(@NonNull FirebaseException e) {
                        mostrarCargando(false);
                        // A rate-limit failure gets a fixed wait-and-retry message. Any other
                        // failure shows Firebase's own message.
                        String mensaje = e instanceof FirebaseTooManyRequestsException
                                ? "Demasiados intentos, espera unos minutos e intenta de nuevo"
                                : "No se pudo enviar el código: " + e.getMessage();
                        Toast.makeText(AccesoClienteActivity.this, mensaje, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                        // Loading is cleared before navigating, so the button is enabled again if
                        // the client comes back to this screen.
                        mostrarCargando(false);
                        Intent intent = new Intent(AccesoClienteActivity.this, VerificarCodigoActivity.class);
                        // The next screen receives both the id needed to check the code and the
                        // digits as the client typed them.
                        intent.putExtra("verification_id", verificationId);
                        intent.putExtra("telefono", entrada);
                        startActivity(intent);
                    }
                })
                .build();

        // Returns right away. Results come later through the callbacks above, each of which ends
        // the loading state.
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    private void irAMisLavados() {
        Intent intent = new Intent(this, MisLavadosActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so pressing back from the orders
        // list does not return here.
        finish();
    }

    /**
     * Keeps the progress bar and button in opposite states: while loading, the bar is visible and
     * the button is disabled.
     */
    private void mostrarCargando(boolean cargando) {
        progress.setVisibility(cargando ? View.VISIBLE : View.GONE);
        btnContinuar.setEnabled(!cargando);
    }
}
