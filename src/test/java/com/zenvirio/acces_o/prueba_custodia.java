/*
 * Drives custodia_frg under Robolectric as a signed-in parent and checks its lists, forms and
 * dialogs against the seeded data. Small static helpers wrap the Android widgets: they select
 * spinner positions, read adapter rows as maps, fetch the latest AlertDialog and click its
 * buttons, fill the date popup, and feed gallery or camera results back to the activity. Each test
 * opens a fresh fragment through padre() or abrir, acts on it, and asserts on toasts, dialog
 * titles, button labels and row counts. Steps that start server work are followed by esperar()
 * before asserting. Row positions and counts come from the seed, so each test's expected numbers
 * start from those rows.
 */
package com.zenvirio.acces_o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/** custodia_frg abierta desde el menu, como el padre de la semilla (id 1) y como un padre nuevo (id 8). */
public class prueba_custodia extends base_prueba {

    /**
     * Logs in with the seeded parent's credentials and opens custodia_frg from the menu. The cast
     * holds because abrir is given that fragment's tag.
     */
    static custodia_frg padre() {
        return (custodia_frg) abrir(entrar("padre@acceso.test", "clave1"), "custodia_frg");
    }

    /**
     * Selects position pos, then waits, because a selection can start a reload whose rows later
     * assertions read. In these spinners position 0 is the no-choice entry: the validation test is
     * refused while it is selected, and the clear button resets to it.
     */
    static void elegir(Spinner sp, int pos) {
        sp.setSelection(pos);
        esperar();
    }

    /**
     * Counts rows through the adapter rather than the child views, so rows scrolled off screen are
     * counted too.
     */
    static int filas(ListView lv) {
        return lv.getAdapter().getCount();
    }

    /**
     * Each adapter item is a Map keyed by column name, such as Nombreh, Inicio or Fin. A key that
     * is absent makes toString throw a NullPointerException instead of failing an assertion.
     */
    static String celda(ListView lv, int fila, String campo) {
        return ((Map<?, ?>) lv.getAdapter().getItem(fila)).get(campo).toString();
    }

    /**
     * Latest AlertDialog shown in the current test, or null when none has been shown since start
     * or since ShadowAlertDialog.reset().
     */
    static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Title of the latest dialog; it throws if no dialog was shown.
     */
    static String titulo() {
        return shadowOf(dialogo()).getTitle().toString();
    }

    /**
     * Clicks one of the latest dialog's DialogInterface.BUTTON_* buttons, then waits for whatever
     * the click starts.
     */
    static void boton(int cual) {
        dialogo().getButton(cual).performClick();
        esperar();
    }

    /** Toca la fila y, en el dialogo que abre, la opcion de la lista (hijos) o Eliminar y luego Si (periodos). */
    static void fila_opcion(ListView lv, int fila, int opcion) {
        // The row index is passed as both position and id, with no row view.
        lv.performItemClick(null, fila, fila);
        esperar();
        // A non-negative opcion picks that entry of the row's list dialog. For the children list,
        // the tests use 0 to edit, 1 to delete (then confirm) and 2 to assign a tag.
        if (opcion >= 0) shadowOf(dialogo()).clickOnItem(opcion);
        else {
            // A negative opcion means the row dialog's negative button is Eliminar, and the
            // confirmation that follows is accepted with the positive button, in that order.
            boton(DialogInterface.BUTTON_NEGATIVE);
            boton(DialogInterface.BUTTON_POSITIVE);
        }
        esperar();
    }

