package com.zalnevik.app.firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.zalnevik.app.model.Usuario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Repositorio de Staff.
 *
 * <p>Gestiona la sesión de Firebase del personal del negocio, verifica que el usuario
 * exista como miembro de la empresa activa y lee sus datos del doc
 * {@code usuarios_negocio/{uid}}.</p>
 */
public class UsuarioRepository {

    /** Nombre de la sesión interna de Firebase que se usa SOLO para crear usuarios. */
    private static final String APP_SECUNDARIA_ALTAS = "AltaDePersonal";

    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    // ── Sesión ────────────────────────────────────────────────────────────

    /**
     * Indica si hay una sesión de negocio activa: un usuario autenticado con correo (el personal
     * entra con correo y contraseña; un cliente que entró por teléfono no tiene correo).
     */
    public boolean haySesionActiva() {
        return auth.getCurrentUser() != null && auth.getCurrentUser().getEmail() != null;
    }

    /** UID del usuario autenticado actualmente, o {@code null}. */
    public String obtenerUidActual() {
        FirebaseUser u = auth.getCurrentUser();
        return u != null ? u.getUid() : null;
    }

    /** Cierra la sesión de Firebase y limpia la empresa activa. */
    public void cerrarSesion() {
        // The active company is cleared before the Auth sign-out.
        EmpresaActual.limpiarEmpresaActual();
        auth.signOut();
    }

