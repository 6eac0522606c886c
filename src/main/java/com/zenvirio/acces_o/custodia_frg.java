/*
 * Runs a screen where the user identified by app.glo_usu manages custody periods and exit
 * permissions for their children, and registers or edits those children with a photo, all through
 * a remote web service. onCreateView finds the views, builds three tab hosts, wires the listeners
 * and then, in a posted runnable, starts the first loads. Each servicio_web_ method appends
 * slash-separated segments to a URL taken from a string resource and hands it to hilo_internet
 * with a hilo_respuesta field; that callback parses the JSON reply under the key made of the
 * method name plus "Result", fills spinners, lists and parallel id arrays, and usually dismisses
 * the shared loading popup pop_win. Spinners carry a prompt at position 0, so a selected position
 * n maps to index n-1 of its id array, while list rows map to their own position. The text of the
 * two send buttons acts as the add-or-edit mode, and a child's photo is uploaded by
 * ProBarCargaFoto before the child's register or edit request is sent.
 */
package com.zenvirio.acces_o;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All form state lives in instance fields, so the click handlers, the hilo_respuesta callbacks and
 * the upload task read and write the same id arrays, counters, date strings and mode texts; a
 * change to one field's meaning has to be followed through all of them.
 */
public class custodia_frg extends Fragment {
    /**
     * Request code given to the album picker; onActivityResult does not look at the request code,
     * so this and TAKE_PICTURE lead to the same handling.
     */
    static int SELECT_PICTURE = 0;
    static int TAKE_PICTURE = 1;
    View v;
    TabHost th_custodia_tab;
    TabHost th_custodia_tab_periodos;
    TabHost th_custodia_tab_hijos;
    LinearLayout ll_fechas_rango;
    TextView tv_custodia_fecha_inicio;
    TextView tv_custodia_fecha_fin;
    private RadioGroup radioGroup;
    TextView txt_OpcionSalida;
    /**
     * Exit-option ids in the order of the sp_opcionSalida entries after its prompt, so entry n
     * maps to index n-1; replaced only when an exit-option reply reports Estado true.
     */
    String[] ids_OpcionesSalidas;
    /**
     * Contact ids in the order of the sp_custodia_contactos entries after its prompt;
     * fotos_contactos holds the photo of the same contact at the same index.
     */
    String[] ids_contactos;
    Spinner sp_custodia_custodio;
    Spinner sp_custodia_custodio_periodos;
    Spinner sp_opcionSalida;
    TextView tv_custodia_fecha_nacimiento;
    EditText et_custodia_nombre;
    EditText et_custodia_apellidos;
    RadioButton chSalidaConCustodio;
    RadioButton chSalidaSinCustodio;
    TextView lbMetodosSalidas;
    private RadioButton _rbSalidaConCustodia, _rbSalidaSinCustodia;
    Spinner sp_custodia_contactos;
    ImageView iv_custodia_perfil_contactos;
    CheckBox cb_custodia_permanente;
    ListView lv_custodia_periodos;
    ListView lv_custodia_permisos;
    ListView lv_custodia_usuarios_pasivos;
    Button btn_custodia_enviar;
    Button btn_custodia_limpiar;
    Spinner sp_custodia_institucion;
    Spinner sp_custodia_institucion_hijo;
    /**
     * Institution ids shared by sp_custodia_institucion and sp_custodia_institucion_hijo, because
     * both spinners are given the same adapter; either spinner's position n maps to index n-1
     * here.
     */
    String[] ids_institucion;
    /**
     * Child ids in the row order of lv_custodia_usuarios_pasivos; that list has no prompt row, so
     * a clicked position indexes this array directly.
     */
    String[] ids_usuarios_pasivos;
    /**
     * Child ids behind both sp_custodia_custodio and sp_custodia_custodio_periodos, which share
     * one adapter with a prompt at position 0.
     */
    String[] ids_custodio;
    /**
     * Custody ids in the row order of lv_custodia_periodos; the full load and the per-child load
     * both overwrite it, so it always matches whichever of the two replies arrived last.
     */
    String[] ids_custodias;
    /**
     * Custody ids in the row order of lv_custodia_permisos, filled from the _idCustodia field of
     * each permission row.
     */
    String[] ids_custodias_Permisos;
    ImageButton btn_custodia_cargar_foto_hijo;
    ImageView iv_custodia_foto_hijo;
    Button btn_custodia_enviar_hijos;
    Button btn_custodia_limpiar_hijos;
    /**
     * The most recently built list adapter; each list callback replaces it, so it is not tied to
     * one ListView.
     */
    SimpleAdapter AD;
    /**
     * Holds the HTTP response message of the last photo upload.
     */
    String error_foto = "";
    /**
     * Local file path of a newly picked or captured photo; null means no new picture, which
     * SubirImagen treats as nothing to upload and the edit check treats as an unchanged photo.
     */
    String path_foto = null;
    String id_pasivo = null;
    String nombre_foto = null;
    String extension = null;
    /**
     * Photo name sent in the child register or edit URL: the name parsed from the upload reply, or
     * the stored name copied in by Editar_Hijo when an edit keeps the old photo.
     */
    String nombre_foto_result = null;
    /**
     * Built in the child send handler before ProBarCargaFoto starts, because onPreExecute shows it
     * and onPostExecute dismisses it.
     */
    private ProgressDialog pDialog;
    private ProBarCargaFoto BarCargaFoto;
    /**
     * Counts that match the lengths of the id arrays of the same name; the search loops and the
     * child limit check read these counts instead of the array lengths.
     */
    int Iids_usuarios_pasivos;
    int Iids_institucion;
    int Iids_contactos;
    int Iids_custodio;
    int Ifotos_contactos;
    String[] arr_rel_ids;
    String[] arr_rel_des;
    String[] fotos_contactos;
    ProgressBar prba;
    /**
     * Refers only to the popup made by the most recent BarraCarga call; callbacks dismiss whatever
     * it refers to when their reply arrives.
     */
    PopupWindow pop_win;
    /**
     * Custody id being edited, set when a custody is loaded for editing and sent by
     * servicio_web_editar_custodia; the clear button resets it.
     */
    String Sid_custodia = "";
    String Sid_sin_custodia = "";
    /**
     * Child id chosen through the Editar option of the child dialog; onPostExecute of the upload
     * task passes it to servicio_web_editar_usuario_pasivo.
     */
    String Sid_usuario_pasivo = "";
    /**
     * Start and end dates in yyyy-MM-dd form, or empty after a clear; verificaciones rejects an
     * empty one unless the custody is permanent.
     */
    String sFechaInicio = "";
    String sFechaFin = "";
    /**
     * Birth date in yyyy-MM-dd form, set by the birth date picker or by Editar_Hijo; empty fails
     * verificaciones_hijo.
     */
    String sFechaNacimiento = "";
    /**
     * Snapshot of the child being edited, written by Editar_Hijo and compared with the form so an
     * edit with no change and no new photo sends nothing.
     */
    String nombre_hijo_tem = "";
    String apellidos_hijo_tem = "";
    String institucion_hijo_tem = "";
    String fecha_nacimiento_tem = "";
    String foto_hijo_tem = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.custodia_lay, container, false);

        // Three separate TabHosts: the outer one switches between permissions and children, and
        // each of the other two switches between a list and its entry form.
        th_custodia_tab = (TabHost) v.findViewById(R.id.th_custodia_tab);
        th_custodia_tab_periodos = (TabHost) v.findViewById(R.id.th_custodia_tab_periodos);
        th_custodia_tab_hijos = (TabHost) v.findViewById(R.id.th_custodia_tab_hijos);

        txt_OpcionSalida = (TextView) v.findViewById(R.id.txt_OpcionSalida);
        chSalidaSinCustodio = (RadioButton) v.findViewById(R.id.chSalidaSinCustodio);
        chSalidaConCustodio = (RadioButton) v.findViewById(R.id.chSalidaConCustodio);
        lbMetodosSalidas = (TextView) v.findViewById(R.id.lbMetodosSalidas);
        sp_opcionSalida = (Spinner) v.findViewById(R.id.sp_opcionSalida);

        sp_custodia_custodio_periodos = (Spinner) v.findViewById(R.id.sp_custodia_custodio_periodos);
        lv_custodia_periodos = (ListView) v.findViewById(R.id.lv_custodia_periodos);
        lv_custodia_permisos = (ListView) v.findViewById(R.id.lv_custodia_permisos);

        // Position 0 of each of these spinners is a prompt string put in by its callback, not a
        // real choice.
        sp_custodia_custodio = (Spinner) v.findViewById(R.id.sp_custodia_custodio);//Seleccionar Custodio
        sp_custodia_contactos = (Spinner) v.findViewById(R.id.sp_custodia_contactos);//Seleccionar Contacto
        sp_custodia_institucion = (Spinner) v.findViewById(R.id.sp_custodia_institucion);//Seleccionar Institucion -> Centro Educativo
        iv_custodia_perfil_contactos = (ImageView) v.findViewById(R.id.iv_custodia_perfil_contactos);

        // When checked, the date range is hidden and the send methods replace both dates with a
        // fixed sentinel value.
        cb_custodia_permanente = (CheckBox) v.findViewById(R.id.cb_custodia_permanente);//Custodia permanente

        ll_fechas_rango = (LinearLayout) v.findViewById(R.id.ll_fechas_rango);
        tv_custodia_fecha_inicio = (TextView) v.findViewById(R.id.tv_custodia_fecha_inicio);
        // The date fields are TextViews that open a DatePicker popup when tapped instead of taking
        // typed text.
        tv_custodia_fecha_inicio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tv_custodia_fecha_inicio_onclick();
            }
        });
        tv_custodia_fecha_fin = (TextView) v.findViewById(R.id.tv_custodia_fecha_fin);
        tv_custodia_fecha_fin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tv_custodia_fecha_fin_onclick();
            }
        });

        btn_custodia_enviar = (Button) v.findViewById(R.id.btn_custodia_enviar);
        btn_custodia_limpiar = (Button) v.findViewById(R.id.btn_custodia_limpiar);

        lv_custodia_usuarios_pasivos = (ListView) v.findViewById(R.id.lv_custodia_usuarios_pasivos);

        btn_custodia_cargar_foto_hijo = (ImageButton) v.findViewById(R.id.btn_custodia_cargar_foto_hijo);
        iv_custodia_foto_hijo = (ImageView) v.findViewById(R.id.iv_custodia_foto_hijo);

        et_custodia_nombre = (EditText) v.findViewById(R.id.et_custodia_nombre);
        et_custodia_apellidos = (EditText) v.findViewById(R.id.et_custodia_apellidos);

        sp_custodia_institucion_hijo = (Spinner) v.findViewById(R.id.sp_custodia_institucion_hijo);

        tv_custodia_fecha_nacimiento = (TextView) v.findViewById(R.id.tv_custodia_fecha_nacimiento);
        tv_custodia_fecha_nacimiento.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tv_custodia_fecha_nacimiento_onclick();
            }
        });

        btn_custodia_enviar_hijos = (Button) v.findViewById(R.id.btn_custodia_enviar_hijos);
        btn_custodia_limpiar_hijos = (Button) v.findViewById(R.id.btn_custodia_limpiar_hijos);

        // setup() must be called on a TabHost found by id before tabs are added to it.
        th_custodia_tab.setup();

        // Tab index 0 of the outer host holds the permission screens and index 1 the child
        // screens; the color code below depends on this order.
        TabHost.TabSpec spec = th_custodia_tab.newTabSpec("tag1");
        spec.setIndicator("ADMINISTRAR\n    PERMISOS");
        spec.setContent(R.id.tab1_custodia);
        th_custodia_tab.addTab(spec);

        spec = th_custodia_tab.newTabSpec("tag2");
        spec.setIndicator("ADMINISTRAR\n       HIJOS");
        spec.setContent(R.id.tab2_custodia);
        th_custodia_tab.addTab(spec);

        th_custodia_tab_periodos.setup();

        // Index 1 is the entry form; hil_custodias_x_idcustodia switches to it when a custody is
        // loaded for editing.
        TabHost.TabSpec spec_periodos = th_custodia_tab_periodos.newTabSpec("tag1");
        spec_periodos.setIndicator("VER PERMISO");
        spec_periodos.setContent(R.id.tab1_custodia_periodos);
        th_custodia_tab_periodos.addTab(spec_periodos);

        spec_periodos = th_custodia_tab_periodos.newTabSpec("tag2");
        spec_periodos.setIndicator("CREAR PERMISO");
        spec_periodos.setContent(R.id.tab2_custodia_periodos);
        th_custodia_tab_periodos.addTab(spec_periodos);

        th_custodia_tab_hijos.setup();

        // Switching to index 1 of this host in add mode triggers the child limit check in the
        // listener further down.
        TabHost.TabSpec spec_hijo = th_custodia_tab_hijos.newTabSpec("tag1");
        spec_hijo.setIndicator("VER HIJOS");
        spec_hijo.setContent(R.id.tab1_custodia_hijos);
        th_custodia_tab_hijos.addTab(spec_hijo);

        spec_hijo = th_custodia_tab_hijos.newTabSpec("tag2");
        spec_hijo.setIndicator("REGISTRAR HIJOS");
        spec_hijo.setContent(R.id.tab2_custodia_hijos);
        th_custodia_tab_hijos.addTab(spec_hijo);

        // Pestaña seleccionada: fondo oscuro y texto blanco
        int tab_sel = 0;
        // The change listener only runs on later tab changes, so the starting tab gets its dark
        // background and white title here.
        th_custodia_tab.getTabWidget().getChildAt(tab_sel).setBackgroundColor(getResources().getColor(R.color.col_azul_oscuro));
        TextView tv_sel = (TextView) th_custodia_tab.getTabWidget().getChildAt(tab_sel).findViewById(android.R.id.title);
        tv_sel.setTextColor(getResources().getColor(R.color.col_bla));

        // Pestaña no seleccionada: fondo blanco y texto oscuro
        int tab_no_sel = 1;
        th_custodia_tab.getTabWidget().getChildAt(tab_no_sel).setBackgroundColor(getResources().getColor(R.color.col_bla));
        TextView tv_no_sel = (TextView) th_custodia_tab.getTabWidget().getChildAt(tab_no_sel).findViewById(android.R.id.title);
        tv_no_sel.setTextColor(getResources().getColor(R.color.col_azul_oscuro));

        // Fills both range fields and sFechaInicio and sFechaFin with today's date, so the form
        // starts with a valid range.
        setCurrentDate();

        // Nothing happens on selection; the chosen exit option is read from the spinner position
        // when the send button is pressed.
        sp_opcionSalida.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Picking a real institution loads that institution's exit options into sp_opcionSalida;
        // picking the prompt loads nothing, so the earlier options remain.
        sp_custodia_institucion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    // Worked example: position 2 is the second real institution, so
                    // ids_institucion[1] is sent.
                    String idEmpresa = ids_institucion[sp_custodia_institucion.getSelectedItemPosition() - 1];
                    servicio_web_OpcionesSalidas(idEmpresa);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        radioGroup = (RadioGroup) v.findViewById(R.id.myRadioGroup);

        // The two radio buttons choose between a permission that names a contact as custodian and
        // one that uses an exit option without a custodian.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each switch disables the controls that do not apply, clears the form except the
                // chosen child and resets the dates to today.
                if (checkedId == R.id.chSalidaConCustodio) {
                    setEnabledOpcionSalida(false);
                    LimpiarSegunTipoSalida();
                    setCurrentDate();
                } else if (checkedId == R.id.chSalidaSinCustodio) {
                    setEnabledOpcionSalida(true);
                    LimpiarSegunTipoSalida();
                    setCurrentDate();
                }
            }
        });

        // Repaints both tab headers on every change so the current tab is dark with a white title
        // and the other is white with a dark title.
        th_custodia_tab.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                final int i = th_custodia_tab.getCurrentTab();

                if (i == 0) {
                int tab_sel = 0;
                th_custodia_tab.getTabWidget().getChildAt(tab_sel).setBackgroundColor(getResources().getColor(R.color.col_azul_oscuro));
                TextView tv_sel = (TextView) th_custodia_tab.getTabWidget().getChildAt(tab_sel).findViewById(android.R.id.title);
                tv_sel.setTextColor(getResources().getColor(R.color.col_bla));

                int tab_no_sel = 1;
                th_custodia_tab.getTabWidget().getChildAt(tab_no_sel).setBackgroundColor(getResources().getColor(R.color.col_bla));
                TextView tv_no_sel = (TextView) th_custodia_tab.getTabWidget().getChildAt(tab_no_sel).findViewById(android.R.id.title);
                tv_no_sel.setTextColor(getResources().getColor(R.color.col_azul_oscuro));
            } else if (i == 1) {
                int tab_sel = 1;
                th_custodia_tab.getTabWidget().getChildAt(tab_sel).setBackgroundColor(getResources().getColor(R.color.col_azul_oscuro));
                TextView tv_sel = (TextView) th_custodia_tab.getTabWidget().getChildAt(tab_sel).findViewById(android.R.id.title);
                tv_sel.setTextColor(getResources().getColor(R.color.col_bla));

                int tab_no_sel = 0;
                th_custodia_tab.getTabWidget().getChildAt(tab_no_sel).setBackgroundColor(getResources().getColor(R.color.col_bla));
                TextView tv_no_sel = (TextView) th_custodia_tab.getTabWidget().getChildAt(tab_no_sel).findViewById(android.R.id.title);
                tv_no_sel.setTextColor(getResources().getColor(R.color.col_azul_oscuro));
            }
        }
    });

        // Tab 0 needs nothing; tab 1 re-checks the child limit only in add mode, so a form filled
        // for editing is not disabled by the limit.
        th_custodia_tab_hijos.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                final int i = th_custodia_tab_hijos.getCurrentTab();
                if (i == 0) {

                } else if (i == 1) {
                    // The button text is the mode flag: the add string means a new child, any
                    // other text means an edit in progress.
                    if (btn_custodia_enviar_hijos.getText().toString().trim().equals(getString(R.string.custodia_btn_agregar))) {

                        BarraCarga();
                        servicio_web_verificar_hijos_maximos();
                    }
                }
            }
        });

        // Sends either a custody with a contact or a permission with an exit option, and in each
        // case creates or edits according to the button text.
        btn_custodia_enviar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a custodian, verificaciones runs first so the position lookups below never
                // use the prompt position 0.
                if (chSalidaConCustodio.isChecked()) {

                    if (verificaciones()) {
                        // Worked example: if the spinners show the second, third and first real
                        // entries, the ids at indexes 1, 2 and 0 of the matching arrays are sent.
                        String idPerfilUsuarioPasivo = ids_custodio[sp_custodia_custodio.getSelectedItemPosition() - 1];
                        String id_Empresa = ids_institucion[sp_custodia_institucion.getSelectedItemPosition() - 1];
                        String idPerfilUsuario = ids_contactos[sp_custodia_contactos.getSelectedItemPosition() - 1];

                        // Add text creates a new custody with the chosen dates; other text edits
                        // the custody whose id was stored in Sid_custodia when it was loaded.
                        if (btn_custodia_enviar.getText().toString().trim().equals(getString(R.string.custodia_btn_agregar))) {

                            BarraCarga();
                            servicio_web_enviar_custodia(idPerfilUsuarioPasivo, id_Empresa, idPerfilUsuario, sFechaInicio, sFechaFin);
                        } else {
                            BarraCarga();
                            servicio_web_editar_custodia(Sid_custodia);
                        }
                    }
                } else {
                    // Without a custodian the reminder text is passed to app.msj before any check,
                    // so it is shown even when the form turns out to be incomplete.
                    app.msj("Recuerde que su hij@ debe de tener un tag");
                    String selecionado = sp_custodia_custodio.getSelectedItem().toString();
                    int pos = sp_custodia_custodio.getSelectedItemPosition();
                    // The child position is tested here because the child id is read before
                    // verificaciones runs, and position 0 would give index -1.
                    if (pos != 0) {
                        String idPerfilUsuarioPasivo = ids_custodio[sp_custodia_custodio.getSelectedItemPosition() - 1];

                        if (verificaciones()) {
                            String id_Empresa = ids_institucion[sp_custodia_institucion.getSelectedItemPosition() - 1];
                            String id_OpcionSAlida = ids_OpcionesSalidas[sp_opcionSalida.getSelectedItemPosition() - 1];

                            if (btn_custodia_enviar.getText().toString().trim().equals(getString(R.string.custodia_btn_agregar))) {

                                BarraCarga();
                                // The current user's id from app.glo_usu is sent in the place of
                                // the profile that grants the permission.
                                servicio_web_enviar_sin_custodia(idPerfilUsuarioPasivo, app.glo_usu, id_OpcionSAlida, id_Empresa, sFechaInicio, sFechaFin);
                            } else {
                                BarraCarga();
                                // An edit sends only the permission id, the exit option and the
                                // end date; the other selections are not part of the edit URL.
                                servicio_web_editar_sin_custodia(Sid_sin_custodia, id_OpcionSAlida, sFechaFin);
                            }
                        }
                    }
                }
            }
        });

        // Clears the permission form and the stored custody id, so the next send creates instead
        // of edits.
        btn_custodia_limpiar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                try {
                    limpiar();
                    Sid_custodia = "";
                } catch (Exception e) {
                    app.err_acc("custodia_frg", "btn_custodia_limpiar", e.toString());
                }
            }
        });

        // Opens a dialog that offers the photo album or the camera; the result comes back in
        // onActivityResult.
        btn_custodia_cargar_foto_hijo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Dialog_camara();
            }
        });

        // Child send runs only when verificaciones_hijo passes; the photo upload then runs first
        // and the register or edit request follows in onPostExecute.
        btn_custodia_enviar_hijos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (verificaciones_hijo()) {

                    if (btn_custodia_enviar_hijos.getText().toString().trim().equals(getString(R.string.custodia_btn_agregar))) {

                        // The dialog is created here because ProBarCargaFoto shows it in
                        // onPreExecute and dismisses it in onPostExecute.
                        pDialog = new ProgressDialog(getActivity());
                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pDialog.setMessage("Enviando");
                        pDialog.setCancelable(false);
                        pDialog.setMax(0);

                        BarCargaFoto = new ProBarCargaFoto();
                        BarCargaFoto.execute();
                    } else {

                        // An edit is skipped when name, surname, institution id and birth date all
                        // equal the snapshot taken by Editar_Hijo and no new photo path exists;
                        // the institution index is safe because verificaciones_hijo already
                        // rejected position 0.
                        if (nombre_hijo_tem.equals(et_custodia_nombre.getText().toString().trim()) &&
                                apellidos_hijo_tem.equals(et_custodia_apellidos.getText().toString().trim()) &&
                                institucion_hijo_tem.equals(ids_institucion[sp_custodia_institucion_hijo.getSelectedItemPosition() - 1]) &&
                                fecha_nacimiento_tem.equals(tv_custodia_fecha_nacimiento.getText().toString().trim())
                                && path_foto == null) {

                            app.msj("El usuario no se ha modificado.");
                        } else {

                            pDialog = new ProgressDialog(getActivity());
                            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pDialog.setMessage("Enviando");
                            pDialog.setCancelable(false);
                            pDialog.setMax(0);

                            BarCargaFoto = new ProBarCargaFoto();
                            BarCargaFoto.execute();
                        }
                    }
                }
            }
        });

        // Clears the child form and then re-checks the child limit, which disables the form again
        // if the limit is reached.
        btn_custodia_limpiar_hijos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                try {
                    limpiar_hijos();

                    BarraCarga();
                    servicio_web_verificar_hijos_maximos();
                } catch (Exception e) {
                    app.err_acc("custodia_frg", "btn_custodia_limpiar_hijos", e.toString());
                }
            }
        });

        // The clicked position indexes ids_custodias directly, because the custody list has no
        // prompt row.
        lv_custodia_periodos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String fila = parent.getItemAtPosition(position).toString();

                Dialog_custodia_periodos(position);
            }
        });

        // The clicked position indexes ids_custodias_Permisos in the delete dialog that follows.
        lv_custodia_permisos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String fila = parent.getItemAtPosition(position).toString();

                Dialog_custodia_permisos(position);
            }
        });

        // Opens the edit, delete and tag menu for the child at this row; the position indexes
        // ids_usuarios_pasivos.
        lv_custodia_usuarios_pasivos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String fila = parent.getItemAtPosition(position).toString();

                Dialog_custodia_usuarios_pasivos(position);
            }
        });

        // Filters both lists: a real child loads that child's custodies and permissions, the
        // prompt at position 0 loads them for every child of the user.
        sp_custodia_custodio_periodos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position > 0) {

                    // One popup is shown for two requests, so the first reply to arrive dismisses
                    // it.
                    BarraCarga();
                    servicio_web_custodias_x_hijo();
                    servicio_web_permisos_x_hijo();

                } else {

                    BarraCarga();
                    servicio_web_custodias();
                    servicio_web_permisos();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A contact can only be chosen as custodian when it has a photo; the photo is shown next
        // to the spinner once loaded.
        sp_custodia_contactos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position > 0) {

                    String id_contacto = ids_contactos[sp_custodia_contactos.getSelectedItemPosition() - 1];
                    // fotos_contactos is filled in step with ids_contactos, so the same index
                    // gives this contact's photo.
                    String foto = fotos_contactos[sp_custodia_contactos.getSelectedItemPosition() - 1];

                    if (!foto.equals("")) {

                        iv_custodia_perfil_contactos.setVisibility(View.VISIBLE);

                        // Photos whose value starts with a fixed host prefix are loaded from that
                        // full path; any other value is loaded as a profile image by contact id
                        // and photo name.
                        if (foto.startsWith("http://www.media-host.example/")) {
                            new hilo_internet(hil_img_contacto).execute("imagen perfil path", foto, v.findViewById(R.id.iv_custodia_perfil_contactos));
                        } else {
                            new hilo_internet(hil_img_contacto).execute("imagen perfil", id_contacto, foto, v.findViewById(R.id.iv_custodia_perfil_contactos));
                        }
                    } else {

                        Dialog_mensaje("Contacto sin fotografía", "Este contacto no posee fotografía por lo tanto no puede ser autorizado para asignar la custodia");
                        // Resetting to position 0 makes this listener run again with position 0,
                        // which clears and hides the image as well.
                        sp_custodia_contactos.setSelection(0);
                        iv_custodia_perfil_contactos.setImageDrawable(null);
                        iv_custodia_perfil_contactos.setVisibility(View.GONE);
                    }
                } else {

                    iv_custodia_perfil_contactos.setImageDrawable(null);
                    iv_custodia_perfil_contactos.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Either state resets both dates to today; checked hides the date range, unchecked shows
        // it again.
        cb_custodia_permanente.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    ll_fechas_rango.setVisibility(View.GONE);
                    setCurrentDate();
                } else {

                    ll_fechas_rango.setVisibility(View.VISIBLE);
                    setCurrentDate();
                }
            }
        });

        // The first loads run later on the main thread after onCreateView has returned the view,
        // not during view creation.
        v.post(new Runnable() {

            @Override
            public void run() {
                // Starts in the with-custodian state: exit options disabled, contact and permanent
                // checkbox enabled.
                setEnabledOpcionSalida(false);
                // One popup covers the six requests below; each of their callbacks dismisses
                // pop_win, so the first reply closes it.
                BarraCarga();
                servicio_web_custodia_contrato();
                servicio_web_usuarios_pasivos();
                servicio_web_usuarios_pasivos_activos();
                servicio_web_contactos();
                servicio_web_institucion();
                servicio_web_custodias();
            }
        });

        return v;
    }

    /**
     * Uses the device clock and the default time zone of SimpleDateFormat, giving a yyyy-MM-dd
     * string for both range ends.
     */
    private void setCurrentDate() {
        long date = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(date);
        tv_custodia_fecha_inicio.setText(dateString);
        sFechaInicio = dateString;
        tv_custodia_fecha_fin.setText(dateString);
        sFechaFin = dateString;
    }

    /**
     * true enables the exit option label and spinner and disables the contact spinner and
     * permanent checkbox; false does the reverse and also enables both date fields.
     */
    private void setEnabledOpcionSalida(boolean flag) {
        if (flag) {
            lbMetodosSalidas.setEnabled(flag);
            sp_opcionSalida.setEnabled(flag);

            sp_custodia_contactos.setEnabled(false);
            cb_custodia_permanente.setEnabled(false);
        } else {
            lbMetodosSalidas.setEnabled(flag);
            sp_opcionSalida.setEnabled(flag);

            sp_custodia_contactos.setEnabled(true);
            cb_custodia_permanente.setEnabled(true);
            tv_custodia_fecha_inicio.setEnabled(true);
            tv_custodia_fecha_fin.setEnabled(true);
        }
    }

    /**
     * Expects a 1-based month, as the picker callers add 1 before calling; one-digit day and month
     * get a leading zero, so day 5 and month 11 give 05 and 11, and the result is year-month-day
     * joined by dashes.
     */
    String fecha_pantalla(int dia, int mes, int ano) {

        try {
            String d = dia < 10 ? "0" + String.valueOf(dia) : String.valueOf(dia);
            String m = mes < 10 ? "0" + String.valueOf(mes) : String.valueOf(mes);

            return ano + "-" + m + "-" + d;
        } catch (Exception e) {
            app.err_acc("custodia_frg", "fecha_pantalla", e.toString());
            return "";
        }
    }

    /**
     * Reads characters 8 and 9 of a yyyy-MM-dd string, the day; a text shorter than 10 characters
     * or not numeric there returns -1 after logging.
     */
    int fechora_dia_int(String fh) {

        int x = -1;

        try {
            x = Integer.valueOf(fh.substring(8, 10));
            return x;
        } catch (Exception e) {
            app.err_acc("custodia_frg", "fechora_dia_int", e.toString());
            return x;
        }
    }

    /**
     * Reads characters 5 and 6 of a yyyy-MM-dd string, the 1-based month, or returns -1 on
     * failure.
     */
    int fechora_mes_int(String fh) {

        int x = -1;

        try {
            x = Integer.valueOf(fh.substring(5, 7));
            return x;
        } catch (Exception e) {
            app.err_acc("custodia_frg", "fechora_mes_int", e.toString());
            return x;
        }
    }

    /**
     * Reads the first four characters as the year, or returns -1 on failure.
     */
    int fechora_ano_int(String fh) {

        int x = -1;

        try {
            x = Integer.valueOf(fh.substring(0, 4));
            return x;
        } catch (Exception e) {
            app.err_acc("custodia_frg", "fechora_ano_int", e.toString());
            return x;
        }
    }

    /**
     * Shows the calendario layout in a focusable popup and writes the picked date into both the
     * text field and sFechaInicio.
     */
    void tv_custodia_fecha_inicio_onclick() {
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            ScrollView sv = (ScrollView) inflater.inflate(R.layout.calendario, null);
            final PopupWindow pw = new PopupWindow(sv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            pw.showAtLocation(sv, Gravity.CENTER, 0, 40);
            // Relies on the layout's shape: a ScrollView whose first child is a LinearLayout with
            // the DatePicker at child 1 and the confirm button at child 3.
            LinearLayout ll = (LinearLayout) sv.getChildAt(0);
            final DatePicker fec = (DatePicker) ll.getChildAt(1);

            // The placeholder text set by limpiar is not a date, so the picker only starts at the
            // field's value when it holds one.
            if (!tv_custodia_fecha_inicio.getText().toString().equals("Fecha Desde")) {
                // DatePicker months are 0-based, so the month read from the text is lowered by one
                // here and raised by one again when the button is pressed.
                fec.updateDate(fechora_ano_int(tv_custodia_fecha_inicio.getText().toString()),
                        fechora_mes_int(tv_custodia_fecha_inicio.getText().toString()) - 1,
                        fechora_dia_int(tv_custodia_fecha_inicio.getText().toString()));
            }

            Button btn = (Button) ll.getChildAt(3);

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The same formatted string goes to the visible field and to sFechaInicio,
                    // which is what the send methods use.
                    tv_custodia_fecha_inicio.setText(fecha_pantalla(fec.getDayOfMonth(), fec.getMonth() + 1, fec.getYear()));
                    sFechaInicio = fecha_pantalla(fec.getDayOfMonth(), fec.getMonth() + 1, fec.getYear());
                    tv_custodia_fecha_inicio.setTextColor(getResources().getColor(R.color.col_azul_oscuro));
                    pw.dismiss();
                }
            });
        } catch (Exception e1) {
            app.err_acc("custodia_frg", "tv_custodia_fecha_inicio_onclick", e1.toString());
        }
    }

    /**
     * Same flow as the start date popup, for the end date and sFechaFin, with "Fecha Hasta" as its
     * placeholder.
     */
    void tv_custodia_fecha_fin_onclick() {
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            ScrollView sv = (ScrollView) inflater.inflate(R.layout.calendario, null);
            final PopupWindow pw = new PopupWindow(sv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            pw.showAtLocation(sv, Gravity.CENTER, 0, 40);
            LinearLayout ll = (LinearLayout) sv.getChildAt(0);
            final DatePicker fec = (DatePicker) ll.getChildAt(1);

            if (!tv_custodia_fecha_fin.getText().toString().equals("Fecha Hasta")) {
                fec.updateDate(fechora_ano_int(tv_custodia_fecha_fin.getText().toString()),
                        fechora_mes_int(tv_custodia_fecha_fin.getText().toString()) - 1,
                        fechora_dia_int(tv_custodia_fecha_fin.getText().toString()));
            }

            Button btn = (Button) ll.getChildAt(3);

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tv_custodia_fecha_fin.setText(fecha_pantalla(fec.getDayOfMonth(), fec.getMonth() + 1, fec.getYear()));
                    sFechaFin = fecha_pantalla(fec.getDayOfMonth(), fec.getMonth() + 1, fec.getYear());
                    tv_custodia_fecha_fin.setTextColor(getResources().getColor(R.color.col_azul_oscuro));
                    pw.dismiss();
                }
            });
        } catch (Exception e1) {
            app.err_acc("custodia_frg", "tv_custodia_fecha_fin_onclick", e1.toString());
        }
    }

    /**
     * Same popup flow for the birth date; an empty field is the placeholder here, and the picked
     * date goes to sFechaNacimiento.
     */
    void tv_custodia_fecha_nacimiento_onclick() {
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            ScrollView sv = (ScrollView) inflater.inflate(R.layout.calendario, null);
            final PopupWindow pw = new PopupWindow(sv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            pw.showAtLocation(sv, Gravity.CENTER, 0, 40);
            LinearLayout ll = (LinearLayout) sv.getChildAt(0);
            final DatePicker fec = (DatePicker) ll.getChildAt(1);

            if (!tv_custodia_fecha_nacimiento.getText().toString().equals("")) {

                fec.updateDate(fechora_ano_int(tv_custodia_fecha_nacimiento.getText().toString()),
                        fechora_mes_int(tv_custodia_fecha_nacimiento.getText().toString()) - 1,
                        fechora_dia_int(tv_custodia_fecha_nacimiento.getText().toString()));
            }

            Button btn = (Button) ll.getChildAt(3);

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tv_custodia_fecha_nacimiento.setText(fecha_pantalla(fec.getDayOfMonth(), fec.getMonth() + 1, fec.getYear()));
                    sFechaNacimiento = fecha_pantalla(fec.getDayOfMonth(), fec.getMonth() + 1, fec.getYear());
                    tv_custodia_fecha_nacimiento.setTextColor(Color.BLACK);
                    pw.dismiss();
                }
            });
        } catch (Exception e1) {
            app.err_acc("custodia_frg", "tv_custodia_fecha_nacimiento_onclick", e1.toString());
        }
    }

    /**
     * Loads the contacts that can be named as custodian; the reply fills sp_custodia_contactos
     * through hil_cust_contactos.
     */
    public void servicio_web_contactos() {
        try {
            // The URL is the resource value followed by "/" and app.glo_usu; the other list
            // loaders build their URLs the same way.
            new hilo_internet(hil_cust_contactos).execute("servicio web", getString(R.string.sw_cus_cont_url) + "/" + app.glo_usu);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_contactos", e.toString());
        }
    }

    /**
     * Loads institutions for both institution spinners through hil_cust_institucion.
     */
    public void servicio_web_institucion() {
        try {
            new hilo_internet(hil_cust_institucion).execute("servicio web", getString(R.string.sw_cus_inst_url) + "/" + app.glo_usu);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_institucion", e.toString());
        }
    }

    /**
     * Loads the child list shown in the children tab; its count drives the child limit check.
     */
    public void servicio_web_usuarios_pasivos() {
        try {
            new hilo_internet(hil_cust_usuarios_pasivos).execute("servicio web", getString(R.string.sw_cus_usu_pas) + "/" + app.glo_usu);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_usuarios_pasivos", e.toString());
        }
    }

    /**
     * Loads the children offered in the two custodian spinners.
     */
    public void servicio_web_usuarios_pasivos_activos() {
        try {
            new hilo_internet(hil_cust_usuarios_pasivos_activos).execute("servicio web", getString(R.string.sw_cus_usu_pas_activos) + "/" + app.glo_usu);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_usuarios_pasivos_activos", e.toString());
        }
    }

    /**
     * Loads one child for editing; the reply decides between a confirm dialog, a direct edit or a
     * call dialog.
     */
    public void servicio_web_usuarios_pasivos_x_idusuariopasivo(String id_usuario_pasivo) {
        try {
            new hilo_internet(hil_cust_usuarios_pasivos_x_idusuariopasivo).execute("servicio web", getString(R.string.sw_cus_usu_pas_activos_x_idusuariopasivo) + "/" + id_usuario_pasivo);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_usuarios_pasivos_x_idusuariopasivo", e.toString());
        }
    }

    /**
     * Asks whether the child has a custody held by the user at the institution; the reply may
     * offer to create a permanent one.
     */
    public void servicio_web_usuario_pasivo_sin_custodia_padre(String idusuariopasivo, String idEmpresa) {
        try {
            new hilo_internet(hil_custodias_usuario_pasivo_sin_custodia_padre).execute("servicio web", getString(R.string.sw_cus_obt_usuario_pasivo_sin_custodia_padre)
                    + "/" + app.glo_usu + "/" + idusuariopasivo + "/" + idEmpresa);

        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_usuario_pasivo_sin_custodia_padre", e.toString());
        }
    }

    /**
     * Free-text segments pass through app.URLinvalidos before joining the path; the institution
     * index relies on verificaciones_hijo having rejected position 0.
     */
    public void servicio_web_editar_usuario_pasivo(String id_usuario_pasivo) {
        try {
            new hilo_internet(hil_cust_editar_usuario_pasivo).execute("servicio web", getString(R.string.sw_cus_editar_usuarios_pasivos) + "/"
                    + app.glo_usu + "/" + id_usuario_pasivo + "/"
                    + app.URLinvalidos(et_custodia_nombre.getText().toString().trim()) + "/"
                    + app.URLinvalidos(et_custodia_apellidos.getText().toString().trim()) + "/"
                    + app.URLinvalidos(nombre_foto_result) + "/"
                    + sFechaNacimiento + "/"
                    + ids_institucion[sp_custodia_institucion_hijo.getSelectedItemPosition() - 1]);

        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_editar_usuario_pasivo", e.toString());
        }
    }

    /**
     * Segment order is user, name, surname, photo name, birth date, institution id; the photo name
     * comes from the upload that ran just before.
     */
    public void servicio_web_enviar_usuario_pasivo() {

        try {
            new hilo_internet(hil_cust_enviar_usuario_pasivo).execute("servicio web", getString(R.string.sw_cus_registro_usuario_pasivo) + "/" + app.glo_usu + "/"
                    + app.URLinvalidos(et_custodia_nombre.getText().toString().trim()) + "/"
                    + app.URLinvalidos(et_custodia_apellidos.getText().toString().trim()) + "/"
                    + app.URLinvalidos(nombre_foto_result) + "/"
                    + sFechaNacimiento + "/"
                    + ids_institucion[sp_custodia_institucion_hijo.getSelectedItemPosition() - 1]);

        } catch (Exception e) {
            Log.e("ERROR REGISTRO HIJOS", e.getMessage());
            app.err_acc("custodia_frg", "servicio_web_enviar_usuario_pasivo", e.toString());
        }
    }

    /**
     * The typed tag number is percent-encoded with Uri.encode so characters such as a slash do not
     * add path segments.
     */
    public void servicio_web_asignarTag_usuario_pasivo(String id_usuario_pasivo, String NumeroTags) {
        try {
//ASIGNAR TAG
            new hilo_internet(hil_custodias_asignarTag_usuario_pasivo).execute("servicio web", getString(R.string.sw_cus_asignarTag_usuario_pasivo) + "/"
                    + id_usuario_pasivo + "/" + Uri.encode(NumeroTags));

        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_asignarTag_usuario_pasivo", e.toString());
        }
    }

    /**
     * Deletes the child with this id; the reply refreshes the child list on success.
     */
    public void servicio_web_eliminar_usuario_pasivo(String id_usuario_pasivo) {
        try {
//ELIMINAR_USUARIOS_PASIVOS
            new hilo_internet(hil_custodias_eliminar_usuario_pasivo).execute("servicio web", getString(R.string.sw_cus_eliminar_usuario_pasivo) + "/"
                    + id_usuario_pasivo);

        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_eliminar_usuario_pasivo", e.toString());
        }
    }

    /**
     * Loads the exit options of one institution; the reply replaces sp_opcionSalida entries only
     * when its Estado is true.
     */
    public void servicio_web_OpcionesSalidas(String IdEmpresa) {
        try {
            new hilo_internet(hil_servicio_web_OpcionesSalidas).execute("servicio web", getString(R.string.sw_cus_obt_opcionesSalidasPorEmpresa) + "/" + IdEmpresa);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_OpcionesSalidas", e.toString());
        }
    }

    /**
     * Loads all permissions of the user into lv_custodia_permisos.
     */
    public void servicio_web_permisos() {
        try {
            new hilo_internet(hil_permisos).execute("servicio web", getString(R.string.sw_cus_obt_permisos) + "/" + app.glo_usu);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_custodias", e.toString());
        }
    }

    /**
     * Loads all custodies of the user into lv_custodia_periodos.
     */
    public void servicio_web_custodias() {
        try {
            new hilo_internet(hil_custodias).execute("servicio web", getString(R.string.sw_cus_obt_custodias) + "/" + app.glo_usu);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_custodias", e.toString());
        }
    }

    /**
     * Only called while the filter spinner shows a real child, so the index is at least 0; here
     * the user id comes before the child id.
     */
    public void servicio_web_permisos_x_hijo() {
        try {
            new hilo_internet(hil_permisos_x_hijo).execute("servicio web", getString(R.string.sw_cus_obt_permisos_x_hijo) + "/" + app.glo_usu + "/"
                    + ids_custodio[sp_custodia_custodio_periodos.getSelectedItemPosition() - 1]);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_custodias_x_hijo", e.toString());
        }
    }

    /**
     * Same filter as permisos_x_hijo, but this endpoint takes the child id first and the user id
     * second.
     */
    public void servicio_web_custodias_x_hijo() {
        try {
            new hilo_internet(hil_custodias_x_hijo).execute("servicio web", getString(R.string.sw_cus_obt_custodias_x_hijo) + "/" +
                    ids_custodio[sp_custodia_custodio_periodos.getSelectedItemPosition() - 1] + "/" + app.glo_usu);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_custodias_x_hijo", e.toString());
        }
    }

    /**
     * The id is stored before the request so that a later send in edit mode knows which custody to
     * change.
     */
    public void servicio_web_custodias_x_idcustodia(String id_custodia) {
        Sid_custodia = id_custodia;
        try {
            new hilo_internet(hil_custodias_x_idcustodia).execute("servicio web", getString(R.string.sw_cus_obt_custodias_x_idcustodia) + "/" + app.glo_usu + "/" + id_custodia);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_custodias_x_idcustodia", e.toString());
        }
    }

    /**
     * For a permanent custody the sentinel replaces the sFechaInicio and sFechaFin fields
     * themselves, not local copies, so the form's dates are changed too.
     */
    public void servicio_web_editar_custodia(String id_custodia) {

        if (cb_custodia_permanente.isChecked()) {
            sFechaInicio = "1901-01-01";
            sFechaFin = "1901-01-01";
        }

        try {
            // Segment order: user, child, institution, contact, start, end, custody id; all three
            // index lookups use the spinner position minus 1.
            new hilo_internet(hil_cust_editar_custodia).execute("servicio web", getString(R.string.sw_cus_editar_custodia) + "/" + app.glo_usu + "/"
                    + ids_custodio[sp_custodia_custodio.getSelectedItemPosition() - 1] + "/"
                    + ids_institucion[sp_custodia_institucion.getSelectedItemPosition() - 1] + "/"
                    + ids_contactos[sp_custodia_contactos.getSelectedItemPosition() - 1] + "/"
                    + sFechaInicio + "/"
                    + sFechaFin + "/"
                    + id_custodia);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_editar_custodia", e.toString());
        }
    }

    /**
     * Used by the send button and by the permanent custody offer; for a permanent custody only the
     * local date parameters get the sentinel.
     */
    public void servicio_web_enviar_custodia(String id_custodio, String id_institucion, String id_contacto, String fecha_inicio, String fecha_final) {

        if (cb_custodia_permanente.isChecked()) {
            fecha_inicio = "1901-01-01";
            fecha_final = "1901-01-01";
        }

        try {
            new hilo_internet(hil_cust_enviar_custodia).execute("servicio web", getString(R.string.sw_cus_registro_custodia) + "/" + app.glo_usu + "/" +
                    id_custodio + "/" + id_institucion + "/" + id_contacto + "/" + fecha_inicio + "/" + fecha_final);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_enviar_custodia", e.toString());
        }
    }

    /**
     * Sends the literal true as the last value and ends the path with a slash.
     */
    public void servicio_web_enviar_sin_custodia(String IdPerfilUsuarioPasivo, String IdPerfilUsuario, String IdOpcionSalida, String idEmpresa, String fecha_inicio, String fecha_final) {

        if (cb_custodia_permanente.isChecked()) {
            fecha_inicio = "1901-01-01";
            fecha_final = "1901-01-01";
        }

        try {
            new hilo_internet(hil_cust_enviar_sin_custodia).execute("servicio web", getString(R.string.sw_cus_registro_sin_custodia)
                    + "/" + IdPerfilUsuarioPasivo
                    + "/" + IdPerfilUsuario
                    + "/" + IdOpcionSalida
                    + "/" + idEmpresa
                    + "/" + fecha_inicio
                    + "/" + fecha_final
                    + "/" + true
                    + "/");

        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_enviar_sin_custodia", e.toString());
        }
    }

    /**
     * Only the end date is replaced by the sentinel for a permanent custody, since the edit URL
     * has no start date.
     */
    public void servicio_web_editar_sin_custodia(String IdPermisoSalidaUsuarioPasivo, String IdOpcionSalida, String FechaFinal) {

        if (cb_custodia_permanente.isChecked()) {
            FechaFinal = "1901-01-01";
        }

        try {
            new hilo_internet(hil_cust_editar_sin_custodia).execute("servicio web", getString(R.string.sw_cus_editar_sin_custodia)
                    + "/" + IdPermisoSalidaUsuarioPasivo
                    + "/" + IdOpcionSalida
                    + "/" + FechaFinal);

        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_enviar_sin_custodia", e.toString());
        }
    }

    /**
     * Sends the permission id followed by the literal false.
     */
    public void servicio_web_eliminar_permiso(String id_permiso) {
        try {
//ELIMINAR_PERMISO
            new hilo_internet(hil_custodias_eliminar_permisos).execute("servicio web", getString(R.string.sw_cus_eliminar_permiso) + "/" + id_permiso + "/" + false);

        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_eliminar_custodia", e.toString());
        }
    }

    /**
     * Deletes a custody of the user; the reply refreshes whichever custody list the filter spinner
     * selects.
     */
    public void servicio_web_eliminar_custodia(String id_custodia) {
        try {
//ELIMINAR CUSTODIA
            new hilo_internet(hil_custodias_eliminar_custodia).execute("servicio web", getString(R.string.sw_cus_eliminar_custodia) + "/" + app.glo_usu + "/" + id_custodia);

        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_eliminar_custodia", e.toString());
        }
    }

    /**
     * Reads a numeric parameter from the server by a fixed id and compares it with the number of
     * listed children.
     */
    public void servicio_web_verificar_hijos_maximos() {
        try {
//VERIFICAR HIJOS MAXIMOS
            new hilo_internet(hil_custodias_verificar_hijos_maximos).execute("servicio web", getString(R.string.sw_obt_parametro) + "/3");
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_verificar_hijos_maximos", e.toString());
        }
    }

    /**
     * Asks whether the user has accepted the custody policy; a false reply opens the policy
     * dialog.
     */
    public void servicio_web_custodia_contrato() {
        try {
            new hilo_internet(hil_custodias_custodia_contrato).execute("servicio web", getString(R.string.sw_cus_obt_estado_contrato) + "/" + app.glo_usu);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_custodia_contrato", e.toString());
        }
    }

    /**
     * Records the user's acceptance of the policy; started from the policy dialog's accept button.
     */
    public void servicio_web_custodia_aceptar_contrato() {
        try {
            new hilo_internet(hil_custodias_custodia_aceptar_contrato).execute("servicio web", getString(R.string.sw_cus_aceptar_contrato) + "/" + app.glo_usu);
        } catch (Exception e) {
            app.err_acc("custodia_frg", "servicio_web_custodia_aceptar_contrato", e.toString());
        }
    }

    /**
     * Receives the contact's image as a Drawable; it does not dismiss pop_win, because no loading
     * popup is shown for image loads.
     */
    hilo_respuesta hil_img_contacto = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                iv_custodia_perfil_contactos.setImageDrawable((Drawable) dat);
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_img_contacto", e.toString());
            }
        }
    };

    /**
     * Receives the child's stored photo for the edit form; verificaciones_hijo then sees a
     * Drawable even when no new photo is picked.
     */
    hilo_respuesta hil_img_foto_hijo = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                iv_custodia_foto_hijo.setImageDrawable((Drawable) dat);
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_img_foto_hijo", e.toString());
            }
        }
    };

    /**
     * Reply is an object whose "<method>Result" array holds NombreUsuario, IdUsuario and Foto per
     * contact.
     */
    hilo_respuesta hil_cust_contactos = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_cus_cont_met) + "Result");
                // The display array is one longer than the id arrays because index 0 holds the
                // prompt; with 2 contacts it has 3 entries and the ids sit at 0 and 1.
                String[] des = new String[arr.length() + 1];
                ids_contactos = new String[arr.length()];
                fotos_contactos = new String[arr.length()];
                Iids_contactos = arr.length();
                Ifotos_contactos = arr.length();
                des[0] = "Doy custodia a";

                for (int i = 0; i < arr.length(); i++) {

                    JSONObject elem = arr.getJSONObject(i);
                    des[i + 1] = elem.getString("NombreUsuario");
                    ids_contactos[i] = elem.getString("IdUsuario");
                    fotos_contactos[i] = elem.getString("Foto");
                }

                // Setting a new adapter resets the spinner to position 0, the prompt, so an
                // earlier contact choice is lost.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.spinner_item, des);
                sp_custodia_contactos.setAdapter(adapter);
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_cust_contactos", e.toString());
            }

            // Dismissal sits outside the try, so a reply that fails to parse still closes the
            // loading popup.
            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_cust_institucion = new hilo_respuesta() {//Todas las instituciones

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Same layout as the contacts reply with NombreEmpresa and IdEmpresa;
                // Iids_institucion later decides whether a child can be edited.
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_cus_inst_met) + "Result");
                String[] des = new String[arr.length() + 1];
                ids_institucion = new String[arr.length()];
                Iids_institucion = arr.length();
                des[0] = "Seleccione una Institución";//Seleccionar una Institucion

                for (int i = 0; i < arr.length(); i++) {

                    JSONObject elem = arr.getJSONObject(i);
                    des[i + 1] = elem.getString("NombreEmpresa");
                    ids_institucion[i] = elem.getString("IdEmpresa");
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.spinner_item, des);
                // Both institution spinners share this adapter, so both read ids_institucion with
                // the same minus-1 offset.
                sp_custodia_institucion.setAdapter(adapter);
                sp_custodia_institucion_hijo.setAdapter(adapter);
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_cust_institucion", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_cust_usuarios_pasivos = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Unlike the others, the JSON key is built from the URL resource sw_cus_usu_pas,
                // so that value must also be the method name for the lookup to work.
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_cus_usu_pas) + "Result");
                ids_usuarios_pasivos = new String[arr.length()];
                // This count is what the child limit check compares with the server's maximum.
                Iids_usuarios_pasivos = arr.length();

                List<Map<String, String>> data = new ArrayList<Map<String, String>>();

                for (int i = 0; i < arr.length(); i++) {

                    JSONObject elem = arr.getJSONObject(i);
                    ids_usuarios_pasivos[i] = elem.getString("IdUsuario");


                    Map<String, String> datanum = new HashMap<>();

                    // The birth date is normalized to yyyy-MM-dd with two-digit month and day.
                    String Fecha = format_fecha_nacimiento(elem.getString("Fecha"));

                    String aprobado = elem.getString("Aprobado");
                    // Only the exact text "No" is shown as pending; any other value is shown as it
                    // arrives.
                    if (aprobado.equals("No")) {
                        aprobado = "Pendiente";
                    }


                    datanum.put("NombreUsuario", elem.getString("NombreUsuario"));
                    datanum.put("Fecha", "Fecha Nacimiento: " + Fecha);
                    datanum.put("NombreEmpresa", elem.getString("NombreEmpresa"));
                    datanum.put("Aprobado", "Aprobado: " + aprobado);

                    data.add(datanum);
                }

                final String[] from = {"NombreUsuario", "Fecha", "NombreEmpresa", "Aprobado"};

                // The four keys in from map in order onto the four text views of
                // custodia_lv_hijos.
                AD = new SimpleAdapter(getActivity(), data, R.layout.custodia_lv_hijos, from, new int[]{R.id.txt_nombre, R.id.txt_fecha_nacimiento, R.id.txt_institucion, R.id.txt_estado});
                lv_custodia_usuarios_pasivos.setAdapter(AD);

            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_cust_usuarios_pasivos", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_cust_usuarios_pasivos_activos = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_cus_usu_pas_activos) + "Result");
                String[] des = new String[arr.length() + 1];
                // The same child ids back both custodian spinners, since both get this adapter.
                ids_custodio = new String[arr.length()];
                Iids_custodio = arr.length();

                des[0] = "Permiso para";

                for (int i = 0; i < arr.length(); i++) {

                    JSONObject elem = arr.getJSONObject(i);
                    des[i + 1] = elem.getString("NombreUsuario");
                    ids_custodio[i] = elem.getString("IdUsuario");
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.spinner_item, des);

                sp_custodia_custodio.setAdapter(adapter);
                // After this adapter is set the filter spinner reports its prompt position, which
                // starts the unfiltered custody and permission loads in its listener.
                sp_custodia_custodio_periodos.setAdapter(adapter);
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_cust_usuarios_pasivos_activos", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_cust_usuarios_pasivos_x_idusuariopasivo = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // The reply holds a single object, not an array.
                JSONObject aux = obj.getJSONObject(getString(R.string.sw_cus_usu_pas_activos_x_idusuariopasivo) + "Result");
                String IdUsuario = aux.getString("IdUsuario");
                String Nombre = aux.getString("Nombre");
                String Apellidos = aux.getString("Apellidos");
                String Foto = aux.getString("Foto");
                String Fecha = aux.getString("Fecha");//Fecha_nacimiento
                String Doble = aux.getString("Doble");
                String Aprobado = aux.getString("Aprobado");
                String idEmpresa = aux.getString("idEmpresa");
                String NombreEmpresa = aux.getString("NombreEmpresa");
                String TelefonoEmpresa = aux.getString("TelefonoEmpresa");

                Fecha = format_fecha_nacimiento(Fecha);

                // The form is cleared before anything is filled in, so values of a previous edit
                // do not mix with this child's.
                limpiar_hijos();

                // With at least one institution loaded the child can be edited, with a confirm
                // dialog first when Doble is the text "true"; with none the institution contact
                // dialog is shown instead.
                if (Iids_institucion >= 1) {

                    if (Doble.equals("true")) {
                        Dialog_Editar_Hijo(IdUsuario, Nombre, Apellidos, Fecha, idEmpresa, Foto);
                    } else {
                        Editar_Hijo(IdUsuario, Nombre, Apellidos, Fecha, idEmpresa, Foto);
                    }
                } else {
                    Dialog_custodia_llamar(NombreEmpresa, TelefonoEmpresa);
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_x_idcustodia", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_custodias_usuario_pasivo_sin_custodia_padre = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // The reply holds one child; an IdUsuario of "0" means there is nothing to offer.
                JSONObject aux = obj.getJSONObject(getString(R.string.sw_cus_obt_usuario_pasivo_sin_custodia_padre) + "Result");

                String IdUsuario = aux.getString("IdUsuario").toString().trim();
                String Nombre = aux.getString("Nombre");
                String Apellidos = aux.getString("Apellidos");
                String NombreUsuario = aux.getString("NombreUsuario");
                String Foto = aux.getString("Foto");
                String Fecha = aux.getString("Fecha");//Fecha_nacimiento
                String Doble = aux.getString("Doble");
                String Aprobado = aux.getString("Aprobado");
                String idEmpresa = aux.getString("idEmpresa");
                String NombreEmpresa = aux.getString("NombreEmpresa");

                // The current user is used as the contact, and the fixed sentinel dates mark the
                // custody as permanent.
                String idPerfilUsuario = app.glo_usu;
                String idUsuarioPasivo = IdUsuario;
                String idPerfilUsuarioCustodio = app.glo_usu;
                String idEmpresa_I = idEmpresa;
                String fecha_inicio = "1901-01-01";
                String fecha_final = "1901-01-01";

                // Only a real child id opens the offer to create the permanent custody.
                if (!idUsuarioPasivo.equals("0"))
                    Dialog_custodia_padre(NombreUsuario, NombreEmpresa, idUsuarioPasivo, idEmpresa_I, idPerfilUsuarioCustodio, fecha_inicio, fecha_final);


            } catch (Exception e) {
                app.err_acc("custodia_frg",
                        "hil_custodias_usuario_pasivo_sin_custodia_padre",
                        e.toString());
            }

            pop_win.dismiss();
        }
    };


    hilo_respuesta hil_cust_editar_usuario_pasivo = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Success is detected by comparing with an exact server sentence, so a reworded
                // reply is treated as an error and passed to app.msj as it stands.
                String estado = obj.getString(getString(R.string.sw_cus_editar_usuarios_pasivos) + "Result");

                // On success the form returns to add mode and the child list and limit are
                // reloaded; other replies are shown as they arrive.
                if (estado.equals("Se editó su hijo o hija correctamente")) {
                    app.msj("Se editó su hijo o hija correctamente");
                    limpiar_hijos();
                    servicio_web_usuarios_pasivos();
                    servicio_web_verificar_hijos_maximos();
                } else {
                    app.msj(estado);
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_cust_editar_usuario_pasivo", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_cust_enviar_usuario_pasivo = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Success is again matched against an exact sentence; on success an explanatory
                // dialog is shown, the form is cleared and the list and limit reloaded.
                String estado = obj.getString(getString(R.string.sw_cus_registro_usuario_pasivo) + "Result");


                if (estado.equals("Se registro su hijo correctamente")) {
                    Dialog_mensaje("Registrado correctamente", "Se registró su hijo o hija correctamente. Le recordamos que este será habilitado hasta que se realice la verificación del registro por parte del administrador del centro educativo.");
                    limpiar_hijos();
                    servicio_web_usuarios_pasivos();
                    servicio_web_verificar_hijos_maximos();

                } else {
                    app.msj(estado);
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_cust_enviar_usuario_pasivo", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_custodias_eliminar_usuario_pasivo = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);

                // The reply is a plain string under the "<method>Result" key.
                String est = obj.getString(getString(R.string.sw_cus_eliminar_usuario_pasivo) + "Result");

                // On success, the servicio_web_usuarios_pasivos refresh it starts closes the popup
                // in its own callback. Any other reply closes it here.
                if (est.equals("Registro eliminado")) {
                    app.msj("El registro se ha eliminado correctamente.");
                    servicio_web_usuarios_pasivos();
                } else {
                    app.msj(est);
                    pop_win.dismiss();
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_eliminar_usuario_pasivo", e.toString());
                pop_win.dismiss();
            }
        }
    };

    hilo_respuesta hil_custodias_asignarTag_usuario_pasivo = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject object = new JSONObject((String) dat);
                // The result object nests a _Respuesta object holding Estado and Respuesta.
                JSONObject entidades = object.getJSONObject(getString(R.string.sw_cus_asignarTag_usuario_pasivo) + "Result");
                JSONObject _Respuesta = entidades.getJSONObject("_Respuesta");
                // When Estado is false, Respuesta is shown as it arrives, the list is not reloaded
                // and the popup is closed here.
                Boolean Estado = _Respuesta.getBoolean("Estado");
                String Mensaje = _Respuesta.getString("Respuesta");

                // With Estado true, Respuesta is a code from "0" to "3" that selects one of four
                // texts; any other code shows no text, and the list reloads in every Estado-true
                // case.
                if (Estado) {
                    switch (Mensaje) {

                        case "0":
                            app.msj("Error al asignar tag");
                            break;
                        case "1":
                            app.msj("Asignación correcta");
                            break;
                        case "2":
                            app.msj("Ya existe el tag asignado");
                            break;
                        case "3":
                            app.msj("El tag es inválido");
                            break;
                    }
                    // The reload's callback closes the popup opened for the tag request.
                    servicio_web_usuarios_pasivos();
                } else {

                    app.msj(Mensaje);
                    pop_win.dismiss();
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_asignarTag_usuario_pasivo", e.toString());
                pop_win.dismiss();
            }
        }
    };

    hilo_respuesta hil_custodias = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Each row carries idCustodia plus custodian, child and institution names and the
                // start and end dates.
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_cus_obt_custodias) + "Result");
                ids_custodias = new String[arr.length()];

                List<Map<String, String>> data = new ArrayList<Map<String, String>>();

                for (int i = 0; i < arr.length(); i++) {

                    JSONObject elem = arr.getJSONObject(i);
                    ids_custodias[i] = elem.getString("idCustodia");


                    Map<String, String> datanum = new HashMap<>();

                    // Inicio and Fin arrive as M/d/yyyy followed by a time; format_fecha_periodos
                    // turns them into yyyy-MM-dd.
                    String fecha_inicio = format_fecha_periodos(elem.getString("Inicio"));
                    String fecha_final = format_fecha_periodos(elem.getString("Fin"));

                    datanum.put("Nombrec", elem.getString("Nombrec"));
                    datanum.put("Nombreh", elem.getString("Nombreh"));
                    datanum.put("Nombrei", elem.getString("Nombrei"));
                    datanum.put("Inicio", fecha_inicio);
                    datanum.put("Fin", fecha_final);
                    // Custody rows have no exit option, but they share the permission row layout,
                    // so that text view is filled with an empty string.
                    datanum.put("opcionSalida", "");

                    data.add(datanum);
                }

                final String[] from = {"Nombrec", "Nombreh", "Nombrei", "Inicio", "Fin", "opcionSalida"};

                AD = new SimpleAdapter(getActivity(), data, R.layout.custodia_lv_periodos, from, new int[]{R.id.txt_nombrec, R.id.txt_nombreh, R.id.txt_nombrei, R.id.txt_inicio, R.id.txt_fin, R.id.txt_OpcionSalida});
                lv_custodia_periodos.setAdapter(AD);

            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_servicio_web_OpcionesSalidas = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject object = new JSONObject((String) dat);
                // The result object holds a _Respuesta status object and, on success, the
                // _listOpcionSalida array.
                JSONObject entidades = object.getJSONObject(getString(R.string.sw_cus_obt_opcionesSalidasPorEmpresa) + "Result");
                JSONObject aux = entidades.getJSONObject("_Respuesta");
                Boolean Estado = aux.getBoolean("Estado");

                if (Estado) {
                    JSONArray _listOpcionSalida = entidades.getJSONArray("_listOpcionSalida");
                    String[] des = new String[_listOpcionSalida.length() + 1];
                    ids_OpcionesSalidas = new String[_listOpcionSalida.length()];

                    // The prompt at index 0 keeps the ids at n-1, matching the lookup in the send
                    // handler.
                    des[0] = "Metodo de Salida";

                    for (int i = 0; i < _listOpcionSalida.length(); i++) {

                        JSONObject elem = _listOpcionSalida.getJSONObject(i);
                        des[i + 1] = elem.getString("_Descripcion");
                        ids_OpcionesSalidas[i] = elem.getString("_IdOpcionSalida");
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.spinner_item, des);
                    sp_opcionSalida.setAdapter(adapter);
                }

            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_x_hijo", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_permisos = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject object = new JSONObject((String) dat);
                // Permission rows use names with a leading underscore and add
                // _DescripcionOpcionSalida for the exit option column.
                JSONObject entidades = object.getJSONObject(getString(R.string.sw_cus_obt_permisos) + "Result");

                JSONObject aux = entidades.getJSONObject("_Respuesta");
                Boolean Estado = aux.getBoolean("Estado");

                final JSONArray arr = entidades.getJSONArray("_ListPermisoUsuarioPasivo");
                ids_custodias_Permisos = new String[arr.length()];
                List<Map<String, String>> data = new ArrayList<Map<String, String>>();

                for (int i = 0; i < arr.length(); i++) {

                    JSONObject elem = arr.getJSONObject(i);
                    // The id stored per row is the _idCustodia field; the delete dialog sends it
                    // as the permission id.
                    ids_custodias_Permisos[i] = elem.getString("_idCustodia");


                    Map<String, String> datanum = new HashMap<>();

                    String fecha_inicio = format_fecha_periodos(elem.getString("_Inicio"));
                    String fecha_final = format_fecha_periodos(elem.getString("_Fin"));

                    datanum.put("_Nombrec", elem.getString("_Nombrec"));
                    datanum.put("_Nombreh", elem.getString("_Nombreh"));
                    datanum.put("_Nombrei", elem.getString("_Nombrei"));
                    datanum.put("_Inicio", fecha_inicio);
                    datanum.put("_Fin", fecha_final);
                    datanum.put("_DescripcionOpcionSalida", elem.getString("_DescripcionOpcionSalida"));
                    data.add(datanum);
                }

                final String[] from = {"_Nombrec", "_Nombreh", "_Nombrei", "_Inicio", "_Fin", "_DescripcionOpcionSalida"};

                // Uses the same row layout as the custody list, with the exit option in the sixth
                // text view.
                AD = new SimpleAdapter(getActivity(), data, R.layout.custodia_lv_periodos, from, new int[]{R.id.txt_nombrec, R.id.txt_nombreh, R.id.txt_nombrei, R.id.txt_inicio, R.id.txt_fin, R.id.txt_OpcionSalida});
                lv_custodia_permisos.setAdapter(AD);

            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias", e.toString());
            }

            pop_win.dismiss();
        }
    };


    /**
     * Same parsing as hil_custodias, for the reply filtered by the child chosen in the filter
     * spinner; it overwrites ids_custodias the same way.
     */
    hilo_respuesta hil_custodias_x_hijo = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_cus_obt_custodias_x_hijo) + "Result");
                ids_custodias = new String[arr.length()];

                List<Map<String, String>> data = new ArrayList<Map<String, String>>();

                for (int i = 0; i < arr.length(); i++) {

                    JSONObject elem = arr.getJSONObject(i);
                    ids_custodias[i] = elem.getString("idCustodia");


                    Map<String, String> datanum = new HashMap<>();

                    String fecha_inicio = format_fecha_periodos(elem.getString("Inicio"));
                    String fecha_final = format_fecha_periodos(elem.getString("Fin"));

                    datanum.put("Nombrec", elem.getString("Nombrec"));
                    datanum.put("Nombreh", elem.getString("Nombreh"));
                    datanum.put("Nombrei", elem.getString("Nombrei"));
                    datanum.put("Inicio", fecha_inicio);
                    datanum.put("Fin", fecha_final);
                    datanum.put("opcionSalida", "");

                    data.add(datanum);
                }

                final String[] from = {"Nombrec", "Nombreh", "Nombrei", "Inicio", "Fin", "opcionSalida"};

                AD = new SimpleAdapter(getActivity(), data, R.layout.custodia_lv_periodos, from, new int[]{R.id.txt_nombrec, R.id.txt_nombreh, R.id.txt_nombrei, R.id.txt_inicio, R.id.txt_fin, R.id.txt_OpcionSalida});
                lv_custodia_periodos.setAdapter(AD);

            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_x_hijo", e.toString());
            }

            pop_win.dismiss();
        }
    };

    /**
     * Same parsing as hil_permisos, for the reply filtered by the chosen child; it overwrites
     * ids_custodias_Permisos.
     */
    hilo_respuesta hil_permisos_x_hijo = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject object = new JSONObject((String) dat);
                JSONObject entidades = object.getJSONObject(getString(R.string.sw_cus_obt_permisos_x_hijo) + "Result");

                JSONObject aux = entidades.getJSONObject("_Respuesta");
                Boolean Estado = aux.getBoolean("Estado");

                final JSONArray arr = entidades.getJSONArray("_ListPermisoUsuarioPasivo");
                ids_custodias_Permisos = new String[arr.length()];
                List<Map<String, String>> data = new ArrayList<Map<String, String>>();

                for (int i = 0; i < arr.length(); i++) {

                    JSONObject elem = arr.getJSONObject(i);
                    ids_custodias_Permisos[i] = elem.getString("_idCustodia");


                    Map<String, String> datanum = new HashMap<>();

                    String fecha_inicio = format_fecha_periodos(elem.getString("_Inicio"));
                    String fecha_final = format_fecha_periodos(elem.getString("_Fin"));

                    datanum.put("_Nombrec", elem.getString("_Nombrec"));
                    datanum.put("_Nombreh", elem.getString("_Nombreh"));
                    datanum.put("_Nombrei", elem.getString("_Nombrei"));
                    datanum.put("_Inicio", fecha_inicio);
                    datanum.put("_Fin", fecha_final);
                    datanum.put("_DescripcionOpcionSalida", elem.getString("_DescripcionOpcionSalida"));
                    data.add(datanum);
                }

                final String[] from = {"_Nombrec", "_Nombreh", "_Nombrei", "_Inicio", "_Fin", "_DescripcionOpcionSalida"};

                AD = new SimpleAdapter(getActivity(), data, R.layout.custodia_lv_periodos, from, new int[]{R.id.txt_nombrec, R.id.txt_nombreh, R.id.txt_nombrei, R.id.txt_inicio, R.id.txt_fin, R.id.txt_OpcionSalida});
                lv_custodia_permisos.setAdapter(AD);

            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_x_hijo", e.toString());
            }

            pop_win.dismiss();
        }
    };


    /**
     * Loads one custody into the entry form for editing, unless the user who registered it is its
     * custodian.
     */
    hilo_respuesta hil_custodias_x_idcustodia = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // The reply holds one object with the child, custodian, institution and
                // registering user ids and the two dates.
                JSONObject aux = obj.getJSONObject(getString(R.string.sw_cus_obt_custodias_x_idcustodia) + "Result");


                String idPerfilusuarioPasivocustodiado = aux.getString("idPerfilusuarioPasivocustodiado");
                String idPerfilusuarioCustodio = aux.getString("idPerfilusuarioCustodio");
                String idEmpresa = aux.getString("idEmpresa");
                String idPerfilUsuarioRegistrador = aux.getString("idPerfilUsuarioRegistrador");//Si el registrador es el mismo custodio, es la custodia del padre y no se edita
                String fechaInicio = aux.getString("fechaInicio");
                String fechaFinal = aux.getString("fechaFinal");

                if (!idPerfilUsuarioRegistrador.equals(idPerfilusuarioCustodio)) {


                    // limpiar runs first because it resets the fields and the button text; the
                    // values of this custody are written after it.
                    limpiar();
                    // Opens the entry form tab so the user sees the filled fields.
                    th_custodia_tab_periodos.setCurrentTab(1);
                    int i;
                    // Each spinner is set by a linear search over its id array, selecting index
                    // plus 1 to skip the prompt; an id that is not found leaves the prompt
                    // selected.
                    for (i = 0; i < Iids_custodio; i++) {
                        String id_custodio = ids_custodio[i];
                        if (id_custodio.equals(idPerfilusuarioPasivocustodiado)) {
                            sp_custodia_custodio.setSelection(i + 1);
                            break;
                        }
                    }

                    for (i = 0; i < Iids_contactos; i++) {
                        String id_contacto = ids_contactos[i];
                        if (id_contacto.equals(idPerfilusuarioCustodio)) {
                            // Selecting the contact runs its listener, which loads the contact's
                            // photo or, without a photo, resets the selection.
                            sp_custodia_contactos.setSelection(i + 1);
                            break;
                        }
                    }

                    for (i = 0; i < Iids_institucion; i++) {
                        String id_institucion = ids_institucion[i];
                        if (id_institucion.equals(idEmpresa)) {
                            // Selecting the institution runs its listener, which also requests
                            // that institution's exit options.
                            sp_custodia_institucion.setSelection(i + 1);
                            break;
                        }
                    }

                    // The dates are stored in yyyy-MM-dd form in both the visible fields and the
                    // fields the send methods use.
                    fechaInicio = format_fecha_periodos(fechaInicio);
                    fechaFinal = format_fecha_periodos(fechaFinal);

                    tv_custodia_fecha_inicio.setText(fechaInicio);
                    tv_custodia_fecha_fin.setText(fechaFinal);

                    sFechaInicio = fechaInicio;
                    sFechaFin = fechaFinal;

                    // Any text other than the add string puts the send button in edit mode, so the
                    // next press calls servicio_web_editar_custodia.
                    btn_custodia_enviar.setText("EDITAR");

                } else {
                    app.msj("No se permite editar la custodia del Padre");
                }

            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_x_idcustodia", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_cust_editar_custodia = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Success is matched against an exact sentence; on success the list selected by
                // the filter spinner reloads and the form is cleared.
                String estado = obj.getString(getString(R.string.sw_cus_editar_custodia) + "Result");

                if (estado.equals("Se edito la custodia correctamente")) {
                    app.msj(estado);

                    int position = sp_custodia_custodio_periodos.getSelectedItemPosition();
                    if (position > 0) {
                        servicio_web_custodias_x_hijo();
                    } else {
                        servicio_web_custodias();
                    }

                    // Clearing after the reload call resets the button to add mode and the dates
                    // to empty.
                    limpiar();

                } else {
                    app.msj(estado);
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_cust_editar_custodia", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_cust_enviar_custodia = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Same handling as the edit reply, with the registration success sentence.
                String estado = obj.getString(getString(R.string.sw_cus_registro_custodia) + "Result");

                if (estado.equals("Se registro la custodia correctamente")) {
                    app.msj(estado);

                    int position = sp_custodia_custodio_periodos.getSelectedItemPosition();

                    if (position > 0) {
                        servicio_web_custodias_x_hijo();
                    } else {
                        servicio_web_custodias();
                    }

                    limpiar();
                } else {
                    app.msj(estado);
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_cust_enviar_custodia", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_cust_enviar_sin_custodia = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject object = new JSONObject((String) dat);
                // The result nests _Respuesta with a boolean Estado and a message shown in both
                // outcomes.
                JSONObject entidades = object.getJSONObject(getString(R.string.sw_cus_registro_sin_custodia) + "Result");
                JSONObject aux = entidades.getJSONObject("_Respuesta");
                Boolean Estado = aux.getBoolean("Estado");
                String mensaje = aux.getString("Respuesta");

                if (Estado) {

                    int position = sp_custodia_custodio_periodos.getSelectedItemPosition();
                    // Reloads the permission list that matches the current child filter.
                    if (position <= 0) {
                        servicio_web_permisos();
                    } else {
                        servicio_web_permisos_x_hijo();
                    }

                    // On success the form is cleared and the server message is shown after the
                    // reload has been started.
                    limpiar();
                    app.msj(mensaje);

                } else {
                    app.msj(mensaje);
                }
            } catch (Exception e) {
                app.err_acc("custodia_frente  g", "hil_cust_enviar_custodia", e.toString());
                // A reply that cannot be parsed shows a generic retry message in addition to being
                // logged.
                app.msj("Se ha presentado un error. Inténtelo más tarde.");

            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_cust_editar_sin_custodia = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject object = new JSONObject((String) dat);
                // Same shape as the register reply; on success the form is cleared and the message
                // shown.
                JSONObject entidades = object.getJSONObject(getString(R.string.sw_cus_editar_sin_custodia) + "Result");
                JSONObject aux = entidades.getJSONObject("_Respuesta");
                Boolean Estado = aux.getBoolean("Estado");
                String mensaje = aux.getString("Respuesta");

                if (Estado) {

                    // The full permission list reloads only while the filter spinner shows its
                    // prompt.
                    int position = sp_custodia_custodio_periodos.getSelectedItemPosition();
                    if (position <= 0) {
                        servicio_web_permisos();
                    }

                    limpiar();
                    app.msj(mensaje);

                } else {
                    app.msj(mensaje);
                }
            } catch (Exception e) {
                app.err_acc("custodia_frente  g", "hil_cust_enviar_custodia", e.toString());
                app.msj("Se ha presentado un error. Inténtelo más tarde.");

            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_custodias_eliminar_custodia = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // The reply is a string that is turned into a boolean.
                boolean est = Boolean.valueOf(obj.getString(getString(R.string.sw_cus_eliminar_custodia) + "Result"));

                // Boolean.valueOf is true only for "true", ignoring case; any other reply counts
                // as failure. On success the refresh callback closes the popup this delete opened;
                // on failure it is closed here.
                if (est) {
                    app.msj("La custodia se ha eliminado correctamente.");

                    int position = sp_custodia_custodio_periodos.getSelectedItemPosition();
                    if (position > 0) {
                        servicio_web_custodias_x_hijo();
                    } else {
                        servicio_web_custodias();
                    }
                } else {
                    app.msj("La custodia no pudo ser eliminada, inténtelo más tarde.");
                    pop_win.dismiss();
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_eliminar_custodia", e.toString());
                pop_win.dismiss();
            }
        }
    };

    hilo_respuesta hil_custodias_eliminar_permisos = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject object = new JSONObject((String) dat);
                // The result nests _Respuesta with Estado and a message; on success the permission
                // list selected by the filter spinner reloads.
                JSONObject entidades = object.getJSONObject(getString(R.string.sw_cus_eliminar_permiso) + "Result");
                JSONObject aux = entidades.getJSONObject("_Respuesta");
                Boolean Estado = aux.getBoolean("Estado");
                String Mensaje = aux.getString("Respuesta");

                if (Estado) {

                    int position = sp_custodia_custodio_periodos.getSelectedItemPosition();

                    if (position > 0) {
                        servicio_web_permisos_x_hijo();
                    } else {
                        servicio_web_permisos();
                    }

                    // The server message is shown in both outcomes; only the failure path closes
                    // the popup here, since the reload's callback closes it on success.
                    app.msj(Mensaje);
                } else {
                    app.msj(Mensaje);
                    pop_win.dismiss();
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_eliminar_permiso", e.toString());
                pop_win.dismiss();
            }
        }
    };


    hilo_respuesta hil_custodias_verificar_hijos_maximos = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);

                // The parameter arrives as a string and is trimmed before parsing; a value that is
                // not a number goes to the catch, leaving the form as it was.
                String aux = obj.getString(getString(R.string.sw_obt_parametro) + "Result");
                int hijos_max = Integer.parseInt(aux.trim());

                // Worked example: with a limit of 2 and 2 listed children every child field and
                // button is disabled; with 1 listed child they are enabled. The count is whatever
                // the last child list reply stored.
                if (hijos_max <= Iids_usuarios_pasivos) {//Iids_usuarios_pasivos -> esta almacenado el # de hijos actuales

                    et_custodia_nombre.setEnabled(false);
                    et_custodia_apellidos.setEnabled(false);
                    sp_custodia_institucion_hijo.setEnabled(false);
                    tv_custodia_fecha_nacimiento.setEnabled(false);
                    btn_custodia_cargar_foto_hijo.setEnabled(false);
                    btn_custodia_enviar_hijos.setEnabled(false);
                    btn_custodia_limpiar_hijos.setEnabled(false);
                    app.msj("Se alcanzó la cantidad máxima de hijos");
                } else {

                    et_custodia_nombre.setEnabled(true);
                    et_custodia_apellidos.setEnabled(true);
                    sp_custodia_institucion_hijo.setEnabled(true);
                    tv_custodia_fecha_nacimiento.setEnabled(true);
                    btn_custodia_cargar_foto_hijo.setEnabled(true);
                    btn_custodia_enviar_hijos.setEnabled(true);
                    btn_custodia_limpiar_hijos.setEnabled(true);
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_verificar_hijos_maximos", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_custodias_custodia_contrato = new hilo_respuesta() {//Si esto es true el contrato ya fue aceptado

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Boolean.valueOf gives false for any text other than "true" in any case, so an
                // unexpected reply also opens the policy dialog.
                boolean estado = Boolean.valueOf(obj.getString(getString(R.string.sw_cus_obt_estado_contrato) + "Result"));

                if (!estado) {
                    Dialog_custodia_contrato();
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_custodia_contrato", e.toString());
            }

            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_custodias_custodia_aceptar_contrato = new hilo_respuesta() {

        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);

                // Only a reply of "true" counts as accepted.
                if (Boolean.valueOf(obj.getString(getString(R.string.sw_cus_aceptar_contrato) + "Result"))) {
                    app.msj("Contrato aceptado correctamente");
                } else {
                    app.msj("Error al aceptar contrato");
                }
            } catch (Exception e) {
                app.err_acc("custodia_frg", "hil_custodias_custodia_aceptar_contrato", e.toString());
            }

            pop_win.dismiss();
        }
    };

    /**
     * The first failing rule shows its message and returns false. A contact is required only with
     * a custodian, an exit option only without one, and dates only when the custody is not
     * permanent.
     */
    boolean verificaciones() {
        // Stays false unless every check passes; the branches are tested in order and the first
        // failure returns.
        boolean flag = false;

        if ((sp_custodia_custodio.getSelectedItemPosition() == 0)) {
            app.msj("Debe seleccionar un custodio de la lista.");
        } else if (!chSalidaSinCustodio.isChecked() && (sp_custodia_contactos.getSelectedItemPosition() == 0)) {
            app.msj("Debe seleccionar un contacto de la lista.");
        } else if ((sp_custodia_institucion.getSelectedItemPosition() == 0)) {
            app.msj("Debe seleccionar una institución de la lista.");
        } else if (chSalidaSinCustodio.isChecked() && (sp_opcionSalida.getSelectedItemPosition() <= 0)) {
            app.msj("Debe seleccionar un método de salida de la lista.");
        } else if (!cb_custodia_permanente.isChecked() && sFechaInicio.equals("")) {
            app.msj("Debe seleccionar una fecha de inicio válida.");
        } else if (!cb_custodia_permanente.isChecked() && sFechaFin.equals("")) {
            app.msj("Debe seleccionar una fecha final válida.");
        } else {

            if (!cb_custodia_permanente.isChecked()) {
                // Dates are only compared when the custody is not permanent, since a permanent one
                // ignores the range.
                SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date dFechaInicio = formatoDelTexto.parse(sFechaInicio);
                    Date dFechaFin = formatoDelTexto.parse(sFechaFin);
                    // An end before the start is rejected; equal dates pass, so a one-day range is
                    // allowed.
                    if (dFechaFin.before(dFechaInicio)) {
                        app.msj("La fecha de inicio no puede ser mayor a la final, favor modificar estos datos");
                        return flag;
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    app.msj("Error en la verificacion de los datos");
                }
            }


            flag = true;
        }

        return flag;
    }

    /**
     * Checks in order: a photo is shown, name and surname are not empty, an institution is chosen
     * and a birth date is set; the first failure passes its message to app.msj and returns false.
     */
    boolean verificaciones_hijo() {
        boolean flag = false;

        // The check is on the image view, so a stored photo loaded for editing satisfies it
        // without a new pick.
        if (iv_custodia_foto_hijo.getDrawable() == null) {
            app.msj("Debe selecciona una imagen.");
        } else if (et_custodia_nombre.length() == 0) {
            app.msj("Debe digitar un nombre.");
        } else if (et_custodia_apellidos.length() == 0) {
            app.msj("Debe digitar los apellidos.");
        } else if (sp_custodia_institucion_hijo.getSelectedItemPosition() == 0) {
            app.msj("Debe seleccionar una institución de la lista.");
        } else if (sFechaNacimiento.equals("")) {
            app.msj("Debe seleccionar una fecha de nacimiento válida.");
        } else {
            flag = true;
        }

        return flag;
    }

    /**
     * Returns the permission form to add mode: all spinners to their prompts, permanent unchecked,
     * placeholders in the date fields, empty date strings and the add text on the button.
     */
    private void limpiar() {
        sp_opcionSalida.setSelection(0);
        sp_custodia_custodio.setSelection(0);
        sp_custodia_contactos.setSelection(0);
        // The image view is made visible but the contact spinner reset to 0 runs its listener,
        // which clears and hides the image again.
        iv_custodia_perfil_contactos.setVisibility(View.VISIBLE);
        sp_custodia_institucion.setSelection(0);
        cb_custodia_permanente.setChecked(false);
        tv_custodia_fecha_inicio.setText("Fecha Desde");
        tv_custodia_fecha_fin.setText("Fecha Hasta");
        ll_fechas_rango.setVisibility(View.VISIBLE);
        sFechaInicio = "";
        sFechaFin = "";
        btn_custodia_enviar.setText(getString(R.string.custodia_btn_agregar));
    }

    /**
     * Same clearing as limpiar except that it keeps the chosen child and the button text, so
     * switching exit type keeps the child and the add or edit mode.
     */
    private void LimpiarSegunTipoSalida() {
        sp_opcionSalida.setSelection(0);
        sp_custodia_contactos.setSelection(0);
        iv_custodia_perfil_contactos.setVisibility(View.VISIBLE);
        sp_custodia_institucion.setSelection(0);
        cb_custodia_permanente.setChecked(false);
        tv_custodia_fecha_inicio.setText("Fecha Desde");
        tv_custodia_fecha_fin.setText("Fecha Hasta");
        ll_fechas_rango.setVisibility(View.VISIBLE);
        sFechaInicio = "";
        sFechaFin = "";
    }

    /**
     * Returns the child form to add mode and drops the edit snapshot and the photo data, so the
     * next send registers a new child and needs a new photo.
     */
    private void limpiar_hijos() {

        et_custodia_nombre.setText("");
        et_custodia_apellidos.setText("");
        sp_custodia_institucion_hijo.setSelection(0);
        tv_custodia_fecha_nacimiento.setText("");
        sFechaNacimiento = "";
        iv_custodia_foto_hijo.setImageDrawable(null);
        error_foto = "";
        path_foto = null;
        id_pasivo = null;
        nombre_foto = null;
        extension = null;
        // Resetting the button text is what puts the child form back in add mode.
        btn_custodia_enviar_hijos.setText(getString(R.string.custodia_btn_agregar));
        nombre_hijo_tem = "";
        apellidos_hijo_tem = "";
        institucion_hijo_tem = "";
        fecha_nacimiento_tem = "";
        foto_hijo_tem = "";
        nombre_foto_result = null;
    }

    private String fecha() {
        Long tim = System.currentTimeMillis();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String curTime = df.format(tim);

        return curTime;
    }

    private String fecha_nombre_imagen() {
        Long tim = System.currentTimeMillis();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String curTime = df.format(tim);

        return curTime;
    }

    /**
     * Expects M/d/yyyy followed by a space and a time, and returns yyyy-MM-dd; month 3 and day 7
     * become 03 and 07. Input without two slashes in its first part raises an index error.
     */
    private String format_fecha_periodos(String fecha) {
        String[] subF = fecha.split(" ");
        String[] subD = subF[0].toString().trim().split("/");
        String MM = subD[0].toString().trim();
        String dd = subD[1].toString().trim();
        String yyyy = subD[2].toString().trim();

        if (dd.length() < 2) {
            dd = "0" + dd;
        }
        if (MM.length() < 2) {
            MM = "0" + MM;
        }

        return yyyy + "-" + MM + "-" + dd;
    }

    /**
     * Expects year-month-day separated by dashes and pads month and day to two digits, so month 3
     * and day 7 become 03 and 07.
     */
    private String format_fecha_nacimiento(String fecha) {
        String[] subD = fecha.split("-");
        String yyyy = subD[0].toString().trim();
        String MM = subD[1].toString().trim();
        String dd = subD[2].toString().trim();

        if (dd.length() < 2) {
            dd = "0" + dd;
        }
        if (MM.length() < 2) {
            MM = "0" + MM;
        }

        return yyyy + "-" + MM + "-" + dd;
    }

    /**
     * Reads the file path from the MediaStore DATA column of the URI, or falls back to the URI's
     * own path when the resolver returns no cursor; a null URI gives null.
     */
    public String getPath(Uri uri) {

        String path = null;

        if (uri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};

            Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            } else {
                path = uri.getPath();
            }
        }

        return path;
    }

    /**
     * Only a RESULT_OK reply is handled; a cancelled picker or camera leaves the previous photo
     * and path_foto as they were.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            // Handles both SELECT_PICTURE and TAKE_PICTURE results alike and reads the file path
            // from the MediaStore DATA column of the returned URI, or from the URI itself when no
            // provider answers. path_foto set here is what SubirImagen uploads, and it also marks
            // an edited record as changed.
            Uri selectedPicture = data.getData();
            if (selectedPicture == null) {
                // The camera, asked without EXTRA_OUTPUT, returns no URI but a small bitmap in the
                // "data" extra. It is written to a file to be shown and uploaded like a picture.
                File foto = new File(getActivity().getCacheDir(), "foto_camara.png");
                try {
                    FileOutputStream fos = new FileOutputStream(foto);
                    ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    app.err_acc("custodia_frg", "onActivityResult", e.toString());
                }
                selectedPicture = Uri.fromFile(foto);
            }
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(
                    selectedPicture, filePathColumn, null, null, null);
            // The URI's own path is the fallback when the resolver cannot answer, which is the
            // case for the cached camera file.
            String picturePath = selectedPicture.getPath();
            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
            }

            // Setting path_foto here is what makes the send handler see a changed photo and what
            // SubirImagen uploads.
            path_foto = picturePath;

            Bitmap bm = null;
            Bitmap newbm = null;
            // The bitmap is decoded and turned by its EXIF orientation for display only;
            // SubirImagen repeats the decode and turn on the same path before uploading.
            bm = BitmapFactory.decodeFile(picturePath);

//Para reorientar la Imagen
            ExifInterface exif = null;
            try {
                File pictureFile = new File(picturePath);
                exif = new ExifInterface(pictureFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            if (exif != null)
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // EXIF orientation values 90, 180 and 270 are turned by that many degrees; normal and
            // any other value, mirrored ones included, keep the bitmap as decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    newbm = rotateBitmap(bm, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    newbm = rotateBitmap(bm, 180);
                    break;


                case ExifInterface.ORIENTATION_ROTATE_270:

                    newbm = rotateBitmap(bm, 270);

                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    newbm = bm;
                    break;
            }

            iv_custodia_foto_hijo.setImageBitmap(newbm);

        }
    }

    /**
     * Bitmap.createBitmap with the rotation matrix sizes the result to the turned bounds, so a 90
     * or 270 degree turn swaps width and height.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns false when the upload fails; nombre_foto_result then keeps its previous value.
     */
    public boolean SubirImagen() {

        String ruta_foto = path_foto;
        // An edit that keeps the stored photo has no new picture, so there is nothing to upload.
        if (ruta_foto == null) return true;

        // The upload URL is four resource values joined by slashes: server, path, service name and
        // upload method.
        String ServerIp = getString(R.string.sw_ip);
        String ServerRuta = getString(R.string.sw_ruta);
        String ServerNom = getString(R.string.sw_nom);
        String ServerMet = getString(R.string.sw_cus_subir_foto_pasiva);

        String urlServer = ServerIp + "/" + ServerRuta + "/" + ServerNom + "/" + ServerMet;

        HttpURLConnection connection = null;
        DataOutputStream outputStream;

        String boundary = "";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // The photo is written in chunks of at most 1 MiB; a 2.5 MiB image goes out as 1 MiB, 1
        // MiB and 0.5 MiB.
        int maxBufferSize = 1024 * 1024;

        try {

            Bitmap bm = null;
            Bitmap newbm = null;
            bm = BitmapFactory.decodeFile(ruta_foto);

            //Para reorientar la Imagen
            ExifInterface exif = null;
            try {
                File pictureFile = new File(ruta_foto);
                exif = new ExifInterface(pictureFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            if (exif != null)
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    newbm = rotateBitmap(bm, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    newbm = rotateBitmap(bm, 180);
                    break;


                case ExifInterface.ORIENTATION_ROTATE_270:

                    newbm = rotateBitmap(bm, 270);

                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    newbm = bm;
                    break;
            }

            // The turned bitmap is encoded as PNG in memory, so the server gets PNG data whatever
            // the source file's format.
            ByteArrayOutputStream bitmapFile = new ByteArrayOutputStream();
            newbm.compress(Bitmap.CompressFormat.PNG, 100, bitmapFile);
            byte[] bitmapdata = bitmapFile.toByteArray();

            InputStream fileInputStream = new ByteArrayInputStream(bitmapdata);

            URL url = new URL(urlServer);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            outputStream = new DataOutputStream(connection.getOutputStream());

            // For a ByteArrayInputStream available() is the count of unread bytes, so the loop
            // ends once it reaches 0 and read is asked for 0 bytes.
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // getResponseCode waits for the server's answer; the response message is kept in
            // error_foto.
            int serverResponseCode = connection.getResponseCode();
            error_foto = connection.getResponseMessage();
            fileInputStream.close();
            outputStream.flush();
            outputStream.close();

            BufferedReader br = null;
            br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            StringBuilder sb = new StringBuilder();
            String output;
            while ((output = br.readLine()) != null) {
                sb.append(output + "\n");
            }
            br.close();

            String texto_respuesta = sb.toString();
            // The stored photo name is taken from the reply text between the first /"> marker and
            // the next </; a reply without the marker throws and the method returns false.
            String tras_marca = texto_respuesta.split("/\">")[1].toString().trim();

            nombre_foto_result = tras_marca.split("</")[0].toString().trim();
            return true;

        } catch (Exception e) {
            app.err_acc("custodia_frg", "SubirImagen", e.toString());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Runs SubirImagen off the main thread and, on success, sends the child register or edit
     * request on the main thread.
     */
    private class ProBarCargaFoto extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            return SubirImagen();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            int progreso = values[0].intValue();
            pDialog.setProgress(progreso);
        }

        @Override
        protected void onPreExecute() {

            // The cancel listener cancels the task if the dialog is cancelled.
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    ProBarCargaFoto.this.cancel(true);
                }
            });
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Only a successful upload goes on; the button text again picks register for the add
            // string and edit otherwise.
            if (result) {
                pDialog.dismiss();

                if (btn_custodia_enviar_hijos.getText().toString().trim().equals(getString(R.string.custodia_btn_agregar))) {

                    BarraCarga();
                    servicio_web_enviar_usuario_pasivo();
                } else {

                    BarraCarga();
                    // Sid_usuario_pasivo was set when the Editar option was chosen in the child
                    // menu.
                    servicio_web_editar_usuario_pasivo(Sid_usuario_pasivo);
                }
            } else {
                // A failed upload sends no register or edit request, so no child is saved with a
                // missing or stale photo name.
                pDialog.dismiss();
                app.msj("Se ha presentado un error. Inténtelo más tarde.");
            }
        }
    }

    /**
     * Inflates a progress bar into a new focusable popup centred on screen and keeps it in
     * pop_win, replacing any earlier reference.
     */
    private void BarraCarga() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        prba = (ProgressBar) inflater.inflate(R.layout.progressbar, null);
        pop_win = new PopupWindow(prba, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
    }

    /**
     * Fills the child form only if the id is among the listed children; the institution is found
     * by a separate linear search with the prompt offset.
     */
    private void Editar_Hijo(String IdUsuario, String Nombre, String Apellidos, String Fecha, String idEmpresa, String Foto) {

        int i;
        for (i = 0; i < Iids_usuarios_pasivos; i++) {
            String id_usuario_pasivo = ids_usuarios_pasivos[i];
            if (id_usuario_pasivo.equals(IdUsuario)) {
                et_custodia_nombre.setText(Nombre);
                et_custodia_apellidos.setText(Apellidos);
                tv_custodia_fecha_nacimiento.setText(Fecha);
                sFechaNacimiento = Fecha;
                // Keeping the stored photo name lets an edit without a new photo send the current
                // name, since SubirImagen skips the upload when path_foto is null.
                nombre_foto_result = Foto;
                break;
            }
        }
        for (i = 0; i < Iids_institucion; i++) {
            String id_institucion = ids_institucion[i];
            if (id_institucion.equals(idEmpresa)) {
                sp_custodia_institucion_hijo.setSelection(i + 1);
                break;
            }
        }

        // The snapshot lets the send handler detect an edit with no change.
        nombre_hijo_tem = Nombre;
        apellidos_hijo_tem = Apellidos;
        institucion_hijo_tem = idEmpresa;
        fecha_nacimiento_tem = Fecha;
        foto_hijo_tem = Foto;

        // The button text is changed before the tab switch, so the child tab listener sees edit
        // mode and does not run the limit check on this form.
        btn_custodia_enviar_hijos.setText("GUARDAR");
        th_custodia_tab_hijos.setCurrentTab(1);

        // Every field is enabled here because an earlier limit check may have disabled them, and
        // editing an existing child is not limited.
        et_custodia_nombre.setEnabled(true);
        et_custodia_apellidos.setEnabled(true);
        sp_custodia_institucion_hijo.setEnabled(true);
        tv_custodia_fecha_nacimiento.setEnabled(true);
        btn_custodia_cargar_foto_hijo.setEnabled(true);
        btn_custodia_enviar_hijos.setEnabled(true);
        btn_custodia_limpiar_hijos.setEnabled(true);

        // Same prefix rule as the contact photo: a full path loads from that path, other values
        // load as a stored child photo by name.
        if (Foto.startsWith("http://www.media-host.example/")) {
            new hilo_internet(hil_img_foto_hijo).execute("imagen perfil path", Foto, v.findViewById(R.id.iv_custodia_foto_hijo));
        } else {
            new hilo_internet(hil_img_foto_hijo).execute("imagen UsuarioPasivo", Foto, v.findViewById(R.id.iv_custodia_foto_hijo));
        }
    }

    /**
     * Asks for confirmation first because, as the dialog text says, changed data must be validated
     * again; Si continues to Editar_Hijo with the same values.
     */
    private void Dialog_Editar_Hijo(final String IdUsuario, final String Nombre, final String Apellidos, final String Fecha, final String idEmpresa, final String Foto) {
        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Editar Perfil Hijo");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText("En caso de cambiar datos de este perfil se tendrá que volver a validar con las instituciones relacionadas.\n\n¿Realmente desea editar este perfil?");
        layout.addView(tv_dialog);

        d.setView(layout);

        d.setPositiveButton("Si", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                Editar_Hijo(IdUsuario, Nombre, Apellidos, Fecha, idEmpresa, Foto);
            }
        });

        d.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }

    /**
     * Offers the album, the camera or cancel; the album intent picks from the external image
     * collection and the camera intent gives no output file.
     */
    private void Dialog_camara() {

        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Seleccionar foto de Perfil");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText("La imagen debe ser tomada de frente y a una distancia no mayor a 1 metro.");
        layout.addView(tv_dialog);

        d.setView(layout);

        d.setPositiveButton("Álbum", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, SELECT_PICTURE);

                } catch (Exception e) {
                    app.err_acc("custodia_frg", "abrir_imagen", e.toString());
                }
            }
        });

        d.setNegativeButton("Camara", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, TAKE_PICTURE);

                } catch (Exception e) {
                    app.err_acc("custodia_frg", "abrir_imagen", e.toString());
                }
            }
        });

        d.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }

    /**
     * First step of deleting a permission: Eliminar opens a second confirmation, Cancelar closes.
     */
    private void Dialog_custodia_permisos(final int position) {

        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Administrar Periodos");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText("¿Desde eliminar el registro?");
        layout.addView(tv_dialog);

        d.setView(layout);

        d.setNegativeButton("Eliminar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                Dialog_custodia_permisos_eliminar(position);
            }
        });

        d.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }

    /**
     * First step of deleting a custody, with the same two-step confirmation as for permissions.
     */
    private void Dialog_custodia_periodos(final int position) {

        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Administrar Periodos");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText("¿Desde eliminar el registro?");
        layout.addView(tv_dialog);

        d.setView(layout);

        d.setNegativeButton("Eliminar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                Dialog_custodia_periodos_eliminar(position);
            }
        });

        d.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }

    /**
     * On Si the permission id at this row position is sent for deletion behind a new loading
     * popup.
     */
    private void Dialog_custodia_permisos_eliminar(final int position) {

        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Eliminar periodo");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText("¿Realmente desea eliminar este registro?");
        layout.addView(tv_dialog);

        d.setView(layout);

        d.setPositiveButton("Si", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    // The position must still match the current list; a reload between the click
                    // and this answer changes which id sits at it.
                    String id_permiso = ids_custodias_Permisos[position];

                    BarraCarga();
                    servicio_web_eliminar_permiso(id_permiso);
                } catch (Exception e) {
                    app.err_acc("custodia_frg", "custodia_periodos", e.toString());
                }
            }
        });

        d.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }

    /**
     * On Si the custody id at this row position is sent for deletion behind a new loading popup.
     */
    private void Dialog_custodia_periodos_eliminar(final int position) {

        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Eliminar periodo");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText("¿Realmente desea eliminar este registro?");
        layout.addView(tv_dialog);

        d.setView(layout);

        d.setPositiveButton("Si", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    String id_custodia = ids_custodias[position];

                    BarraCarga();
                    servicio_web_eliminar_custodia(id_custodia);
                } catch (Exception e) {
                    app.err_acc("custodia_frg", "custodia_periodos", e.toString());
                }
            }
        });

        d.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }

    /**
     * A list dialog whose option order sets which value of which is handled below: 0 edit, 1
     * delete, 2 assign tag, 3 cancel.
     */
    private void Dialog_custodia_usuarios_pasivos(final int position) {

        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Administrar Hijos");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        layout.addView(tv_dialog);

        d.setView(layout);
        CharSequence[] options = {"Editar", "Eliminar", "Asiganar Tag", "Cancelar"};

        d.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    // Edit stores the child id for the later save and loads the child's full
                    // record before the form is filled.
                    case 0: {
                        try {
                            String id_usuario_pasivo = ids_usuarios_pasivos[position];
                            Sid_usuario_pasivo = id_usuario_pasivo;

                            BarraCarga();
                            servicio_web_usuarios_pasivos_x_idusuariopasivo(id_usuario_pasivo);
                        } catch (Exception e) {
                            app.err_acc("custodia_frg", "custodia_periodos", e.toString());
                        }
                        break;
                    }
                    case 1: {
                        Dialog_custodia_usuarios_pasivos_eliminar(position);
                        break;
                    }
                    case 2: {

                        Dialog_custodia_usuarios_pasivos_asignarTag(position);
                        break;
                    }
                    case 3: {

                        dialog.cancel();
                        break;
                    }
                }
            }
        });

        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }

    /**
     * The tag number is passed as typed, without trimming or checks;
     * servicio_web_asignarTag_usuario_pasivo encodes it for the URL.
     */
    private void Dialog_custodia_usuarios_pasivos_asignarTag(final int position) {

        final EditText input = new EditText(getActivity());
        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Asignar Tag");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText("Por favor digite el numero de Tag");
        layout.addView(tv_dialog);
        layout.addView(input);

        d.setView(layout);

        d.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    String id_usuario_pasivo = ids_usuarios_pasivos[position];
                    String NumeroTag = input.getText().toString();
                    BarraCarga();
                    servicio_web_asignarTag_usuario_pasivo(id_usuario_pasivo, NumeroTag);
                } catch (Exception e) {
                    app.err_acc("custodia_frg", "custodia_asignarTag_usuario_pasivo_asignarTag", e.toString());
                }
            }
        });

        d.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }

    /**
     * On Si the child id at this row position is sent for deletion; the reply reloads the child
     * list.
     */
    private void Dialog_custodia_usuarios_pasivos_eliminar(final int position) {

        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Eliminar hijo");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText("¿Realmente desea eliminar este registro?");
        layout.addView(tv_dialog);

        d.setView(layout);

        d.setPositiveButton("Si", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    String id_usuario_pasivo = ids_usuarios_pasivos[position];

                    BarraCarga();
                    servicio_web_eliminar_usuario_pasivo(id_usuario_pasivo);

                } catch (Exception e) {
                    app.err_acc("custodia_frg", "custodia_eliminar_usuario_pasivo", e.toString());
                }
            }
        });

        d.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }

    /**
     * Shows the child and institution names and, on Si, registers a custody with the values passed
     * in, which for the caller shown are the current user as contact and the sentinel dates.
     */
    private void Dialog_custodia_padre(String nombre_hijo, String nombre_empresa, final String id_custodio,
                                       final String id_institucion, final String id_contacto,
                                       final String fecha_inicio, final String fecha_final) {

        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Custodia permanente");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText("Usted no posee la custodia permanente de " + nombre_hijo + " en la institución " + nombre_empresa + ".\n\n\n¿Desea crearla?");
        layout.addView(tv_dialog);

        d.setView(layout);

        d.setPositiveButton("Si", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                try {

                    servicio_web_enviar_custodia(id_custodio, id_institucion, id_contacto, fecha_inicio, fecha_final);

                } catch (Exception e) {
                    app.err_acc("custodia_frg", "servicio_web_enviar_custodia", e.toString());
                }
            }
        });

        d.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }

    /**
     * The policy dialog cannot be cancelled, so it stays until the accept button sends the
     * acceptance and dismisses it.
     */
    private void Dialog_custodia_contrato() {

        final AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
        ad.setIcon(R.mipmap.icon_free);
        ad.setTitle("Política de Cadena de Custodia");
        ad.setCancelable(false);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.custodia_contrato, null);
        view.setPadding(40, 40, 40, 40);

        TextView tv_cutodia_contrato = (TextView) view.findViewById(R.id.tv_cutodia_contrato);
        tv_cutodia_contrato.setText(getString(R.string.custodia_contrato));

        Button btn_custodia_contrato_aceptar = (Button) view.findViewById(R.id.btn_custodia_contrato_aceptar);
        btn_custodia_contrato_aceptar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                servicio_web_custodia_aceptar_contrato();
                ad.dismiss();
            }
        });

        ad.setView(view);
        ad.show();
    }

    /**
     * ACTION_CALL places the call at once rather than opening the dialer, which Android allows
     * only when the app holds the CALL_PHONE permission.
     */
    private void Dialog_custodia_llamar(String NombreEmpresa, final String TelefonoEmpresa) {

        final AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
        ad.setIcon(R.mipmap.icon_free);
        ad.setTitle("Contactar al administrador");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.custodia_llamar, null);
        view.setPadding(40, 40, 40, 40);

        TextView tv_cutodia_llamar = (TextView) view.findViewById(R.id.tv_cutodia_llamar);
        tv_cutodia_llamar.setText("Este usuario no está en un círculo padre, para más información por favor comunicarse con el administrador de " + NombreEmpresa + ".");

        Button btn_custodia_llamar = (Button) view.findViewById(R.id.btn_custodia_llamar);
        btn_custodia_llamar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent llam = new Intent(Intent.ACTION_CALL);

                llam.setData(Uri.parse("tel:" + TelefonoEmpresa));
                startActivity(llam);

                ad.dismiss();
            }
        });

        ad.setView(view);
        ad.show();
    }

    /**
     * Shows a title and a message with a single button that closes the dialog.
     */
    private void Dialog_mensaje(String titulo, String mensaje) {

        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle(titulo);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText(mensaje);
        layout.addView(tv_dialog);

        d.setView(layout);

        d.setPositiveButton("CERRAR", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }


}