    /** Abre el calendario de ese campo, pone la fecha (mes 1-12) y la acepta. */
    static void fecha(TextView tv, int ano, int mes, int dia) {
        tv.performClick();
        // The popup's first child holds the DatePicker at index 1 and the accept control at index
        // 3. DatePicker months are zero-based, hence mes - 1: fecha(tv, 2030, 2, 1) sets month
        // index 1 and the list later shows 2030-02-01.
        ViewGroup ll = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView()).getChildAt(0);
        ((DatePicker) ll.getChildAt(1)).updateDate(ano, mes - 1, dia);
        // Accepting writes the date into tv. No wait is needed here because the tests wait after
        // sending.
        ll.getChildAt(3).performClick();
    }

    /** Elige en "Album" la foto stubs/fotos/hijo.png, devuelta por la galeria como un content Uri. */
    static void foto_de_galeria(custodia_frg f) {
        // The photo button opens a chooser whose positive button is the gallery option; the camera
        // test uses the negative one.
        f.btn_custodia_cargar_foto_hijo.performClick();
        boton(DialogInterface.BUTTON_POSITIVE);
        Activity act = f.getActivity();
        // Takes the exact intent the fragment started for a result, so the reply below is matched
        // to that request.
        Intent pedido = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pedido.getAction());
        Uri uri = Uri.parse("content://galeria/imagenes/1");
        // The resolver returns this cursor when queried for the Uri, giving the stub file's
        // absolute path in the MediaStore DATA column.
        RoboCursor c = new RoboCursor();
        c.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        c.setResults(new Object[][]{{new File("stubs/fotos/hijo.png").getAbsolutePath()}});
        shadowOf(act.getContentResolver()).setCursor(uri, c);
        // Delivers RESULT_OK with the content Uri as data, in the same form a gallery reply uses.
        shadowOf(act).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(uri));
        esperar();
    }

    /**
     * Searches the dialog's custom view down from android.R.id.custom, always taking each group's
     * last child, until it reaches an EditText. A last child that is neither a ViewGroup nor an
     * EditText makes the cast throw.
     */
    static EditText campo_de(AlertDialog d) {
        View v = d.findViewById(android.R.id.custom);
        while (!(v instanceof EditText)) v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
        return (EditText) v;
    }

    @Test
    public void contrato_se_muestra_al_padre_nuevo_y_aceptado_no_vuelve() {
        // The user with id 8 has not accepted the custody contract yet, so opening the fragment
        // shows it as a dialog.
        menu_act act = entrar("nuevo@acceso.test", "clave8");
        abrir(act, "custodia_frg");
        AlertDialog d = dialogo();
        assertEquals("Política de Cadena de Custodia", titulo());
        d.findViewById(R.id.btn_custodia_contrato_aceptar).performClick();
        esperar();
        assertEquals("Contrato aceptado correctamente", toast());
        assertFalse(d.isShowing());
        // The reset forgets the earlier dialog, so the null below proves the reopened fragment
        // showed none.
        ShadowAlertDialog.reset();
        abrir(act, "custodia_frg");
        assertNull(dialogo());
    }

    @Test
    public void lista_custodias_y_permisos_de_todos_y_de_un_hijo() {
        custodia_frg f = padre();
        // The seeded parent has already accepted the contract, so no dialog appears.
        assertNull(dialogo());
        // With filter position 0, the lists show every child's rows: three custodies and one exit
        // permission.
        assertEquals(3, filas(f.lv_custodia_periodos));
        assertEquals("María Vargas Rojas", celda(f.lv_custodia_periodos, 2, "Nombrec"));
        assertEquals("2099-12-31", celda(f.lv_custodia_periodos, 2, "Fin"));
        assertEquals(1, filas(f.lv_custodia_permisos));
        assertEquals("Transporte escolar", celda(f.lv_custodia_permisos, 0, "_DescripcionOpcionSalida"));
        // Position 1 narrows both lists to one child, giving two custodies and no permissions.
        // Position 2 leaves one row in each list.
        elegir(f.sp_custodia_custodio_periodos, 1);
        assertEquals("Sofía Mora Vargas", f.sp_custodia_custodio_periodos.getSelectedItem());
        assertEquals(2, filas(f.lv_custodia_periodos));
        assertEquals("Sofía Mora Vargas", celda(f.lv_custodia_periodos, 1, "Nombreh"));
        assertEquals(0, filas(f.lv_custodia_permisos));
        elegir(f.sp_custodia_custodio_periodos, 2);
        assertEquals(1, filas(f.lv_custodia_periodos));
        assertEquals(1, filas(f.lv_custodia_permisos));
        assertEquals("Diego Mora Vargas", celda(f.lv_custodia_permisos, 0, "_Nombreh"));
    }

    @Test
    public void crea_custodia_permanente_y_por_rango_con_contacto_con_foto() {
        custodia_frg f = padre();
        elegir(f.sp_custodia_custodio, 2);
        // Contact position 2 has no photo, so choosing it shows a warning and puts the spinner
        // back to 0. Position 1 has a photo, which fills the profile image.
        elegir(f.sp_custodia_contactos, 2);
        assertEquals("Contacto sin fotografía", titulo());
        assertEquals(0, f.sp_custodia_contactos.getSelectedItemPosition());
        elegir(f.sp_custodia_contactos, 1);
        assertTrue(f.iv_custodia_perfil_contactos.getDrawable() != null);
        elegir(f.sp_custodia_institucion, 1);
        // A permanent custody is stored with 1901-01-01 as its start, as the new fourth row shows.
        f.cb_custodia_permanente.setChecked(true);
        f.btn_custodia_enviar.performClick();
        esperar();
        assertEquals("Se registro la custodia correctamente", toast());
        assertEquals(4, filas(f.lv_custodia_periodos));
        assertEquals("Diego Mora Vargas", celda(f.lv_custodia_periodos, 3, "Nombreh"));
        assertEquals("1901-01-01", celda(f.lv_custodia_periodos, 3, "Inicio"));

        // Second custody, with a date range. The fifth row carries the chosen dates as yyyy-MM-dd.
        elegir(f.sp_custodia_custodio, 1);
        elegir(f.sp_custodia_contactos, 1);
        elegir(f.sp_custodia_institucion, 2);
        fecha(f.tv_custodia_fecha_inicio, 2030, 2, 1);
        fecha(f.tv_custodia_fecha_fin, 2030, 6, 30);
        f.btn_custodia_enviar.performClick();
        esperar();
        assertEquals("Se registro la custodia correctamente", toast());
        assertEquals(5, filas(f.lv_custodia_periodos));
        assertEquals("Colegio San José", celda(f.lv_custodia_periodos, 4, "Nombrei"));
        assertEquals("2030-02-01", celda(f.lv_custodia_periodos, 4, "Inicio"));
        assertEquals("2030-06-30", celda(f.lv_custodia_periodos, 4, "Fin"));
    }

    @Test
    public void crea_permiso_de_salida_sin_custodio() {
        custodia_frg f = padre();
        // Exit-without-custodian mode fills sp_opcionSalida with three entries, position 0 being
        // no choice. Sending before picking one is refused, and the toast is read without waiting.
        f.chSalidaSinCustodio.performClick();
        elegir(f.sp_custodia_custodio, 1);
        elegir(f.sp_custodia_institucion, 1);
        assertEquals(3, f.sp_opcionSalida.getAdapter().getCount());
        f.btn_custodia_enviar.performClick();
        assertEquals("Debe seleccionar un método de salida de la lista.", toast());
        elegir(f.sp_opcionSalida, 1);
        // Only an end date is chosen; it appears as _Fin in the new second permission row.
        fecha(f.tv_custodia_fecha_fin, 2031, 1, 15);
        f.btn_custodia_enviar.performClick();
        esperar();
        assertEquals("Se registró el permiso de salida correctamente", toast());
        assertEquals(2, filas(f.lv_custodia_permisos));
        assertEquals("Sofía Mora Vargas", celda(f.lv_custodia_permisos, 1, "_Nombreh"));
        assertEquals("Sale caminando", celda(f.lv_custodia_permisos, 1, "_DescripcionOpcionSalida"));
        assertEquals("2031-01-15", celda(f.lv_custodia_permisos, 1, "_Fin"));
    }

    @Test
    public void elimina_una_custodia_y_un_permiso() {
        custodia_frg f = padre();
        // Removes custody row 2; the remaining two rows keep their order.
        fila_opcion(f.lv_custodia_periodos, 2, -1);
        assertEquals("La custodia se ha eliminado correctamente.", toast());
        assertEquals(2, filas(f.lv_custodia_periodos));
        assertEquals("Sofía Mora Vargas", celda(f.lv_custodia_periodos, 1, "Nombreh"));
        fila_opcion(f.lv_custodia_permisos, 0, -1);
        assertEquals("Se eliminó el permiso de salida correctamente", toast());
        assertEquals(0, filas(f.lv_custodia_permisos));
    }

    @Test
    public void borrar_o_etiquetar_lo_que_otra_pantalla_ya_borro_avisa_y_cierra_la_barra() {
        // Both fragments load the same lists. otra then deletes the child in row 1, while f keeps
        // its earlier rows for that child.
        custodia_frg otra = padre();
        custodia_frg f = padre();
        fila_opcion(otra.lv_custodia_usuarios_pasivos, 1, 1);
        boton(DialogInterface.BUTTON_POSITIVE);
        // Diego (hijo 7), su custodia y su permiso siguen en las listas de f
        fila_opcion(f.lv_custodia_usuarios_pasivos, 1, 1);
        // Each stale action on f gets a refusal toast and must leave pop_win closed. The custody
        // delete reports the generic failure text rather than a not-found message.
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("El registro no existe", toast());
        assertFalse(f.pop_win.isShowing());
        fila_opcion(f.lv_custodia_usuarios_pasivos, 1, 2);
        campo_de(dialogo()).setText("A0002");
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No existe el hijo o hija", toast());
        assertFalse(f.pop_win.isShowing());
        fila_opcion(f.lv_custodia_periodos, 2, -1);
        assertEquals("La custodia no pudo ser eliminada, inténtelo más tarde.", toast());
        assertFalse(f.pop_win.isShowing());
        fila_opcion(f.lv_custodia_permisos, 0, -1);
        assertEquals("El permiso no existe", toast());
        assertFalse(f.pop_win.isShowing());
    }

    @Test
    public void foto_de_camara_se_muestra_y_si_no_se_sube_el_hijo_no_se_registra() {
        custodia_frg f = padre();
        f.btn_custodia_cargar_foto_hijo.performClick();
        // The negative chooser button is the camera option. Its result carries only a 40x30
        // thumbnail in the data extra, and width 40 proves that bitmap is the one shown.
        boton(DialogInterface.BUTTON_NEGATIVE);
        Activity act = f.getActivity();
        Intent pedido = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.getAction());
        Bitmap miniatura = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(act).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("data", miniatura));
        esperar();
        assertEquals(40, ((BitmapDrawable) f.iv_custodia_foto_hijo.getDrawable()).getBitmap().getWidth());
        // la foto ya no esta al enviar: la subida falla y no se registra un hijo sin foto
        // (como en un equipo, un archivo que falta no se decodifica)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // path_foto names an existing file, since delete must return true. With it gone and
        // invalid image data disallowed, decoding for the upload fails.
        assertTrue(new File(f.path_foto).delete());
        f.et_custodia_nombre.setText("Ana");
        f.et_custodia_apellidos.setText("Mora Vargas");
        elegir(f.sp_custodia_institucion_hijo, 2);
        fecha(f.tv_custodia_fecha_nacimiento, 2014, 6, 9);
        f.btn_custodia_enviar_hijos.performClick();
        esperar();
        // The generic error toast and the unchanged two rows show that no child was created when
        // the photo upload failed.
        assertEquals("Se ha presentado un error. Inténtelo más tarde.", toast());
        assertEquals(2, filas(f.lv_custodia_usuarios_pasivos));
    }

    @Test
    public void registra_hijo_con_foto_de_galeria_pendiente_y_llega_al_maximo() {
        custodia_frg f = padre();
        ListView lv = f.lv_custodia_usuarios_pasivos;
        // Seed child row 0, each field prefixed with its label as the list shows it.
        assertEquals("Fecha Nacimiento: 2010-03-07", celda(lv, 0, "Fecha"));
        assertEquals("Escuela Los Pinos", celda(lv, 0, "NombreEmpresa"));
        assertEquals("Aprobado: Si", celda(lv, 0, "Aprobado"));
        // Opens the children form tab. With two children, sending is still enabled.
        f.th_custodia_tab.setCurrentTab(1);
        f.th_custodia_tab_hijos.setCurrentTab(1);
        esperar();
        assertTrue(f.btn_custodia_enviar_hijos.isEnabled());
        foto_de_galeria(f);
        f.et_custodia_nombre.setText("Ana");
        f.et_custodia_apellidos.setText("Mora Vargas");
        elegir(f.sp_custodia_institucion_hijo, 2);
        fecha(f.tv_custodia_fecha_nacimiento, 2014, 6, 9);
        f.btn_custodia_enviar_hijos.performClick();
        esperar();
        // Success is shown as a titled dialog rather than a toast, and the new child starts as
        // pending approval.
        assertEquals("Registrado correctamente", titulo());
        assertEquals(3, filas(lv));
        assertEquals("Ana Mora Vargas", celda(lv, 2, "NombreUsuario"));
        assertEquals("Fecha Nacimiento: 2014-06-09", celda(lv, 2, "Fecha"));
        assertEquals("Colegio San José", celda(lv, 2, "NombreEmpresa"));
        assertEquals("Aprobado: Pendiente", celda(lv, 2, "Aprobado"));
        // parametro 3 = 3 hijos: el formulario queda deshabilitado
        assertEquals("Se alcanzó la cantidad máxima de hijos", toast());
        assertFalse(f.btn_custodia_enviar_hijos.isEnabled());
        assertFalse(f.et_custodia_nombre.isEnabled());
        // la foto subida vuelve del servidor al editar el hijo
        fila_opcion(lv, 2, 0);
        // Editing row 2 refills the form from the saved child, name and photo included.
        assertEquals("Ana", f.et_custodia_nombre.getText().toString());
        assertEquals(32, ((BitmapDrawable) f.iv_custodia_foto_hijo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void edita_y_elimina_un_hijo() {
        custodia_frg f = padre();
        ListView lv = f.lv_custodia_usuarios_pasivos;
        // Option 0 loads row 0 into the form and relabels the button GUARDAR. The birth date
        // appears bare, without the list's label.
        fila_opcion(lv, 0, 0);
        assertEquals("GUARDAR", f.btn_custodia_enviar_hijos.getText().toString());
        assertEquals("2010-03-07", f.tv_custodia_fecha_nacimiento.getText().toString());
        f.et_custodia_nombre.setText("Sofía Isabel");
        f.btn_custodia_enviar_hijos.performClick();
        esperar();
        assertEquals("Se editó su hijo o hija correctamente", toast());
        // The list joins the edited first name with the unchanged surnames, and saving returns the
        // button to AGREGAR.
        assertEquals("Sofía Isabel Mora Vargas", celda(lv, 0, "NombreUsuario"));
        assertEquals("AGREGAR", f.btn_custodia_enviar_hijos.getText().toString());
        // Deleting child row 1 after confirmation leaves one child.
        fila_opcion(lv, 1, 1);
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("El registro se ha eliminado correctamente.", toast());
        assertEquals(1, filas(lv));
    }

    @Test
    public void asigna_tag_a_un_hijo_libre_asignado_o_invalido() {
        custodia_frg f = padre();
        // The cases share one fragment and run in order: a free tag, a tag already assigned, and
        // an unknown tag, each with its own reply.
        String[][] casos = {{"A0002", "Asignación correcta"}, {"A0001", "Ya existe el tag asignado"},
                {"X9999", "El tag es inválido"}};
        for (String[] caso : casos) {
            fila_opcion(f.lv_custodia_usuarios_pasivos, 1, 2);
            assertEquals("Asignar Tag", titulo());
            campo_de(dialogo()).setText(caso[0]);
            boton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(caso[1], toast());
        }
    }

    @Test
    public void padre_sin_instituciones_llama_al_administrador() {
        // The new parent's only child is pending. Choosing edit opens a dialog to call the
        // administrator instead of loading the form.
        custodia_frg f = (custodia_frg) abrir(entrar("nuevo@acceso.test", "clave8"), "custodia_frg");
        assertEquals("Aprobado: Pendiente", celda(f.lv_custodia_usuarios_pasivos, 0, "Aprobado"));
        fila_opcion(f.lv_custodia_usuarios_pasivos, 0, 0);
        assertEquals("Contactar al administrador", titulo());
        dialogo().findViewById(R.id.btn_custodia_llamar).performClick();
        // The call button starts an ACTION_CALL intent whose tel: Uri holds the asserted number.
        Intent llamada = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:22224444", llamada.getDataString());
    }

    @Test
    public void limpia_ambos_formularios() {
        custodia_frg f = padre();
        // Loading custody 3 by id puts the custody form in edit mode, so clearing must also
        // restore the AGREGAR label.
        f.servicio_web_custodias_x_idcustodia("3");
        esperar();
        f.cb_custodia_permanente.setChecked(true);
        // Clearing is checked without a wait. It resets the three spinners to 0, unchecks
        // permanent and restores the start-date hint.
        f.btn_custodia_limpiar.performClick();
        assertEquals(0, f.sp_custodia_custodio.getSelectedItemPosition());
        assertEquals(0, f.sp_custodia_contactos.getSelectedItemPosition());
        assertEquals(0, f.sp_custodia_institucion.getSelectedItemPosition());
        assertFalse(f.cb_custodia_permanente.isChecked());
        assertEquals("Fecha Desde", f.tv_custodia_fecha_inicio.getText().toString());
        assertEquals("AGREGAR", f.btn_custodia_enviar.getText().toString());

        // Editing child row 0 and then clearing the child form empties its fields and photo, and
        // re-enables sending.
        fila_opcion(f.lv_custodia_usuarios_pasivos, 0, 0);
        f.btn_custodia_limpiar_hijos.performClick();
        esperar();
        assertEquals("", f.et_custodia_nombre.getText().toString());
        assertEquals("", f.tv_custodia_fecha_nacimiento.getText().toString());
        assertEquals(0, f.sp_custodia_institucion_hijo.getSelectedItemPosition());
        assertNull(f.iv_custodia_foto_hijo.getDrawable());
        assertEquals("AGREGAR", f.btn_custodia_enviar_hijos.getText().toString());
        assertTrue(f.btn_custodia_enviar_hijos.isEnabled());
    }

    @Test
    public void edita_custodia_por_su_id() {
        custodia_frg f = padre();
        // Custody 3 loads with its child and contact selected and its start date shown, and the
        // button relabelled EDITAR.
        f.servicio_web_custodias_x_idcustodia("3");
        esperar();
        assertEquals("EDITAR", f.btn_custodia_enviar.getText().toString());
        assertEquals("Diego Mora Vargas", f.sp_custodia_custodio.getSelectedItem());
        assertEquals("María Vargas Rojas", f.sp_custodia_contactos.getSelectedItem());
        assertEquals("2016-01-01", f.tv_custodia_fecha_inicio.getText().toString());
        // Making it permanent stores 1901-01-01 as its end in row 2. The row count stays at three
        // and the button returns to AGREGAR.
        f.cb_custodia_permanente.setChecked(true);
        f.btn_custodia_enviar.performClick();
        esperar();
        assertEquals("Se edito la custodia correctamente", toast());
        assertEquals(3, filas(f.lv_custodia_periodos));
        assertEquals("1901-01-01", celda(f.lv_custodia_periodos, 2, "Fin"));
        assertEquals("AGREGAR", f.btn_custodia_enviar.getText().toString());
    }

    @Test
    public void ofrece_y_crea_la_custodia_permanente_del_padre() {
        custodia_frg f = padre();
        // Child 7 lacks the parent's custody, so a dialog offers it. Accepting adds a fourth row
        // with the parent as custodian.
        f.servicio_web_usuario_pasivo_sin_custodia_padre("7", "10");
        esperar();
        assertEquals("Custodia permanente", titulo());
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Se registro la custodia correctamente", toast());
        assertEquals(4, filas(f.lv_custodia_periodos));
        assertEquals("Pablo Mora Solís", celda(f.lv_custodia_periodos, 3, "Nombrec"));
        assertEquals("Diego Mora Vargas", celda(f.lv_custodia_periodos, 3, "Nombreh"));
    }

    @Test
    public void custodia_del_padre_ni_se_edita_ni_se_ofrece_otra_vez() {
        custodia_frg f = padre();
        // Custody 1 is the parent's own; the fragment refuses to load it, and the button stays
        // AGREGAR.
        f.servicio_web_custodias_x_idcustodia("1");
        esperar();
        assertEquals("No se permite editar la custodia del Padre", toast());
        assertEquals("AGREGAR", f.btn_custodia_enviar.getText().toString());
        // Child 6 already has the parent custody, so no offer dialog appears.
        f.servicio_web_usuario_pasivo_sin_custodia_padre("6", "10");
        esperar();
        assertNull(dialogo());
    }

    @Test
    public void custodia_incompleta_invertida_o_repetida_no_se_guarda() {
        custodia_frg f = padre();
        String[] avisos = {"Debe seleccionar un custodio de la lista.", "Debe seleccionar un contacto de la lista.",
                "Debe seleccionar una institución de la lista."};
        Spinner[] campos = {f.sp_custodia_custodio, f.sp_custodia_contactos, f.sp_custodia_institucion};
        // Each send is refused by the first required spinner still at 0, in order: child, contact,
        // institution. Picking position 1 moves the check on to the next one.
        for (int i = 0; i < avisos.length; i++) {
            f.btn_custodia_enviar.performClick();
            assertEquals(avisos[i], toast());
            elegir(campos[i], 1);
        }
        // An end date one day before the start is refused, and the toast is read without waiting.
        fecha(f.tv_custodia_fecha_inicio, 2030, 5, 2);
        fecha(f.tv_custodia_fecha_fin, 2030, 5, 1);
        f.btn_custodia_enviar.performClick();
        assertEquals("La fecha de inicio no puede ser mayor a la final, favor modificar estos datos", toast());
        // Permanent with these selections repeats a stored custody, so it is refused and the count
        // stays at three.
        f.cb_custodia_permanente.setChecked(true);
        f.btn_custodia_enviar.performClick();
        esperar();
        assertEquals("La custodia ya se encuentra registrada", toast());
        assertEquals(3, filas(f.lv_custodia_periodos));
    }

    @Test
    public void hijo_sin_foto_o_sin_cambios_no_se_envia() {
        custodia_frg f = padre();
        f.et_custodia_nombre.setText("Ana");
        // With only a name typed and no photo chosen, the photo message is the one shown.
        f.btn_custodia_enviar_hijos.performClick();
        assertEquals("Debe selecciona una imagen.", toast());
        fila_opcion(f.lv_custodia_usuarios_pasivos, 0, 0);
        // Sending an edit with nothing changed is refused, and the form stays in GUARDAR mode.
        f.btn_custodia_enviar_hijos.performClick();
        esperar();
        assertEquals("El usuario no se ha modificado.", toast());
        assertEquals("GUARDAR", f.btn_custodia_enviar_hijos.getText().toString());
    }
}
