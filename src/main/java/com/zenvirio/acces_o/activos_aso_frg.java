/*
 * Links a tag to an asset through chained web-service calls. After the layout is inflated and the
 * button wired, a posted runnable shows the progress popup and requests the user's assets. hil_act
 * lists untagged assets in spn_act, records the tag numbers already in use in arr_tag_aso, and
 * then calls cargar_tags; its callback hil_tag fills spn_tag with the remaining tags and closes
 * the popup. The button handler checks both lists and selections, confirms, and sends the chosen
 * ids, and hil_aso reports the result. Because hil_tag reads arr_tag_aso, the tag request is only
 * started from hil_act.
 */
package com.zenvirio.acces_o;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class activos_aso_frg extends Fragment {
    View frg;
    ProgressBar prba;
    PopupWindow pop_win;
    Spinner spn_act, spn_tag;
    /**
     * arr_act_ids and arr_tag_ids run parallel to the texts shown in the spinners, shifted by one,
     * because position 0 of each spinner holds a prompt. arr_tag_aso holds the tag numbers already
     * linked to an asset.
     */
    ArrayList<String> arr_act_ids, arr_act_des, arr_tag_ids, arr_tag_cod, arr_tag_aso;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frg = inflater.inflate(R.layout.activos_aso_frg, container, false);

        controles();

        ((menu_act) getActivity()).mTitle = "Asociar activo";
        ((menu_act) getActivity()).restoreActionBar();

        // The popup is created and shown here and stays up across both loading requests, until
        // hil_tag dismisses it.
        frg.post(new Runnable() {
            public void run() {
                LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                prba = (ProgressBar) inf.inflate(R.layout.progressbar, null);
                pop_win = new PopupWindow(prba, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
                cargar_activos(); //cargar los activos (y tags asociados)
            }
        });
        
        return frg;
    }


    void controles() {
        try {
            spn_act = (Spinner) frg.findViewById(R.id.act_aso_spn_act);
            spn_tag = (Spinner) frg.findViewById(R.id.act_aso_spn_tag);

            Button btn = (Button) frg.findViewById(R.id.act_aso_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_click();
                }
            });
        } catch (Exception exc) { err_acc("activos_aso_frg", "controles", exc.toString());}
    }


    public void cargar_activos() {
        try {
            //llamar al servicio web y pasarlo al hilo_internet
            new hilo_internet(hil_act).execute("servicio web", getString(R.string.sw_activos_obt) + "/" + glo_usu);
        } catch (Exception exc) {pop_win.dismiss(); err_acc("activos_aso_frg", "cargar_activos", exc.toString());}
    }


    /**
     * Callback for the asset request; it fills the asset spinner and then starts the tag request.
     */
    hilo_respuesta hil_act=new hilo_respuesta() {
                @Override
                public void obtener_respuesta(Object dat) {
                    try {
                        //guardar la respuesta
                        JSONObject obj = new JSONObject((String) dat);
                        // The assets are in the array under the service name plus "Result".
                        JSONArray arr = obj.getJSONArray(getString(R.string.sw_activos_obt) + "Result");

                        arr_act_ids = new ArrayList<String>();
                        arr_act_des = new ArrayList<String>();
                        // The prompt at index 0 keeps arr_act_des one entry longer than
                        // arr_act_ids.
                        arr_act_des.add("Click aquí para seleccionar activo");

                        arr_tag_aso = new ArrayList<String>();

                        //obtener la información de los activos y tags
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject act = arr.getJSONObject(i);
                            // The "tag" field is itself JSON text and is parsed again to read
                            // NumeroTag. An empty number means the asset has no tag yet, so it is
                            // listed; otherwise its tag number is recorded as taken.
                            String num_tag = new JSONObject(act.getString("tag")).getString("NumeroTag");

                            if (num_tag.length() == 0) //no posee tag asociado
                            {
                                //agregar el activo a la lista
                                arr_act_ids.add(act.getString("IdActivo"));
                                arr_act_des.add(act.getString("Marca") + " - " + act.getString("Descripcion"));
                            } else arr_tag_aso.add(num_tag);
                        }

                        // If no untagged asset was found, only the prompt remains and it is
                        // replaced by a notice. arr_act_ids then stays empty, which btn_click
                        // checks.
                        if(arr_act_des.size()==1) arr_act_des.set(0, "No posee activos");

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arr_act_des);
                        spn_act.setAdapter(adapter);
                    } catch (Exception exc) {
                        pop_win.dismiss();
                        err_acc("activos_aso_frg", "hil_act", exc.toString());
                    }

                    // Called after the catch, so the tag request is made even when the asset
                    // response failed to parse.
                    cargar_tags();
                }
            };


    public void cargar_tags() {
        try {
            //llamar al servicio web y pasarlo al hilo_internet
            new hilo_internet(hil_tag).execute("servicio web", getString(R.string.sw_tags_activo) + "/" + glo_usu);
        } catch (Exception exc) {pop_win.dismiss(); err_acc("activos_aso_frg", "cargar_tags", exc.toString());}
    }


    hilo_respuesta hil_tag=new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                //guardar la respuesta
                JSONObject obj = new JSONObject((String) dat);
                // Same key pattern: the service name plus "Result".
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_tags_activo) + "Result");

                arr_tag_ids = new ArrayList<String>();
                arr_tag_cod = new ArrayList<String>();
                arr_tag_cod.add("Click aquí para seleccionar el tag");

                //agregar los tags que no se encuentran asociados a un activo al comboBox
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject tag = arr.getJSONObject(i);
                    String tag_num = tag.getString("NumeroTag");

                    // A tag is offered only if its number is not linked to an asset. E.g. with
                    // tags A, B and C, and B taken, the spinner shows the prompt, A and C, and
                    // arr_tag_ids holds the ids of A and C.
                    if (!arr_tag_aso.contains(tag_num)) {
                        arr_tag_ids.add(tag.getString("IdTagPerfilUsuario"));
                        arr_tag_cod.add(tag_num);
                    }
                }

                // With no free tag, the prompt becomes a notice and arr_tag_ids stays empty.
                if(arr_tag_cod.size()==1) arr_tag_cod.set(0, "No posee tags disponibles");

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arr_tag_cod);
                spn_tag.setAdapter(adapter);
            } catch (Exception exc) {
                err_acc("activos_aso_frg", "hil_tag", exc.toString());
            }
            // Closes the popup opened before the asset request, whether or not this parse
            // succeeded.
            pop_win.dismiss();
        }
    };


    void btn_click()
    {
        try
        {
            // Empty id lists are checked first (tags, then assets), then the spinner positions;
            // performClick opens the spinner that still needs a choice.
            if(arr_tag_ids.size()==0) msj("No puede asociar tag porque no posee tags.");
            else
            {
                if(arr_act_ids.size()==0) msj("No puede asociar activo porque no posee activos.");
                else
                {
                    if(spn_tag.getSelectedItemPosition()==0)
                    {
                        msj("Debe seleccionar un tag de la lista.");
                        spn_tag.performClick();
                    }
                    else
                    {
                        if(spn_act.getSelectedItemPosition()==0)
                        {
                            msj("Debe seleccionar un activo de la lista.");
                            spn_act.performClick();
                        }
                        else
                        {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("¿Confirma que desea asociar tag y activo?")
                                    .setCancelable(false)
                                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);

                                            // The spinner position minus one gives the list index:
                                            // position 2 in spn_act sends arr_act_ids.get(1). The
                                            // path is the service name, the asset id, then the tag
                                            // id.
                                            new hilo_internet(hil_aso).execute("servicio web", getString(R.string.sw_aso_tag_act) +
                                                    "/" + arr_act_ids.get(spn_act.getSelectedItemPosition() - 1) + "/" + arr_tag_ids.get(spn_tag.getSelectedItemPosition() - 1));
                                        }
                                    })
                                    .setNegativeButton("No", null)
                                    .show();
                        }
                    }
                }
            }
        }
        catch(Exception exc) {pop_win.dismiss(); err_acc("activos_aso_frg", "btn_click", exc.toString());}
    }


    hilo_respuesta hil_aso=new hilo_respuesta()
    {
        @Override
        public void obtener_respuesta(Object dat)
        {
            try
            {
                //guardar la respuesta
                JSONObject obj=new JSONObject((String) dat);
                // Only the text "true", in any letter case, counts as success.
                boolean est=Boolean.valueOf(obj.getString(getString(R.string.sw_aso_tag_act) + "Result"));

                if(est) //asociado exitosamente
                {
                    msj("Tag y activo fueron asociados exitosamente.");

                    //ir al listado de activos
                    Fragment aaf = new activos_list_elim_frg();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // On success the asset list replaces this fragment without a back-stack entry.
                    fm.beginTransaction().replace(R.id.container, aaf).commit();
                }
                else msj("No fue posible asociar tag y activo.");
            }
            catch(Exception exc) {err_acc("activos_aso_frg", "hil_aso", exc.toString());}

            // After the catch, so the popup closes on success, failure or a parse error.
            pop_win.dismiss();
        }
    };
}
