package com.zenvirio.acces_o;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import servicio_web.servidor;

/**
 * Base de las pruebas: la app bajo Robolectric contra el servicio web de stubs/, iniciado en el
 * mismo proceso con sus datos de semilla. Las tareas de hilo_internet corren en el momento y sus
 * respuestas llegan al hilo principal con esperar().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class base_prueba {

    @Before
    public void preparar() {
        servidor.iniciar(Uri.parse(app.ctx.getString(R.string.sw_ip)).getPort());
        servidor.reiniciar();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Entrega al hilo principal lo que espera, como las respuestas del servicio web. */
    static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Escribe correo y clave en entrar_act y oprime entrar. */
    static entrar_act teclear(String correo, String clave) {
        entrar_act ent = Robolectric.setupActivity(entrar_act.class);
        ((EditText) ent.findViewById(R.id.entrar_edt_cor)).setText(correo);
        ((EditText) ent.findViewById(R.id.entrar_edt_con)).setText(clave);
        ent.findViewById(R.id.entrar_btn_ent).performClick();
        esperar();
        return ent;
    }

    /** Pulsa el boton positivo del ultimo dialogo y entrega las respuestas. */
    static void si() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Inicia sesion en entrar_act como el usuario y abre la menu_act que esta inicia. */
    static menu_act entrar(String correo, String clave) {
        entrar_act ent = teclear(correo, clave);
        Intent menu = shadowOf(ent).getNextStartedActivity();
        menu_act act = Robolectric.buildActivity(menu_act.class, menu).setup().get();
        esperar();
        return act;
    }

    /** Toca en el menu lateral el item de ese nombre y devuelve el fragment que se abre. */
    static Fragment abrir(menu_act act, String nombre) {
        ListView lista = (ListView) act.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        int pos = Arrays.asList(app.glo_menu).indexOf(nombre);
        lista.performItemClick(null, pos, pos);
        esperar();
        act.getSupportFragmentManager().executePendingTransactions();
        esperar();
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
