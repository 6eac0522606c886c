package com.zenvirio.acces_o;

import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servicio_web.servidor;

/**
 * Arranca la app en su anfitrion, Robolectric, contra el servicio web de stubs/: abre
 * menu_entrada_act con la Application de la app y escribe lo que muestra la pantalla.
 */
@RunWith(RobolectricTestRunner.class)
public class inicio {
    @Test
    public void iniciar() {
        servidor.iniciar(Uri.parse(app.ctx.getString(R.string.sw_ip)).getPort());
        menu_entrada_act act = Robolectric.setupActivity(menu_entrada_act.class);
        System.out.println("menu_entrada_act: [" + ((Button) act.findViewById(R.id.menu_entrada_btn_ini)).getText()
                + "] [" + ((Button) act.findViewById(R.id.menu_entrada_btn_reg)).getText() + "]");
    }
}
