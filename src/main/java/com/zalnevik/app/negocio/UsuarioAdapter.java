/*
 * RecyclerView adapter that shows one row per business user, with a revoke button on every row
 * except the viewer's own and a password reset button that only admins see on those rows. The
 * owning screen supplies the user list through actualizarLista and the viewer's admin flag through
 * actualizarVisitanteEsAdmin, and each of these redraws every row. onBindViewHolder decides what
 * each row shows and wires its clicks to confirmation dialogs. Those dialogs call
 * UsuarioRepository and report the result with a toast. After a successful revocation the adapter
 * runs the callback given to its constructor.
 */
package com.zalnevik.app.negocio;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnevik.app.R;
import com.zalnevik.app.firebase.UsuarioRepository;
import com.zalnevik.app.model.Usuario;

import java.util.List;

public class UsuarioAdapter extends RecyclerView.Adapter<UsuarioAdapter.UsuarioViewHolder> {

    /**
     * Uid of the signed-in user. A row whose id equals it is treated as the viewer's own account
     * and gets neither action button.
     */
    private final String uidPropio;
    private final UsuarioRepository usuarioRepo;
    /**
     * Runs after a revocation succeeds. It may be null, which confirmarEliminar checks before
     * calling it.
     */
    private final Runnable alEliminarUsuario;

    /**
     * Held by reference, not copied. Each call to actualizarLista replaces it wholesale.
     */
    private List<Usuario> listaUsuarios;

    // "esAdmin" del usuario que está viendo la pantalla. Puede llegar más tarde
    // que la lista; por eso el adapter se vuelve a pintar entero cada vez que
    // cambia.
    private boolean visitanteEsAdmin;

    public UsuarioAdapter(List<Usuario> listaUsuarios, UsuarioRepository usuarioRepo,
                          String uidPropio, boolean visitanteEsAdmin,
                          Runnable alEliminarUsuario) {
        this.listaUsuarios = listaUsuarios;
        this.usuarioRepo = usuarioRepo;
        this.uidPropio = uidPropio;
        this.visitanteEsAdmin = visitanteEsAdmin;
        this.alEliminarUsuario = alEliminarUsuario;
    }

    /**
     * The flag decides the reset button of every row other than the viewer's, so a full redraw is
     * needed rather than a change to one item.
     */
    public void actualizarVisitanteEsAdmin(boolean visitanteEsAdmin) {
        this.visitanteEsAdmin = visitanteEsAdmin;
        notifyDataSetChanged();
    }

    /**
     * The new list is not compared with the old one; every row is rebound from the new list.
     */
    public void actualizarLista(List<Usuario> listaUsuarios) {
        this.listaUsuarios = listaUsuarios;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public UsuarioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView, not the inflater, adds the row to the
        // parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usuario, parent, false);
        return new UsuarioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UsuarioViewHolder holder, int position) {
        Usuario usuario = listaUsuarios.get(position);

        holder.txtNombre.setText(usuario.getNombreCompleto());

        // A user with a null id is never treated as the viewer's own row, so that row still gets
        // the action buttons.
        boolean esPropio = usuario.getId() != null && usuario.getId().equals(uidPropio);
        // The own-account suffix wins: an admin looking at their own row sees "(tú)", not
        // "(admin)". Another non-admin user gets no suffix.
        String sufijo = esPropio ? "  (tú)" : (usuario.isEsAdmin() ? "  (admin)" : "");
        holder.txtUsuario.setText("Usuario: " + usuario.getUsuario() + sufijo);

        // Visibility is set in both branches because holders are recycled. Without that, a holder
        // that once showed the viewer's row would keep the button hidden when reused for someone
        // else. This button does not depend on visitanteEsAdmin.
        if (esPropio) {
            holder.btnEliminar.setVisibility(View.GONE);
        } else {
            holder.btnEliminar.setVisibility(View.VISIBLE);
            // The listener is reattached on every bind so that it captures the user at the current
            // position, not the user the holder showed before.
            holder.btnEliminar.setOnClickListener(v -> confirmarEliminar(v.getContext(), usuario));
        }

        // El restablecimiento solo lo ve un admin y no aplica a la propia cuenta.
        if (!esPropio && visitanteEsAdmin) {
            holder.btnRestablecerContrasena.setVisibility(View.VISIBLE);
            holder.btnRestablecerContrasena.setOnClickListener(v ->
                    confirmarRestablecerContrasena(v.getContext(), usuario));
        } else {
            holder.btnRestablecerContrasena.setVisibility(View.GONE);
        }
    }

