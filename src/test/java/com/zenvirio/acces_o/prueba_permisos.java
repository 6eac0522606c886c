/*
 * Drives permisos_frg and permisos_datos_frg as the seeded parent, reusing prueba_contactos
 * helpers that read table rows as pipe-joined text and tap buttons inside them. An authorization
 * is created either from a contact row or by typing an ID, after choosing a place and a from/to
 * date and time through popups. Confirmation dialogs are accepted with si(). actual() returns
 * whichever fragment the last navigation put in the container, so tests fetch the view again after
 * each transition.
 */
package com.zenvirio.acces_o;

import static com.zenvirio.acces_o.prueba_contactos.fila;
import static com.zenvirio.acces_o.prueba_contactos.filas;
import static com.zenvirio.acces_o.prueba_contactos.si;
import static com.zenvirio.acces_o.prueba_contactos.toast;
import static com.zenvirio.acces_o.prueba_contactos.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class prueba_permisos extends base_prueba {

    /**
     * Set by permisos(); actual() and later abrir calls depend on it, so permisos() must run
     * first.
     */
    menu_act act;

    /** Abre permisos_frg como padre. */
    View permisos() {
        act = entrar("padre@acceso.test", "clave1");
        return abrir(act, "permisos_frg").getView();
    }

    Fragment actual() {
        // Runs pending fragment transactions first, so findFragmentById returns the fragment just
        // navigated to rather than the previous one.
        act.getSupportFragmentManager().executePendingTransactions();
        esperar();
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Contenido de la ultima ventana emergente (lugar, desde, hasta). */
    static ViewGroup emergente() {
        // The popup's first child holds its controls. It is looked up on each call because each
        // click may open a new popup.
        return (ViewGroup) ((ViewGroup) shadowOf((Application) app.ctx).getLatestPopupWindow().getContentView()).getChildAt(0);
    }

    /** En permisos_datos_frg elige el lugar n y la fecha-hora desde y hasta {año, mes, dia, hora}. */
    static void llenar(View v, int lugar, int[] des, int[] has) {
        // In the place popup the spinner is child 3 and the accept control child 5. In the
        // date-time popups the DatePicker is child 1, the TimePicker child 3 and accept child 5.
        v.findViewById(R.id.per_dat_txv_fin).performClick();
        ((Spinner) emergente().getChildAt(3)).setSelection(lugar);
        emergente().getChildAt(5).performClick();
        // Each array is {year, month 1-12, day, hour}. Minutes are always 30, so {2024, 5, 1, 7}
        // shows as 01/05/2024 - 07:30. The month gets - 1 because DatePicker months are
        // zero-based.
        int[][] f = {des, has};
        int[] id = {R.id.per_dat_txv_des, R.id.per_dat_txv_has};
        for (int i = 0; i < 2; i++) {
            v.findViewById(id[i]).performClick();
            ((DatePicker) emergente().getChildAt(1)).updateDate(f[i][0], f[i][1] - 1, f[i][2]);
            ((TimePicker) emergente().getChildAt(3)).setHour(f[i][3]);
            ((TimePicker) emergente().getChildAt(3)).setMinute(30);
            emergente().getChildAt(5).performClick();
        }
    }

    @Test
    public void lista_autorizaciones_con_lugar_y_revocar() {
        View v = permisos();
        // A row shows the person's name, or the bare ID when the authorized person has none, then
        // the range, the place and the delete button.
        assertEquals(Arrays.asList(
                "María Vargas Rojas|Desde: 01/03/2016 - 08:00|Hasta : 31/12/2030 - 18:00|Condominio Las Flores - A-101|ELIMINAR|",
                "909990999|Desde: 07/03/2016 - 07:30|Hasta : 07/03/2030 - 12:00|Condominio Las Flores - B-205|ELIMINAR|"),
                filas(v, R.id.per_tbl));
        // Each ELIMINAR needs si() to confirm; removing one row leaves the other.
        tocar(fila(v, R.id.per_tbl, "909990999"), "ELIMINAR");
        si();
        assertEquals("La autorización fue eliminada.", toast());
        assertEquals(1, filas(v, R.id.per_tbl).size());
        tocar(fila(v, R.id.per_tbl, "María"), "ELIMINAR");
        si();
        assertEquals(0, filas(v, R.id.per_tbl).size());
    }

    @Test
    public void autorizar_a_un_contacto() {
        View v = permisos();
        // The contacts tab lists contacts with an AUTORIZAR button, which opens
        // permisos_datos_frg.
        v.findViewById(R.id.per_btn_con).performClick();
        esperar();
        tocar(fila(v, R.id.per_tbl, "Tomás Castro Díaz"), "AUTORIZAR");
        v = actual().getView();
        llenar(v, 2, new int[]{2024, 5, 1, 7}, new int[]{2024, 5, 31, 19});
        // Accepting asks for confirmation; the list then shows the new row with hours 7 and 19
        // plus minute 30, and place 2.
        v.findViewById(R.id.per_dat_btn_ace).performClick();
        esperar();
        si();
        assertEquals("La autorización fue aceptada.", toast());
        fila(actual().getView(), R.id.per_tbl,
                "Tomás Castro Díaz|Desde: 01/05/2024 - 07:30|Hasta : 31/05/2024 - 19:30|Condominio Las Flores - B-205|");
    }

    /** Abre permisos_datos_frg con el boton de cédula de la pestaña de contactos. */
    View pantalla_cedula() {
        View v = permisos();
        v.findViewById(R.id.per_btn_con).performClick();
        esperar();
        // The ID button on the contacts tab opens the data form with an ID field instead of a
        // preselected contact.
        v.findViewById(R.id.per_btn_ced).performClick();
        return actual().getView();
    }

    /** Desde permisos_frg abre permisos_datos_frg por cédula y llena lugar 1, 1/6/2024 8:30 a 9:30. */
    View por_cedula(String ced) {
        View v = pantalla_cedula();
        llenar(v, 1, new int[]{2024, 6, 1, 8}, new int[]{2024, 6, 1, 9});
        ((EditText) v.findViewById(R.id.per_dat_edt_ced)).setText(ced);
        // Place 1 with hours 8 and 9 gives the 08:30 to 09:30 range that the callers assert.
        v.findViewById(R.id.per_dat_btn_ace).performClick();
        esperar();
        return v;
    }

    String dialogo() {
        // Message text of the latest dialog, which names who is about to be authorized.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void autorizar_cedula_de_usuario_no_contacto_ofrece_invitarlo() {
        // The ID with surrounding spaces still finds the registered user by name.
        por_cedula(" 505550555 ");
        assertEquals("¿Confirma que desea autorizar a Laura Jiménez Soto?", dialogo());
        si();
        assertEquals("La autorización fue aceptada.", toast());
        // The second si() accepts an invitation offer. The invitation screen opens with the user's
        // email filled in and not editable.
        si();
        View inv = actual().getView();
        EditText cor = (EditText) inv.findViewById(R.id.inv_edt_cor);
        assertEquals("laura@acceso.test", cor.getText().toString());
        assertFalse(cor.isEnabled());
        // Reopening permisos_frg shows the authorization was stored despite the detour to the
        // invitation screen.
        fila(abrir(act, "permisos_frg").getView(), R.id.per_tbl,
                "Laura Jiménez Soto|Desde: 01/06/2024 - 08:30|Hasta : 01/06/2024 - 09:30|Condominio Las Flores - A-101|");
    }

    @Test
    public void autorizar_cedula_desconocida() {
        por_cedula("606660666");
        // An unknown ID is confirmed by its number and authorized with no invitation offer.
        assertEquals("¿Confirma que desea autorizar la cédula 606660666?", dialogo());
        si();
        assertEquals("La autorización fue aceptada.", toast());
        fila(actual().getView(), R.id.per_tbl,
                "606660666|Desde: 01/06/2024 - 08:30|Hasta : 01/06/2024 - 09:30|Condominio Las Flores - A-101|");
    }

    @Test
    public void autorizar_cedula_de_un_contacto_no_ofrece_invitar() {
        // An ID that already belongs to a contact needs one confirmation only, and the row shows
        // the contact's name.
        por_cedula("202220222");
        si();
        fila(actual().getView(), R.id.per_tbl, "María Vargas Rojas|Desde: 01/06/2024");
    }

    @Test
    public void rechaza_sin_lugar_hasta_antes_de_desde_y_sin_cedula() {
        View v = pantalla_cedula();
        // Checks are refused by toast in order: place, then range order, then ID. None of them
        // opens a dialog.
        v.findViewById(R.id.per_dat_btn_ace).performClick();
        assertEquals("Debe seleccionar la ubicación.", toast());
        // Start day 2 is after end day 1, so the range check fails even though the start hour is
        // earlier.
        llenar(v, 1, new int[]{2024, 6, 2, 8}, new int[]{2024, 6, 1, 9});
        v.findViewById(R.id.per_dat_btn_ace).performClick();
        assertEquals("La fecha Hasta debe ser mayor a la fecha Desde.", toast());
        llenar(v, 1, new int[]{2024, 6, 1, 8}, new int[]{2024, 6, 1, 9});
        v.findViewById(R.id.per_dat_btn_ace).performClick();
        assertEquals("Debe ingresar la cédula.", toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
