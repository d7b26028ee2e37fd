/*
 * Shows the messages of one transaction as a live chat and lets the user send new ones under the
 * sender name passed in the Intent. onCreate reads the Intent extras and wires the views and the
 * adapter. onStart opens a MensajeChatRepository listener whose updates replace the adapter's
 * list, and onStop removes it, so the listener exists only between those two calls. Sending clears
 * the input first and puts the text back if the repository reports an error.
 */
package com.zalnevik.app.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.ListenerRegistration;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.MensajeChatRepository;
import com.zalnevik.app.model.MensajeChat;

import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla de chat de una orden de trabajo.
 */
public class ChatActivity extends AppCompatActivity {

    // Extras del Intent
    public static final String EXTRA_TRANSACCION_ID  = "transaccion_id";
    /**
     * Callers must put these keys in the Intent; a missing extra reads as null.
     */
    public static final String EXTRA_NUMERO_OT       = "numero_ot";
    public static final String EXTRA_NOMBRE_CLIENTE  = "nombre_cliente";
    public static final String EXTRA_REMITENTE       = "remitente";

    /**
     * Passed to the repository for both listening and sending.
     */
    private String transaccionId;
    /**
     * Sent to the repository as the sender and given to ChatAdapter to tell the viewer's own
     * messages apart.
     */
    private String remitenteActual;

    private MensajeChatRepository mensajeChatRepo;

    private RecyclerView recyclerMensajes;
    private EditText etMensaje;
    private ChatAdapter adapter;
    private TextView textoVacioChat;

    /**
     * Kept so that onStop can remove the registration made in onStart; each onStart overwrites it.
     */
    private ListenerRegistration listenerMensajes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Leer extras del Intent
        transaccionId   = getIntent().getStringExtra(EXTRA_TRANSACCION_ID);
        String numeroOt = getIntent().getStringExtra(EXTRA_NUMERO_OT);
        String cliente  = getIntent().getStringExtra(EXTRA_NOMBRE_CLIENTE);
        remitenteActual = getIntent().getStringExtra(EXTRA_REMITENTE);

        mensajeChatRepo = new MensajeChatRepository();

        TextView txtNumeroOt   = findViewById(R.id.txtNumeroOtChat);
        TextView txtCliente    = findViewById(R.id.txtClienteChat);
        ImageButton btnVolver  = findViewById(R.id.btnVolverChat);
        recyclerMensajes       = findViewById(R.id.recyclerMensajes);
        textoVacioChat         = findViewById(R.id.textoVacioChat);
        etMensaje              = findViewById(R.id.etMensaje);
        Button btnEnviar       = findViewById(R.id.btnEnviarMensaje);

        txtNumeroOt.setText(numeroOt);
        txtCliente.setText(cliente);

        recyclerMensajes.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; the first listener callback fills it through mostrarMensajes.
        adapter = new ChatAdapter(new ArrayList<>(), remitenteActual);
        recyclerMensajes.setAdapter(adapter);

        btnVolver.setOnClickListener(v -> finish());
        btnEnviar.setOnClickListener(v -> enviarMensaje());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart, not onCreate, so that returning to the screen attaches a new
        // listener after onStop removed the previous one.
        listenerMensajes = mensajeChatRepo.escucharMensajes(
            transaccionId, remitenteActual,
            new MensajeChatRepository.MensajesCallback() {
                @Override
                public void onCambio(List<MensajeChat> mensajes) {
                    mostrarMensajes(mensajes);
                }

                @Override
                public void onError(Exception e) {
                    // Messages already shown stay in place; only a toast reports the failure.
                    Toast.makeText(ChatActivity.this, "No se pudieron cargar los mensajes.", Toast.LENGTH_LONG).show();
                }
            }
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; the null check covers a registration that was
        // never set.
        if (listenerMensajes != null) listenerMensajes.remove();
    }

    private void enviarMensaje() {
        // Text made only of whitespace counts as empty and is not sent; otherwise the trimmed text
        // is sent.
        String texto = etMensaje.getText().toString().trim();
        if (texto.isEmpty()) return;

        // Limpiar el campo antes de enviar
        etMensaje.setText("");

        mensajeChatRepo.enviarMensaje(transaccionId, remitenteActual, texto,
            new MensajeChatRepository.OperacionCallback() {
                @Override
                public void onExito() { }

                @Override
                public void onError(Exception e) {
                    // Si falla, devolver el texto para que no se pierda
                    etMensaje.setText(texto);
                }
            }
        );
    }

    /**
     * The given list replaces the adapter's whole list rather than being merged into it.
     */
    private void mostrarMensajes(List<MensajeChat> mensajes) {
        adapter.actualizarLista(mensajes);

        // An empty list swaps in the placeholder text. Otherwise the list shows and jumps to its
        // last item, for example position 4 when there are 5 messages.
        if (mensajes.isEmpty()) {
            textoVacioChat.setVisibility(View.VISIBLE);
            recyclerMensajes.setVisibility(View.GONE);
        } else {
            textoVacioChat.setVisibility(View.GONE);
            recyclerMensajes.setVisibility(View.VISIBLE);
            // Scroll hacia el último mensaje
            recyclerMensajes.scrollToPosition(mensajes.size() - 1);
        }
    }
}
