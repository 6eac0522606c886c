/*
 * Robolectric tests of the guard screen. After logging in as the guard account, tests look up a
 * person by ID number or by a tag sent from a Bluetooth reader. They check the shown custodian,
 * parent and child rows with their photos, authorize a child's exit and clear the form. act, frg
 * and v hold the menu activity, the fragment and its root view; conectar_lector re-reads them
 * after reopening the fragment. Results are read from toasts, dialogs, list rows and the datos
 * tables.
 */
package com.zenvirio.acces_o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servicio_web.datos;

/** Pantalla alta para que la lista de hijos dibuje todas sus filas. */
@Config(qualifiers = "+h1000dp")
public class prueba_vigilante extends base_prueba {

    menu_act act;
    vigilante_frg frg;
    View v;

    @After
    public void parar_lector() {
        // Runs after every test, and only when the guard fragment was opened, so a reader worker
        // thread is told to stop before the next test.
        if (frg != null) frg.stopWorker = true;
    }

    /** Espera (como mucho 5 s) a que otro hilo entregue trabajo al hilo principal y lo atiende. */
    static boolean esperar_hilo() throws InterruptedException {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        // Polls up to 100 times, 50 ms apart (about 5 seconds), while the main looper has nothing
        // queued. llego is captured before esperar() runs, so the caller can tell a timeout from
        // delivered work.
        for (int i = 0; i < 100 && l.isIdle(); i++) Thread.sleep(50);
        boolean llego = !l.isIdle();
        esperar();
        return llego;
    }

    private void abrir_vigilante() {
        act = entrar("guardia@acceso.test", "clave4");
        // The cast fails if abrir returns any fragment other than vigilante_frg.
        frg = (vigilante_frg) abrir(act, "vigilante_frg");
        v = frg.getView();
    }

    private void buscar(String cedula) {
        ((EditText) v.findViewById(R.id.et_vigilante_responsable_id)).setText(cedula);
        // Types into the ID field and presses search; callers read toasts and views only after the
        // esperar() that follows.
        v.findViewById(R.id.bt_vigilante_responsable_buscar).performClick();
        esperar();
    }

    private String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    private boolean con_foto(View fila, int id) {
        ImageView iv = fila.findViewById(id);
        // A photo counts only when the view is visible and holds a drawable, so hidden or cleared
        // images read as false.
        return iv.getVisibility() == View.VISIBLE && iv.getDrawable() != null;
    }

    /** Las filas que la lista dibuja (cada una con su foto descargada): nombre, inicio y fin. */
    private List<String> hijos() {
        ListView lv = v.findViewById(R.id.lv_vigilante_hijos);
        esperar();
        List<String> r = new ArrayList<>();
        // Only rows the ListView has laid out are counted, which is why the class asks for a
        // 1000dp-high screen. Every drawn row must carry its photo, or the assertion fails inside
        // hijos.
        for (int i = 0; i < lv.getChildCount(); i++) {
            View f = lv.getChildAt(i);
            assertTrue(con_foto(f, R.id.iv_vigilante_lv_foto_hijo));
            r.add(texto(f, R.id.tv_vigilante_lv_hijo) + " " + texto(f, R.id.tv_vigilante_lv_inicio)
                    + " " + texto(f, R.id.tv_vigilante_lv_fin));
        }
        return r;
    }

