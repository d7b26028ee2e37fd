/*
 * Calls the transaction repository directly against a reset in-memory backend, with company e1 and
 * role dueno made current before each test. Each repository call reports through a callback. The
 * helpers therefore idle the main looper before reading the result, which the callback captures in
 * a one-element array. The tests cover a charge on a missing order and the monthly summary built
 * from created orders.
 */
package com.zalnevik.app.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.backend.Backend;
import com.zalnevik.app.model.Transaccion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransaccionRepositoryTest {

    private final TransaccionRepository repo = new TransaccionRepository();

    @Before
    public void sesionEnLaEmpresa() {
        Backend.reset();
        EmpresaActual.aplicarEmpresaActual("e1", "dueno");
    }

    @Test
    public void cobroDeOtInexistenteFallaSinDejarMovimientoEnCaja() {
        // The array lets the anonymous callback store the error; onExito fails the test outright.
        Exception[] error = new Exception[1];
        repo.marcarListoConCobro("noExiste", "OT-X", 50.0, "EFECTIVO", "ana",
                new TransaccionRepository.OperacionCallback() {
                    @Override public void onExito() { throw new AssertionError("cobrada"); }
                    @Override public void onError(Exception e) { error[0] = e; }
                });
        // Callbacks are delivered on the main looper, so nothing is recorded until it is idled.
        idle();
        assertNotNull(error[0]);
        // The failed charge must leave the cash-movements collection empty.
        assertTrue(Backend.collection("empresas/e1/movimientosCaja").isEmpty());
    }

    @Test
    public void resumenDelMesCuentaYSumaSoloLasOtsDeEseMes() {
        // The two January orders sum to 160 + 40 = 200 and 10 + 2.5 = 12.5 lb; the 1 February
        // order is excluded, and March has none, giving zeros.
        crearOt("05/01/2025", 10.0, 160.0);
        crearOt("31/01/2025", 2.5, 40.0);
        crearOt("01/02/2025", 1.0, 16.0);
        assertResumen(2025, 1, 2, 200.0, 12.5);
        assertResumen(2025, 3, 0, 0.0, 0.0);
    }

    /**
     * mes is one-based here: 1 is January, matching the dd/MM/yyyy dates passed to crearOt.
     */
    private void assertResumen(int anio, int mes, long ordenes, double total, double peso) {
        TransaccionRepository.ResumenMes[] resumen = new TransaccionRepository.ResumenMes[1];
        repo.obtenerResumenMesAgregado(anio, mes, new TransaccionRepository.ResumenMesCallback() {
            @Override public void onExito(TransaccionRepository.ResumenMes r) { resumen[0] = r; }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        idle();
        assertEquals(ordenes, resumen[0].ordenes);
        // Sums are doubles, so they are compared with a tolerance.
        assertEquals(total, resumen[0].total, 1e-9);
        assertEquals(peso, resumen[0].peso, 1e-9);
    }

    /**
     * Builds an order for a fixed client and returns what the repository hands back, which is null
     * if the callback never ran.
     */
    private Transaccion crearOt(String fecha, double peso, double total) {
        Transaccion t = new Transaccion();
        t.setFechaRecibida(fecha);
        t.setClienteId("98765432");
        t.setPesoLibras(peso);
        t.setTotalLempiras(total);
        Transaccion[] creada = new Transaccion[1];
        repo.crearOt(t, new TransaccionRepository.TransaccionCallback() {
            @Override public void onExito(Transaccion tr) { creada[0] = tr; }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        idle();
        return creada[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
