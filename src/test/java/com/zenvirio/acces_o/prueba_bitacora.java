/*
 * Checks the entry log screen as padre: it reads the expandable list of companies and readers
 * through its adapter, taps one reader, and reads the entries listed in the dialog that opens.
 * Groups are sorted before they are compared, because the adapter keeps whatever order it was
 * given.
 */
package com.zenvirio.acces_o;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Bitacora de ingresos: empresas con sus readers, y los ingresos del usuario en un reader. */
public class prueba_bitacora extends base_prueba {

    /**
     * Turns each group into a line such as "Company: reader reader" and sorts the lines, so the
     * assertion does not depend on group order.
     */
    static List<String> lineas(ExpandableListAdapter a) {
        List<String> r = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            StringBuilder s = new StringBuilder(a.getGroup(g) + ":");
            for (int c = 0; c < a.getChildrenCount(g); c++) s.append(" ").append(a.getChild(g, c));
            r.add(s.toString());
        }
        r.sort(null);
        return r;
    }

    @Test
    public void muestra_los_ingresos_del_usuario_en_un_reader() {
        Fragment f = abrir(entrar("padre@acceso.test", "clave1"), "bitacora_frg");
        ExpandableListView elv = (ExpandableListView) f.getView().findViewById(R.id.elv_bitacora);
        ExpandableListAdapter a = elv.getExpandableListAdapter();
        assertEquals(List.of("Centro Comercial Plaza Sur: Entrada norte",
                "Condominio Las Flores: Portón principal Parqueo visitas"), lineas(a));
        // Group order is not fixed, so the index of Condominio Las Flores is found; with two
        // groups, the other one is at 1.
        int g = a.getGroup(0).equals("Condominio Las Flores") ? 0 : 1;
        elv.expandGroup(g);
        // Child 1 of that group is Parqueo visitas, and its flat position counts the group rows
        // above it, so it is worked out from a packed position.
        int pos = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 1));
        elv.performItemClick(null, pos, 0);
        esperar();
        List<String> r = new ArrayList<>();
        // The entries are in a list inside the dialog's layout, found by searching its views.
        ListView lv = buscar_lista(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each item is a map, and its txt_zona and txt_fecha values are joined as "zone date".
            Map<?, ?> m = (Map<?, ?>) lv.getAdapter().getItem(i);
            r.add(m.get("txt_zona") + " " + m.get("txt_fecha"));
        }
        assertEquals(List.of("Parqueo 3/9/2016 12:05:00 PM"), r);
    }

    /**
     * Depth-first search that returns the first ListView found, or null if there is none.
     */
    static ListView buscar_lista(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = buscar_lista(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
