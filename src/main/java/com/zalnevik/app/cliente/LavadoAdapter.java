package com.zalnevik.app.cliente;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.zalnevik.app.R;
import com.zalnevik.app.chat.ChatActivity;
import com.zalnevik.app.firebase.MensajeChatRepository;
import com.zalnevik.app.model.Transaccion;
import com.zalnevik.app.util.Estado;
import com.zalnevik.app.util.FormatoMonto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Shows the customer's orders. Each row has its state text, one state-specific animation, and a
 * chat button labelled with the message count.
 */
public class LavadoAdapter extends RecyclerView.Adapter<LavadoAdapter.LavadoViewHolder> {

    private List<Transaccion> listaOrdenes;
    private final MensajeChatRepository mensajeChatRepo;

    public LavadoAdapter(List<Transaccion> listaOrdenes, MensajeChatRepository mensajeChatRepo) {
        this.listaOrdenes = listaOrdenes;
        this.mensajeChatRepo = mensajeChatRepo;
    }

    /**
     * Keeps the given list by reference and redraws every row. When a rebind shows the same order
     * in a new state, the row plays the fade transition.
     */
    public void actualizarLista(List<Transaccion> listaOrdenes) {
        this.listaOrdenes = listaOrdenes;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LavadoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_lavado_cliente, parent, false);
        return new LavadoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LavadoViewHolder holder, int position) {
        Transaccion orden = listaOrdenes.get(position);

        // A missing order number shows as blank rather than "null".
        holder.txtNumeroOt.setText(orden.getNumeroOt() != null ? orden.getNumeroOt() : "");

        holder.txtFecha.setText("Recibida: " + orden.getFechaRecibida());
        // Uses the device locale, so a weight of 12.5 shows as "12.50" or "12,50".
        holder.txtPeso.setText(String.format(Locale.getDefault(),
                "Peso: %.2f lb", orden.getPesoLibras()));

        holder.txtEstado.setText(Estado.etiqueta(orden.getEstado()));
        // Línea de progreso del pedido según su estado.
        holder.txtProgreso.setText(Estado.lineaDeProgreso(orden.getEstado()));

        // "Total a pagar:" queda claro desde el primer vistazo: es lo que le
        // toca pagar, no un dato neutro más como el peso y la fecha.
        holder.txtTotal.setText("Total a pagar: L. " + FormatoMonto.monto(orden.getTotalLempiras()));

        mostrarAnimacionSegunEstado(holder, orden.getId(), orden.getEstado());

        // The plain label is reset before the asynchronous count arrives. This stops a reused row
        // from showing the previous order's count in the meantime.
        holder.btnAbrirChat.setText("💬 Chat con la lavandería");
        mensajeChatRepo.contarMensajes(orden.getId(), "CLIENTE",
                cantidad -> {
                    // A count that arrives after the row was rebound to another order is dropped.
                    if (!Objects.equals(orden.getId(), holder.transaccionIdActual)) return;
                    // Refleja en el texto del propio botón cuántos
                    // mensajes hay en el chat de esta orden.
                    String texto = cantidad > 0
                            ? "💬 Chat con la lavandería (" + cantidad + ")"
                            : "💬 Chat con la lavandería";
                    holder.btnAbrirChat.setText(texto);
                });

        // The listener captures the order from this bind. Each bind replaces it.
        holder.btnAbrirChat.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), ChatActivity.class);
            intent.putExtra("transaccion_id", orden.getId());
            intent.putExtra("numero_ot", orden.getNumeroOt());
            intent.putExtra("nombre_cliente", orden.getNombreCliente());
            intent.putExtra("remitente", "CLIENTE");
            v.getContext().startActivity(intent);
        });
    }

    /**
     * Muestra la animación que corresponde al estado actual de la orden
     * (recibido -> lavando -> secando -> listo -> entregado). Cada estado
     * muestra una animación específica y distinta al resto.
     *
     * Cuando cambia el estado de una misma orden que ya se estaba
     * mostrando, la animación anterior no se corta de forma abrupta:
     * se desvanece con un fundido corto, se oculta, y recién entonces
     * la nueva animación entra de forma suave. Cuando la celda se
     * recicla o se carga por primera vez (otro id de orden, o estado
     * que no cambió) todo aparece directo, sin animación de entrada ni
     * salida.
     */
    private void mostrarAnimacionSegunEstado(LavadoViewHolder holder, String transaccionIdActual, String estadoActual) {
        // A live change requires a non-null id equal to the previous bind's id, plus a known
        // previous state that differs. A first bind, another order, the same state or a null id
        // all take the direct path.
        boolean cambioEnVivo = transaccionIdActual != null
                && transaccionIdActual.equals(holder.transaccionIdActual)
                && holder.estadoActual != null
                && !holder.estadoActual.equals(estadoActual);

        // These are stored before any fade starts. A bind that arrives during the 180 ms fade
        // therefore compares against the newest state.
        holder.transaccionIdActual = transaccionIdActual;
        holder.estadoActual = estadoActual;

        if (cambioEnVivo) {
            View visible = holder.obtenerGrupoVisibleActual();
            // With nothing visible, for example right after recycling, there is nothing to fade
            // out and the direct path is used.
            if (visible != null) {
                visible.animate()
                        .alpha(0f)
                        .setDuration(180)
                        .withEndAction(() -> {
                            holder.ocultarYDetenerTodasLasAnimaciones();
                            iniciarAnimacionDeEstado(holder, estadoActual, true);
                        })
                        .start();
                // Returning here keeps the direct path below from hiding everything and undoing
                // the fade.
                return;
            }
        }

        // Everything is always cleared before one group starts. This keeps at most one group
        // visible, which obtenerGrupoVisibleActual relies on.
        holder.ocultarYDetenerTodasLasAnimaciones();
        iniciarAnimacionDeEstado(holder, estadoActual, false);
    }

    /**
     * Arranca la animación del grupo correspondiente al estado pedido.
     * {@code desdeFundido} es true cuando la celda ya estaba mostrando
     * la orden (cambio de estado en vivo): las vistas entran
     * suavemente, no de golpe.
     */
    private void iniciarAnimacionDeEstado(LavadoViewHolder holder, String estado, boolean desdeFundido) {
        if ("LAVANDO".equals(estado)) {
            mostrarConFundido(holder.animLavadora, desdeFundido);
            holder.animLavadora.playAnimation();
        } else if ("SECANDO".equals(estado)) {
            mostrarConFundido(holder.grupoSecadora, desdeFundido);
            // The dryer's animators are registered here so the cleanup can cancel them. The 0, 350
            // and 700 ms delays and the opposite drifts keep the three particles out of step.
            holder.animadoresActivos.add(crearVaiven(holder.imgTamborSecadora));
            holder.animadoresActivos.add(crearBurbujaOrganica(holder.imgCalor1, 0, -8f));
            holder.animadoresActivos.add(crearBurbujaOrganica(holder.imgCalor2, 350, 7f));
            holder.animadoresActivos.add(crearBurbujaOrganica(holder.imgCalor3, 700, -6f));
        } else if ("LISTO".equals(estado)) {
            mostrarConEntradaElastica(holder.animListo, desdeFundido);
            holder.animListo.playAnimation();
            // The vibration fires only on a live state change, never on a first load or while
            // scrolling.
            if (desdeFundido) vibrarSutil(holder.itemView);
        } else if ("ENTREGADO".equals(estado)) {
            mostrarConEntradaElastica(holder.animEntregado, desdeFundido);
            holder.animEntregado.playAnimation();
            if (desdeFundido) vibrarSutil(holder.itemView);
        } else {
            // RECIBIDO o cualquier estado no contemplado arriba: se usa
            // la animación de "recibido" como respaldo.
            mostrarConFundido(holder.animRecibido, desdeFundido);
            holder.animRecibido.playAnimation();
        }
    }

    private void mostrarConFundido(View vista, boolean desdeFundido) {
        vista.setVisibility(View.VISIBLE);
        if (desdeFundido) {
            vista.setAlpha(0f);
            vista.animate().alpha(1f).setDuration(220).start();
        } else {
            vista.setAlpha(1f);
        }
    }

    /**
     * Entrada con un leve rebote (OvershootInterpolator): la vista llega
     * un poco más allá de su tamaño final y vuelve -- da la sensación de
     * "caer y asentarse" que comunica sin texto que algo terminó.
     */
    private void mostrarConEntradaElastica(View vista, boolean desdeFundido) {
        vista.setVisibility(View.VISIBLE);
        // The direct path still resets alpha and scale, in case an earlier entrance was left
        // part-way.
        if (!desdeFundido) {
            vista.setAlpha(1f);
            vista.setScaleX(1f);
            vista.setScaleY(1f);
            return;
        }
        vista.setAlpha(0f);
        vista.setScaleX(0.7f);
        vista.setScaleY(0.7f);

        ObjectAnimator alpha = ObjectAnimator.ofFloat(vista, View.ALPHA, 0f, 1f);
        ObjectAnimator escalaX = ObjectAnimator.ofFloat(vista, View.SCALE_X, 0.7f, 1f);
        ObjectAnimator escalaY = ObjectAnimator.ofFloat(vista, View.SCALE_Y, 0.7f, 1f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(alpha, escalaX, escalaY);
        set.setDuration(450);
        // A tension of 2.2 carries the scale briefly past 1.0 before it settles.
        set.setInterpolator(new OvershootInterpolator(2.2f));
        set.start();
    }

    /**
     * Vibración táctil corta y suave mediante el feedback háptico del
     * sistema, que respeta los ajustes de vibración del celular.
     */
    private void vibrarSutil(View vista) {
        vista.setHapticFeedbackEnabled(true);
        vista.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    // Balanceo lateral del tambor de la secadora (gira hacia los dos
    // lados en cada ciclo -- accelerate/decelerate lo suaviza en los
    // bordes).
    private ObjectAnimator crearVaiven(ImageView vista) {
        // Swings from -35° to 35° in 650 ms and back, so one full sway takes 1300 ms.
        ObjectAnimator giro = ObjectAnimator.ofFloat(vista, View.ROTATION, -35f, 35f);
        giro.setDuration(650);
        giro.setRepeatMode(ObjectAnimator.REVERSE);
        giro.setRepeatCount(ObjectAnimator.INFINITE);
        giro.setInterpolator(new AccelerateDecelerateInterpolator());
        giro.start();
        return giro;
    }

    // Burbuja que sube desde el fondo del tambor, crece un poco y se
    // desvanece -- cada una con su propia deriva lateral (translationX
    // hacia el lado indicado por "deriva") y su propio desfase
    // (startDelay) para que las tres no se muevan en sincronía.
    private ObjectAnimator crearBurbujaOrganica(ImageView vista, long desfaseMs, float deriva) {
        PropertyValuesHolder subida = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -34f);
        PropertyValuesHolder derivaLateral = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, deriva);
        PropertyValuesHolder crecerX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.85f, 1.15f);
        PropertyValuesHolder crecerY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.85f, 1.15f);
        // Alpha ends each cycle at 0 and restarts at 0.9, the same value resetearParticula
        // restores.
        PropertyValuesHolder desvanecer = PropertyValuesHolder.ofFloat(View.ALPHA, 0.9f, 0f);

        ObjectAnimator burbuja = ObjectAnimator.ofPropertyValuesHolder(vista, subida, derivaLateral, crecerX, crecerY, desvanecer);
        burbuja.setDuration(1300);
        // The delay applies only before the first cycle. Every cycle then lasts 1300 ms, so the
        // 350 and 700 ms offsets hold across repeats.
        burbuja.setStartDelay(desfaseMs);
        burbuja.setRepeatCount(ObjectAnimator.INFINITE);
        burbuja.setInterpolator(new AccelerateDecelerateInterpolator());
        burbuja.start();
        return burbuja;
    }

    @Override
    public int getItemCount() { return listaOrdenes.size(); }

    /**
     * Un ViewHolder reciclado puede haber mostrado animaciones de otra
     * orden justo antes -- se limpia todo acá también, no solo al
     * volver a enlazar los datos.
     */
    @Override
    public void onViewRecycled(@NonNull LavadoViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing the id and state means the next bind of this holder is never treated as a live
        // change.
        holder.estadoActual = null;
        holder.transaccionIdActual = null;
        holder.ocultarYDetenerTodasLasAnimaciones();
    }

    static class LavadoViewHolder extends RecyclerView.ViewHolder {
        TextView txtFecha, txtEstado, txtTotal, txtNumeroOt, txtPeso, txtProgreso;
        Button btnAbrirChat;
        LottieAnimationView animLavadora, animListo, animRecibido, animEntregado;
        FrameLayout grupoSecadora;
        ImageView imgTamborSecadora, imgCalor1, imgCalor2, imgCalor3;

        // Identifica qué orden (y en qué estado) hubo un bind anterior
        // en esta misma celda -- sin esto no hay forma de distinguir
        // "es el mismo pedido, le cambió el estado" (entonces sí toca
        // animar la transición) de "simplemente otra orden reciclada
        // en esta fila" (animación directa, sin desvanecer).
        String transaccionIdActual = null;
        String estadoActual = null;

        // Todas las animaciones infinitas sobre propiedades de la vista
        // (rotación del tambor, burbujas subiendo) se guardan acá para
        // poder detenerlas una por una al reciclar la celda -- si solo
        // se cambia la visibilidad, ObjectAnimator sigue vivo en
        // memoria empujando cambios sobre una vista que ya no está
        // mostrando nada.
        List<Animator> animadoresActivos = new ArrayList<>();

        LavadoViewHolder(@NonNull View itemView) {
            super(itemView);
            txtFecha = itemView.findViewById(R.id.txtFechaOrden);
            txtEstado = itemView.findViewById(R.id.txtEstadoOrden);
            txtTotal = itemView.findViewById(R.id.txtTotalOrden);
            txtNumeroOt = itemView.findViewById(R.id.txtNumeroOtCliente);
            txtPeso = itemView.findViewById(R.id.txtPesoOrden);
            txtProgreso = itemView.findViewById(R.id.txtProgresoOrden);
            btnAbrirChat = itemView.findViewById(R.id.btnAbrirChat);
            animLavadora = itemView.findViewById(R.id.animLavadora);
            grupoSecadora = itemView.findViewById(R.id.grupoSecadora);
            imgTamborSecadora = itemView.findViewById(R.id.imgTamborSecadora);
            imgCalor1 = itemView.findViewById(R.id.imgCalor1);
            imgCalor2 = itemView.findViewById(R.id.imgCalor2);
            imgCalor3 = itemView.findViewById(R.id.imgCalor3);
            animListo = itemView.findViewById(R.id.animListo);
            animRecibido = itemView.findViewById(R.id.animRecibido);
            animEntregado = itemView.findViewById(R.id.animEntregado);
        }

        /**
         * El grupo de animación actualmente visible en esta celda (uno
         * solo a la vez, por construcción de {@link
         * LavadoAdapter#mostrarAnimacionSegunEstado}). null si ninguno.
         */
        View obtenerGrupoVisibleActual() {
            // Returns the first visible group found. This only works because at most one is shown
            // at a time.
            if (animLavadora.getVisibility() == View.VISIBLE) return animLavadora;
            if (grupoSecadora.getVisibility() == View.VISIBLE) return grupoSecadora;
            if (animListo.getVisibility() == View.VISIBLE) return animListo;
            if (animRecibido.getVisibility() == View.VISIBLE) return animRecibido;
            if (animEntregado.getVisibility() == View.VISIBLE) return animEntregado;
            return null;
        }

        void ocultarYDetenerTodasLasAnimaciones() {
            ocultarYResetearLottie(animLavadora);
            ocultarYResetearLottie(animListo);
            ocultarYResetearLottie(animRecibido);
            ocultarYResetearLottie(animEntregado);

            grupoSecadora.setVisibility(View.GONE);
            // Cancels a fade-out still pending on the dryer group.
            grupoSecadora.animate().cancel();
            for (Animator animador : animadoresActivos) {
                animador.cancel();
            }
            // Cleared after cancelling so the list does not keep growing across binds.
            animadoresActivos.clear();
            imgTamborSecadora.setRotation(0f);
            resetearParticula(imgCalor1);
            resetearParticula(imgCalor2);
            resetearParticula(imgCalor3);
        }

        // Además de ocultarla, detenerla, volver al frame inicial y
        // restablecer escala/transparencia la deja lista para volver
        // a animarse limpia la próxima vez (sin quedar en medio de su
        // entrada elástica ni con la alpha de un desvanecimiento a
        // medio terminar).
        private void ocultarYResetearLottie(LottieAnimationView vista) {
            vista.setVisibility(View.GONE);
            // Cancels a fade-out still pending on this view, so its end action never runs.
            vista.animate().cancel();
            vista.cancelAnimation();
            // Rewinds to the first frame so the next playAnimation starts from the beginning.
            vista.setProgress(0f);
            vista.setAlpha(1f);
            vista.setScaleX(1f);
            vista.setScaleY(1f);
        }

        private void resetearParticula(ImageView vista) {
            vista.setTranslationY(0f);
            vista.setTranslationX(0f);
            vista.setScaleX(1f);
            vista.setScaleY(1f);
            vista.setAlpha(0.9f);
        }
    }
}
