/*
 * Checks how the user repository validates a staff session from the signed-in account's claims.
 * Each run starts from a reset scenario with the company prepared by Escenario.empresaVigente. A
 * valid session must expose the company and role through EmpresaActual. An invalid one reports a
 * null reason and leaves no current company.
 */
package com.zalnevik.app.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsuarioRepositoryTest {

    @Before
    public void setUp() {
        Escenario.reiniciar();
        Escenario.empresaVigente();
    }

    /** The company and role come from the token's claims; an account without a company claim is no staff session. */
    @Test
    public void laSesionDeNegocioTomaEmpresaYRolDeLosClaimsYSinClaimEsInvalida() {
        // A member of the company signs in; verification passes and EmpresaActual then returns
        // that company and the role dueno.
        Escenario.miembro("ana", "secreta1", "Ana Pérez", true);
        Escenario.sesionNegocio("ana", "secreta1");
        assertEquals("valida", verificar());
        assertEquals(Escenario.EMPRESA, EmpresaActual.obtenerEmpresaIdActual());
        assertEquals("dueno", EmpresaActual.obtenerRolEmpresaActual());

        // Signing out first lets the next sign-in replace the session; the second account, created
        // with null for its last two arguments, has no company claim.
        new UsuarioRepository().cerrarSesion();
        Backend.createAccount(FirebaseConstants.emailStaff("sinempresa"), "secreta2", null, null);
        Escenario.sesionNegocio("sinempresa", "secreta2");
        assertEquals("invalida:null", verificar());
        assertNull(EmpresaActual.obtenerEmpresaIdActual());
    }

    private static String verificar() {
        // Starts as "sin respuesta" so a callback that never fires shows in the assertion; a null
        // reason is mapped to a distinct marker string.
        String[] resultado = {"sin respuesta"};
        new UsuarioRepository().verificarSesionDeNegocio(new UsuarioRepository.VerificacionEmpresaCallback() {
            @Override public void onValida() { resultado[0] = "valida"; }
            @Override public void onInvalida(String motivo) {
                resultado[0] = motivo != null ? motivo : "invalida:null";
            }
        });
        // Waits for the asynchronous verification before reading the result.
        Escenario.idle();
        return resultado[0];
    }
}