    /**
     * Only the positive button calls eliminarUsuario with the user's id. On success it shows a
     * toast and runs alEliminarUsuario. On failure it shows a toast without the exception message.
     * Cancel does nothing.
     */
    private void confirmarEliminar(Context context, Usuario usuario) {
        new AlertDialog.Builder(context)
                .setTitle("Revocar acceso")
                .setMessage("¿Quitar el acceso a Modo Negocio de \"" + usuario.getNombreCompleto()
                        + "\"? No podrá volver a iniciar sesión hasta que se le cree una cuenta nueva.")
                .setPositiveButton("Revocar acceso", (dialog, which) ->
                        usuarioRepo.eliminarUsuario(usuario.getId(), new UsuarioRepository.OperacionCallback() {
                            @Override
                            public void onExito() {
                                Toast.makeText(context, "Acceso revocado", Toast.LENGTH_SHORT).show();
                                if (alEliminarUsuario != null) {
                                    alEliminarUsuario.run();
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                Toast.makeText(context, "No se pudo revocar el acceso", Toast.LENGTH_SHORT).show();
                            }
                        }))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Puts a password field in a padded container. On Restablecer it checks the text locally
     * before asking the repository to set it as the password for the user's id.
     */
    private void confirmarRestablecerContrasena(Context context, Usuario usuario) {
        EditText campo = new EditText(context);
        campo.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        campo.setHint("Mínimo 6 caracteres");

        FrameLayout contenedor = new FrameLayout(context);
        // Converts 20 dp to pixels. At a density of 2.0 this gives 40 px on the sides and 20 px on
        // top.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        contenedor.setPadding(padding, padding / 2, padding, 0);
        contenedor.addView(campo);

        new AlertDialog.Builder(context)
                .setTitle("Restablecer contraseña de " + usuario.getNombreCompleto())
                .setMessage("Escribe la nueva contraseña para \"" + usuario.getUsuario() + "\".")
                .setView(contenedor)
                .setPositiveButton("Restablecer", (dialog, which) -> {
                    // Spaces at both ends are removed before the length check, so "  abc12 "
                    // counts as 5 characters. It is rejected with a toast, the repository is not
                    // called, and the dialog still closes.
                    String nueva = campo.getText().toString().trim();

                    if (nueva.length() < 6) {
                        Toast.makeText(context, "La contraseña debe tener al menos 6 caracteres", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    usuarioRepo.restablecerContrasenaDeEmpleado(usuario.getId(), nueva,
                            new UsuarioRepository.OperacionCallback() {
                        @Override
                        public void onExito() {
                            Toast.makeText(context, "Contraseña restablecida", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Exception e) {
                            // Unlike the revocation error, this message includes the exception
                            // text and uses a long toast.
                            Toast.makeText(context,
                                    "No se pudo restablecer: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    @Override
    public int getItemCount() {
        // Size of the list most recently passed in.
        return listaUsuarios.size();
    }

    /**
     * Holds the four views of one row. They are looked up once when the row is inflated, so
     * binding never searches the view hierarchy again.
     */
    static class UsuarioViewHolder extends RecyclerView.ViewHolder {

        TextView txtNombre, txtUsuario;
        Button btnEliminar, btnRestablecerContrasena;

        UsuarioViewHolder(@NonNull View itemView) {
            super(itemView);
            txtNombre = itemView.findViewById(R.id.txtNombreUsuario);
            txtUsuario = itemView.findViewById(R.id.txtUsuarioLogin);
            btnEliminar = itemView.findViewById(R.id.btnEliminarUsuario);
            btnRestablecerContrasena = itemView.findViewById(R.id.btnRestablecerContrasenaUsuario);
        }
    }
}
