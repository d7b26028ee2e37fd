package com.zalnevik.app.sesion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SesionManagerTest {

    @Test
    public void sesionClienteSeGuardaSobreviveYSeCierraSinTocarLaDelNegocio() {
        new SesionManager(RuntimeEnvironment.getApplication()).guardarSesionCliente("98765432", "Ana");
        new SesionManager(RuntimeEnvironment.getApplication()).guardarNombreNegocio("Luis");

        SesionManager otra = new SesionManager(RuntimeEnvironment.getApplication());
        assertTrue(otra.haySesionCliente());
        assertEquals("98765432", otra.obtenerClienteIdSesion());
        assertEquals("Ana", otra.obtenerClienteNombreSesion());

        otra.cerrarSesionCliente();
        assertFalse(otra.haySesionCliente());
        assertNull(otra.obtenerClienteIdSesion());
        assertEquals("Luis", otra.obtenerNombreNegocioSesion());
    }
}
