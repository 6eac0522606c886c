/*
 * Lets the signed-in user invite someone by email with a chosen relation type. After the view is
 * laid out, a progress popup opens and the relation list is requested. hil_rel fills the spinner
 * and closes the popup. Sending checks the inputs, asks for confirmation, shows the popup again
 * and sends the request, and hil_env reports the result, restores the button and closes the popup.
 */
package com.zenvirio.acces_o;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

public class invitar_frg extends Fragment {

    View v;
    Spinner spn;
    EditText edt_cor;
    Button btn_env;
    /**
     * arr_rel_des holds a placeholder at index 0 and is one entry longer than arr_rel_ids.
     * Description i+1 belongs to id i.
     */
    String [] arr_rel_des, arr_rel_ids;
    ProgressBar prba;
    PopupWindow pop_win;

    hilo_respuesta hil_rel = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {

            try {

                JSONObject obj = new JSONObject((String) dat);
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_relaciones_met) + "Result");
                // Example: two relations from the server give three spinner entries and two ids.
                arr_rel_des = new String[arr.length()+1];
                arr_rel_ids = new String[arr.length()];
                arr_rel_des[0] = "Click aquí para seleccionar la relación";
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject elem = arr.getJSONObject(i);
                    arr_rel_des[i+1] = elem.getString("Descripcion");
                    arr_rel_ids[i] = elem.getString("IdTipoRelacion");
                }
                spn = (Spinner) v.findViewById(R.id.inv_spn);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arr_rel_des);
                spn.setAdapter(adapter);

            } catch (Exception e) {
                app.err_acc("invitar_frg", "hil_rel", e.toString());
            }
            // Runs whether or not the list loaded, so the progress popup never stays open.
            pop_win.dismiss();

        }
    };

    hilo_respuesta hil_env = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {

                JSONObject obj = new JSONObject((String) dat);
                boolean est = Boolean.valueOf(obj.getString(getString(R.string.sw_invit_met) + "Result"));

                if(est){
                    app.msj("La invitación fue enviada.");
                }else{
                    app.msj("Hubo un problema al enviar invitación. Inténtelo más tarde.");
                }

            } catch (Exception e) {
                app.err_acc("invitar_frg", "hil_env", e.toString());
            }
            // Done after either outcome, so the user can try again.
            btn_env.setVisibility(View.VISIBLE);
            pop_win.dismiss();
        }
    };


    void controles(){
        try {

            edt_cor = (EditText) v.findViewById(R.id.inv_edt_cor);
            btn_env = (Button) v.findViewById(R.id.inv_btn_env);
            btn_env.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_env_click();
                }
            });

            // Si viene un bundle con el correo, deshabilitar para evitar error
            Bundle bun = getArguments();
            // An email passed in by the caller under "ema" is filled in and locked.
            if(bun != null){
                edt_cor.setText(bun.getString("ema"));
                edt_cor.setEnabled(false);
            }

        } catch (Exception e) {
            app.err_acc("invitar_frg", "controles", e.toString());
        }
    }

    void idioma() {

    }

    public void cargar_relaciones(){

        try {
            new hilo_internet(hil_rel).execute("servicio web", getString(R.string.sw_relaciones_url) + "/" + app.glo_usu);
        } catch (Exception e) {
            app.err_acc("invitar_frg", "cargar_relaciones", e.toString());
        }

    }

    void btn_env_click(){

        try {

            // The checks run in order, and the first failure shows its message and points the user
            // at the control to fix.
            if(arr_rel_ids.length==0){
                app.msj("No puede enviar invitaciones porque no hay relaciones en la lista.");
                spn.performClick();
            }else if(edt_cor.getText().toString().trim().length()==0){
                app.msj("Debe ingresar el correo electrónico del invitado.");
                edt_cor.performClick();
            }else if(spn.getSelectedItemPosition()==0){
                app.msj("Debe seleccionar una relación con el invitado.");
                spn.performClick();
            }else{
                new AlertDialog.Builder(getActivity())
                        .setMessage("¿Confirma que desea enviar la invitación?")
                        .setCancelable(false)
                        .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                btn_env.setVisibility(View.INVISIBLE);
                                // hil_env dismisses this popup when the reply arrives.
                                pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
                                // Subtracting 1 skips the placeholder. Example: spinner position 2
                                // sends arr_rel_ids[1].
                                new hilo_internet(hil_env).execute("servicio web",
                                        getString(R.string.sw_invit_url) + "/" + app.glo_usu
                                                + "/" + edt_cor.getText().toString().trim()
                                                + "/" +  arr_rel_ids[spn.getSelectedItemPosition() - 1]);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }

        } catch (Exception e) {
            app.err_acc("invitar_frg", "btn_env_click", e.toString());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.invitar_lay, container, false);

        try {

            // Inicializar tareas
            controles();
            idioma();

            // dejar que se cargue el fragment y luego agregar la progress bar de carga en el centro
            v.post(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
                    prba = (ProgressBar) inf.inflate(R.layout.progressbar, null);
                    pop_win = new PopupWindow(prba, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
                    cargar_relaciones();
                }
            });

        } catch (Exception e) {
            app.err_acc("invitar_frg","btn_env_click",e.toString());
        }

        return v;

    }
}
