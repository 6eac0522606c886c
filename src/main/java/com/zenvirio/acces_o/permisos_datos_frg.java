/*
 * Collects a location, a start and end date-time and, when the idu argument is "cédula", an ID
 * number and optional phone, then sends a time-limited authorization to the web service.
 * onCreateView shows a progress popup and calls cargar_fincas, whose reply fills the location
 * arrays read by the spinner popup. The accept button runs verificaciones and then a cédula
 * lookup. hil_ced_dat uses that reply to pick the endpoint and ask for confirmation. hil_ace
 * handles the grant reply and, for subscribers, hil_con checks the contact list. These callbacks
 * share fields such as idu, ced_id, spn_idx and pop_win, so they depend on running in this order.
 */
package com.zenvirio.acces_o;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;

public class permisos_datos_frg extends Fragment {
    /**
     * Root view inflated in onCreateView; controles finds every control through it, so it must be
     * set first.
     */
    View v;
    String idu; //id_usuario en caso de ser tag ó codigo
    /**
     * Progress popup shared by two steps: it is created in the runnable posted from onCreateView,
     * shown again before the grant request, and dismissed by hil_fin and hil_ace.
     */
    PopupWindow pop_win;
    /**
     * ProgressBar that fills pop_win; it is also the anchor view handed to showAtLocation.
     */
    ProgressBar prba;
    /**
     * arr_fin_des has one more entry than arr_fin_ids because slot 0 holds the prompt, so
     * description i+1 belongs to id i; both stay null until hil_fin has run.
     */
    String[] arr_fin_ids, arr_fin_des; //arreglos para finca
    /**
     * Spinner position of the chosen location, counted in arr_fin_des; it is only stored when
     * above 0, so arr_fin_ids[spn_idx - 1] is the matching id.
     */
    int spn_idx;
    TextView txv_fin, txv_des, txv_has;
    EditText edt_ced, edt_tel;
    LinearLayout lin_cedtel;
    /**
     * Subscriber data from the cédula lookup; an empty ced_id marks "not a subscriber" for hil_ace
     * and hil_con.
     */
    String ced_id, ced_nom, ced_ema;

