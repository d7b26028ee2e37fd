/*
 * Runs a business-side chat scenario under Robolectric: an admin opens an order from the daily
 * book, exchanges messages with its client live, and then checks that the order's row shows the
 * message count. setUp stores one order document in the backend and selects the laundry for the
 * client side. Messages the test writes as CLIENTE through MensajeChatRepository then go to the
 * same order's mensajes collection that the chat screen shows. assertMensajes reads each bubble's
 * side from its gravity, and filaOt1 picks the book's first row.
 */
package com.zalnevik.app.chat;

import static com.zalnevik.app.Escenario.EMPRESA;
import static com.zalnevik.app.Escenario.abrir;
import static com.zalnevik.app.Escenario.abrirSiguiente;
import static com.zalnevik.app.Escenario.datos;
import static com.zalnevik.app.Escenario.escribir;
import static com.zalnevik.app.Escenario.filas;
import static com.zalnevik.app.Escenario.idle;
import static com.zalnevik.app.Escenario.texto;
import static com.zalnevik.app.Escenario.tocar;
import static com.zalnevik.app.Escenario.tocarYAbrir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.EmpresaActual;
import com.zalnevik.app.firebase.MensajeChatRepository;
import com.zalnevik.app.libro.LibroDiarioActivity;
import com.zalnevik.app.util.FechaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Document path of the only order; its messages live under this path plus "/mensajes", which
     * the final checks read back.
     */
    private static final String OT = "empresas/" + EMPRESA + "/transacciones/ot1";

    @Before
    public void setUp() {
        Escenario.reiniciar();
        Escenario.adminConSesion();
        // Both the received date and the creation timestamp use today's date, so the order is
        // dated the day the test runs.
        String hoy = FechaUtils.fechaHoy();
        Backend.setDocument(OT, datos("id", "ot1", "clienteId", "98765432", "nombreCliente", "María López",
                "pesoLibras", 7.5, "totalLempiras", 120.0, "fechaRecibida", hoy, "estado", "LAVANDO", "numeroOt", "OT-1",
                "fechaCreacion", hoy, "timestampCreacion", FechaUtils.aTimestampMediodia(hoy)));
        // The client's phone has this laundry picked, as after its own sign-in.
        EmpresaActual.establecerEmpresaClienteSeleccionada(RuntimeEnvironment.getApplication(), EMPRESA, "Lavandería Centro");
    }

    @Test
    public void elNegocioChateaConElClienteEnVivoYLaFilaCuentaLosMensajes() {
        mensajeDelCliente("¿Ya está mi ropa?");
        MainActivity main = abrir(MainActivity.class);
        LibroDiarioActivity libro = tocarYAbrir(main, R.id.cardLibroDiario, LibroDiarioActivity.class);
        TextView btnChat = filaOt1(libro).findViewById(R.id.btnAbrirChatNegocio);
        // The "(1)" counts the single client message that was written before the book was opened.
        assertEquals("💬 Chat con el cliente (1)", btnChat.getText().toString());

        btnChat.performClick();
        ChatActivity chat = abrirSiguiente(libro, ChatActivity.class);
        assertEquals("OT-1", texto(chat, R.id.txtNumeroOtChat));
        assertEquals("María López", texto(chat, R.id.txtClienteChat));
        assertMensajes(chat, "<¿Ya está mi ropa?");

        // The padded text checks trimming: the bubble and the stored message hold the text without
        // its outer spaces, and the field is emptied after sending.
        escribir(chat, R.id.etMensaje, "  Sí, en la secadora  ");
        tocar(chat, R.id.btnEnviarMensaje);
        assertEquals("", texto(chat, R.id.etMensaje));
        // A whitespace-only message is also submitted; the final three bubbles and three stored
        // documents show that it adds nothing.
        escribir(chat, R.id.etMensaje, "   ");
        tocar(chat, R.id.btnEnviarMensaje);
        // This client message arrives while the chat is already open, so it must appear without
        // reopening and after the business reply.
        mensajeDelCliente("Gracias, paso a las 5");
        assertMensajes(chat, "<¿Ya está mi ropa?", ">Sí, en la secadora", "<Gracias, paso a las 5");

        Map<String, Map<String, Object>> guardados = Backend.collection(OT + "/mensajes");
        assertEquals(3, guardados.size());
        int delNegocio = 0;
        for (Map<String, Object> m : guardados.values()) {
            assertEquals("ot1", m.get("transaccionId"));
            if ("NEGOCIO".equals(m.get("remitente"))) {
                delNegocio++;
                assertEquals("Sí, en la secadora", m.get("mensaje"));
                // fechaHora must start with today's date followed by a space, so the date comes
                // first and a time follows.
                assertTrue(((String) m.get("fechaHora")).startsWith(FechaUtils.fechaHoy() + " "));
            }
        }
        assertEquals(1, delNegocio);

        tocar(chat, R.id.btnVolverChat);
        assertTrue(chat.isFinishing());
        // The book is closed and reopened from the main screen so the row is bound again; it now
        // counts 3, the two client messages plus the business reply.
        libro.finish();
        libro = tocarYAbrir(main, R.id.cardLibroDiario, LibroDiarioActivity.class);
        assertEquals("💬 Chat con el cliente (3)",
                texto(filaOt1(libro), R.id.btnAbrirChatNegocio));
    }

    /** Written from the client's side of the chat (MisLavados), into the same OT. */
    private static void mensajeDelCliente(String texto) {
        // A failed write throws from the callback, so it fails the test instead of passing
        // silently.
        new MensajeChatRepository().enviarMensaje("ot1", "CLIENTE", texto, new MensajeChatRepository.OperacionCallback() {
            @Override public void onExito() { }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        idle();
    }

    /** Each expected message is "<text" (the other side's bubble, on the left) or ">text" (own, on the right). */
    private static void assertMensajes(Activity chat, String... esperados) {
        List<View> burbujas = filas(chat.findViewById(R.id.recyclerMensajes));
        assertEquals(esperados.length, burbujas.size());
        for (int i = 0; i < esperados.length; i++) {
            LinearLayout burbuja = (LinearLayout) burbujas.get(i);
            // The mask keeps only the horizontal gravity bits, so the comparison is START against
            // END and ignores any vertical gravity.
            int lado = burbuja.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
            assertEquals(esperados[i].charAt(0) == '>' ? Gravity.END : Gravity.START, lado);
            assertEquals(esperados[i].substring(1), texto(burbuja, R.id.txtMensaje));
        }
    }

    private static View filaOt1(Activity libro) {
        // Row 0 is taken as the only order, and its number is asserted before the row is used.
        View fila = filas(libro.findViewById(R.id.recyclerTransacciones)).get(0);
        assertEquals("OT-1", texto(fila, R.id.txtNumeroOtTransaccion));
        return fila;
    }
}
