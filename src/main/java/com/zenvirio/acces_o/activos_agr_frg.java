/*
 * Adds an asset through a web service. onCreateView sets the activity title and posts a runnable
 * that wires the button and builds the progress popup. The button handler trims and checks brand,
 * serial and description in that order, asks for confirmation, and then starts hilo_internet with
 * hil_agr as its callback. hil_agr reads the boolean result, shows a message, switches to the
 * asset list on success, and closes the popup after either outcome.
 */
package com.zenvirio.acces_o;

import static com.zenvirio.acces_o.app.URLinvalidos;
import static com.zenvirio.acces_o.app.err_acc;
import static com.zenvirio.acces_o.app.glo_usu;
import static com.zenvirio.acces_o.app.msj;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import org.json.JSONObject;

public class activos_agr_frg extends Fragment
{
    View frg;
    ProgressBar prba;
    PopupWindow pop_win;
    EditText edt_mar, edt_ser, edt_des;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        frg=inflater.inflate(R.layout.activos_agr_frg, container, false);

        ((menu_act)getActivity()).mTitle="Agregar activo";
        ((menu_act)getActivity()).restoreActionBar();

        // Control lookup and popup creation are posted, so they happen after onCreateView returns;
        // the button does nothing until this runnable has run.
        frg.post(new Runnable() {
            public void run() {
                controles();

                LayoutInflater inf = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                prba=(ProgressBar)inf.inflate(R.layout.progressbar, null);
                // The popup holds only the progress bar and is created focusable, so it takes
                // focus while a request is running.
                pop_win=new PopupWindow(prba,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            }
        });

        return frg;
    }


    void controles()
    {
        try
        {
            edt_mar=(EditText)frg.findViewById(R.id.act_agr_edt_mar);
            edt_ser=(EditText)frg.findViewById(R.id.act_agr_edt_ser);
            edt_des=(EditText)frg.findViewById(R.id.act_agr_edt_des);

            Button btn=(Button)frg.findViewById(R.id.act_agr_btn);
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    btn_agr_click();
                }
            });
        }
        catch(Exception exc) {err_acc("activos_agr_frg", "controles", exc.toString());}
    }


    void btn_agr_click()
    {
        try
        {
            // Each field is trimmed and written back before its check, so whitespace-only input
            // counts as empty and the trimmed text is what gets sent.
            edt_mar.setText(edt_mar.getText().toString().trim());

            // Checks stop at the first empty field, which gets a message and the focus; later
            // fields are not trimmed until earlier ones pass.
            if(edt_mar.getText().toString().length()==0)
            {
                msj("Debe ingresar la marca.");
                edt_mar.requestFocus();
            }
            else
            {
                edt_ser.setText(edt_ser.getText().toString().trim());

                if(edt_ser.getText().toString().length()==0)
                {
                    msj("Debe ingresar el número de serie.");
                    edt_ser.requestFocus();
                }
                else
                {
                    edt_des.setText(edt_des.getText().toString().trim());

                    if(edt_des.getText().toString().length()==0)
                    {
                        msj("Debe ingresar la descripción.");
                        edt_des.requestFocus();
                    }
                    else
                    {
                        // The dialog can't be dismissed by tapping outside it; "No" only closes it
                        // and sends nothing.
                        new AlertDialog.Builder(getActivity())
                                .setMessage("¿Confirma que desea agregar este activo?")
                                .setCancelable(false)
                                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The popup is shown before the request starts and is
                                        // dismissed by hil_agr when the response arrives.
                                        pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
                                        // The path is the service name, then the user,
                                        // description, brand and serial, in that order. This
                                        // differs from the order in which the fields are checked.
                                        // Each typed value passes through URLinvalidos first.
                                        new hilo_internet(hil_agr).execute("servicio web", getString(R.string.sw_activos_agr) +
                                                "/" + glo_usu + "/" + URLinvalidos(edt_des.getText().toString()) + "/" + URLinvalidos(edt_mar.getText().toString()) +
                                                "/" + URLinvalidos(edt_ser.getText().toString()));
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                }
            }
        }
        catch(Exception exc) {pop_win.dismiss(); err_acc("activos_agr_frg", "btn_agr_click", exc.toString());}
    }


    /**
     * Callback for the add request; dat is read as the JSON response text.
     */
    hilo_respuesta hil_agr=new hilo_respuesta()
    {
        @Override
        public void obtener_respuesta(Object dat)
        {
            try
            {
                //guardar la respuesta
                JSONObject obj=new JSONObject((String) dat);
                // The flag sits under the service name plus "Result". Boolean.valueOf gives true
                // only for the text "true" in any letter case, so any other value is reported as a
                // failure.
                boolean est=Boolean.valueOf(obj.getString(getString(R.string.sw_activos_agr) + "Result"));

                if(est) //el activo fue agregado exitosamente
                {
                    msj("El activo fue agregado.");

                    //ir al listado de activos
                    Fragment aaf = new activos_list_elim_frg();
                    // On success this fragment is replaced in R.id.container by the asset list;
                    // the transaction is not added to the back stack.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.beginTransaction().replace(R.id.container, aaf).commit();
                }
                else msj("El activo no pudo ser agregado, inténtelo más tarde.");
            }
            catch(Exception exc) {err_acc("activos_agr_frg", "hil_agr", exc.toString());}

            // Placed after the catch, so the popup closes whether parsing succeeded or threw.
            pop_win.dismiss();
        }
    };
}
