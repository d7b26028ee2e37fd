package com.zalnevik.app.cliente;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.ClienteRepository;
import com.zalnevik.app.firebase.FirebaseConstants;
import com.zalnevik.app.model.Cliente;
import com.zalnevik.app.sesion.SesionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Segundo paso del login del cliente: carga el código que le llegó por SMS, lo
 * verifica contra Firebase Auth y decide automáticamente qué hacer:
 *
 * 1. Ya existe un Cliente con este mismo teléfono -> se vincula su uid y entra
 *    directo a MisLavadosActivity.
 * 2. No existe ningún Cliente con ese teléfono -> se le pide su nombre y se crea
 *    un Cliente nuevo ligado a este uid.
 *
 * Este mismo flujo maneja ambos casos sin necesidad de que el usuario elija entre
 * "entrar" o "registrarse".
 */
public class VerificarCodigoActivity extends AppCompatActivity {

    public static final String EXTRA_VERIFICATION_ID = "verification_id";
    public static final String EXTRA_TELEFONO = "telefono";

    /**
     * Resultado del login: éxito (cliente existente o recién creado) o un mensaje de error.
     */
    public interface CallbackLogin {
        void onExito();
        void onError(String mensaje);
    }

    private String verificationId;
    private String telefono;

    private EditText etCodigo;
    private Button btnVerificar;
    private Button btnReenviarCodigo;
    private ProgressBar progress;
    private BroadcastReceiver smsReceiver;

    // Recibe el SMS aceptado por el usuario, extrae el código y lo verifica.
    private final ActivityResultLauncher<IntentSenderRequest> lanzadorConsentimientoSms =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                // A cancelled consent or missing data is ignored, and the code can still be typed
                // by hand.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String mensaje = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                String codigo = extraerCodigoDeSms(mensaje);
                // If the SMS has no run of six digits, nothing is filled in and nothing is
                // verified.
                if (codigo != null) {
                    etCodigo.setText(codigo);
                    verificarCodigo();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verificar_codigo);

        verificationId = getIntent().getStringExtra(EXTRA_VERIFICATION_ID);
        telefono = getIntent().getStringExtra(EXTRA_TELEFONO);

        TextView txtTelefono = findViewById(R.id.txtTelefonoEnviado);
        txtTelefono.setText("Enviamos un código a " + FirebaseConstants.aFormatoE164(telefono));

        etCodigo = findViewById(R.id.etCodigo);
        btnVerificar = findViewById(R.id.btnVerificar);
        btnReenviarCodigo = findViewById(R.id.btnReenviarCodigo);
        progress = findViewById(R.id.progressVerificar);

        btnVerificar.setOnClickListener(v -> verificarCodigo());
        // Resending means closing this screen and returning to the previous one to request a new
        // code.
        btnReenviarCodigo.setOnClickListener(v -> finish());

