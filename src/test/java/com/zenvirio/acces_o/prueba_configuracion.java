/*
 * Tests the Bluetooth settings screen as the guard user. A paired device is created through
 * Robolectric shadows, then listed, picked, and saved as both scanner and printer in the
 * Configuracionglobal preferences. With no paired device or no choice made, the screen only shows
 * messages and writes nothing.
 */
package com.zenvirio.acces_o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class prueba_configuracion extends base_prueba {

    /**
     * Address of the simulated device; both saved preference values must equal it.
     */
    static final String lector = "00:11:22:33:44:55";

    /** Empareja el lector, lo lista en configuracion_frg y lo toca; devuelve la pantalla. */
    static View elegir_lector(menu_act act) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(lector);
        shadowOf(d).setName("Lector RFID");
        // The default adapter reports this one device as bonded, so the search lists it by its
        // name.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(d));
        View v = abrir(act, "configuracion_frg").getView();
        v.findViewById(R.id.Btnbuscardispos).performClick();
        ListView lista = v.findViewById(R.id.Listdispositivos);
        assertEquals("Lector RFID", lista.getAdapter().getItem(0));
        // Picking the row selects the device; without a selection, the set buttons only show the
        // selection message.
        lista.performItemClick(null, 0, 0);
        return v;
    }

    static SharedPreferences preferencias() {
        // Reads the same preferences file the screen writes to, in private mode 0.
        return app.ctx.getSharedPreferences("Configuracionglobal", 0);
    }

    @Test
    public void guarda_el_dispositivo_emparejado_como_lector_e_impresora() {
        View v = elegir_lector(entrar("guardia@acceso.test", "clave4"));
        v.findViewById(R.id.Btnsetscanner).performClick();
        v.findViewById(R.id.Btnsetimpresora).performClick();
        // Only the latest toast is checked, which is the one from the printer click.
        assertEquals(app.ctx.getString(R.string.Textinfomensajenotificacion), ShadowToast.getTextOfLatestToast());
        assertEquals(lector, preferencias().getString("Disposcanner", ""));
        assertEquals(lector, preferencias().getString("Dispoimpresora", ""));
    }

    @Test
    public void sin_emparejados_o_sin_elegir_avisa_y_no_guarda() {
        View v = abrir(entrar("guardia@acceso.test", "clave4"), "configuracion_frg").getView();
        v.findViewById(R.id.Btnbuscardispos).performClick();
        // With no bonded devices, the search shows msgError11.
        assertEquals(app.ctx.getString(R.string.msgError11), ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.Btnsetscanner).performClick();
        assertEquals(app.ctx.getString(R.string.Textinfomensajeselecion), ShadowToast.getTextOfLatestToast());
        // Cleared so the last assertion can't pass on the toast left by the scanner click.
        ShadowToast.reset();
        v.findViewById(R.id.Btnsetimpresora).performClick();
        assertEquals(app.ctx.getString(R.string.Textinfomensajeselecion), ShadowToast.getTextOfLatestToast());
        // Nothing at all may be written, not even empty values.
        assertTrue(preferencias().getAll().isEmpty());
    }
}