    /*******************
     * Hilo_internet
     ******************/
    hilo_respuesta hil_fin = new hilo_respuesta() {
        // Parses the locations reply, whose array sits under the service name plus "Result", and
        // then dismisses the progress popup even when parsing fails.
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                //obtener_json
                JSONObject obji;
                JSONObject obje = new JSONObject((String) dat);
                JSONArray arr = obje.getJSONArray(getString(R.string.sw_fincas) + "Result");

                arr_fin_ids = new String[arr.length()];
                // Extra slot for the spinner prompt; with 3 locations, arr_fin_ids gets 3 entries
                // and arr_fin_des gets 4.
                arr_fin_des = new String[arr.length() + 1];
                arr_fin_des[0] = "Click aquí para seleccionar ubicación";
                int i;
                for (i = 0; i < arr.length(); i++) {
                    obji = arr.getJSONObject(i);
                    arr_fin_ids[i] = obji.getString("IdFinca");

                    // Empresa arrives as a JSON string inside the object, so it is parsed on its
                    // own before its name is read.
                    JSONObject emp = new JSONObject(obji.getString("Empresa"));
                    arr_fin_des[i + 1] = emp.getString("Nombre") + " - " + obji.getString("CodigoFinca");
                }
                // After the loop i equals the array length, so 0 means the reply held no
                // locations; the label then gets a text that verificaciones rejects.
                if (i == 0) {
                    arr_fin_des[0] = "No posee lugares registrados";
                    txv_fin.setText("No posee lugares registrados");
                }
            } catch (Exception e) {
                app.err_acc("permisos_datos_frg", "hil_fin", e.toString());
            }
            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_ced_dat = new hilo_respuesta() {
        // Handles the cédula lookup reply, chooses the grant endpoint and the question, and asks
        // the user to confirm before anything is granted.
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                String idc = "", sw, tel = "", msj;
                // Cleared on every reply so a subscriber found by an earlier lookup does not carry
                // over into this one.
                ced_id = "";
                ced_nom = "";
                ced_ema = "";
                if (idu.equals("cédula")) { //si lo que leyó fue cedula
                    // Any parse failure is swallowed and leaves ced_id empty, which the code below
                    // treats as a non-subscriber.
                    try {
                        JSONObject obje = new JSONObject((String) dat);
                        JSONObject obji = obje.getJSONObject(getString(R.string.sw_usu_ced)+"Result");
                        ced_id = obji.getString("IdUsuario");
                        ced_nom = obji.getString("Nombre")+" "+obji.getString("Apellidos");
                        ced_ema = obji.getString("Correo");
                    } catch (Exception e) { }
                }

                // Three cases: an unregistered cédula uses sw_permiso_ced with the typed number
                // and phone; a subscriber uses sw_permiso with the found user id; a tag or QR code
                // uses sw_permiso with idu itself.
                if(idu.equals("cédula") && ced_id.length()==0){ //No es suscriptor
                    idc = edt_ced.getText().toString();
                    // An empty phone becomes "_" so the URL keeps the same number of segments;
                    // phone 555 gives "555/", and the issuing user id follows it.
                    tel = (edt_tel.getText().toString().length() == 0)? "_/" : edt_tel.getText().toString()+"/";
                    sw = getString(R.string.sw_permiso_ced);
                    msj = "¿Confirma que desea autorizar la cédula "+idc+"?";
                }
                else{ //Todo lo demás (es suscriptor o tag o código QR
                    if(idu.equals("cédula") && ced_id.length()>0) { //cédula suscriptor
                        idc = ced_id;
                        msj = "¿Confirma que desea autorizar a "+ced_nom+"?";
                    }
                    else{ //todo lo demás: tag o QR
                        idc = idu;
                        msj = "¿Confirma que desea otorgar la autorización?";
                    }
                    // tel stays "" in this branch, so the URL built below has no phone segment.
                    sw = getString(R.string.sw_permiso);
                }

                // Copied into final locals so the anonymous click listener can read them.
                final String s=sw, sid_um=idc, st=tel;
                new AlertDialog.Builder(getActivity())
                        .setMessage(msj)
                        .setCancelable(false)
                        .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Shows the progress popup again; hil_ace dismisses it when the
                                // grant reply arrives.
                                pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
                                // fechora_guiones turns "dd/MM/yyyy HH:mm" into "dd-MM-yyyy
                                // HH-mm", so substring(0, 10) is the date part and substring(11)
                                // the time part. The labels are read when Sí is pressed, not when
                                // the dialog opens.
                                new hilo_internet(hil_ace).execute
                                        ("servicio web",
                                                s + "/" +
                                                        fechora_guiones(txv_des.getText().toString()).substring(0, 10) +         //Fecha desde
                                                        "/" + fechora_guiones(txv_has.getText().toString()).substring(0, 10) +   //Fecha hasta
                                                        "/" + fechora_guiones(txv_des.getText().toString()).substring(11) +      //Hora desde
                                                        "/" + fechora_guiones(txv_has.getText().toString()).substring(11) +      //Hora hasta
                                                        "/" + sid_um + "/" + st + app.glo_usu +  //Id_um/tel/usuemi
                                                        "/" + arr_fin_ids[spn_idx - 1]);                                         //Id_finca
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            } catch (Exception e) {
                app.err_acc("permisos_datos_frg", "hil_ced_dat", e.toString());
            }
        }
    };

    hilo_respuesta hil_ace = new hilo_respuesta() {
        // Reads the grant result and sends the user on to the next screen; the progress popup is
        // dismissed afterwards whatever the outcome.
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                int sw;
                JSONObject obj = new JSONObject((String) dat);
                // Same test as in hil_ced_dat, so the result key matches the endpoint that was
                // actually called; ced_id still holds the value set there.
                if(idu.equals("cédula") && ced_id.length()==0){ //No es suscriptor
                    sw = R.string.sw_permiso_ced;
                }
                else{ //Sí es suscriptor
                    sw = R.string.sw_permiso;
                }
                // The result comes as text; Boolean.valueOf is true only for "true" in any case,
                // and any other text counts as a failure.
                boolean est = Boolean.valueOf(obj.getString(getString(sw) + "Result"));
                //verificar
                if (est) { //normal
                    app.msj("La autorización fue aceptada.");
                    // Only a subscriber found by cédula has an id to look up in the contact list.
                    // New cédulas, tags and QR codes go straight back to permisos_frg.
                    if(ced_id.length()>0) { //Sí es suscriptor
                        //Verificar si está en la lista de contactos
                        new hilo_internet(hil_con).execute
                                ("servicio web",
                                        getString(R.string.sw_contac_url)+"/"+app.glo_usu);
                    }
                    else{ //El tag, qr o la cedula son usuarios nuevos, no contactos
                        Fragment frg = new permisos_frg();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        // Replaces this screen in R.id.container, so the form and its fields are
                        // left behind.
                        fm.beginTransaction().replace(R.id.container, frg).commit();
                    }
                }
                else{
                    app.msj("Hubo un problema al aceptar autorización, inténtelo más tarde.");
                }
            } catch (Exception e) {
                app.err_acc("permisos_datos_frg", "hil_ace", e.toString());
            }
            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_con = new hilo_respuesta() {
        // Looks for ced_id among the issuing user's contacts and offers to send an invitation when
        // it is not there.
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obje = new JSONObject((String) dat);
                JSONArray arr = obje.getJSONArray(getString(R.string.sw_contac_met) + "Result");
                int i;
                // The break leaves i below the length on a match.
                for(i = 0 ; i < arr.length(); i++){ //buscar para ver si ya es contacto
                    if(arr.getJSONObject(i).getString("IdUsuario").equals(ced_id)) //Sí es contacto
                        break;
                }
                // i reaching the length means no match, which includes an empty contact list.
                if(i >= arr.length()){ //no lo halla, no es contacto
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Esta persona no está en su lista de contactos, ¿desea enviarle una invitación?")
                            .setCancelable(false)
                            .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Fragment frg = new invitar_frg();
                                    Bundle bun = new Bundle();
                                    // invitar_frg receives the subscriber's email from the lookup
                                    // under the key "ema".
                                    bun.putString("ema", ced_ema);
                                    frg.setArguments(bun);
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    fm.beginTransaction().replace(R.id.container, frg).commit();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Fragment frg = new permisos_frg();
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    fm.beginTransaction().replace(R.id.container, frg).commit();
                                }
                            })
                            .show();
                }
                else{ //sí es contacto
                    Fragment frg = new permisos_frg();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.beginTransaction().replace(R.id.container, frg).commit();
                }

            } catch (Exception e) {
                app.err_acc("permisos_datos_frg", "hil_con", e.toString());
            }
        }
    };

    /*******************
     * Metodos
     ******************/
    boolean verificaciones(){
        // Checks the form in order and reports only the first problem found; returns true only
        // when every check passes. The checks compare labels with their exact placeholder texts,
        // so those texts must stay identical wherever they are set.
        boolean bln = false;
        if(txv_fin.getText().toString().equals("No posee lugares registrados")){
            app.msj("Debe seleccionar la ubicación.");
        }
        else if(txv_fin.getText().toString().equals("No ha seleccionado ubicación")){
            app.msj("Debe seleccionar la ubicación.");
        }
        else if(txv_des.getText().toString().equals("No ha seleccionado fecha Desde")){
            app.msj("Debe seleccionar la fecha Desde.");
        }
        else if(txv_has.getText().toString().equals("No ha seleccionado fecha Hasta")){
            app.msj("Debe seleccionar la fecha Hasta.");
        }
        else if(fechora_num(txv_des.getText().toString()) >= fechora_num(txv_has.getText().toString())) {
            app.msj("La fecha Hasta debe ser mayor a la fecha Desde.");
        }
        else{
            if(idu.equals("cédula")){
                // Trims in place so the lookup and grant URLs, which read these fields later, get
                // the trimmed values.
                edt_ced.setText(edt_ced.getText().toString().trim());
                edt_tel.setText(edt_tel.getText().toString().trim());
                if(edt_ced.getText().toString().trim().length()==0){
                    app.msj("Debe ingresar la cédula.");
                    edt_ced.requestFocus();
                    // Focuses the empty field and asks for the soft keyboard so the user can type
                    // straight away.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edt_ced, InputMethodManager.SHOW_IMPLICIT);
                    return bln;
                }
            }
            bln = true;
        }
        return bln;
    }

    /**
     * After validation, requests the cédula lookup with the typed number. The request is sent for
     * every idu; hil_ced_dat reads the reply only when idu is "cédula".
     */
    void btn_ace_onclick(){
        try{
            if(verificaciones()){
                new hilo_internet(hil_ced_dat).execute("servicio web", getString(R.string.sw_usu_ced)+"/"+edt_ced.getText().toString());
            }
        } catch (Exception e) {
            app.err_acc("permisos_datos_frg", "btn_ace_click", e.toString());
        }
    }

    /**
     * Shows a popup with a spinner over arr_fin_des; its button writes the choice back to txv_fin
     * and spn_idx.
     */
    void txv_fin_onclick(){
        try{
            LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ScrollView sv = (ScrollView) inf.inflate(R.layout.permisos_datos_finca, null);
            final PopupWindow pw = new PopupWindow(sv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.showAtLocation(sv, Gravity.CENTER, 0, 40);

            final LinearLayout ll = (LinearLayout)sv.getChildAt(0);
            // Children are found by position (spinner at 3, button at 5), so the layout's child
            // order must keep these indices.
            final Spinner spn = (Spinner)ll.getChildAt(3);
                    /*******************
                     * Llenar Spinner Fincas
                     *******************/
                    // Un simple_spinner_item
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, arr_fin_des);
                    // Aplicar al spinner
                    spn.setAdapter(adapter);
                    // Restores the earlier choice unless the label still shows the prompt text.
                    if(!txv_fin.getText().toString().equals("No ha seleccionado ubicación")) //Ya se selecciono antes, seleccionar en spinner
                        spn.setSelection(spn_idx);
            Button btn = (Button)ll.getChildAt(5);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position 0 is the prompt, so picking it resets the label and leaves spn_idx
                    // as it was.
                    if(spn.getSelectedItemPosition() == 0) {
                        txv_fin.setText("No ha seleccionado ubicación");
                        txv_fin.setTextColor(getResources().getColor(R.color.col_gris_claro));
                    }
                    else {
                        txv_fin.setText(arr_fin_des[spn.getSelectedItemPosition()]);
                        txv_fin.setTextColor(getResources().getColor(R.color.col_azul_oscuro));
                        spn_idx = spn.getSelectedItemPosition();
                    }
                    pw.dismiss();
                }
            });

        } catch (Exception e) {
            app.err_acc("permisos_datos_frg", "txv_fin_onclick", e.toString());
        }
    }

    /**
     * Builds "dd/MM/yyyy" with a zero-padded day and month, so day 5 and month 3 give "05/03/"
     * followed by the year. The month passed in must already be 1-based.
     */
    String fecha_pantalla(int dia, int mes, int ano){
        String stg = "";
        try {
            //dia
            stg = (dia<10? "0"+String.valueOf(dia) : String.valueOf(dia));
            //mes
            stg += "/" + (mes<10? "0"+String.valueOf(mes) : String.valueOf(mes));
            //ano
            stg += "/" + ano;
        } catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fecha_pantalla", e.toString());
        }
        return stg;
    }

    /**
     * Builds "HH:mm", so 8 and 7 give "08:07". Joined to fecha_pantalla by a space, it yields the
     * label format that the fechora helpers slice.
     */
    String hora_pantalla(int hor, int min){
        String stg = "";
        try {
            //hora
            stg = (hor<10? "0"+String.valueOf(hor) : String.valueOf(hor));
            //min
            stg += ":" + (min<10? "0"+String.valueOf(min) : String.valueOf(min));
        } catch (Exception e) {
            app.err_acc("permisos_datos_frg", "hora_pantalla", e.toString());
        }
        return stg;
    }

    /**
     * The fechora helpers read fixed positions of "dd/MM/yyyy HH:mm": day 0–2, month 3–5, year
     * 6–10, hour 11–13, minute from 14. The int versions return -1 and the string versions "" when
     * the text is too short or not numeric.
     */
    int fechora_dia_int(String fh){
        int dia = -1;
        try {
            dia = Integer.valueOf(fh.substring(0, 2));
        }
        catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_dia_int", e.toString());
        }
        return dia;
    }

    int fechora_mes_int(String fh){
        int mes = -1;
        try {
            mes = Integer.valueOf(fh.substring(3, 5));
        }
        catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_mes_int", e.toString());
        }
        return mes;
    }

    int fechora_ano_int(String fh){
        int ano = -1;
        try {
            ano = Integer.valueOf(fh.substring(6, 10));
        }
        catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_ano_int", e.toString());
        }
        return ano;
    }

    int fechora_hor_int(String fh){
        int hor = -1;
        try {
            hor = Integer.valueOf(fh.substring(11, 13));
        }
        catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_hor_int", e.toString());
        }
        return hor;
    }

    int fechora_min_int(String fh){
        int min = -1;
        try {
            min = Integer.valueOf(fh.substring(14));
        }
        catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_min_int", e.toString());
        }
        return min;
    }

    String fechora_dia_str(String fh){
        String dia = "";
        try {
            dia = fh.substring(0, 2);
        }
        catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_dia_str", e.toString());
        }
        return dia;
    }

    String fechora_mes_str(String fh){
        String mes = "";
        try {
            mes = fh.substring(3, 5);
        }
        catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_mes_str", e.toString());
        }
        return mes;
    }

    String fechora_ano_str(String fh){
        String ano = "";
        try {
            ano = fh.substring(6, 10);
        }
        catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_ano_str", e.toString());
        }
        return ano;
    }

    String fechora_hor_str(String fh){
        String hor = "";
        try {
            hor = fh.substring(11, 13);
        }
        catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_hor_str", e.toString());
        }
        return hor;
    }

    String fechora_min_str(String fh){
        String min = "";
        try {
            min = fh.substring(14);
        }
        catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_min_str", e.toString());
        }
        return min;
    }

    /**
     * Swaps both separators for dashes so date and time can go into URL path segments without
     * extra slashes.
     */
    String fechora_guiones(String fh){
        String stg = "";
        try {
            stg = fh.replace("/", "-").replace(":", "-");
        } catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_guiones", e.toString());
        }
        return stg;
    }

    /**
     * Joins year, month, day, hour and minute, so a label "dd/MM/yyyy HH:mm" becomes the number
     * yyyyMMddHHmm, and a later moment always gives a larger value; it returns -1 when the text
     * does not parse.
     */
    long fechora_num(String fh){
        long num = -1;
        try {
            num = Long.valueOf(fechora_ano_str(fh)+fechora_mes_str(fh)+fechora_dia_str(fh)+fechora_hor_str(fh)+fechora_min_str(fh));
        } catch (Exception e) {
            app.err_acc("permisos_datos_frg", "fechora_num", e.toString());
        }
        return num;
    }

    /**
     * Shows date and time pickers; its button writes the picked moment to txv_des in "dd/MM/yyyy
     * HH:mm" form.
     */
    void txv_des_onclick(){
        try{
            LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ScrollView sv = (ScrollView)inf.inflate(R.layout.permisos_datos_desde, null);
            final PopupWindow pw = new PopupWindow(sv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.showAtLocation(sv, Gravity.CENTER, 0, 40);

            final LinearLayout ll = (LinearLayout)sv.getChildAt(0);
            // Pickers and button are found by position (1, 3 and 5), so the layout's child order
            // must keep these indices.
            final DatePicker fec = (DatePicker)ll.getChildAt(1);
            final TimePicker hor = (TimePicker)ll.getChildAt(3);

            //Si ya se seleccionó anteriormente, recordarlo
            if(!txv_des.getText().toString().equals("No ha seleccionado fecha Desde")) {
                // DatePicker months are 0-based, hence the -1 here and the +1 when the label is
                // written back.
                fec.updateDate(fechora_ano_int(txv_des.getText().toString()), fechora_mes_int(txv_des.getText().toString())-1, fechora_dia_int(txv_des.getText().toString()));

                hor.setCurrentHour(fechora_hor_int(txv_des.getText().toString()));
                hor.setCurrentMinute(fechora_min_int(txv_des.getText().toString()));
            }

            Button btn = (Button)ll.getChildAt(5);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txv_des.setText(fecha_pantalla(fec.getDayOfMonth(), fec.getMonth()+1, fec.getYear()) + " " + hora_pantalla(hor.getCurrentHour(), hor.getCurrentMinute()));
                    txv_des.setTextColor(getResources().getColor(R.color.col_azul_oscuro));
                    pw.dismiss();
                }
            });

        } catch (Exception e) {
            app.err_acc("permisos_datos_frg", "txv_des_onclick", e.toString());
        }
    }

    /**
     * Mirror of txv_des_onclick for the end label and its own layout; changes to one should be
     * made to the other as well.
     */
    void txv_has_onclick(){
        try{
            LayoutInflater inf = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ScrollView sv = (ScrollView)inf.inflate(R.layout.permisos_datos_hasta, null);
            final PopupWindow pw = new PopupWindow(sv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.showAtLocation(sv, Gravity.CENTER, 0, 40);

            final LinearLayout ll = (LinearLayout)sv.getChildAt(0);
            final DatePicker fec = (DatePicker)ll.getChildAt(1);
            final TimePicker hor = (TimePicker)ll.getChildAt(3);
            //Si ya se seleccionó anteriormente, recordarlo
            if(!txv_has.getText().toString().equals("No ha seleccionado fecha Hasta")) {
                // Same 0-based month shift as for the start picker.
                fec.updateDate(fechora_ano_int(txv_has.getText().toString()), fechora_mes_int(txv_has.getText().toString())-1, fechora_dia_int(txv_has.getText().toString()));
                hor.setCurrentHour(fechora_hor_int(txv_has.getText().toString()));
                hor.setCurrentMinute(fechora_min_int(txv_has.getText().toString()));
            }

            Button btn = (Button)ll.getChildAt(5);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txv_has.setText(fecha_pantalla(fec.getDayOfMonth(), fec.getMonth()+1, fec.getYear()) + " " + hora_pantalla(hor.getCurrentHour(), hor.getCurrentMinute()));
                    txv_has.setTextColor(getResources().getColor(R.color.col_azul_oscuro));
                    pw.dismiss();
                }
            });

        } catch (Exception e) {
            app.err_acc("permisos_datos_frg", "txv_has_onclick", e.toString());
        }
    }

    /**
     * Binds the controls and their click handlers; it reads both v and idu, so it has to run after
     * those are set.
     */
    void controles() {
        try {
            //Aceptar
            Button btn = (Button)v.findViewById(R.id.per_dat_btn_ace);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_ace_onclick();
                }
            });

            //Finca
            txv_fin = (TextView) v.findViewById(R.id.per_dat_txv_fin);
            txv_fin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txv_fin_onclick();
                }
            });

            //Desde
            txv_des = (TextView) v.findViewById(R.id.per_dat_txv_des);
            txv_des.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txv_des_onclick();
                }
            });

            //Hasta
            txv_has = (TextView) v.findViewById(R.id.per_dat_txv_has);
            txv_has.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txv_has_onclick();
                }
            });

            //Cédula y tel
            edt_ced=(EditText)v.findViewById(R.id.per_dat_edt_ced);
            edt_tel=(EditText)v.findViewById(R.id.per_dat_edt_tel);
            lin_cedtel=(LinearLayout)v.findViewById(R.id.per_dat_lin_cedtel);
            // The cédula and phone inputs appear only when idu is "cédula"; for tags and QR codes
            // they stay hidden.
            if(idu.equals("cédula"))
                lin_cedtel.setVisibility(View.VISIBLE);
            else
                lin_cedtel.setVisibility(View.GONE);

        } catch (Exception e) {
            app.err_acc("permisos_datos_frg", "controles", e.toString());
        }
    }

    /**
     * Requests the issuing user's locations; the reply goes to hil_fin, which also closes the
     * progress popup opened before this call.
     */
    public void cargar_fincas(){
        try {
            new hilo_internet(hil_fin).execute("servicio web", getString(R.string.sw_fincas)+"/"+app.glo_usu);
        } catch (Exception e) {
            app.err_acc("permisos_datos_frg", "cargar_fincas", e.toString());
        }
    }

    /*******************
     * OnCreateView
     ******************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.permisos_datos_lay, container, false);

        try{
            //Recibir parametros
            Bundle bun = getArguments();
            // Without arguments idu becomes "", so the equals checks elsewhere always have a
            // string to compare.
            if(bun != null)
                idu = bun.getString("idu");
            else
                idu = "";

            //Controles
            controles();

            //Variables
            ced_id = "";
            ced_nom = "";
            ced_ema = "";

            //Popupwindow con progressbar
            v.post(new Runnable() {
                @Override
                public void run() {
                    // Runs once the view is attached, where the popup can be shown; cargar_fincas
                    // is called only after pop_win exists, because hil_fin dismisses it.
                    LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    prba = (ProgressBar)inf.inflate(R.layout.progressbar, null);
                    pop_win = new PopupWindow(prba, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);

                    cargar_fincas();
                }
            });

        } catch (Exception e) {
            app.err_acc("permisos_datos_frg", "oncreateview", e.toString());
        }

        return v;
    }
}