    private void autorizar_primero() {
        ((ListView) v.findViewById(R.id.lv_vigilante_hijos)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
    }

    /**
     * Rows in display order, each as name, start and end joined by single spaces. After the first
     * row is authorized, only subList(1, 2) is expected to remain.
     */
    private final List<String> hijos_de_maria = Arrays.asList("Sofía Mora Vargas 1901-01-01 1901-01-01",
            "Diego Mora Vargas 2016-01-01 2099-12-31");

    private void muestra_a_maria_y_sus_custodiados() {
        // Shared by the ID lookup and the tag test: custodian name and photo, parent name and
        // photo, then both child rows.
        assertEquals("María Vargas Rojas", texto(v, R.id.tv_vigilante_responsable_nombre));
        assertTrue(con_foto(v, R.id.iv_vigilante_responsable_foto));
        assertEquals("Pablo Mora Solís", texto(v, R.id.tv_vigilante_padre_nombre));
        assertTrue(con_foto(v, R.id.iv_vigilante_padre_foto));
        assertEquals(hijos_de_maria, hijos());
    }

    private Switch conectar_lector() {
        // Saves a reader through the configuration screen, then reopens the guard fragment. frg
        // and v are re-read from the container, and checking the switch starts the connection.
        prueba_configuracion.elegir_lector(act).findViewById(R.id.Btnsetscanner).performClick();
        v = abrir(act, "vigilante_frg").getView();
        frg = (vigilante_frg) act.getSupportFragmentManager().findFragmentById(R.id.container);
        Switch sw = v.findViewById(R.id.Swscanner);
        sw.setChecked(true);
        esperar();
        return sw;
    }

    private BluetoothSocket socket() throws Exception {
        // The socket is private, so reflection fetches it; tests use it to feed input and to check
        // whether it is connected.
        Field f = vigilante_frg.class.getDeclaredField("mBluetoothSocket");
        f.setAccessible(true);
        return (BluetoothSocket) f.get(frg);
    }

    @Test
    public void conecta_el_lector_y_lo_suelta_al_salir() throws Exception {
        abrir_vigilante();
        Switch sw = conectar_lector();
        // After connecting, the msgError08 toast shows and the switch is disabled.
        assertEquals(app.ctx.getString(R.string.msgError08), toast());
        assertFalse(sw.isEnabled());
        assertTrue(socket().isConnected());
        // Switching to configuration must close the socket and end workerThread. join gives the
        // thread up to 2 seconds before both are checked.
        abrir(act, "configuracion_frg");
        // el socket del lector queda cerrado y su hilo lector termina
        frg.workerThread.join(2000);
        assertFalse(socket().isConnected() || frg.workerThread.isAlive());
    }

    @Test
    public void sin_lector_guardado_avisa() {
        abrir_vigilante();
        ((Switch) v.findViewById(R.id.Swscanner)).setChecked(true);
        // With no reader saved, checking the switch only shows the Textoinfodispositivos toast.
        assertEquals(app.ctx.getString(R.string.Textoinfodispositivos), toast());
    }

    @Test
    public void identifica_por_cedula_al_custodio_al_padre_y_a_los_hijos() {
        abrir_vigilante();
        buscar("202220222");
        muestra_a_maria_y_sus_custodiados();
    }

    @Test
    public void rechaza_cedula_desconocida_vacia_sin_foto_o_sin_custodias() {
        abrir_vigilante();
        // Each lookup is checked right after it runs: an unknown number, a single space (blank), a
        // person without authorized custodies, and a contact without a photo. The last one opens a
        // titled dialog instead of a toast and leaves the name empty.
        buscar("909090909");
        assertEquals("No existe el contacto buscado", toast());
        buscar(" ");
        assertEquals("La identificación se encuentra en blanco", toast());
        buscar("505550555");
        assertEquals("No posee custodias autorizadas", toast());
        buscar("303330333");
        assertEquals("Contacto sin fotografía", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals("", texto(v, R.id.tv_vigilante_responsable_nombre));
    }

    @Test
    public void si_la_busqueda_no_llega_al_servicio_avisa_y_quita_la_espera() {
        abrir_vigilante();
        // An ID containing spaces makes the request fail to reach the service. The msgError01
        // toast must show and the pop_win popup must be closed.
        buscar("202 220 222");
        assertEquals(app.ctx.getString(R.string.msgError01), toast());
        assertFalse(frg.pop_win.isShowing());
    }

    @Test
    public void identifica_por_el_tag_que_envia_el_lector() throws Exception {
        abrir_vigilante();
        conectar_lector();
        OutputStream lector = shadowOf(socket()).getInputStreamFeeder();
        // getInputStreamFeeder feeds the socket's input as the reader would: the tag's ASCII
        // characters followed by byte 0x10. esperar_hilo must then see the worker thread post its
        // result to the main thread.
        lector.write("E2000017221101441890AA01".getBytes("US-ASCII"));
        lector.write(0x10);
        assertTrue(esperar_hilo());
        muestra_a_maria_y_sus_custodiados();
    }

    @Test
    public void autoriza_la_salida_de_un_hijo() {
        abrir_vigilante();
        buscar("202220222");
        autorizar_primero();
        assertEquals("Solicitud de salida autorizada", toast());
        assertEquals(hijos_de_maria.subList(1, 2), hijos());
        // The exit is stored as a salida row linking guard 4 with custody 2. User 1 also gets an
        // undelivered notification (entregada "0") that names the child.
        assertNotNull(datos.buscar("salida", s -> s.es("guardia", "4") && s.es("custodia", "2")));
        assertNotNull(datos.buscar("notificacion", n -> n.es("usuario", "1")
                && n.es("comentario", "Salida autorizada a Sofía Mora Vargas") && n.es("entregada", "0")));
    }

    @Test
    public void si_el_padre_retiro_la_custodia_la_salida_avisa_y_quita_la_espera() {
        abrir_vigilante();
        buscar("202220222");
        // Removing custody 2 after the search but before the click makes the exit request fail.
        // The error toast shows and pop_win must still be closed.
        datos.tabla("custodia").removeIf(c -> c.es("id", "2"));
        autorizar_primero();
        assertEquals("Error en la solicitud de salida", toast());
        assertFalse(frg.pop_win.isShowing());
    }

    @Test
    public void al_salir_el_ultimo_hijo_avisa_y_limpia() {
        abrir_vigilante();
        // This ID has a single custody, so authorizing it empties the list, shows the
        // no-more-custodies toast and clears the custodian name.
        buscar("101110111");
        autorizar_primero();
        assertEquals("Esta persona no posee más custodias para retirar", toast());
        assertEquals("", texto(v, R.id.tv_vigilante_responsable_nombre));
        assertEquals(0, hijos().size());
    }

    @Test
    public void limpia_el_formulario() {
        abrir_vigilante();
        buscar("202220222");
        // Clearing empties the ID field and both names, leaves neither photo showing, sets both
        // title sections to GONE and leaves no child rows.
        v.findViewById(R.id.bt_vigilante_limpiar).performClick();
        assertEquals("", texto(v, R.id.et_vigilante_responsable_id));
        assertEquals("", texto(v, R.id.tv_vigilante_responsable_nombre));
        assertEquals("", texto(v, R.id.tv_vigilante_padre_nombre));
        assertFalse(con_foto(v, R.id.iv_vigilante_responsable_foto) || con_foto(v, R.id.iv_vigilante_padre_foto));
        assertEquals(View.GONE, v.findViewById(R.id.rl_titulo_padre).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.rl_titulo_hijos).getVisibility());
        assertEquals(0, hijos().size());
    }

    @Test
    public void el_adaptador_muestra_nombre_fechas_y_foto_de_cada_hijo() {
        Activity a = Robolectric.setupActivity(Activity.class);
        // The adapter is tested on its own with parallel arrays, where index 0 of each gives name,
        // start, end and photo file. getView with a null convertView inflates a new row, and the
        // photo is checked after esperar().
        vigilante_list_adapter ad = new vigilante_list_adapter(a, new String[]{"Diego Mora Vargas"},
                new String[]{"2016-01-01"}, new String[]{"2099-12-31"}, new String[]{"hijo.png"});
        View fila = ad.getView(0, null, new ListView(a));
        esperar();
        assertEquals("Diego Mora Vargas", texto(fila, R.id.tv_vigilante_lv_hijo));
        assertEquals("2016-01-01 2099-12-31", texto(fila, R.id.tv_vigilante_lv_inicio) + " " + texto(fila, R.id.tv_vigilante_lv_fin));
        assertTrue(con_foto(fila, R.id.iv_vigilante_lv_foto_hijo));
    }
}
