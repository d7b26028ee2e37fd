package com.zalnevik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.backend.Backend;
import com.zalnevik.app.firebase.EmpresaActual;
import com.zalnevik.app.firebase.FirebaseConstants;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test set-up shared by the tests: a company and its staff in the Firebase stand-in (the app ships none),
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
        Backend.setDocument("empresas/" + id, datos("nombre", nombre, "activa", activa,
                "fechaVencimiento", new Timestamp(new Date(vencimientoMillis))));
    }

    /** An active company {@link #EMPRESA} valid for 30 more days. */
    public static void empresaVigente() {
        empresa(EMPRESA, "Lavandería Centro", true, System.currentTimeMillis() + 30 * DIA);
    }

    /** A staff account of {@link #EMPRESA} with its claims and its {@code usuarios_negocio} member document. */
    public static String miembro(String usuario, String contrasena, String nombreCompleto, boolean esAdmin) {
        String uid = Backend.createAccount(FirebaseConstants.emailStaff(usuario), contrasena, EMPRESA,
                esAdmin ? "dueno" : "empleado");
        Backend.setDocument("empresas/" + EMPRESA + "/usuarios_negocio/" + uid,
                datos("nombreCompleto", nombreCompleto, "usuario", usuario, "esAdmin", esAdmin));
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

    /** The last SMS code the stand-in "sent", read from its log line "{phone}: {code}". */
    public static String codigoSms(String telefono) {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag(Backend.SMS_LOG_TAG);
        String linea = sms.get(sms.size() - 1).msg;
        assertTrue(linea.startsWith(telefono + ": "));
        return linea.substring(telefono.length() + 2);
    }

    public static String ultimoToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A document's fields, given as key, value, key, value, ... */
    public static Map<String, Object> datos(Object... clavesYValores) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < clavesYValores.length; i += 2) m.put((String) clavesYValores[i], clavesYValores[i + 1]);
        return m;
    }

    public static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    /** The last {@code android.app.AlertDialog} shown. */
    public static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses one of the dialog's buttons ({@code AlertDialog.BUTTON_POSITIVE}, ...) and runs what it posted. */
    public static void pulsar(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        idle();
    }

    public static void aceptar(AlertDialog dialogo) {
        pulsar(dialogo, AlertDialog.BUTTON_POSITIVE);
    }

    /** The text fields of a dialog, in the order they are laid out. */
    public static List<EditText> campos(Dialog dialogo) {
        return vistas(dialogo.getWindow().getDecorView(), EditText.class);
    }

    /** The views of a type under (and including) the given one, in the order they are laid out. */
    public static <T extends View> List<T> vistas(View raiz, Class<T> clase) {
        List<T> encontradas = new ArrayList<>();
        if (clase.isInstance(raiz)) encontradas.add(clase.cast(raiz));
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                encontradas.addAll(vistas(((ViewGroup) raiz).getChildAt(i), clase));
            }
        }
        return encontradas;
    }

    /** Sets the open date picker to that day (month 0-based, as Calendar's) and presses OK. */
    public static void elegirFecha(int anio, int mes0, int dia) {
        DatePickerDialog selector = (DatePickerDialog) ShadowDialog.getLatestDialog();
        selector.updateDate(anio, mes0, dia);
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The list's rows in order, laid out on a screen tall enough to bind every row. */
    public static List<View> filas(RecyclerView lista) {
        desplegar(lista);
        List<View> filas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) filas.add(lista.getChildAt(i));
        return filas;
    }

    /** The row bound to that adapter position, laid out as in {@link #filas}. */
    public static View fila(RecyclerView lista, int posicion) {
        desplegar(lista);
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }

    private static void desplegar(RecyclerView lista) {
        idle();
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