        iniciarEscuchaDeSms();
    }

    /**
     * Inicia la escucha de SMS con consentimiento del usuario (SMS User Consent):
     * al llegar el SMS se le ofrece al usuario usarlo, para no tener que escribir
     * el código a mano.
     */
    private void iniciarEscuchaDeSms() {
        // A null sender means an SMS from any number can be offered for consent.
        SmsRetriever.getClient(this).startSmsUserConsent(null);

        IntentFilter filtro = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                Status estado = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (estado == null) return;
                // Other status codes, such as a timeout, are ignored, and manual entry still
                // works.
                if (estado.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    IntentSender intentConsentimiento = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                    if (intentConsentimiento != null) {
                        try {
                            lanzadorConsentimientoSms.launch(
                                    new IntentSenderRequest.Builder(intentConsentimiento).build());
                        } catch (Exception ignored) {
                            // Si falla abrir el diálogo de consentimiento, el usuario
                            // sigue pudiendo escribir el código a mano.
                        }
                    }
                }
            }
        };
        // Exported because the broadcast is sent by Google Play services, not by this app. The send
        // permission, which Play services holds, keeps other apps from sending it.
        ContextCompat.registerReceiver(this, smsReceiver, filtro, SmsRetriever.SEND_PERMISSION, null,
                ContextCompat.RECEIVER_EXPORTED);
    }

    /** Extrae el primer código de 6 dígitos del cuerpo del SMS. */
    private String extraerCodigoDeSms(String mensaje) {
        if (mensaje == null) return null;
        // Takes the first six consecutive digits. "Tu código es 1234567" yields "123456".
        Matcher matcher = Pattern.compile("\\d{6}").matcher(mensaje);
        return matcher.find() ? matcher.group() : null;
    }

    private void verificarCodigo() {
        String codigo = etCodigo.getText().toString().trim();
        // Only the length is checked. Longer or non-numeric input is passed on to Firebase as it
        // is.
        if (codigo.length() < 6) {
            etCodigo.setError("Escribe el código completo");
            return;
        }

        mostrarCargando(true);

        PhoneAuthCredential credencial = PhoneAuthProvider.getCredential(verificationId, codigo);
        iniciarSesionConCredencial(this, credencial, telefono, new CallbackLogin() {
            @Override
            public void onExito() {
                mostrarCargando(false);
                startActivity(new Intent(VerificarCodigoActivity.this, MisLavadosActivity.class));
                // finishAffinity clears the login screens, so Back does not return to them.
                finishAffinity();
            }

            @Override
            public void onError(String mensaje) {
                mostrarCargando(false);
                Toast.makeText(VerificarCodigoActivity.this, mensaje, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Inicia la sesión en Firebase Auth con la credencial dada y, según el teléfono,
     * vincula al cliente ya conocido o le pide su nombre y crea uno nuevo.
     */
    public static void iniciarSesionConCredencial(Context context, PhoneAuthCredential credencial,
                                                  String telefono, CallbackLogin callback) {
        // The steps chain in order: sign in, look up by phone, then link or create. Any failure
        // ends with a single onError.
        FirebaseAuth.getInstance().signInWithCredential(credencial)
                .addOnSuccessListener(authResult -> {
                    FirebaseUser firebaseUser = authResult.getUser();
                    if (firebaseUser == null) {
                        callback.onError("No se pudo verificar el código");
                        return;
                    }
                    buscarOCrearCliente(context, telefono, firebaseUser.getUid(), callback);
                })
                .addOnFailureListener(e -> {
                    // Every sign-in failure is reported with this same message.
                    callback.onError("Código incorrecto o vencido");
                });
    }

    private static void buscarOCrearCliente(Context context, String telefono, String uid, CallbackLogin callback) {
        ClienteRepository repo = new ClienteRepository();
        repo.obtenerPorTelefono(telefono, new ClienteRepository.ClienteCallback() {
            @Override
            public void onExito(Cliente clienteExistente) {
                // A null client from the lookup means no client has this phone.
                if (clienteExistente != null) {
                    // Cliente ya registrado: se vincula este uid y se guarda la sesión para el dispositivo.
                    repo.vincularUid(telefono, uid, new ClienteRepository.OperacionCallback() {
                        @Override
                        public void onExito() {
                            // An existing client keeps its own id and name in the session.
                            guardarSesionYContinuar(context, clienteExistente.getId(),
                                    clienteExistente.getNombre(), callback);
                        }

                        @Override
                        public void onError(Exception e) {
                            // On a failed link no session is saved, even though Firebase sign-in
                            // already succeeded.
                            callback.onError("No se pudo vincular tu cuenta: " + e.getMessage());
                        }
                    });
                } else {
                    pedirNombreYCrear(context, telefono, uid, repo, callback);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError("No se pudo consultar tus datos: " + e.getMessage());
            }
        });
    }

    private static void pedirNombreYCrear(Context context, String telefono, String uid,
                                          ClienteRepository repo, CallbackLogin callback) {
        EditText campoNombre = new EditText(context);
        campoNombre.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        campoNombre.setHint("Tu nombre completo");

        // AlertDialog needs an Activity context, so context must be an Activity here.
        new AlertDialog.Builder(context)
                .setTitle("¡Bienvenido! ¿Cómo te llamas?")
                .setView(campoNombre)
                .setCancelable(false)
                .setPositiveButton("Continuar", (dialog, which) -> {
                    String nombre = campoNombre.getText().toString().trim();
                    // An empty name is stored as "Cliente".
                    if (nombre.isEmpty()) nombre = "Cliente";

                    Cliente nuevo = new Cliente();
                    nuevo.setNombre(nombre);
                    nuevo.setTelefono1(telefono);
                    nuevo.setUid(uid);

                    repo.guardarComoCliente(nuevo, new ClienteRepository.OperacionCallback() {
                        @Override
                        public void onExito() {
                            // For a new client the session id is the normalized phone number, not
                            // an id read from a stored record.
                            guardarSesionYContinuar(context, FirebaseConstants.normalizarTelefono(telefono),
                                    nuevo.getNombre(), callback);
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError("No se pudo crear tu cuenta: " + e.getMessage());
                        }
                    });
                })
                .show();
    }

    private static void guardarSesionYContinuar(Context context, String clienteId, String nombre, CallbackLogin callback) {
        SesionManager sesionManager = new SesionManager(context);
        // The session is saved before onExito, so MisLavadosActivity finds it in its onCreate.
        sesionManager.guardarSesionCliente(clienteId, nombre);
        callback.onExito();
    }

    private void mostrarCargando(boolean cargando) {
        progress.setVisibility(cargando ? View.VISIBLE : View.GONE);
        // Only the verify button is disabled while loading. The resend button stays active.
        btnVerificar.setEnabled(!cargando);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smsReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored here.
                unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException ignored) { }
        }
    }
}
