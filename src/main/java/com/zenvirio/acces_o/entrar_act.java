/*
 * Signs a user in and walks them through a chain of web-service calls before opening the main
 * menu. Each step starts a hilo_internet task whose JSON reply arrives in the next hilo_respuesta
 * callback: login (hil_res), condomino check (hil_con), menu list (hil_obtener_menu), login log
 * entry (hil_insertar_bitacora_login), then menu_act. The steps share results through static
 * fields on app (user id, user type, company, menu keys and titles), so each request uses values
 * that an earlier callback set. When stored credentials exist, onCreate hides the form and starts
 * the chain without a tap.
 */
package com.zenvirio.acces_o;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class entrar_act extends ActionBarActivity {

    EditText edt_cor, edt_con;
    Button btn_ent, esp1;
    ProgressBar prba;
    ImageView img_logo_login;
    LinearLayout ll_entrada_main;
    PopupWindow pop_win;

    /**
     * Handles the login reply. A failed request also reaches the catch block, because
     * hilo_internet then returns text starting with "doInBackground = ", which is not JSON.
     */
    hilo_respuesta hil_res = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Si responde un JSONObject en el parametro Result, es porque el usuario existe
                JSONObject aux = obj.getJSONObject(getString(R.string.sw_usu_correo_met) + "Result");
                // Obtener el IdUsuario segun el correo y contraseña ingresados
                app.glo_usu = aux.getString("IdUsuario");
                app.glo_fot = aux.getString("Foto");
                app.glo_tipo_usuario = aux.getString("tipoUsuario");

                // Los tipos de usuario 2 y 3 pertenecen a una empresa
                String tipo_usuario = aux.getString("tipoUsuario");
                // Example: tipoUsuario "3" takes the company id from the nested Empresa object,
                // while "1" falls back to company "1".
                if(tipo_usuario.equals("2")  || tipo_usuario.equals("3") ){
                    app.glo_empresa = aux.getJSONObject("Empresa").getString("idEmpresa");
                }else{
                    app.glo_empresa = "1";
                }

                // Guardar datos de acceso para las proximas veces que se abra la app
                app.guardar_local("cor", edt_cor.getText().toString());
                // Credentials are stored only after the reply parsed into a user object, so a
                // rejected login leaves the saved values unchanged.
                app.guardar_local("con", edt_con.getText().toString());
                // Determinar si es condomino y se usara para mostrar distintas opciones del menu
                new hilo_internet(hil_con).execute("servicio web", getString(R.string.sw_condomino) + "/" + aux.getString("IdUsuario"));
            } catch (Exception e) {
                // Si el parametro Result no es valido, el correo o la contraseña son incorrectos
                app.msj("Correo o contraseña incorrectos.");
                // Puts the whole form back, including the fields, background and logo that
                // onCreate hides for an automatic login, so a failed stored login still leaves a
                // usable screen.
                btn_ent.setVisibility(View.VISIBLE);
                prba.setVisibility(View.INVISIBLE);
                ll_entrada_main.setBackgroundColor(getResources().getColor(R.color.col_bla));
                img_logo_login.setVisibility(View.GONE);
                edt_cor.setVisibility(View.VISIBLE);
                edt_con.setVisibility(View.VISIBLE);
                esp1.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Stores whether the user is a condomino and then always asks for the menu, even when this
     * reply fails.
     */
    hilo_respuesta hil_con = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Guardar si el usuario es o no condomino para usar en el menu principal
                boolean est = Boolean.valueOf(obj.getString(getString(R.string.sw_condomino) + "Result"));
                app.glo_es_condomino = (est == true)?"TRUE":"FALSE";
                // Example: a condomino of type "3" sends condominio "1" and vigilante "1"; a type
                // "1" user who is not a condomino sends "0" and "0".
                servicio_web_obtener_menu(getString(R.string.app),(est == true)?"1":"0",
                        (app.glo_tipo_usuario.equals("3"))?"1":"0",app.glo_usu);
            } catch (Exception  exc) {
                app.glo_es_condomino = "FALSE";
                app.err_acc("entrar_act","hil_con",exc.toString());
                // On a bad reply the menu is still requested, with condominio "0", so sign-in is
                // not blocked.
                servicio_web_obtener_menu(getString(R.string.app),"0",(app.glo_tipo_usuario.equals("3"))?"1":"0",app.glo_usu);
            }
        }
    };

    /**
     * Fills app.glo_menu with menu keys and app.glo_menu_titulos with matching titles, index for
     * index.
     */
    hilo_respuesta hil_obtener_menu = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try{
                JSONObject obj = new JSONObject((String) dat);
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_obt_menu) + "Result");
                app.glo_menu = new String[arr.length()];
                app.glo_menu_titulos = new String[arr.length()];
                if(arr.length()>0){
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject element = arr.getJSONObject(i);
                        String Menu = element.getString("Menu");
                        app.glo_menu[i] = Menu;
                        // The title is the string resource named glo_idioma, an underscore and the
                        // key. getIdentifier returns 0 when no such resource exists, getString(0)
                        // then throws, and the catch below skips the login log and navigation.
                        app.glo_menu_titulos[i] = getResources().getString (getResources().getIdentifier(app.glo_idioma + "_" + Menu , "string" , getPackageName()));
                    }
                } else {

                    // Default menu used when the server returns an empty list.
                    String [] menu_tem = new String[]{
                            "perfil_frg",
                            "contactos_frg",
                            "invitar_frg",
                            "asignar_tag_frg",
                            "acercade_frg",
                            "salir_frg"
                    };

                    app.glo_menu = new String [menu_tem.length];
                    app.glo_menu_titulos = new String [menu_tem.length];
                    for(int i=0;i<menu_tem.length;i++){
                        app.glo_menu[i] = menu_tem[i];
                        app.glo_menu_titulos[i] = getResources().getString (getResources().getIdentifier(app.glo_idioma + "_" + menu_tem[i] , "string" , getPackageName()));
                    }
                }

                // The login log is written only after both menu arrays are filled.
                servicio_web_insertar_bitacora_login();
            }catch (Exception e) {
                app.err_acc("entrar_act","hil_obtener_menu",e.toString());
            }
            pop_win.dismiss();
        }
    };

    /**
     * The last step of the chain: a reply of true starts the background services and opens
     * menu_act. False only shows a message and stays on this screen.
     */
    hilo_respuesta hil_insertar_bitacora_login = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try{
                JSONObject obj = new JSONObject((String) dat);
                // responde true si la entrada fue insertada
                boolean resp = Boolean.valueOf(obj.getString(getString(R.string.sw_ins_bitacora_login) + "Result"));
                if (resp) {
                    // InicioServicio prevents a second start of a service that is already running.
                    if(!InicioServicio(servicio.class)) {
                        startService( new Intent(entrar_act.this, servicio.class) );
                    }
                    if(!InicioServicio(servicio_gps.class)) {
                        startService( new Intent(entrar_act.this, servicio_gps.class) );
                    }
                    Intent intent = new Intent(entrar_act.this, menu_act.class);
                    startActivity(intent);
                } else {
                    // Si responde false, hubo un error
                    app.msj("Error, por favor intente nuevamente.");
                }
            }catch (Exception e) {
                app.err_acc("entrar_act","hil_insertar_bitacora_login",e.toString());
            }
            pop_win.dismiss();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entrar_lay);

        controles();

        // The logo stays hidden for manual entry and is shown only during an automatic login.
        img_logo_login.setVisibility(View.GONE);

        // ocultar el teclado
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Closes the soft keyboard, which could otherwise open on the focused email field at
        // launch.
        imm.hideSoftInputFromWindow(edt_cor.getWindowToken(), 0);

        // The views must already be bound by controles, because idioma sets their texts.
        idioma();
        app.ocultar_teclado(edt_cor);
        app.ocultar_teclado(edt_con);
        edt_cor.setText(app.leer_local("cor"));
        edt_con.setText(app.leer_local("con"));

        // Si se ha iniciado sesion anteriormente, iniciar de forma transparente sin que el usuario tenga que hacerlo
        if(!app.leer_local("cor").equals("")){
            ll_entrada_main.setBackgroundColor(getResources().getColor(R.color.col_azul_oscuro));
            img_logo_login.setVisibility(View.VISIBLE);
            edt_cor.setVisibility(View.GONE);
            edt_con.setVisibility(View.GONE);
            btn_ent.setVisibility(View.GONE);
            esp1.setVisibility(View.GONE);
            servicio_web_logear();
        }

        btn_ent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                servicio_web_logear();
            }
        });
    }

    /**
     * Builds the login path from the request name, the email and the password, each passed through
     * app.URLinvalidos first.
     */
    public void servicio_web_logear(){
        // iniciar la animacion de Cargando..
        try{
            prba.setVisibility(View.VISIBLE);
            // Hiding the button keeps it from being tapped again while the request is running.
            // hil_res shows it again only when the login fails.
            btn_ent.setVisibility(View.INVISIBLE);
            app.ocultar_teclado(edt_con);
            // iniciar la tarea asincrina, indicando la URL del servicio web
            new hilo_internet(hil_res).execute("servicio web",
                    getString(R.string.sw_usu_correo_url) + "/"
                            + app.URLinvalidos(edt_cor.getText().toString()) + "/"
                            + app.URLinvalidos(edt_con.getText().toString()));
        }catch (Exception e){
            app.err_acc("entrar_act","servicio_web_insertar_bitacora_login",e.toString());
        }
    }

    /**
     * Every argument becomes one path segment, in this order: app, condominio, vigilante, user id.
     */
    public void servicio_web_obtener_menu(String tipo, String condominio, String vigilante, String idUsuario){
        try{
            new hilo_internet(hil_obtener_menu).execute("servicio web", getString(R.string.sw_obt_menu)
                    + "/" + tipo
                    + "/" + condominio
                    + "/" + vigilante
                    + "/" + idUsuario);
        }catch (Exception e){
            app.err_acc("entrar_act","servicio_web_obtener_menu",e.toString());
        }
    }

    /**
     * Needs app.glo_usu, which hil_res sets earlier in the chain.
     */
    public void servicio_web_insertar_bitacora_login(){
        try {
            // Marcar que el usuario ha entrado a la App con fecha y hora actual.
            // Le envio el IMEI al servicio web que sera guardado en la BD
            new hilo_internet(hil_insertar_bitacora_login).execute(
                    "servicio web", getString(R.string.sw_ins_bitacora_login)
                            + "/" + app.glo_usu
                            + "/" + app.glo_imei
                            + "/Android_" + getString(R.string.app)
                            + "/1");
        } catch (Exception e) {
            app.err_acc("entrar_act","servicio_web_insertar_bitacora_login",e.toString());
        }
    }

    /**
     * The resource ids are found by name using the current language prefix. A missing name gives
     * id 0, which makes setHint or setText throw, and the error is only logged.
     */
    public void idioma(){
        try {
            // Obtener el identificador del texto segun el idioma, puesto que es dinamico (!)
            // Agregar al EditText de correo el valor del idioma
            edt_cor.setHint(getResources().getIdentifier(app.glo_idioma + "_entrar_txt_cor", "string", getPackageName()));
            // ...igual para con
            edt_con.setHint(getResources().getIdentifier(app.glo_idioma + "_entrar_txt_con", "string", getPackageName()));
            // ...igual para btn
            btn_ent.setText(getResources().getIdentifier(app.glo_idioma + "_entrar_btn_ent", "string", getPackageName()));
        }catch (Exception e){
            app.err_acc("entrar_act","idioma",e.toString());
        }
    }

    /**
     * Must run right after setContentView and before anything that touches these fields.
     */
    void controles(){
        try {
            // captura de controles
            ll_entrada_main = (LinearLayout) findViewById(R.id.ll_entrada_main);
            edt_cor = (EditText) findViewById(R.id.entrar_edt_cor);
            edt_con = (EditText) findViewById(R.id.entrar_edt_con);
            btn_ent = (Button) findViewById(R.id.entrar_btn_ent);
            prba = (ProgressBar) findViewById(R.id.ent_prba);
            img_logo_login = (ImageView) findViewById(R.id.img_logo_login);
            esp1 = (Button) findViewById(R.id.esp1);
        } catch (Exception e) {
            app.err_acc("entrar_act","controles",e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.entrar, menu);
        return true;
    }

    @Override
    public void onBackPressed(){
        Bundle extras = getIntent().getExtras();
        if(extras == null){
            finish();
        }
    }

    private boolean InicioServicio(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and matching is by fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
