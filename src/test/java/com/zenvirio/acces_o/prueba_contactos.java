/*
 * Covers contacts through the screen's views: listing with relation and phone, calling a phone,
 * accepting or refusing a request, and inviting another user. Rows are compared as strings of
 * their visible texts joined by "|", so hidden views don't count, and helpers find and click views
 * by their text. In the seed, padre has two contacts and one pending request from Laura.
 * Invitations are checked by logging in as the invited user.
 */
package com.zenvirio.acces_o;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class prueba_contactos extends base_prueba {

    /** Textos visibles de una vista y sus hijas, separados por "|". */
    static String texto(View v) {
        // A hidden view adds nothing, and neither does anything under it, so a row's text shows
        // only what the user sees.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texto(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** Las filas de la lista de la pantalla, como texto. */
    static List<String> filas(View frg, int id) {
        ViewGroup tbl = (ViewGroup) frg.findViewById(id);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < tbl.getChildCount(); i++) r.add(texto(tbl.getChildAt(i)));
        return r;
    }

    /** Fila de la lista con ese texto, o la falla. */
    static View fila(View frg, int id, String con) {
        ViewGroup tbl = (ViewGroup) frg.findViewById(id);
        // Returns the first row whose text contains con; if none does, the error lists every row.
        for (int i = 0; i < tbl.getChildCount(); i++) if (texto(tbl.getChildAt(i)).contains(con)) return tbl.getChildAt(i);
        throw new AssertionError(con + " no esta en " + filas(frg, id));
    }

    /** Toca la vista visible con ese texto. */
    static void tocar(View v, String txt) {
        // Clicks every visible TextView whose text equals txt, not only the first, because the
        // return ends only this branch and the siblings are still searched.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(txt) && v.getVisibility() == View.VISIBLE) {
            v.performClick();
            return;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tocar(((ViewGroup) v).getChildAt(i), txt);
    }

    @Test
    public void lista_contactos_con_relacion_y_telefono_que_llama() {
        View v = abrir(entrar("padre@acceso.test", "clave1"), "contactos_frg").getView();
        // Tomás has no second phone, so his row ends after the relation.
        assertEquals(Arrays.asList("María Vargas Rojas|madre@acceso.test|Esposo(a)|88880002|",
                "Tomás Castro Díaz|tio@acceso.test|Hermano(a)|"), filas(v, R.id.con_tbl));
        // The number is clicked inside María's row only.
        tocar(fila(v, R.id.con_tbl, "María"), "88880002");
        // The call intent is read from the application, where the screen starts it.
        Intent llam = shadowOf((Application) app.ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llam.getAction());
        assertEquals("tel:88880002", llam.getDataString());
    }

    @Test
    public void contacto_sin_telefono2_o_nulo_no_ofrece_llamar() throws Exception {
        contactos_frg f = (contactos_frg) abrir(entrar("padre@acceso.test", "clave1"), "contactos_frg");
        ((ViewGroup) f.getView().findViewById(R.id.con_tbl)).removeAllViews();
        // The table is emptied and the hil_tod handler is given a reply by hand, keyed by the
        // contacts method name plus "Result", as a service reply would be.
        f.hil_tod.obtener_respuesta(new org.json.JSONObject().put(app.ctx.getString(R.string.sw_contac_met) + "Result",
                new org.json.JSONArray("[{IdUsuario:'7',Nombre:'Ana',Apellidos:'Mora',Correo:'ana@acceso.test',idTipoRelacion:'1',"
                        + "Relacion:'Esposo(a)',Telefono2:null},{IdUsuario:'8',Nombre:'Luis',Apellidos:'Mora',"
                        + "Correo:'luis@acceso.test',idTipoRelacion:'2',Relacion:'Hermano(a)'}]")).toString());
        // A null Telefono2 and a missing one both give a row with no phone.
        assertEquals(Arrays.asList("Ana Mora|ana@acceso.test|Esposo(a)|", "Luis Mora|luis@acceso.test|Hermano(a)|"),
                filas(f.getView(), R.id.con_tbl));
    }

    /** Abre la pestaña de solicitudes de padre, con la de Laura. */
    static View solicitudes() {
        View v = abrir(entrar("padre@acceso.test", "clave1"), "contactos_frg").getView();
        // Switching tabs fetches the request list, so esperar must run before the rows are read.
        v.findViewById(R.id.con_btn_sol).performClick();
        esperar();
        assertEquals(Arrays.asList("Laura Jiménez Soto|Aceptar|Rechazar|"), filas(v, R.id.con_tbl));
        return v;
    }

    @Test
    public void aceptar_solicitud_con_relacion_la_hace_contacto() {
        View v = solicitudes();
        tocar(v, "Aceptar");
        // The first Aceptar opens a popup whose first child is a relation spinner and which has
        // its own Aceptar.
        View pop = shadowOf((Application) app.ctx).getLatestPopupWindow().getContentView();
        tocar(pop, "Aceptar");
        // Without a relation, the popup refuses before any request is made.
        assertEquals("Debe seleccionar una relación.", toast());
        ((Spinner) ((ViewGroup) pop).getChildAt(0)).setSelection(4);
        // With position 4 chosen, Laura's row later shows Hermano(a).
        tocar(pop, "Aceptar");
        si();
        // Once the only request is handled, the empty-state text is shown.
        assertEquals("NO HAY SOLICITUDES", ((TextView) v.findViewById(R.id.con_txv_noh)).getText());
        v.findViewById(R.id.con_btn_tod).performClick();
        esperar();
        // fila fails the test if this exact text is not among the contacts.
        fila(v, R.id.con_tbl, "Laura Jiménez Soto|laura@acceso.test|Hermano(a)|88880005|");
    }

    @Test
    public void rechazar_solicitud_la_quita() {
        View v = solicitudes();
        tocar(v, "Rechazar");
        si();
        assertEquals("NO HAY SOLICITUDES", ((TextView) v.findViewById(R.id.con_txv_noh)).getText());
        v.findViewById(R.id.con_btn_tod).performClick();
        esperar();
        // Refusing does not add Laura, so the count stays at the seed's two contacts.
        assertEquals(2, filas(v, R.id.con_tbl).size());
    }

    @Test
    public void invitar_a_un_usuario_le_deja_una_solicitud() {
        View v = abrir(entrar("madre@acceso.test", "clave2"), "invitar_frg").getView();
        EditText cor = (EditText) v.findViewById(R.id.inv_edt_cor);
        Spinner spn = (Spinner) v.findViewById(R.id.inv_spn);
        v.findViewById(R.id.inv_btn_env).performClick();
        // The mail is checked first, then the relation, and both checks happen before any dialog.
        assertEquals("Debe ingresar el correo electrónico del invitado.", toast());
        cor.setText("madre@acceso.test");
        v.findViewById(R.id.inv_btn_env).performClick();
        assertEquals("Debe seleccionar una relación con el invitado.", toast());
        spn.setSelection(4);
        v.findViewById(R.id.inv_btn_env).performClick();
        // madre invites her own address: it passes the screen's checks, but the service refuses
        // it.
        si();
        assertEquals("Hubo un problema al enviar invitación. Inténtelo más tarde.", toast());
        // Spaces around the address are accepted, and the invitation reaches tio.
        cor.setText(" tio@acceso.test ");
        v.findViewById(R.id.inv_btn_env).performClick();
        si();
        assertEquals("La invitación fue enviada.", toast());
        v = abrir(entrar("tio@acceso.test", "clave3"), "contactos_frg").getView();
        v.findViewById(R.id.con_btn_sol).performClick();
        esperar();
        // The new request shows up in tio's request list as coming from María.
        assertEquals(Arrays.asList("María Vargas Rojas|Aceptar|Rechazar|"), filas(v, R.id.con_tbl));
    }
}
