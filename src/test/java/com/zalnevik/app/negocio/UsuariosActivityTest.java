/*
 * Robolectric tests for the staff screen reached from the main menu card. They cover the live
 * member list and its per-row actions, adding members, revoking access, resetting and changing
 * passwords, and editing the price per pound and the two CAI settings kept in the company's
 * configuracion/negocio document. Each test starts signed in as the admin seeded in setUp; some
 * sign out and log in again through entrar to prove a change takes effect at login. Dialog helpers
 * fill fields by position, so the field order in each dialog is part of what is checked.
 */
package com.zalnevik.app.negocio;

import static com.zalnevik.app.Escenario.abrir;
import static com.zalnevik.app.Escenario.aceptar;
import static com.zalnevik.app.Escenario.campos;
import static com.zalnevik.app.Escenario.dialogo;
import static com.zalnevik.app.Escenario.elegirFecha;
import static com.zalnevik.app.Escenario.escribir;
import static com.zalnevik.app.Escenario.filas;
import static com.zalnevik.app.Escenario.idle;
import static com.zalnevik.app.Escenario.miembro;
import static com.zalnevik.app.Escenario.texto;
import static com.zalnevik.app.Escenario.tocar;
import static com.zalnevik.app.Escenario.tocarYAbrir;
import static com.zalnevik.app.Escenario.ultimoToast;
import static com.zalnevik.app.Escenario.vistas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.backend.Backend;
import com.zalnevik.app.Escenario;
import com.zalnevik.app.MainActivity;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.FirebaseConstants;
import com.zalnevik.app.util.FechaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UsuariosActivityTest {

    /**
     * Document where the price and both CAI configurations are saved; tests read it back to check
     * stored values and their types.
     */
    private static final String CONFIG = "empresas/" + Escenario.EMPRESA + "/configuracion/negocio";

    /**
     * Uid of the signed-in admin, used to inspect and change that account in Backend.
     */
    private String uidAna;
    /**
     * Uid of the non-admin member, used to check its membership document and password.
     */
    private String uidLuis;

    @Before
    public void setUp() {
        // Seeds a signed-in admin and two more members; the last argument true marks the third
        // member as admin, which the list shows as (admin).
        Escenario.reiniciar();
        uidAna = Escenario.adminConSesion();
        uidLuis = miembro("luis", "clave12", "Luis Gómez", false);
        miembro("marta", "clave34", "Marta Ruiz", true);
    }

    @Test
    public void listaEnVivoMarcaTuYAdmin() {
        UsuariosActivity personal = abrirPersonal();

        // The signed-in user's row is tagged (tú), another admin's row (admin), and a plain
        // member's row has no tag.
        assertEquals("Usuario: ana  (tú)", texto(fila(personal, "Ana Pérez"), R.id.txtUsuarioLogin));
        assertEquals("Usuario: luis", texto(fila(personal, "Luis Gómez"), R.id.txtUsuarioLogin));
        assertEquals("Usuario: marta  (admin)", texto(fila(personal, "Marta Ruiz"), R.id.txtUsuarioLogin));
        View propia = fila(personal, "Ana Pérez");
        // The admin cannot delete or reset their own row, but can reset another member's password.
        assertFalse(visible(propia, R.id.btnEliminarUsuario));
        assertFalse(visible(propia, R.id.btnRestablecerContrasenaUsuario));
        assertTrue(visible(fila(personal, "Luis Gómez"), R.id.btnRestablecerContrasenaUsuario));

        // A member added after the screen opened appears once idle() lets queued work run, so the
        // list follows the data live; it stays sorted by name, which puts the new member second.
        miembro("beto", "clave56", "Beto Díaz", false);
        idle();
        assertEquals("Ana Pérez", nombres(personal).get(0));
        assertEquals("Beto Díaz", nombres(personal).get(1));
    }

    @Test
    public void altaDeEmpleadoQuePuedeEntrar() {
        UsuariosActivity personal = abrirPersonal();
        AgregarUsuarioActivity alta = tocarYAbrir(personal, R.id.btnAgregarUsuario, AgregarUsuarioActivity.class);
        escribir(alta, R.id.etNombreCompleto, "Carla Mejía");
        escribir(alta, R.id.etNuevoUsuario, "carla");
        escribir(alta, R.id.etNuevaContrasena, "inicio1");
        tocar(alta, R.id.btnGuardarUsuario);

        // Creating an account leaves the admin's own session in place, and the new row appears in
        // the list that is still open.
        assertEquals("Usuario creado correctamente", ultimoToast());
        assertTrue(alta.isFinishing());
        assertEquals(uidAna, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Usuario: carla", texto(fila(personal, "Carla Mejía"), R.id.txtUsuarioLogin));

        // Signing out and logging in with the new credentials reaches the main menu, proving the
        // account works.
        FirebaseAuth.getInstance().signOut();
        assertEquals(MainActivity.class.getName(), entrar("carla", "inicio1"));
    }

    @Test
    public void altaQueElServidorRechazaNoDejaLaCuentaYSePuedeReintentar() {
        AgregarUsuarioActivity alta = tocarYAbrir(abrirPersonal(), R.id.btnAgregarUsuario,
                AgregarUsuarioActivity.class);
        escribir(alta, R.id.etNombreCompleto, "Carla Mejía");
        escribir(alta, R.id.etNuevoUsuario, "carla");
        escribir(alta, R.id.etNuevaContrasena, "inicio1");
        // Taking the company id claim off the admin's account makes the server refuse the call;
        // the removed value is kept so it can be restored.
        Object empresa = Backend.account(uidAna).claims.remove("empresaId");
        tocar(alta, R.id.btnGuardarUsuario);
        assertEquals("No se pudo crear el usuario: PERMISSION_DENIED: the caller has no company", ultimoToast());
        // After the failure no account exists for the staff email built from the user name, and no
        // session remains under the name AltaDePersonal.
        assertNull(Backend.accountByEmail(FirebaseConstants.emailStaff("carla")));
        assertNull(Backend.signedIn("AltaDePersonal"));

        // With the claim back, tapping save again on the same form succeeds, so a failed attempt
        // leaves the form reusable.
        Backend.account(uidAna).claims.put("empresaId", empresa);
        tocar(alta, R.id.btnGuardarUsuario);
        assertEquals("Usuario creado correctamente", ultimoToast());
    }

    @Test
    public void altaPideNombreUsuarioYContrasenaDeSeisCaracteres() {
        AgregarUsuarioActivity alta = tocarYAbrir(abrirPersonal(), R.id.btnAgregarUsuario,
                AgregarUsuarioActivity.class);
        // Fields are checked in order, name then user then password, and each error is shown on
        // its own field.
        tocar(alta, R.id.btnGuardarUsuario);
        assertEquals("El nombre es obligatorio", error(alta, R.id.etNombreCompleto));
        escribir(alta, R.id.etNombreCompleto, "Carla Mejía");
        tocar(alta, R.id.btnGuardarUsuario);
        assertEquals("El usuario es obligatorio", error(alta, R.id.etNuevoUsuario));
        escribir(alta, R.id.etNuevoUsuario, "carla");
        // Surrounding spaces are not counted: '  abc  ' is three characters, below the six
        // required, so nothing is created.
        escribir(alta, R.id.etNuevaContrasena, "  abc  ");
        tocar(alta, R.id.btnGuardarUsuario);
        assertEquals("La contraseña debe tener al menos 6 caracteres", error(alta, R.id.etNuevaContrasena));
        assertFalse(alta.isFinishing());
        assertNull(Backend.accountByEmail(FirebaseConstants.emailStaff("carla")));
    }

    @Test
    public void revocarAccesoHaceFallarSuSiguienteVerificacion() {
        UsuariosActivity personal = abrirPersonal();
        // Tapping delete on the member's row first asks for confirmation in a dialog.
        fila(personal, "Luis Gómez").findViewById(R.id.btnEliminarUsuario).performClick();
        AlertDialog dialogo = dialogo();
        assertEquals("Revocar acceso", shadowOf(dialogo).getTitle().toString());
        aceptar(dialogo);

        assertEquals("Acceso revocado", ultimoToast());
        // Accepting removes the membership document, and the row leaves the list.
        assertNull(Backend.document("empresas/e1/usuarios_negocio/" + uidLuis));
        assertFalse(nombres(personal).contains("Luis Gómez"));

        FirebaseAuth.getInstance().signOut();
        // Logging in with the unchanged credentials is now refused with the generic message.
        assertEquals("No se pudo iniciar sesión. Contacta al administrador.", entrar("luis", "clave12"));
    }

    @Test
    public void adminRestableceLaContrasenaDeOtro() {
        UsuariosActivity personal = abrirPersonal();
        fila(personal, "Luis Gómez").findViewById(R.id.btnRestablecerContrasenaUsuario).performClick();
        AlertDialog dialogo = dialogo();
        // The first field of the reset dialog takes the new password.
        campos(dialogo).get(0).setText("nueva99");
        aceptar(dialogo);

        assertEquals("Contraseña restablecida", ultimoToast());
        FirebaseAuth.getInstance().signOut();
        // The old password stops working and the new one reaches the main menu.
        assertEquals("Usuario o contraseña incorrectos", entrar("luis", "clave12"));
        assertEquals(MainActivity.class.getName(), entrar("luis", "nueva99"));
    }

    @Test
    public void restablecerConContrasenaCortaNoLaCambia() {
        fila(abrirPersonal(), "Luis Gómez").findViewById(R.id.btnRestablecerContrasenaUsuario).performClick();
        AlertDialog dialogo = dialogo();
        // Spaces are trimmed before the six-character check, so this input is rejected and the
        // stored password stays as seeded.
        campos(dialogo).get(0).setText("  abc  ");
        aceptar(dialogo);

        assertEquals("La contraseña debe tener al menos 6 caracteres", ultimoToast());
        assertEquals("clave12", Backend.account(uidLuis).password);
    }

    @Test
    public void empleadoNoVeLasOpcionesDeAdmin() {
        FirebaseAuth.getInstance().signOut();
        // Signs in as the non-admin member instead of the admin.
        Escenario.sesionNegocio("luis", "clave12");
        UsuariosActivity personal = abrirPersonal();

        assertEquals("Usuario: luis  (tú)", texto(fila(personal, "Luis Gómez"), R.id.txtUsuarioLogin));
        View ana = fila(personal, "Ana Pérez");
        assertTrue(visible(ana, R.id.btnEliminarUsuario));
        // The non-admin gets no reset option on the admin's row, and all three configuration cards
        // are hidden.
        assertFalse(visible(ana, R.id.btnRestablecerContrasenaUsuario));
        for (int id : new int[] {R.id.tarjetaPrecioPorLibra, R.id.tarjetaCai, R.id.tarjetaNotaCredito}) {
            assertEquals(View.GONE, personal.findViewById(id).getVisibility());
        }
    }

    @Test
    public void cambiarLaPropiaContrasena() {
        CambiarContrasenaActivity cambio = tocarYAbrir(abrirPersonal(), R.id.btnCambiarContrasena,
                CambiarContrasenaActivity.class);
        // The current password typed here is the one adminConSesion seeded, as the final check on
        // the stored password shows.
        escribir(cambio, R.id.etContrasenaActual, "secreta1");
        escribir(cambio, R.id.etContrasenaNueva, "otra1234");
        escribir(cambio, R.id.etContrasenaConfirmar, "otra1234");
        tocar(cambio, R.id.btnGuardarContrasena);

        assertEquals("Contraseña actualizada correctamente", ultimoToast());
        assertTrue(cambio.isFinishing());
        // The account's stored password is now the new one.
        assertEquals("otra1234", Backend.account(uidAna).password);
    }

    @Test
    public void cambioPideActualCorrectaYNuevaLargaYConfirmada() {
        CambiarContrasenaActivity cambio = tocarYAbrir(abrirPersonal(), R.id.btnCambiarContrasena,
                CambiarContrasenaActivity.class);
        // Checks run in order: the current password is present, the new one has at least six
        // characters, the confirmation matches, and only then is the current password tried
        // against the account. A wrong current password is therefore reported last, as a toast.
        tocar(cambio, R.id.btnGuardarContrasena);
        assertEquals("Escribe tu contraseña actual", error(cambio, R.id.etContrasenaActual));
        escribir(cambio, R.id.etContrasenaActual, "equivocada");
        escribir(cambio, R.id.etContrasenaNueva, "corta");
        tocar(cambio, R.id.btnGuardarContrasena);
        assertEquals("La nueva contraseña debe tener al menos 6 caracteres", error(cambio, R.id.etContrasenaNueva));
        escribir(cambio, R.id.etContrasenaNueva, "otra1234");
        escribir(cambio, R.id.etContrasenaConfirmar, "otra1235");
        tocar(cambio, R.id.btnGuardarContrasena);
        assertEquals("No coincide con la nueva contraseña", error(cambio, R.id.etContrasenaConfirmar));
        escribir(cambio, R.id.etContrasenaConfirmar, "otra1234");
        tocar(cambio, R.id.btnGuardarContrasena);
        assertEquals("La contraseña actual no es correcta", ultimoToast());
        // After the server refuses, the save button is usable again, the screen stays open and the
        // password is unchanged.
        assertTrue(cambio.findViewById(R.id.btnGuardarContrasena).isEnabled());
        assertFalse(cambio.isFinishing());
        assertEquals("secreta1", Backend.account(uidAna).password);
    }

    @Test
    public void precioPorLibraConComaYSusValidaciones() {
        UsuariosActivity personal = abrirPersonal();
        TextView actual = personal.findViewById(R.id.txtPrecioPorLibraActual);
        // Before any price is saved, the label shows L. 16.00.
        assertEquals("💲 Precio por libra: L. 16.00", actual.getText().toString());

        // Opens one dialog per case: text that is not a number, zero, then a comma decimal that is
        // accepted as 18.5.
        for (String[] caso : new String[][] {{"abc", "Escribe un número válido"},
                {"0", "El precio debe ser mayor a 0"}, {"18,50", "Precio actualizado"}}) {
            tocar(personal, R.id.btnEditarPrecioPorLibra);
            AlertDialog dialogo = dialogo();
            campos(dialogo).get(0).setText(caso[0]);
            aceptar(dialogo);
            assertEquals(caso[1], ultimoToast());
        }
        // The price is stored as a Double and the label is redrawn with two decimals, L. 18.50.
        assertEquals(18.5, (Double) Backend.document(CONFIG).get("precioPorLibra"), 0);
        assertEquals("💲 Precio por libra: L. 18.50", actual.getText().toString());
    }

    @Test
    public void caiDeFacturasConFechaLimite() {
        UsuariosActivity personal = abrirPersonal();
        TextView actual = personal.findViewById(R.id.txtCaiActual);
        // With no CAI saved, the label says it is not configured yet.
        assertEquals("🧾 CAI: sin configurar todavía", actual.getText().toString());

        // Saves the range 1 to 5000 with a deadline 30 days ahead.
        String fecha = editarCai(personal, R.id.btnEditarCai, "1", "5000");
        assertEquals("CAI actualizado", ultimoToast());
        Map<String, Object> doc = Backend.document(CONFIG);
        assertEquals("ABC-123", doc.get("caiCodigo"));
        assertEquals("001-001-01", doc.get("puntoEmision"));
        // Range bounds are stored as Long values, and the next number starts at desde, which is 1.
        assertEquals(1L, doc.get("caiRangoDesde"));
        assertEquals(5000L, doc.get("caiRangoHasta"));
        assertEquals(1L, doc.get("caiSiguienteCorrelativo"));
        assertEquals(fecha, doc.get("caiFechaLimite"));
        // The available count is hasta minus the next number plus one: 5000 - 1 + 1 = 5000.
        assertEquals("🧾 CAI vigente hasta " + fecha + " (5000 de 5000 disponibles)", actual.getText().toString());
    }

    @Test
    public void caiPideRangoNumericoCamposYHastaMayor() {
        UsuariosActivity personal = abrirPersonal();
        tocar(personal, R.id.btnEditarCai);
        AlertDialog dialogo = dialogo();
        // Fields by position: 0 is the code, 1 the emission point, 2 desde, 3 hasta.
        List<EditText> campos = campos(dialogo);
        campos.get(0).setText("ABC-123");
        campos.get(1).setText("001-001-01");
        // An empty range with code and point filled gives the numeric-range message.
        aceptar(dialogo);
        assertEquals("El rango debe ser numérico", ultimoToast());

        tocar(personal, R.id.btnEditarCai);
        dialogo = dialogo();
        // This is a fresh dialog with only the range filled; code and point are empty, so the
        // missing-fields message shows.
        campos(dialogo).get(2).setText("1");
        campos(dialogo).get(3).setText("5000");
        aceptar(dialogo);
        assertEquals("Completa todos los campos", ultimoToast());

        // Equal bounds fail because hasta must be strictly greater than desde.
        editarCai(personal, R.id.btnEditarCai, "50", "50");
        assertEquals("El rango \"hasta\" debe ser mayor que \"desde\"", ultimoToast());
        // None of the three attempts wrote the configuration document.
        assertNull(Backend.document(CONFIG));
    }

    @Test
    public void caiDeNotasDeCredito() {
        UsuariosActivity personal = abrirPersonal();
        TextView actual = personal.findViewById(R.id.txtNotaCreditoActual);
        assertEquals("🧯 CAI Notas de Crédito: sin configurar todavía", actual.getText().toString());

        // An empty desde counts as not numeric.
        editarCai(personal, R.id.btnEditarNotaCredito, "", "500");
        assertEquals("El rango debe ser numérico", ultimoToast());
        editarCai(personal, R.id.btnEditarNotaCredito, "500", "100");
        assertEquals("El rango \"hasta\" debe ser mayor que \"desde\"", ultimoToast());
        // The range 101 to 600 gives 600 - 101 + 1 = 500 available, with the next number at 101.
        String fecha = editarCai(personal, R.id.btnEditarNotaCredito, "101", "600");
        assertEquals("CAI de Notas de Crédito actualizado", ultimoToast());
        Map<String, Object> doc = Backend.document(CONFIG);
        assertEquals("ABC-123", doc.get("notaCreditoCaiCodigo"));
        assertEquals(101L, doc.get("notaCreditoSiguienteCorrelativo"));
        assertEquals(600L, doc.get("notaCreditoRangoHasta"));
        // Credit-note settings use their own keys, so the invoice CAI code stays unset in the same
        // document.
        assertNull(doc.get("caiCodigo"));
        assertEquals("🧯 CAI Notas de Crédito vigente hasta " + fecha + " (500 de 500 disponibles)",
                actual.getText().toString());
    }

    // ── Pasos en pantalla ──────────────────────────────────────────────────

    private static UsuariosActivity abrirPersonal() {
        // Opens the main menu and taps the staff card, returning the staff screen it opens.
        return tocarYAbrir(abrir(MainActivity.class), R.id.cardPersonal, UsuariosActivity.class);
    }

    /** Logs in on the login screen: the screen opened next, or the toast shown. */
    private static String entrar(String usuario, String contrasena) {
        // Uses a new login screen each time. It returns the class name of the started screen if
        // there is one, otherwise the last toast, so one helper reports both success and refusal.
        LoginNegocioActivity login = abrir(LoginNegocioActivity.class);
        escribir(login, R.id.etUsuario, usuario);
        escribir(login, R.id.etContrasena, contrasena);
        tocar(login, R.id.btnIngresar);
        Intent siguiente = shadowOf(login).getNextStartedActivity();
        return siguiente != null ? siguiente.getComponent().getClassName() : ultimoToast();
    }

    /** Fills a CAI dialog (code, emission point, range, a deadline 30 days ahead) and saves; the deadline. */
    private static String editarCai(Activity activity, int boton, String desde, String hasta) {
        // The deadline is a clickable label rather than one of the EditText fields, so it is
        // searched for among every TextView in the dialog window.
        tocar(activity, boton);
        AlertDialog dialogo = dialogo();
        List<EditText> campos = campos(dialogo);
        campos.get(0).setText("ABC-123");
        campos.get(1).setText("001-001-01");
        campos.get(2).setText(desde);
        campos.get(3).setText(hasta);
        TextView fechaLimite = null;
        for (TextView t : vistas(dialogo.getWindow().getDecorView(), TextView.class)) {
            // Keeps the last TextView whose text starts with the label.
            if (t.getText().toString().startsWith("Fecha límite")) fechaLimite = t;
        }
        fechaLimite.performClick();
        Calendar dia = Calendar.getInstance();
        // 30 days ahead keeps the deadline in the future; Calendar months are 0-based, and
        // elegirFecha and FechaUtils.formatear take them that way.
        dia.add(Calendar.DAY_OF_MONTH, 30);
        elegirFecha(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        String fecha = FechaUtils.formatear(dia.get(Calendar.YEAR),
                dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        // The label shows the chosen date before the dialog is accepted.
        assertEquals("Fecha límite: " + fecha, fechaLimite.getText().toString());
        aceptar(dialogo);
        return fecha;
    }

    private static List<String> nombres(UsuariosActivity activity) {
        List<String> nombres = new ArrayList<>();
        // Collects row names in the order the list shows them.
        for (View f : filas(activity.findViewById(R.id.recyclerUsuarios))) nombres.add(texto(f, R.id.txtNombreUsuario));
        return nombres;
    }

    private static View fila(UsuariosActivity activity, String nombre) {
        for (View f : filas(activity.findViewById(R.id.recyclerUsuarios))) {
            // Matches the name label exactly; a missing row fails the test with the name rather
            // than a null view.
            if (nombre.equals(texto(f, R.id.txtNombreUsuario))) return f;
        }
        throw new AssertionError("Sin fila para " + nombre);
    }

    private static boolean visible(View v, int id) {
        // GONE and INVISIBLE both count as not visible.
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String error(Activity activity, int id) {
        // Asserts the field shows an error before reading it, so a missing error fails here.
        CharSequence e = ((EditText) activity.findViewById(id)).getError();
        assertNotNull(e);
        return e.toString();
    }
}
