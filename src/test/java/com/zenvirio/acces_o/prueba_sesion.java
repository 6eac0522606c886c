/*
 * Robolectric tests of the session flow: each test drives real activities, fragments or services
 * through clicks and intents, then checks toasts, the next started activity or service, and widget
 * contents. registrar, siguiente and titulos wrap the repeated steps, while login goes through
 * entrar or teclear from base_prueba. Results are read only after esperar(). The shadow queues are
 * consumed in order: each getNextStartedActivity or getNextStartedService call removes one entry,
 * so a test that needs a later start must first drain the earlier ones.
 */
package com.zenvirio.acces_o;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sesion: registro, terminos, entrada, menu lateral, perfil, salida y servicio_gps. */
public class prueba_sesion extends base_prueba {

    /** Llena el formulario de registro y lo envia; confirma si la app pregunta. */
    private registrarse_act registrar(String... datos) {
        // Fields are filled by position, in the order of ids: ID number, first name, surnames,
        // email, password and confirmation. Entries past the sixth, such as the expected message
        // in a casos row, are ignored. Fewer than six entries throw
        // ArrayIndexOutOfBoundsException.
        registrarse_act act = Robolectric.setupActivity(registrarse_act.class);
        int[] ids = {R.id.reg_edt_ced, R.id.reg_edt_nom, R.id.reg_edt_ape, R.id.reg_edt_cor, R.id.reg_edt_con1, R.id.reg_edt_con2};
        for (int i = 0; i < ids.length; i++) ((EditText) act.findViewById(ids[i])).setText(datos[i]);
        act.findViewById(R.id.reg_btn).performClick();
        // Only a dialog that is still showing is confirmed. getLatestAlertDialog can return one
        // left from an earlier call, so isShowing is checked. A form rejected before any dialog
        // goes straight to esperar(), and the activity's toast stays the latest one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        return act;
    }

