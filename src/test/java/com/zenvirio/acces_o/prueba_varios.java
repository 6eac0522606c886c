/*
 * Two checks on fragments opened from the parent account's menu: the frequent-customer fragment
 * shows the available points formatted as "1,500.5", and the about fragment shows the version text
 * with ace_img_esq set to GONE.
 */
package com.zenvirio.acces_o;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** Puntos de cliente frecuente y acerca de. */
public class prueba_varios extends base_prueba {

    @Test
    public void muestra_los_puntos_disponibles() {
        Fragment f = abrir(entrar("padre@acceso.test", "clave1"), "cliente_frecuente_frg");
        assertEquals("1,500.5", ((TextView) f.getView().findViewById(R.id.txtMisPuntos)).getText().toString());
    }

    @Test
    public void acerca_de_muestra_la_version_sin_esquinero_en_free() {
        Fragment f = abrir(entrar("padre@acceso.test", "clave1"), "acercade_frg");
        assertEquals("Versión 5.0.3", ((TextView) f.getView().findViewById(R.id.tv_about_version)).getText().toString());
        assertEquals(View.GONE, f.getView().findViewById(R.id.ace_img_esq).getVisibility());
    }
}