    /**
     * Verifica, en segundo plano, que la EMPRESA de la sesión siga vigente y que el
     * usuario todavía exista como miembro de esa empresa, además de fijar la
     * {@link EmpresaActual} leyendo los custom claims.
     *
     * <p>Cualquier fallo de lectura se informa como sesión inválida sin motivo.</p>
     *
     * @param cb recibe {@code onValida()} si la empresa y el miembro son válidos, u
     *           {@code onInvalida(motivo)} si no hay sesión o quedó inválida (el motivo
     *           puede ser {@code null}).
     */
    public void verificarSesionDeNegocio(VerificacionEmpresaCallback cb) {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            cb.onInvalida(null);
            return;
        }
        // forceRefresh=true para leer los custom claims MÁS FRESCOS.
        user.getIdToken(true).addOnSuccessListener(result -> {
            Map<String, Object> claims = result.getClaims();
            Object claimEmpresa = claims.get("empresaId");
            if (claimEmpresa == null) {
                // Sin etiqueta de empresa: no hay sesión de negocio válida.
                cb.onInvalida(null);
                return;
            }
            String empresaId = claimEmpresa.toString();
            Object claimRol = claims.get("rolEmpresa");

            // Read from the root empresas collection by the claim id, because EmpresaActual is set
            // only after every check below passes.
            DocumentReference empresaRef = db.collection("empresas").document(empresaId);
            empresaRef.get().addOnSuccessListener(empresaSnap -> {
                if (!empresaSnap.exists()) {
                    cb.onInvalida(null);                       // la empresa fue borrada
                    return;
                }
                // La empresa puede estar desactivada o vencida.
                Boolean activa = empresaSnap.getBoolean("activa");
                // Only an explicit false deactivates. A missing activa field counts as active.
                if (activa != null && !activa) {
                    cb.onInvalida("empresa_desactivada");
                    return;
                }
                Timestamp vencimiento = empresaSnap.getTimestamp("fechaVencimiento");
                // A missing fechaVencimiento never expires. The comparison uses the device clock.
                if (vencimiento != null && vencimiento.toDate().getTime() < System.currentTimeMillis()) {
                    cb.onInvalida("empresa_vencida");
                    return;
                }
                // Empresa viva: confirmar que el usuario siga siendo miembro.
                empresaRef.collection("usuarios_negocio").document(user.getUid()).get()
                        .addOnSuccessListener(usuarioSnap -> {
                            if (!usuarioSnap.exists()) {
                                cb.onInvalida(null);           // ya no es miembro
                                return;
                            }
                            // Todo en orden: fijar la empresa ACTUAL.
                            EmpresaActual.aplicarEmpresaActual(empresaId,
                                    claimRol != null ? claimRol.toString() : null);
                            cb.onValida();
                        })
                        .addOnFailureListener(e -> cb.onInvalida(null));
            }).addOnFailureListener(e -> cb.onInvalida(null));
        }).addOnFailureListener(e -> cb.onInvalida(null));
    }

    // ── Alta de personal (empleado o dueño) ────────────────────────────────

    /**
     * Da de alta a un empleado nuevo de la empresa.
     *
     * <p>Se crea la cuenta del empleado con el correo derivado de su nombre de usuario
     * y la contraseña inicial indicada. Después se llama a la Cloud Function
     * {@code altaPersonalEmpresa} para que lo agregue como empleado de esta empresa.</p>
     *
     * @param context        Contexto usado para iniciar la sesión secundaria.
     * @param nombreCompleto Nombre completo del empleado.
     * @param usuario        Nombre de usuario del empleado.
     * @param contrasena     Contraseña inicial.
     * @param cb             Callback de resultado.
     */
    public void registrar(Context context, String nombreCompleto, String usuario,
                          String contrasena, OperacionCallback cb) {
        // Must map usernames to emails exactly as iniciarSesion does, or new staff cannot sign in.
        String email = FirebaseConstants.emailStaff(usuario);

        // Se usa una sesion secundaria de Firebase para crear la cuenta del nuevo
        // usuario SIN cerrarle la sesion al usuario que esta dando el alta.
        FirebaseApp appSecundaria;
        // getInstance throws IllegalStateException when the named app does not exist yet. The
        // first call creates it with the default app's options, and later calls reuse it.
        try {
            appSecundaria = FirebaseApp.getInstance(APP_SECUNDARIA_ALTAS);
        } catch (IllegalStateException e) {
            appSecundaria = FirebaseApp.initializeApp(
                    context.getApplicationContext(),
                    FirebaseApp.getInstance().getOptions(),
                    APP_SECUNDARIA_ALTAS);
        }
        FirebaseAuth authSecundaria = FirebaseAuth.getInstance(appSecundaria);

        // On success the new account is signed in on the secondary Auth only, so the staff member
        // giving the registration keeps their own session.
        authSecundaria.createUserWithEmailAndPassword(email, contrasena)
                .addOnSuccessListener(result -> {
                    FirebaseUser nuevo = result.getUser();
                    if (nuevo == null) { cb.onError(new Exception("No se pudo crear la cuenta")); return; }

                    Map<String, Object> datos = new HashMap<>();
                    datos.put("uidNuevoEmpleado", nuevo.getUid());
                    datos.put("nombreCompleto", nombreCompleto);
                    datos.put("usuario", usuario);

                    FirebaseFunctions.getInstance()
                            .getHttpsCallable("altaPersonalEmpresa").call(datos)
                            .addOnSuccessListener(resultado -> {
                                // The secondary session is closed once the Cloud Function
                                // succeeds.
                                authSecundaria.signOut();
                                cb.onExito();
                            })
                            .addOnFailureListener(e -> {
                                // The new account is deleted and the secondary session closed,
                                // so the same username can be registered again.
                                nuevo.delete().addOnCompleteListener(borrado -> {
                                    authSecundaria.signOut();
                                    cb.onError(e);
                                });
                            });
                })
                .addOnFailureListener(cb::onError);
    }

    /**
     * Fija una nueva contrasena para un empleado de la empresa.
     * La hace la Cloud Function {@code cambiarContrasenaEmpleado}.
     */
    public void restablecerContrasenaDeEmpleado(String uidEmpleado, String nuevaContrasena,
                                                OperacionCallback cb) {
        Map<String, Object> datos = new HashMap<>();
        datos.put("uidEmpleado", uidEmpleado);
        datos.put("nuevaContrasena", nuevaContrasena);

        FirebaseFunctions.getInstance()
                .getHttpsCallable("cambiarContrasenaEmpleado").call(datos)
                .addOnSuccessListener(r -> cb.onExito())
                .addOnFailureListener(cb::onError);
    }

    // ── Inicio de sesión (staff) ───────────────────────────────────────────

    /** Autentica con el nombre de usuario del personal y su contraseña. */
    public void iniciarSesion(String usuario, String contrasena, OperacionCallback cb) {
        String email = FirebaseConstants.emailStaff(usuario);
        auth.signInWithEmailAndPassword(email, contrasena)
                .addOnSuccessListener(result -> cb.onExito())
                .addOnFailureListener(cb::onError);
    }

    // ── Cambiar contraseña ────────────────────────────────────────────────

    /**
     * Cambia la contraseña del usuario autenticado verificando primero la actual.
     * Si la contraseña actual no es correcta, la reauteticación falla.
     */
    public void cambiarContrasena(String contrasenaActual, String contrasenaNueva,
                                  OperacionCallback cb) {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null || user.getEmail() == null) {
            cb.onError(new Exception("No hay una sesión activa"));
            return;
        }
        AuthCredential cred = EmailAuthProvider.getCredential(user.getEmail(), contrasenaActual);
        // Reauthenticating first meets Firebase's recent-login requirement for updatePassword.
        // updatePassword errors are passed through unchanged.
        user.reauthenticate(cred)
                .addOnSuccessListener(v -> user.updatePassword(contrasenaNueva)
                        .addOnSuccessListener(v2 -> cb.onExito())
                        .addOnFailureListener(cb::onError))
                .addOnFailureListener(e -> cb.onError(
                        new Exception("La contraseña actual no es correcta")));
    }

    /**
     * Verifica la contraseña actual del usuario SIN cambiarla.
     *
     * <p>Llama a {@code reauthenticate} con las credenciales dadas. Si la contraseña
     * no es correcta, se invoca {@code cb.onError} con
     * el mensaje "La contraseña actual no es correcta". Si es correcta,
     * {@code cb.onExito} se llama y la sesión queda autenticada normalmente.</p>
     *
     * @param contrasena Contraseña a verificar (en texto plano).
     * @param cb         Callback con resultado de éxito o error (con mensaje legible).
     */
    public void verificarContrasenaActual(String contrasena, OperacionCallback cb) {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null || user.getEmail() == null) {
            cb.onError(new Exception("No hay una sesión activa"));
            return;
        }
        AuthCredential cred = EmailAuthProvider.getCredential(user.getEmail(), contrasena);
        // On success the user stays signed in with the same account. Nothing is changed.
        user.reauthenticate(cred)
                .addOnSuccessListener(v -> cb.onExito())
                .addOnFailureListener(e -> cb.onError(
                        new Exception("La contraseña actual no es correcta")));
    }

    // ── Desactivar / eliminar cuenta remota ────────────────────────────────

    /** Elimina el documento del usuario de Firestore. */
    public void eliminarUsuario(String uid, OperacionCallback cb) {
        // Only the membership document is deleted, not the Auth account. verificarSesionDeNegocio
        // then reports that uid as invalid with a null motivo.
        EmpresaActual.coleccionEmpresa("usuarios_negocio").document(uid).delete()
                .addOnSuccessListener(v -> cb.onExito())
                .addOnFailureListener(cb::onError);
    }

    // ── Consultas ─────────────────────────────────────────────────────────

    /** Obtiene el perfil del usuario autenticado actualmente o {@code null}. */
    public void obtenerPerfilActual(UsuarioCallback cb) {
        FirebaseUser user = auth.getCurrentUser();
        // No session is reported as onExito(null), not as an error. A missing member document also
        // yields null.
        if (user == null) { cb.onExito(null); return; }
        EmpresaActual.coleccionEmpresa("usuarios_negocio").document(user.getUid()).get()
                .addOnSuccessListener(snap -> {
                    Usuario u = snap.exists() ? snap.toObject(Usuario.class) : null;
                    if (u != null) u.setId(user.getUid());
                    cb.onExito(u);
                })
                .addOnFailureListener(cb::onError);
    }

    /** Obtiene todos los usuarios de la empresa ordenados por nombre. */
    public void obtenerTodos(UsuarioListCallback cb) {
        EmpresaActual.coleccionEmpresa("usuarios_negocio").orderBy("nombreCompleto").get()
                .addOnSuccessListener(snap -> {
                    List<Usuario> lista = new ArrayList<>();
                    for (DocumentSnapshot doc : snap) {
                        Usuario u = doc.toObject(Usuario.class);
                        if (u != null) { u.setId(doc.getId()); lista.add(u); }
                    }
                    cb.onExito(lista);
                })
                .addOnFailureListener(cb::onError);
    }

    /**
     * Escucha en tiempo real todos los usuarios de la empresa, ordenados por nombre.
     * Se dispara una vez de inmediato y otra cada vez que cualquier documento cambia.
     *
     * @return ListenerRegistration — llamar .remove() al destruir la vista.
     */
    public ListenerRegistration escucharTodos(UsuarioStreamCallback cb) {
        // The first callback arrives with the current data, and each later change delivers the
        // whole list again. Unmappable documents are dropped.
        return EmpresaActual.coleccionEmpresa("usuarios_negocio").orderBy("nombreCompleto")
                .addSnapshotListener((snap, e) -> {
                    if (e != null) { cb.onError(e); return; }
                    List<Usuario> lista = new ArrayList<>();
                    if (snap != null) {
                        for (DocumentSnapshot doc : snap) {
                            Usuario u = doc.toObject(Usuario.class);
                            if (u != null) { u.setId(doc.getId()); lista.add(u); }
                        }
                    }
                    cb.onCambio(lista);
                });
    }

    // ── Callbacks ─────────────────────────────────────────────────────────

    public interface VerificacionEmpresaCallback {
        /** La empresa y el membresía siguen vigentes. */
        void onValida();

        /**
         * La sesión quedó inválida. {@code motivo} indica por qué:
         * {@code "empresa_desactivada"} o {@code "empresa_vencida"}, o {@code null}
         * si solo se perdió el acceso (miembro borrado / empresa inexistente / sin sesión).
         */
        void onInvalida(String motivo);
    }

    public interface OperacionCallback {
        void onExito();
        void onError(Exception e);
    }

    public interface UsuarioCallback {
        void onExito(Usuario usuario);
        void onError(Exception e);
    }

    public interface UsuarioListCallback {
        void onExito(List<Usuario> usuarios);
        void onError(Exception e);
    }

    public interface UsuarioStreamCallback {
        void onCambio(List<Usuario> usuarios);
        void onError(Exception e);
    }
}