    /**
     * Pops the next started activity intent and returns its short class name, for example
     * ".menu_act", or null when nothing was started. Each call consumes one intent, so a second
     * call checks the start after it.
     */
    private static String siguiente(android.app.Activity act) {
        Intent i = shadowOf(act).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    /**
     * Reads the drawer titles straight from the adapter of the ListView that forms the
     * navigation_drawer fragment's view. Titles come back in adapter order, and the cast assumes
     * every item is a String.
     */
    private static List<String> titulos(menu_act act) {
        ListAdapter ad = ((ListView) act.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) r.add((String) ad.getItem(i));
        return r;
    }

    /**
     * A successful registration finishes the activity. The same credentials then log in, and the
     * profile shows the new email, which shows the account was stored.
     */
    @Test
    public void registra_y_el_nuevo_usuario_entra() {
        // la clave lleva "/" y "?", que no deben partir la ruta del servicio
        registrarse_act act = registrar("606660666", "José", "Núñez Soto", "jose@acceso.test", "clave/jose?", "clave/jose?");
        assertEquals("Registro exitoso.\nActive el vínculo enviado a su correo.", ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
        menu_act menu = entrar("jose@acceso.test", "clave/jose?");
        assertEquals("jose@acceso.test", ((TextView) menu.findViewById(R.id.perfil_txv_cor)).getText().toString());
    }

    @Test
    public void registro_rechaza_correo_o_cedula_ya_registrados() {
        // Each call reuses one value that is already taken, first an existing email and then an
        // existing ID number. The toasts therefore come from the duplicate checks, not from form
        // validation.
        registrar("606660666", "José", "Núñez", "padre@acceso.test", "clavejose", "clavejose");
        assertEquals("El correo ya se encuentra registrado.", ShadowToast.getTextOfLatestToast());
        registrar("101110111", "José", "Núñez", "jose@acceso.test", "clavejose", "clavejose");
        assertEquals("La identificación ya se encuentra registrada.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registro_rechaza_el_formulario_incompleto_sin_preguntar() {
        // Each row holds six form values plus the expected toast at index 6. Each row changes one
        // field of an otherwise valid form: blank values (a single space counts for the name), a
        // malformed email, a password under 8 characters, and a confirmation that differs.
        String[][] casos = {
                {"", "José", "Núñez", "jose@acceso.test", "clavejose", "clavejose", "Debe ingresar la cédula."},
                {"606660666", " ", "Núñez", "jose@acceso.test", "clavejose", "clavejose", "Debe ingresar el nombre."},
                {"606660666", "José", "", "jose@acceso.test", "clavejose", "clavejose", "Debe ingresar los apellidos."},
                {"606660666", "José", "Núñez", "", "clavejose", "clavejose", "Debe ingresar el correo electrónico."},
                {"606660666", "José", "Núñez", "jose@acceso", "clavejose", "clavejose", "Debe ingresar el correo electrónico correctamente."},
                {"606660666", "José", "Núñez", "jose@acceso.test", "", "clavejose", "Debe ingresar la contraseña."},
                {"606660666", "José", "Núñez", "jose@acceso.test", "clavejose", "", "Debe confirmar la contraseña."},
                {"606660666", "José", "Núñez", "jose@acceso.test", "corta", "corta", "La contraseña debe contener al menos 8 caracteres."},
                {"606660666", "José", "Núñez", "jose@acceso.test", "clavejose", "clavejosx", "Las contraseñas son diferentes."}};
        for (String[] c : casos) {
            registrar(c);
            assertEquals(c[6], ShadowToast.getTextOfLatestToast());
        }
        // No confirmation dialog may appear for any row, so every validation runs before the app
        // asks.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void el_enlace_abre_los_terminos() {
        registrarse_act reg = Robolectric.setupActivity(registrarse_act.class);
        reg.findViewById(R.id.reg_txv).performClick();
        // The intent started by the link is handed to a new term_cond_act. The first TextView on
        // screen is then compared with the one inflated from term_cond_lay, so the screen must
        // show that layout's text.
        term_cond_act t = Robolectric.buildActivity(term_cond_act.class, shadowOf(reg).getNextStartedActivity()).setup().get();
        ViewGroup lay = (ViewGroup) t.getLayoutInflater().inflate(R.layout.term_cond_lay, null);
        ViewGroup visto = (ViewGroup) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(((TextView) lay.getChildAt(0)).getText(), ((TextView) visto.getChildAt(0)).getText());
    }

    @Test
    public void entra_inicia_los_servicios_y_abre_el_menu() {
        entrar_act ent = teclear("padre@acceso.test", "clave1");
        assertEquals(".menu_act", siguiente(ent));
        Application a = (Application) app.ctx;
        // Services are popped in start order, so the first must be servicio and the second
        // servicio_gps.
        assertEquals(".servicio", shadowOf(a).getNextStartedService().getComponent().getShortClassName());
        assertEquals(".servicio_gps", shadowOf(a).getNextStartedService().getComponent().getShortClassName());
        // con las credenciales guardadas, el siguiente inicio entra solo
        menu_entrada_act inicio = Robolectric.setupActivity(menu_entrada_act.class);
        // The login activity is built from this very intent, so whatever menu_entrada_act put in
        // it reaches entrar_act. It then starts the menu without any typing.
        Intent i = shadowOf(inicio).getNextStartedActivity();
        assertEquals(".entrar_act", i.getComponent().getShortClassName());
        entrar_act otra = Robolectric.buildActivity(entrar_act.class, i).setup().get();
        esperar();
        assertEquals(".menu_act", siguiente(otra));
    }

    @Test
    public void sin_respuesta_de_condomino_entra_como_no_condomino() {
        entrar_act ent = teclear("padre@acceso.test", "clave1");
        // Drains the menu start from the normal login, so the next siguiente only sees a start
        // caused by the timeout reply.
        siguiente(ent);
        // A timeout text fed as the condominium reply must set glo_es_condomino to "FALSE" and
        // start the menu again.
        ent.hil_con.obtener_respuesta("doInBackground = java.net.SocketTimeoutException");
        esperar();
        assertEquals("FALSE", app.glo_es_condomino);
        assertEquals(".menu_act", siguiente(ent));
    }

    @Test
    public void clave_incorrecta_no_entra() {
        // A wrong password shows the error toast, starts nothing and keeps the login button
        // visible. Nothing is saved either: a fresh menu_entrada_act starts no activity
        // afterwards.
        entrar_act ent = teclear("padre@acceso.test", "clave2");
        assertEquals("Correo o contraseña incorrectos.", ShadowToast.getTextOfLatestToast());
        assertNull(siguiente(ent));
        assertEquals(View.VISIBLE, ent.findViewById(R.id.entrar_btn_ent).getVisibility());
        assertNull(siguiente(Robolectric.setupActivity(menu_entrada_act.class)));
    }

    @Test
    public void menu_lateral_con_el_menu_del_servidor() {
        // The thirteen titles follow the menu the server returns for this account, in the same
        // order.
        menu_act act = entrar("padre@acceso.test", "clave1");
        assertEquals(Arrays.asList("Perfil", "Contactos", "Invitar", "Asignar tag", "Permisos", "Activos", "Custodia",
                "Configuración", "Bitácora", "Notificaciones", "Cliente frecuente", "Acerca de", "Salir"), titulos(act));
        assertTrue(abrir(act, "acercade_frg") instanceof acercade_frg);
        assertEquals("Acerca de", act.getSupportActionBar().getTitle());
        // tocado con el drawer abierto, el titulo cambia cuando este termina de cerrarse
        DrawerLayout drawer = (DrawerLayout) act.findViewById(R.id.drawer_layout);
        // Both drawer calls pass false, so no animation runs. The title is checked only after
        // esperar(), once the close has been processed.
        drawer.openDrawer(act.findViewById(R.id.navigation_drawer), false);
        abrir(act, "contactos_frg");
        drawer.closeDrawer(act.findViewById(R.id.navigation_drawer), false);
        esperar();
        assertEquals("Contactos", act.getSupportActionBar().getTitle());
    }

    @Test
    public void menu_del_vigilante_con_su_empresa() {
        // The guard account gets a six-entry menu that includes Vigilante, and its company id "10"
        // ends up in app.glo_empresa.
        assertEquals(Arrays.asList("Perfil", "Vigilante", "Configuración", "Notificaciones", "Acerca de", "Salir"),
                titulos(entrar("guardia@acceso.test", "clave4")));
        assertEquals("10", app.glo_empresa);
    }

    @Test
    public void menu_vacio_da_el_menu_por_defecto() {
        // An account whose server menu is empty falls back to this six-item default list.
        assertEquals(Arrays.asList("Perfil", "Contactos", "Invitar", "Asignar tag", "Acerca de", "Salir"),
                titulos(entrar("madre@acceso.test", "clave2")));
    }

    @Test
    public void perfil_muestra_foto_y_correo() {
        menu_act act = entrar("padre@acceso.test", "clave1");
        // Right after login, the container holds the profile fragment.
        assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.container) instanceof perfil_frg);
        assertEquals("padre@acceso.test", ((TextView) act.findViewById(R.id.perfil_txv_cor)).getText().toString());
        // la foto descargada (persona.png, 32x32) en lugar de la silueta del layout (64x64)
        android.graphics.Bitmap foto = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.perfil_img_fot)).getDrawable()).getBitmap();
        // decodeFile resolves the relative path against the working directory and returns null
        // when the file is missing, so this check needs the test to run from the project root.
        android.graphics.Bitmap archivo = BitmapFactory.decodeFile("stubs/fotos/persona.png");
        assertEquals(archivo.getWidth() + "x" + archivo.getHeight(), foto.getWidth() + "x" + foto.getHeight());
    }

    @Test
    public void salir_registra_borra_credenciales_y_abre_entrar() {
        menu_act act = entrar("padre@acceso.test", "clave1");
        abrir(act, "salir_frg");
        // Confirming the dialog performs the logout. The next activity is the login screen
        // carrying cerrar_sesion "123", and the saved credentials are gone because a fresh
        // menu_entrada_act starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(".entrar_act", i.getComponent().getShortClassName());
        assertEquals("123", i.getStringExtra("cerrar_sesion"));
        assertNull(siguiente(Robolectric.setupActivity(menu_entrada_act.class)));
    }

    @Test
    public void servicio_gps_sigue_la_ubicacion() {
        entrar("padre@acceso.test", "clave1");
        Application a = (Application) app.ctx;
        // Login starts servicio first, so this call discards it and the next intent is the one for
        // servicio_gps.
        shadowOf(a).getNextStartedService();
        servicio_gps gps = Robolectric.buildService(servicio_gps.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1).get();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(9.93);
        l.setLongitude(-84.08);
        // A fix of 9.93, -84.08 is delivered to the location listeners, and the service keeps it
        // as the strings latitud_tem and longitud_tem.
        shadowOf((LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
        esperar();
        assertEquals("9.93", gps.latitud_tem);
        assertEquals("-84.08", gps.longitud_tem);
    }

    @Test
    public void servicio_gps_vuelto_a_iniciar_no_acumula_escuchas_ni_timers_y_los_suelta_al_destruirse() throws Exception {
        // antes is taken before the service exists and is passed back later, so the checks only
        // count timers created from here on.
        var antes = prueba_notificaciones.timers_nuevos(java.util.Collections.emptySet());
        var gps = Robolectric.buildService(servicio_gps.class).create();
        var lm = shadowOf((LocationManager) gps.get().getSystemService(android.content.Context.LOCATION_SERVICE));
        // With the GPS provider disabled, two start commands run, and at least one new timer must
        // exist afterwards.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.startCommand(0, 1);
        esperar();
        gps.startCommand(0, 2);
        esperar();
        assertFalse(prueba_notificaciones.timers_nuevos(antes).isEmpty());
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Once the provider is enabled, two more starts must leave exactly one location listener,
        // so restarting adds no listeners.
        gps.startCommand(0, 3).startCommand(0, 4);
        assertEquals(1, lm.getLocationUpdateListeners().size());
        // destruir_para_timers must report true, and afterwards no location listener remains.
        assertTrue(prueba_notificaciones.destruir_para_timers(gps, antes));
        assertEquals(0, lm.getLocationUpdateListeners().size());
    }
}
