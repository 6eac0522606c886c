/*
 * Shows the current user's assets, fetched from a web service, as a list of inflated rows that
 * each carry a delete button, plus two buttons that swap this screen for the add or associate
 * screens. onCreateView posts a runnable that builds a centered progress popup, shows it, wires
 * the controls and starts the load. hil_act then rebuilds lin_con from the JSON reply and closes
 * the popup. A delete tap asks for confirmation, shows the popup and calls the delete service,
 * whose callback hil_eli reports the result and reloads the list on success. pop_win, prba and
 * lin_con are shared fields, so the posted setup must run before either callback arrives.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class activos_list_elim_frg extends Fragment {

    /**
     * Root view inflated in onCreateView; every later view lookup searches it.
     */
    View frg;
    /**
     * Modal progress popup built in the posted runnable and null until then; it is shown before
     * each request and dismissed at the end of each callback.
     */
    PopupWindow pop_win;
    ProgressBar prba;

    /**
     * Wires the navigation buttons and caches the list container and the empty-list text; a failed
     * lookup is only logged, so later fields can stay null.
     */
    void controles(){
        try{
            Button btn_agr = (Button) frg.findViewById(R.id.act_btn_agr);
            btn_agr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment aaf = new activos_agr_frg();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Replaces whatever is in R.id.container with the add screen; the transaction
                    // is not added to the back stack.
                    fm.beginTransaction().replace(R.id.container, aaf).commit();
                }
            });
            Button btn_aso = (Button) frg.findViewById(R.id.act_btn_aso);
            btn_aso.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment aaf = new activos_aso_frg();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.beginTransaction().replace(R.id.container, aaf).commit();
                }
            });
            lin_con = (LinearLayout) frg.findViewById(R.id.act_lin);
            txv_noh = (TextView) frg.findViewById(R.id.act_lis_eli_txv_noh);
        }catch (Exception e){
            app.err_acc("activos_list_elim_frg", "controles", e.toString());
        }
    }

    public void cargar_activos(){
        try{
            // The URL is the service name from R.string.sw_activos_obt, a slash and the current
            // user id; the reply is delivered to hil_act, which dismisses pop_win.
            new hilo_internet(hil_act).execute("servicio web", getString(R.string.sw_activos_obt) + "/" + app.glo_usu);
        }catch (Exception e){
            app.err_acc("activos_list_elim_frg", "cargar_activos", e.toString());
        }
    }

    TextView txv_noh;
    /**
     * Parses the reply as an object whose array sits under the service name plus "Result"; each
     * element supplies IdActivo, Marca, Numero_Serie, Descripcion and a "tag" field.
     */
    hilo_respuesta hil_act = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try{
                JSONObject obj = new JSONObject((String) dat);
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_activos_obt) + "Result");
                LinearLayout lin_pri = null;
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Clears earlier rows so that a reload after a delete does not duplicate them.
                lin_con.removeAllViews();
                // i is declared outside the loop so that afterwards it equals the number of rows
                // added; with 3 assets i ends at 3 and lin_pri still points at the third row.
                int i=0;
                for (; i<arr.length(); i++){
                    JSONObject act = arr.getJSONObject(i);
                    // Rows are read by child position, so the layout must keep this order: child 0
                    // is a RelativeLayout holding the info block at 0 and the delete button at 1,
                    // child 1 holds the description pair, and child 3 is the trailing section.
                    lin_pri = (LinearLayout) inflater.inflate(R.layout.activos_list_elim_frg_dat, null);
                    RelativeLayout rel_mar_ser_bot = (RelativeLayout) lin_pri.getChildAt(0);
                    LinearLayout lin_mar_ser = (LinearLayout) rel_mar_ser_bot.getChildAt(0);
                    TextView txv = (TextView) lin_mar_ser.getChildAt(0);
                    txv.setText(act.getString("IdActivo"));
                    TextView txv1 = (TextView) ((LinearLayout) lin_mar_ser.getChildAt(1)).getChildAt(1);
                    txv1.setText(act.getString("Marca"));
                    TextView txv2 = (TextView) ((LinearLayout) lin_mar_ser.getChildAt(2)).getChildAt(1);
                    txv2.setText(act.getString("Numero_Serie"));
                    TextView txv3 = (TextView) ((LinearLayout) lin_mar_ser.getChildAt(3)).getChildAt(1);
                    // The tag field holds JSON text that is parsed a second time; if it is missing
                    // or not JSON, the exception ends the loop, the remaining rows are skipped and
                    // the catch only logs it.
                    txv3.setText(new JSONObject(act.getString("tag")).getString("NumeroTag"));
                    Button btn = (Button) rel_mar_ser_bot.getChildAt(1);
                    // A final copy is captured by the listener, so each button deletes its own
                    // row's id.
                    final String act_id = act.getString("IdActivo");
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn_eli_click(act_id);
                        }
                    });
                    TextView txv4 = (TextView) ((LinearLayout)lin_pri.getChildAt(1)).getChildAt(1);
                    txv4.setText(act.getString("Descripcion"));
                    // Looks up the same container as lin_con.
                    LinearLayout lin_lay = (LinearLayout) frg.findViewById(R.id.act_lin);
                    lin_lay.addView(lin_pri);
                }
                //-- oculta la sección final del último elemento
                if (i>0){
                    ((RelativeLayout) lin_pri.getChildAt(3)).setVisibility(View.GONE);
                }
                // Shows the empty-list text only when no row was added.
                if (i==0){ txv_noh.setVisibility(View.VISIBLE); } else { txv_noh.setVisibility(View.GONE); }
            }catch (Exception e){
                app.err_acc("activos_list_elim_frg", "hil_act", e.toString());
            }
            // Placed outside the try so the popup closes even when parsing fails.
            pop_win.dismiss();
        }
    };

    LinearLayout lin_con;

    /**
     * The dialog is not cancelable, so only Sí or No close it; No does nothing.
     */
    void btn_eli_click(final String ida){
        try{
            new AlertDialog.Builder(getActivity())
                    .setMessage("¿Confirma que desea eliminar este activo?")
                    .setCancelable(false)
                    .setPositiveButton("Sí",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
                                // The URL is the delete service name, the asset id and the user
                                // id, separated by slashes.
                                new hilo_internet(hil_eli).execute("servicio web", getString(R.string.sw_activos_eli) + "/" + ida + "/" + app.glo_usu);
                            }
                        }
                    )
                    .setNegativeButton("No", null)
                    .show();
        }catch (Exception exc){
            pop_win.dismiss();
            app.err_acc("activos_list_elim_frg", "btn_eli_click", exc.toString());
        }
    }

    hilo_respuesta hil_eli = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try{
                JSONObject obj = new JSONObject((String) dat);
                // Boolean.valueOf accepts only "true", ignoring case, so "True" counts as success
                // while "false", any other text or an empty value gives the failure message.
                boolean est = Boolean.valueOf(obj.getString(getString(R.string.sw_activos_eli) + "Result"));
                if (est){
                    app.msj("El activo fue eliminado.");
                    // Reloading rebuilds the list without the deleted row.
                    cargar_activos();
                }else{
                    app.msj("El activo no pudo ser eliminado, inténtelo más tarde.");
                }
            }catch (Exception e){
                app.err_acc("activos_list_elim_frg", "hil_eli", e.toString());
            }
            pop_win.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds it to the container.
        frg = inflater.inflate(R.layout.activos_list_elim_frg, container, false);
        // The setup is posted to run later on the UI thread, after onCreateView has returned; the
        // popup is shown before controles and the first load so that hil_act has a popup to
        // dismiss.
        frg.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                prba = (ProgressBar) inf.inflate(R.layout.progressbar, null);
                // Focusable popup sized to wrap the spinner.
                pop_win = new PopupWindow(prba, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
                pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
                controles();
                cargar_activos();
            }
        });
        return frg;
    }

}
