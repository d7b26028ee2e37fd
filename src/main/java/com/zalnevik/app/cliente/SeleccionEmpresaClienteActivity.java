/*
 * Lets a client pick a laundry business from a list returned by a server-side callable function.
 * onCreate wires the back button and starts the call. A successful answer is unpacked into a list
 * of maps and drawn as one button per business, while a failure clears the list and shows an
 * error. Tapping a button stores that business as the client's selection and moves on to client
 * login, closing this screen.
 */
package com.zalnevik.app.cliente;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.functions.FirebaseFunctions;
import com.zalnevik.app.R;
import com.zalnevik.app.firebase.EmpresaActual;

import java.util.List;
import java.util.Map;

/**
 * Pantalla donde el cliente elige su lavandería. La lista de lavanderías se
 * obtiene llamando a la función listarEmpresasParaSelector.
 */
public class SeleccionEmpresaClienteActivity extends AppCompatActivity {

    private LinearLayout contenedor;
    private TextView txtError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccion_empresa_cliente);

        contenedor = findViewById(R.id.contenedorEmpresasCliente);
        txtError = findViewById(R.id.txtErrorSeleccionEmpresaCliente);
        findViewById(R.id.btnVolverSeleccionEmpresaCliente).setOnClickListener(v -> finish());

        cargarEmpresas();
    }

    private void cargarEmpresas() {
        FirebaseFunctions.getInstance()
                .getHttpsCallable("listarEmpresasParaSelector")
                .call()
                .addOnSuccessListener(result -> {
                    // A null result and a result without an "empresas" entry both reach
                    // dibujarListaEmpresas as null, which shows the empty message.
                    Map<String, Object> data = (Map<String, Object>) result.getData();
                    List<Map<String, Object>> empresas = data != null
                            ? (List<Map<String, Object>>) data.get("empresas")
                            : null;
                    dibujarListaEmpresas(empresas);
                })
                .addOnFailureListener(e -> {
                    // Clears buttons from any earlier load so only the error is visible.
                    contenedor.removeAllViews();
                    txtError.setVisibility(View.VISIBLE);
                    txtError.setText("No se pudo cargar la lista de lavanderías. Revisa tu conexión e intenta de nuevo.");
                });
    }

    private void dibujarListaEmpresas(List<Map<String, Object>> empresas) {
        // Each draw starts from an empty container and hides a previous error.
        contenedor.removeAllViews();
        txtError.setVisibility(View.GONE);

        if (empresas == null || empresas.isEmpty()) {
            TextView vacio = new TextView(this);
            vacio.setText("Todavía no hay ninguna lavandería disponible.");
            vacio.setTextColor(getColor(R.color.gris_texto));
            vacio.setTextSize(13);
            vacio.setGravity(Gravity.CENTER);
            contenedor.addView(vacio);
            return;
        }

        for (Map<String, Object> empresa : empresas) {
            // String.valueOf turns a missing id into the text "null"; the name falls back to the
            // id when the map has no name.
            String empresaId = String.valueOf(empresa.get("id"));
            String nombre = empresa.get("nombre") != null
                    ? String.valueOf(empresa.get("nombre"))
                    : empresaId;

            Button boton = new Button(this);
            boton.setText(nombre);
            boton.setAllCaps(false);
            boton.setTextSize(14);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Sizes are given in dp and converted with dpAPx so the spacing matches across screen
            // densities.
            lp.topMargin = dpAPx(8);
            boton.setLayoutParams(lp);
            boton.setBackground(getDrawable(R.drawable.bg_input_bisel));
            boton.setTextColor(getColor(R.color.azul_oscuro));
            boton.setPadding(dpAPx(16), dpAPx(14), dpAPx(16), dpAPx(14));
            // The listener captures this entry's own id and name, and finishing removes the
            // selector from the back stack once a choice is made.
            boton.setOnClickListener(v -> {
                EmpresaActual.establecerEmpresaClienteSeleccionada(this, empresaId, nombre);
                startActivity(new Intent(this, AccesoClienteActivity.class));
                finish();
            });
            contenedor.addView(boton);
        }
    }

    private int dpAPx(int dp) {
        // Rounds dp times screen density: 14 dp at density 1.75 is 24.5, which rounds to 25 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
