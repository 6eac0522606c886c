/*
 * Drives the tag and asset screens of menu_act through their views, against the seeded stub web
 * service that base_prueba starts. Each test logs in, opens a screen from the side menu or with a
 * button, and types into fields. It then confirms dialogs with si() and checks the toast and the
 * rows the screen shows afterwards. Helpers read rows and spinner entries back as strings, so
 * assertions compare plain lists. The expected values depend on the seed data: which tags exist,
 * and which assets already carry a tag.
 */
package com.zenvirio.acces_o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Tags, activos (lista, agregar, asociar) y el enlace a Acces-o School. */
public class prueba_activos extends base_prueba {

    /**
     * The fragment's view must already exist, so the fragment has to be on screen before this is
     * called.
     */
    static void escribir(Fragment f, int id, String texto) {
        ((EditText) f.getView().findViewById(id)).setText(texto);
    }

    /** Pulsa un boton de la pantalla y devuelve el fragment que queda en el contenedor. */
    static Fragment pulsar(menu_act act, Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        // The click may start a web request, and esperar delivers its answer before pending
        // transactions run.
        esperar();
        // Fragment replacements made by the click stay pending until they are executed; without
        // this, the container would still hold the old fragment.
        act.getSupportFragmentManager().executePendingTransactions();
        esperar();
        // If the click did not navigate, this returns the same fragment that was pressed.
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Walks down from g, one level per index, and reads the text at the end; for example, ruta
     * 0,0,1,1 means first child, its first child, that one's second child, then its second child.
     */
    static String texto(ViewGroup g, int... ruta) {
        View v = g;
        for (int i : ruta) v = ((ViewGroup) v).getChildAt(i);
        return ((TextView) v).getText().toString();
    }

    /** Filas de la lista de activos como "marca|serie|tag|descripcion". */
    static List<String> filas(Fragment f) {
        LinearLayout lin = (LinearLayout) f.getView().findViewById(R.id.act_lin);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lin.getChildCount(); i++) {
            ViewGroup fila = (ViewGroup) lin.getChildAt(i);
            // Brand, serial and tag are the second child of columns 1 to 3 in the row's first
            // block, and the description is the second child of the second block; an asset with no
            // tag gives an empty middle field, as in Dell|SN-12345||Computadora portátil.
            r.add(texto(fila, 0, 0, 1, 1) + "|" + texto(fila, 0, 0, 2, 1) + "|" + texto(fila, 0, 0, 3, 1)
                    + "|" + texto(fila, 1, 1));
        }
        return r;
    }

    /**
     * Types the same tag in both fields, confirms, and returns the resulting toast.
     */
    static String asignar(menu_act act, String tag) {
        Fragment f = abrir(act, "asignar_tag_frg");
        escribir(f, R.id.asi_edt_tag1, tag);
        escribir(f, R.id.asi_edt_tag2, tag);
        // The toast is cleared first so that an older toast can't be taken for this answer.
        ShadowToast.reset();
        f.getView().findViewById(R.id.asi_btn).performClick();
        si();
        return toast();
    }

    @Test
    public void asigna_un_tag_libre() {
        menu_act act = entrar("padre@acceso.test", "clave1");
        // Padding spaces and lower case in the input still assign the tag, which then appears as
        // A0002 among the tags offered on the associate screen.
        assertEquals("El TAG fue exitosamente asignado.", asignar(act, " a0002 "));
        assertTrue(opciones(abrir_aso(act), R.id.act_aso_spn_tag).contains("A0002"));
    }

    @Test
    public void rechaza_tags_ajenos_desconocidos_y_de_activo() {
        menu_act act = entrar("padre@acceso.test", "clave1");
        String falla = "Hubo un problema al asignar el TAG, talvez el número es incorrecto o pertenece a otra persona. Inténtelo más tarde.";
        // The first two tags get the same failure message; B0001 is refused with a separate
        // message that points to the School version.
        assertEquals(falla, asignar(act, "A0001"));
        assertEquals(falla, asignar(act, "Z9999"));
        assertEquals("Para asignar tags tipo Activo debe descargar la versión Acces-o School.", asignar(act, "B0001"));
    }

    @Test
    public void pide_el_tag_dos_veces_iguales() {
        Fragment f = abrir(entrar("padre@acceso.test", "clave1"), "asignar_tag_frg");
        escribir(f, R.id.asi_edt_tag1, "A0002");
        escribir(f, R.id.asi_edt_tag2, "A0003");
        f.getView().findViewById(R.id.asi_btn).performClick();
        // Different values are rejected before any request, so no dialog or esperar is needed.
        assertEquals("Los números de TAG deben ser iguales.", toast());
        escribir(f, R.id.asi_edt_tag2, " ");
        f.getView().findViewById(R.id.asi_btn).performClick();
        // The repeat field holds only spaces and still differs from A0002, yet it gets the blank
        // message, so emptiness is checked before equality.
        assertEquals("Debe repetir el número de TAG.", toast());
    }

    @Test
    public void lista_los_activos_con_su_tag_y_elimina_uno() {
        Fragment f = abrir(entrar("padre@acceso.test", "clave1"), "activos_frg");
        // In the seed, padre owns two assets, and the Dell one has no tag yet.
        assertEquals(List.of("Dell|SN-12345||Computadora portátil", "Trek|TR-778|A0005|Bicicleta de montaña"), filas(f));
        ((ViewGroup) ((ViewGroup) ((ViewGroup) f.getView().findViewById(R.id.act_lin)).getChildAt(0)).getChildAt(0))
                .getChildAt(1).performClick();
        // The click above hits the second child of the first row's first block, which asks for
        // confirmation; accepting it sends the delete, and si waits for the reply.
        si();
        assertEquals("El activo fue eliminado.", toast());
        // The same fragment redraws its rows, and only the Trek row is left.
        assertEquals(List.of("Trek|TR-778|A0005|Bicicleta de montaña"), filas(f));
    }

