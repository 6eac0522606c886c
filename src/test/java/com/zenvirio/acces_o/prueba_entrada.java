/*
 * Checks the entry activity's two button labels under the default Spanish resources and under the
 * en qualifier.
 */
package com.zenvirio.acces_o;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class prueba_entrada {

    /**
     * Sets up a new activity on each call, so each label comes from that test's resource
     * qualifiers.
     */
    private String boton(int id) {
        menu_entrada_act act = Robolectric.setupActivity(menu_entrada_act.class);
        return ((Button) act.findViewById(id)).getText().toString();
    }

    @Test
    public void muestra_los_dos_botones_en_espanol() {
        assertEquals("INICIAR SESIÓN", boton(R.id.menu_entrada_btn_ini));
        assertEquals("REGISTRARSE", boton(R.id.menu_entrada_btn_reg));
    }

    @Test
    @Config(qualifiers = "en")
    public void muestra_los_dos_botones_en_ingles() {
        assertEquals("LOG IN", boton(R.id.menu_entrada_btn_ini));
        assertEquals("SIGN UP", boton(R.id.menu_entrada_btn_reg));
    }
}
