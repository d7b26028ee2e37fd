package com.zalnevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.backend.Backend;
import com.zalnevik.app.firebase.EmpresaActual;
import com.zalnevik.app.firebase.FirebaseConstants;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Test set-up shared by the job tests: a company and its staff in the Firebase stand-in (the app ships none),
 * and the steps a user takes on screen. Robolectric keeps static state across tests, so {@link #reiniciar()}
 * clears the backend, the app's process-wide session state and FileProvider's cache of folders (which would
 * still point at an earlier test's files folder).
 */
public final class Escenario {

    public static final long DIA = 24L * 60 * 60 * 1000;
    public static final String EMPRESA = "e1";

    private Escenario() { }

    public static void reiniciar() {
        Backend.reset();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        olvidarEmpresasEnMemoria();
    }

    /** What a new process loses: the staff and client companies kept in EmpresaActual's static fields. */
    public static void olvidarEmpresasEnMemoria() {
        for (String campo : new String[] {"empresaIdActual", "rolEmpresaActual",
                "empresaIdClienteActual", "empresaNombreClienteActual"}) {
            try {
                Field f = EmpresaActual.class.getDeclaredField(campo);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Company document {@code empresas/{id}} as the licence check reads it, with a name for the client picker. */
    public static void empresa(String id, String nombre, boolean activa, long vencimientoMillis) {
        Map<String, Object> datos = new HashMap<>();
        datos.put("nombre", nombre);
        datos.put("activa", activa);
        datos.put("fechaVencimiento", new Timestamp(new Date(vencimientoMillis)));
        Backend.setDocument("empresas/" + id, datos);
    }

    /** An active company {@link #EMPRESA} valid for 30 more days. */
    public static void empresaVigente() {
        empresa(EMPRESA, "Lavandería Centro", true, System.currentTimeMillis() + 30 * DIA);
    }

    /** A staff account of {@link #EMPRESA} with its claims and its {@code usuarios_negocio} member document. */
    public static String miembro(String usuario, String contrasena, String nombreCompleto, boolean esAdmin) {
        String uid = Backend.createAccount(FirebaseConstants.emailStaff(usuario), contrasena, EMPRESA,
                esAdmin ? "dueno" : "empleado");
        Map<String, Object> datos = new HashMap<>();
        datos.put("nombreCompleto", nombreCompleto);
        datos.put("usuario", usuario);
        datos.put("esAdmin", esAdmin);
        Backend.setDocument("empresas/" + EMPRESA + "/usuarios_negocio/" + uid, datos);
        return uid;
    }

    /** Signs the member in, as a session persisted from an earlier login would be. */
    public static void sesionNegocio(String usuario, String contrasena) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(FirebaseConstants.emailStaff(usuario), contrasena);
        idle();
    }

    /** An admin "ana" / "secreta1" (Ana Pérez) of a valid company, signed in. */
    public static String adminConSesion() {
        empresaVigente();
        String uid = miembro("ana", "secreta1", "Ana Pérez", true);
        sesionNegocio("ana", "secreta1");
        return uid;
    }

    /** Starts an activity through its whole start-up and runs what it posted. */
    public static <T extends Activity> T abrir(Class<T> clase) {
        return abrir(clase, null);
    }

    public static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        T activity = Robolectric.buildActivity(clase, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the control and opens the screen it starts (which must be of the given class). */
    public static <T extends Activity> T tocarYAbrir(Activity desde, int idControl, Class<T> clase) {
        tocar(desde, idControl);
        return abrirSiguiente(desde, clase);
    }

    /** Opens the screen the activity started last. */
    public static <T extends Activity> T abrirSiguiente(Activity desde, Class<T> clase) {
        Intent siguiente = shadowOf(desde).getNextStartedActivity();
        if (siguiente == null) throw new AssertionError("No se abrió ninguna pantalla desde " + desde);
        if (!clase.getName().equals(siguiente.getComponent().getClassName())) {
            throw new AssertionError("Se abrió " + siguiente.getComponent().getClassName());
        }
        return abrir(clase, siguiente);
    }

    public static void tocar(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (!v.performClick()) throw new AssertionError("El control no responde: " + v);
        idle();
    }

    public static void escribir(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    public static String ultimoToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
