/*
 * Tests the notifications list and the background polling service. The list test renders each row
 * through the adapter, deletes the first one after confirmation and checks what remains. The
 * service tests build servicio with Robolectric and count notifications in the shadow manager.
 * They also find Timer threads by name, comparing them before and after, and require that
 * destroying the service lets its new Timer threads end. The After method destroys whatever
 * service a test stored in sondeo and joins any leftover Timer threads.
 */
package com.zenvirio.acces_o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import servicio_web.datos;

public class prueba_notificaciones extends base_prueba {

    /**
     * Controller of the service the current test started. parar_sondeo destroys it after each test
     * so its Timer stops polling before the next test.
     */
    private ServiceController<servicio> sondeo;

    /** Destruye el servicio que la prueba inicio, lo que cancela su Timer, y espera su hilo. */
    @After
    public void parar_sondeo() throws InterruptedException {
        if (sondeo != null) sondeo.destroy();
        // The empty set selects every live Timer thread. Each join waits up to 5000 ms and does
        // not fail if a thread stays alive.
        for (Thread t : timers_nuevos(Collections.emptySet())) t.join(5000);
    }

    /** Hilos de Timer vivos que no estan en antes. */
    static Set<Thread> timers_nuevos(Set<Thread> antes) {
        Set<Thread> r = new HashSet<>();
        // Timer threads are found by the default name prefix Timer-, so a Timer given another name
        // is not seen.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Timer-") && !antes.contains(t)) r.add(t);
        return r;
    }

    /** Destruye el servicio y dice si terminan los hilos de Timer que no estan en antes. */
    static boolean destruir_para_timers(ServiceController<?> srv, Set<Thread> antes) throws InterruptedException {
        srv.destroy();
        // Joins each new thread for up to 2000 ms, then checks again. The result is true only if
        // none of them is still alive.
        for (Thread t : timers_nuevos(antes)) t.join(2000);
        return timers_nuevos(antes).isEmpty();
    }

    private List<String> filas(ListView lv) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Renders each row with no recycled view to read the comment and date text the list
            // displays.
            View f = lv.getAdapter().getView(i, null, lv);
            r.add(((TextView) f.findViewById(R.id.txt_comentario)).getText() + " | "
                    + ((TextView) f.findViewById(R.id.txt_fecha)).getText());
        }
        return r;
    }

    @Test
    public void lista_y_elimina_las_notificaciones_del_padre() {
        ListView lv = abrir(entrar("padre@acceso.test", "clave1"), "notificacion_frg")
                .getView().findViewById(R.id.lv_notificaciones);
        assertEquals(Arrays.asList("Salida autorizada a Diego Mora Vargas | 3/8/2016 3:30:00 PM",
                "Bienvenido a Acces-o | 3/7/2016 8:00:00 AM"), filas(lv));
        // Tapping row 0 asks for confirmation, and its positive button deletes the notification.
        lv.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        assertEquals("Notificación eliminada correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Bienvenido a Acces-o | 3/7/2016 8:00:00 AM"), filas(lv));
    }

    @Test
    public void el_servicio_publica_la_notificacion_una_vez_y_sondea_al_ritmo_del_servidor() throws Exception {
        // Sets parameter 5's valor to 1 in the stored data before login, so the service started
        // afterwards reads that value.
        datos.buscar("parametro", "id", "5").p("valor", "1");
        entrar("padre@acceso.test", "clave1");
        // Login starts the service. The started intent is reused to build it, so the service gets
        // the same extras.
        Intent inicio = shadowOf((Application) app.ctx).getNextStartedService();
        assertEquals(servicio.class.getName(), inicio.getComponent().getClassName());
        servicio srv = (sondeo = Robolectric.buildService(servicio.class, inicio)).create().startCommand(0, 1).get();
        esperar();
        NotificationManager nm = (NotificationManager) srv.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager barra = shadowOf(nm);
        assertTrue(prueba_vigilante.esperar_hilo());
        // Once esperar_hilo returns true, exactly one notification is present, posted with id 2.
        assertEquals(1, barra.size());
        assertEquals("Salida autorizada a Diego Mora Vargas",
                barra.getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        nm.cancelAll();
        // After cancelAll and another wait, nothing is posted again, so the notification is
        // published once.
        assertTrue(prueba_vigilante.esperar_hilo());
        assertEquals(0, barra.size());
    }

    @Test
    public void el_servicio_iniciado_dos_veces_deja_de_sondear_al_destruirse() throws Exception {
        // Timer threads alive before the test are recorded, so only threads created by the service
        // are judged.
        Set<Thread> antes = timers_nuevos(Collections.emptySet());
        sondeo = Robolectric.buildService(servicio.class).create().startCommand(0, 1);
        esperar();
        // A second start command must not leave an extra Timer alive once the service is
        // destroyed.
        sondeo.startCommand(0, 2);
        esperar();
        assertFalse(timers_nuevos(antes).isEmpty());
        assertTrue(destruir_para_timers(sondeo, antes));
    }
}
