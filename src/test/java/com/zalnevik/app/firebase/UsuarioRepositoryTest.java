package com.zalnevik.app.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.Timestamp;
import com.google.firebase.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UsuarioRepositoryTest {

    private static final long DIA = 24L * 60 * 60 * 1000;

    private final UsuarioRepository repo = new UsuarioRepository();
    private String uidAdmin;

    @Before
    public void crearEmpresaConSuDueno() {
        Backend.reset();
        EmpresaActual.limpiarEmpresaActual();
        escribirEmpresa(true, System.currentTimeMillis() + 30 * DIA);
        uidAdmin = Backend.createAccount(FirebaseConstants.emailStaff("ana"), "secreta1", "e1", "dueno");
        Map<String, Object> miembro = new HashMap<>();
        miembro.put("nombreCompleto", "Ana Pérez");
        miembro.put("usuario", "ana");
        miembro.put("esAdmin", true);
        Backend.setDocument("empresas/e1/usuarios_negocio/" + uidAdmin, miembro);
    }

    @Test
    public void miembroDeEmpresaVigenteEsValidoYFijaLaEmpresa() {
        assertEquals("valida", iniciarYVerificar("Ana ", "secreta1"));
        assertEquals("e1", EmpresaActual.obtenerEmpresaIdActual());
        assertEquals("dueno", EmpresaActual.obtenerRolEmpresaActual());
    }

    @Test
    public void empresaDesactivadaEsInvalida() {
        escribirEmpresa(false, System.currentTimeMillis() + 30 * DIA);
        assertEquals("empresa_desactivada", iniciarYVerificar("ana", "secreta1"));
        assertNull(EmpresaActual.obtenerEmpresaIdActual());
    }

    @Test
    public void empresaVencidaEsInvalida() {
        escribirEmpresa(true, System.currentTimeMillis() - DIA);
        assertEquals("empresa_vencida", iniciarYVerificar("ana", "secreta1"));
    }

    @Test
    public void contrasenaIncorrectaNoIniciaSesion() {
        String[] error = {"sin respuesta"};
        repo.iniciarSesion("ana", "otra", operacion(error));
        idle();
        assertNotNull(error[0]);
        assertEquals("invalida:null", verificar());
    }

    private void escribirEmpresa(boolean activa, long vencimientoMillis) {
        Map<String, Object> empresa = new HashMap<>();
        empresa.put("nombre", "Lavandería Uno");
        empresa.put("activa", activa);
        empresa.put("fechaVencimiento", new Timestamp(new Date(vencimientoMillis)));
        Backend.setDocument("empresas/e1", empresa);
    }

    private String iniciarYVerificar(String usuario, String contrasena) {
        String[] error = {"sin respuesta"};
        repo.iniciarSesion(usuario, contrasena, operacion(error));
        idle();
        assertNull(error[0]);
        return verificar();
    }

    private String verificar() {
        String[] resultado = {"sin respuesta"};
        repo.verificarSesionDeNegocio(new UsuarioRepository.VerificacionEmpresaCallback() {
            @Override public void onValida() { resultado[0] = "valida"; }
            @Override public void onInvalida(String motivo) {
                resultado[0] = motivo != null ? motivo : "invalida:null";
            }
        });
        idle();
        return resultado[0];
    }

    private static UsuarioRepository.OperacionCallback operacion(String[] error) {
        return new UsuarioRepository.OperacionCallback() {
            @Override public void onExito() { error[0] = null; }
            @Override public void onError(Exception e) { error[0] = String.valueOf(e.getMessage()); }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
