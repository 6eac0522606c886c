/*
 * Assigns a tag number to the current user after the number has been typed twice. btn_click
 * validates both fields, uppercases them and asks for confirmation; it then hides the button,
 * shows the progress popup and calls the assign service. hil_asi turns the reply text into a
 * toast, clears both fields, shows the button again and closes the popup. onCreateView wires the
 * controls at once but builds the popup in a posted runnable, so pop_win is null until that
 * runnable has run.
 */
package com.zenvirio.acces_o;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class asignar_tag_frg extends Fragment {

    View v;
    PopupWindow pop_win;
    ProgressBar prba;

    void controles(){
        try{
            edt_tag1 = (EditText) v.findViewById(R.id.asi_edt_tag1);
            edt_tag2 = (EditText) v.findViewById(R.id.asi_edt_tag2);
            btn = (Button) v.findViewById(R.id.asi_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_click();
                }
            });
        }catch (Exception e){
            app.err_acc("asignar_tag_frg", "controles", e.toString());
        }
    }

    void idioma(){}

    EditText edt_tag1, edt_tag2;
    Button btn;

    /**
     * Checks run in order: first field empty, second field empty, then trimmed texts differing;
     * each check shows a message and focuses the field at fault. The comparison is case-sensitive,
     * so "ab1 " against "AB1" is reported as a mismatch.
     */
    void btn_click(){
        try{
            if (edt_tag1.getText().toString().trim().length() == 0){
                app.msj("Debe ingresar el número de TAG.");
                edt_tag1.requestFocus();
            }
            else if (edt_tag2.getText().toString().trim().length() == 0){
                app.msj("Debe repetir el número de TAG.");
                edt_tag2.requestFocus();
            }
            else if (!edt_tag1.getText().toString().trim().equals(edt_tag2.getText().toString().trim())){
                app.msj("Los números de TAG deben ser iguales.");
                edt_tag2.requestFocus();
            }
            else{
                // Uppercasing applies to the untrimmed text; trimming happens when the URL is
                // built.
                edt_tag1.setText(edt_tag1.getText().toString().toUpperCase());
                edt_tag2.setText(edt_tag2.getText().toString().toUpperCase());
                new AlertDialog.Builder(getActivity())
                        .setMessage("¿Confirma que desea asignar el tag?")
                        .setCancelable(false)
                        .setPositiveButton("Sí",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Hidden while the request is pending so it cannot be
                                    // submitted again; hil_asi shows it again.
                                    btn.setVisibility(View.INVISIBLE);
                                    pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
                                    // The URL is the assign service, the user id and the encoded
                                    // trimmed tag, followed by the result of comparing the app
                                    // string with "School"; equals applies before concatenation,
                                    // so the last segment is "true" or "false".
                                    new hilo_internet(hil_asi).execute(
                                            "servicio web",
                                            getString(R.string.sw_asignar_url) + "/" + app.glo_usu + "/" + Uri.encode(edt_tag1.getText().toString().trim()) + "/" + getString(R.string.app).equals("School")
                                    );
                                }
                            }
                        )
                        .setNegativeButton("No", null)
                        .show();
            }
        }catch (Exception e){
            app.err_acc("asignar_tag_frg", "btn_click", e.toString());
        }
    }

    /**
     * The result key comes from sw_asignar_met, a different resource from the one used in the URL;
     * only the two exact reply texts get specific messages, and every other text gets the generic
     * failure.
     */
    hilo_respuesta hil_asi = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try{
                JSONObject obj = new JSONObject((String) dat);
                String res = obj.getString(getString(R.string.sw_asignar_met) + "Result");
                if (res.equals("Tag agregado correctamente")){
                    app.msj("El TAG fue exitosamente asignado.");
                }
                else if (res.equals("No puede agregar Tag tipo Activo en version 'free'")){
                    app.msj("Para asignar tags tipo Activo debe descargar la versión Acces-o School.");
                }
                else{
                    app.msj("Hubo un problema al asignar el TAG, talvez el número es incorrecto o pertenece a otra persona. Inténtelo más tarde.");
                }
                // Both fields are cleared for every reply that parses, including failures.
                edt_tag1.getText().clear();
                edt_tag2.getText().clear();
            }catch (Exception e){
                app.err_acc("asignar_tag_frg", "hil_asi", e.toString());
            }
            // Outside the try, so the button and the popup are restored even if parsing fails.
            btn.setVisibility(View.VISIBLE);
            pop_win.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.asignar_tag_lay, container, false);
        // Controls are wired before the posted runnable builds pop_win.
        controles();
        idioma();
        v.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                prba = (ProgressBar) inf.inflate(R.layout.progressbar, null);
                pop_win = new PopupWindow(prba, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
            }
        });
        return v;
    }

}
