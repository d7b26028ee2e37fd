/*
 * Drives the new work-order screen, opened from the main menu, against an in-memory backend that
 * each test seeds before the activity opens. The test then checks what the screen shows and what
 * it writes. Each test resets the scenario and signs an admin in first. The first test follows a
 * complete save with a configured price and an existing day counter. The second covers the
 * refusals for missing clients, weight or received date, and the fallback price with a fresh
 * counter.
 */
package com.zalnevik.app.cobros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CobroActivityTest {

    /**
     * Path prefix of the company's documents; every seeded and inspected path starts with it.
     */
    private static final String E = "empresas/" + Escenario.EMPRESA + "/";

    @Before
    public void preparar() {
        Escenario.reiniciar();
        Escenario.adminConSesion();
    }

    @Test
    public void nuevaOtSeGuardaConElSiguienteNumeroDelDiaYElPrecioConfigurado() {
        // Beto is seeded first, yet selecting spinner position 1 saves clienteId 33334444 (Beto),
        // so the spinner order differs from the seeding order.
        cliente("33334444", "Beto Ruiz");
        cliente("98765432", "Ana Gómez");
        // A price of 20 per pound and a counter at 4 for 5 January 2025 lead to order
        // OT-20250105-005 at 2.5 × 20 = 50.00.
        Backend.setDocument(E + "configuracion/negocio", Escenario.datos("precioPorLibra", 20.0));
        Backend.setDocument(E + "contadores/20250105", Escenario.datos("ultimo", 4));

        CobroActivity cobro = abrirCobro();
        ((Spinner) cobro.findViewById(R.id.spinnerCliente)).setSelection(1);
        // The total updates as the weight is typed, before any save.
        Escenario.escribir(cobro, R.id.etPeso, "2.5");
        assertEquals("Total a cobrar: L. 50.00", Escenario.texto(cobro, R.id.txtTotal));
        // Month arguments are zero-based, so 0 is January and the received date is 05/01/2025; the
        // counter key 20250105 follows that date.
        elegirFecha(cobro, R.id.btnFechaRecibida, 2025, 0, 5);
        elegirFecha(cobro, R.id.btnFechaEntrega, 2025, 0, 7);
        Escenario.tocar(cobro, R.id.btnGuardarTransaccion);

        AlertDialog dialogo = Escenario.dialogo();
        assertEquals("✅ OT-20250105-005", shadowOf(dialogo).getTitle().toString());
        assertEquals("Cliente: Beto Ruiz\nPeso: 2.50 lb\nTotal a cobrar: L. 50.00\n\nAnota este número en la prenda.",
                shadowOf(dialogo).getMessage().toString());
        // The counter advances from 4 to 5 and is read back as a long.
        assertEquals(5L, Backend.document(E + "contadores/20250105").get("ultimo"));
        // Only one transaction exists, so the first value of the collection is the new order.
        Map<String, Object> ot = Backend.collection(E + "transacciones").values().iterator().next();
        assertEquals("OT-20250105-005", ot.get("numeroOt"));
        assertEquals("33334444", ot.get("clienteId"));
        assertEquals(50.0, ot.get("totalLempiras"));
        // The delivery date is stored as dd/MM/yyyy text.
        assertEquals("07/01/2025", ot.get("fechaEntrega"));

        // Accepting the confirmation closes the screen.
        Escenario.aceptar(dialogo);
        assertTrue(cobro.isFinishing());
    }

    @Test
    public void sinClientesPesoOFechaNoGuardaYSinPrecioUsa16ConElContadorNuevoDelDia() {
        // With no clients, a toast appears on opening and saving is refused with a second message.
        CobroActivity sinClientes = abrirCobro();
        assertEquals("Primero registra al menos un cliente en el módulo de Clientes", Escenario.ultimoToast());
        Escenario.tocar(sinClientes, R.id.btnGuardarTransaccion);
        assertEquals("No hay clientes registrados todavía", Escenario.ultimoToast());

        cliente("98765432", "Ana Gómez");
        CobroActivity cobro = abrirCobro();
        EditText peso = cobro.findViewById(R.id.etPeso);
        // Empty, non-numeric and zero weights each give the same field error; the error is cleared
        // before each try so the assertion sees a fresh one.
        for (String invalido : new String[] {"", "abc", "0"}) {
            peso.setText(invalido);
            peso.setError(null);
            Escenario.tocar(cobro, R.id.btnGuardarTransaccion);
            assertEquals("Ingresa un peso válido mayor a 0", String.valueOf(peso.getError()));
        }
        // A valid weight without a received date is still refused, and nothing is written.
        peso.setText("3");
        Escenario.tocar(cobro, R.id.btnGuardarTransaccion);
        assertEquals("Selecciona la fecha en que se recibió la ropa", Escenario.ultimoToast());
        assertTrue(Backend.collection(E + "transacciones").isEmpty());

        // 10 February 2025 has no counter document and no price is configured, so numbering starts
        // at 001 and the total is 3 × 16 = 48.
        elegirFecha(cobro, R.id.btnFechaRecibida, 2025, 1, 10);
        Escenario.tocar(cobro, R.id.btnGuardarTransaccion);
        assertEquals("✅ OT-20250210-001", shadowOf(Escenario.dialogo()).getTitle().toString());
        Map<String, Object> ot = Backend.collection(E + "transacciones").values().iterator().next();
        assertEquals(48.0, ot.get("totalLempiras"));
        // Choosing no delivery date leaves fechaEntrega absent.
        assertNull(ot.get("fechaEntrega"));
    }

    /**
     * Opens the screen as a user does, through the main menu's new-order card.
     */
    private static CobroActivity abrirCobro() {
        MainActivity main = Escenario.abrir(MainActivity.class);
        return Escenario.tocarYAbrir(main, R.id.cardNuevaOt, CobroActivity.class);
    }

    /**
     * mes0 is zero-based like Calendar months; tapping the button opens the picker that the helper
     * then answers.
     */
    private static void elegirFecha(CobroActivity cobro, int boton, int anio, int mes0, int dia) {
        Escenario.tocar(cobro, boton);
        Escenario.elegirFecha(anio, mes0, dia);
    }

    /**
     * Seeds a client whose document id and first phone are the same number.
     */
    private static void cliente(String id, String nombre) {
        Backend.setDocument(E + "clientes/" + id, Escenario.datos("nombre", nombre, "telefono1", id));
    }
}
