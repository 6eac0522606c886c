package com.zenvirio.acces_o;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servicio_web.datos;

public class prueba_notificaciones extends base_prueba {

    /** El Timer de servicio nunca se cancela: su siguiente ronda termina aqui su hilo. */
    @After
    public void parar_sondeo() throws InterruptedException {
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            if (Thread.currentThread().getName().startsWith("Timer-")) throw new ThreadDeath();
            r.run();
        });
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-")) t.join(5000);
    }

    private List<String> filas(ListView lv) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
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
        lv.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        assertEquals("Notificación eliminada correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Bienvenido a Acces-o | 3/7/2016 8:00:00 AM"), filas(lv));
    }

    @Test
    public void el_servicio_publica_la_notificacion_una_vez_y_sondea_al_ritmo_del_servidor() throws Exception {
        datos.buscar("parametro", "id", "5").p("valor", "1");
        entrar("padre@acceso.test", "clave1");
        Intent inicio = shadowOf((Application) app.ctx).getNextStartedService();
        assertEquals(servicio.class.getName(), inicio.getComponent().getClassName());
        servicio srv = Robolectric.buildService(servicio.class, inicio).create().startCommand(0, 1).get();
        esperar();
        NotificationManager nm = (NotificationManager) srv.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager barra = shadowOf(nm);
        assertTrue(prueba_vigilante.esperar_hilo());
        assertEquals(1, barra.size());
        assertEquals("Salida autorizada a Diego Mora Vargas",
                barra.getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        nm.cancelAll();
        assertTrue(prueba_vigilante.esperar_hilo());
        assertEquals(0, barra.size());
    }
}
