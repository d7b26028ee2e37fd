package com.zalnevik.app.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.backend.Backend;
import com.zalnevik.app.model.MovimientoCaja;
import com.zalnevik.app.model.Transaccion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransaccionRepositoryTest {

    private final TransaccionRepository repo = new TransaccionRepository();

    @Before
    public void sesionEnLaEmpresa() {
        Backend.reset();
        EmpresaActual.aplicarEmpresaActual("e1", "dueno");
    }

    @Test
    public void facturaUsaElCaiHastaAgotarloYSinCaiNoEscribeNada() {
        Transaccion ot = crearOt("05/01/2025", 7.0, 115.0);
        assertEquals("El CAI todavía no está configurado. Ve a Gestión de Personal para configurarlo.",
                asignarFactura(ot.getId()));
        assertNull(obtenerOt(ot.getId()).getNumeroFactura());

        ConfiguracionRepository.ConfiguracionCai cai = new ConfiguracionRepository.ConfiguracionCai();
        cai.puntoEmision = "001-001-01";
        cai.rangoDesde = 1;
        cai.rangoHasta = 1;
        new ConfiguracionRepository().actualizarConfiguracionCai(cai, new ConfiguracionRepository.OperacionCallback() {
            @Override public void onExito() { }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        idle();
        assertEquals("001-001-01-00000001", asignarFactura(ot.getId()));
        assertEquals(100.0, obtenerOt(ot.getId()).getFacturaSubtotal(), 1e-9);

        Transaccion otra = crearOt("05/01/2025", 1.0, 16.0);
        assertEquals("Se agotó el rango de facturas autorizado por la SAR. Solicita un nuevo CAI.",
                asignarFactura(otra.getId()));
        assertNull(obtenerOt(otra.getId()).getNumeroFactura());
    }

    @Test
    public void cobroDeOtInexistenteFallaSinDejarMovimientoEnCaja() {
        List<MovimientoCaja> caja = new ArrayList<>();
        new CajaRepository().escucharMovimientos(new CajaRepository.MovimientoListCallback() {
            @Override public void onCambio(List<MovimientoCaja> m) { caja.clear(); caja.addAll(m); }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        String[] error = {"sin respuesta"};
        repo.marcarListoConCobro("noExiste", "OT-X", 50.0, "EFECTIVO", "ana", operacion(error));
        idle();
        assertNotNull(error[0]);
        assertEquals(0, caja.size());

        Transaccion ot = crearOt("05/01/2025", 3.0, 50.0);
        repo.marcarListoConCobro(ot.getId(), ot.getNumeroOt(), 50.0, "EFECTIVO", "ana", operacion(error));
        idle();
        assertNull(error[0]);
        assertEquals(1, caja.size());
        assertEquals("COBRO_OT", caja.get(0).getTipo());
        assertEquals(50.0, caja.get(0).getMonto(), 0);
    }

    @Test
    public void resumenDelMesCuentaYSumaSoloLasOtsDeEseMes() {
        crearOt("05/01/2025", 10.0, 160.0);
        crearOt("31/01/2025", 2.5, 40.0);
        crearOt("01/02/2025", 1.0, 16.0);
        assertResumen(2025, 1, 2, 200.0, 12.5);
        assertResumen(2025, 3, 0, 0.0, 0.0);
    }

    private void assertResumen(int anio, int mes, long ordenes, double total, double peso) {
        TransaccionRepository.ResumenMes[] resumen = new TransaccionRepository.ResumenMes[1];
        repo.obtenerResumenMesAgregado(anio, mes, new TransaccionRepository.ResumenMesCallback() {
            @Override public void onExito(TransaccionRepository.ResumenMes r) { resumen[0] = r; }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        idle();
        assertEquals(ordenes, resumen[0].ordenes);
        assertEquals(total, resumen[0].total, 1e-9);
        assertEquals(peso, resumen[0].peso, 1e-9);
    }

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

    private Transaccion obtenerOt(String id) {
        Transaccion[] leida = new Transaccion[1];
        repo.obtenerOtPorId(id, new TransaccionRepository.TransaccionCallback() {
            @Override public void onExito(Transaccion tr) { leida[0] = tr; }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        idle();
        return leida[0];
    }

    /** The invoice number, or the error message. */
    private String asignarFactura(String id) {
        String[] resultado = new String[1];
        repo.asignarNumeroFactura(id, "Cliente", "", new TransaccionRepository.FacturaCallback() {
            @Override public void onExito(String numero) { resultado[0] = numero; }
            @Override public void onError(Exception e) { resultado[0] = e.getMessage(); }
        });
        idle();
        return resultado[0];
    }


    private static TransaccionRepository.OperacionCallback operacion(String[] error) {
        return new TransaccionRepository.OperacionCallback() {
            @Override public void onExito() { error[0] = null; }
            @Override public void onError(Exception e) { error[0] = String.valueOf(e.getMessage()); }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