    @Test
    public void agrega_un_activo_y_vuelve_a_la_lista() {
        menu_act act = entrar("padre@acceso.test", "clave1");
        // Opens the asset list, then presses its add button, which puts the add form in the
        // container.
        Fragment f = pulsar(act, abrir(act, "activos_frg"), R.id.act_btn_agr);
        escribir(f, R.id.act_agr_edt_des, " Impresora láser a color ");
        escribir(f, R.id.act_agr_edt_mar, "Hewlett Packard");
        // The serial mixes spaces, accents, a slash and a hash, and the row later shows it
        // unchanged, while the description's outer spaces are trimmed.
        escribir(f, R.id.act_agr_edt_ser, "SN 45-Á/ñ#3");
        f.getView().findViewById(R.id.act_agr_btn).performClick();
        si();
        assertEquals("El activo fue agregado.", toast());
        // After saving, the container holds activos_list_elim_frg, so the fragment is looked up
        // again instead of reusing f.
        f = act.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(f instanceof activos_list_elim_frg);
        assertTrue(filas(f).contains("Hewlett Packard|SN 45-Á/ñ#3||Impresora láser a color"));
    }

    @Test
    public void no_agrega_sin_marca_serie_o_descripcion() {
        menu_act act = entrar("padre@acceso.test", "clave1");
        Fragment f = pulsar(act, abrir(act, "activos_frg"), R.id.act_btn_agr);
        // Fields are checked in this order: brand, serial, description. A field of only spaces
        // counts as empty, and each failing click stops before any dialog.
        escribir(f, R.id.act_agr_edt_mar, "  ");
        f.getView().findViewById(R.id.act_agr_btn).performClick();
        assertEquals("Debe ingresar la marca.", toast());
        escribir(f, R.id.act_agr_edt_mar, "Sony");
        f.getView().findViewById(R.id.act_agr_btn).performClick();
        assertEquals("Debe ingresar el número de serie.", toast());
        escribir(f, R.id.act_agr_edt_ser, "X1");
        f.getView().findViewById(R.id.act_agr_btn).performClick();
        assertEquals("Debe ingresar la descripción.", toast());
    }

    static Fragment abrir_aso(menu_act act) {
        return pulsar(act, abrir(act, "activos_frg"), R.id.act_btn_aso);
    }

    /**
     * Reads every spinner entry, including the prompt at position 0.
     */
    static List<String> opciones(Fragment f, int id) {
        Spinner s = (Spinner) f.getView().findViewById(id);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) r.add((String) s.getItemAtPosition(i));
        return r;
    }

    @Test
    public void asocia_un_tag_libre_a_un_activo_sin_tag() {
        menu_act act = entrar("padre@acceso.test", "clave1");
        Fragment f = abrir_aso(act);
        // Only A0004 is offered and A0005 is not, and only the Dell asset is listed because the
        // Trek one already has a tag.
        assertEquals(List.of("Click aquí para seleccionar el tag", "A0004"), opciones(f, R.id.act_aso_spn_tag));
        assertEquals(List.of("Click aquí para seleccionar activo", "Dell - Computadora portátil"), opciones(f, R.id.act_aso_spn_act));
        ((Spinner) f.getView().findViewById(R.id.act_aso_spn_tag)).setSelection(1);
        ((Spinner) f.getView().findViewById(R.id.act_aso_spn_act)).setSelection(1);
        f.getView().findViewById(R.id.act_aso_btn).performClick();
        si();
        assertEquals("Tag y activo fueron asociados exitosamente.", toast());
        // After the reply the container shows the asset list again, and there Dell carries A0004.
        f = act.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(filas(f).contains("Dell|SN-12345|A0004|Computadora portátil"));
    }

    @Test
    public void no_asocia_sin_elegir_tag_y_activo() {
        Fragment f = abrir_aso(entrar("padre@acceso.test", "clave1"));
        f.getView().findViewById(R.id.act_aso_btn).performClick();
        // Position 0 is the prompt, so leaving a spinner on it is rejected, and the tag is checked
        // before the asset.
        assertEquals("Debe seleccionar un tag de la lista.", toast());
        ((Spinner) f.getView().findViewById(R.id.act_aso_spn_tag)).setSelection(1);
        f.getView().findViewById(R.id.act_aso_btn).performClick();
        assertEquals("Debe seleccionar un activo de la lista.", toast());
    }

    static activos_frg abrir_activos_frg(menu_act act) {
        activos_frg f = new activos_frg();
        // activos_frg is not opened from the side menu here, so it is placed directly with
        // commitNow before its button is pressed.
        act.getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commitNow();
        f.getView().findViewById(R.id.act_btn).performClick();
        return f;
    }

    @Test
    public void abre_la_tienda_en_acces_o_school() {
        menu_act act = entrar("padre@acceso.test", "clave1");
        abrir_activos_frg(act);
        // The button should start a view intent on the store URI of the School app.
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=com.zenvirio.acces_o_school", i.getDataString());
    }

    @Test
    public void sin_tienda_avisa_que_no_esta_disponible() {
        menu_act act = entrar("padre@acceso.test", "clave1");
        // With checkActivities(true), starting an activity fails when nothing resolves the intent,
        // as on a device without a store app, so the screen falls back to a toast.
        shadowOf((Application) app.ctx).checkActivities(true);
        abrir_activos_frg(act);
        assertEquals("Acces-o School no está disponible en este momento. Inténtelo en otra ocasión.", toast());
    }
}
