package com.zenvirio.acces_o;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's notifications from the web service. Tapping a row offers to delete that
 * notification, and the list is then reloaded.
 */
public class notificacion_frg extends Fragment {
    View v;
    ListView lv_notificaciones;
    SimpleAdapter AD;
    /**
     * Holds notification ids parallel to the adapter rows, so the list position is the index.
     */
    String IdNotificacion[];
    PopupWindow pop_win;
    ProgressBar prba;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.notificacion_lay, container, false);

        lv_notificaciones = (ListView) v.findViewById(R.id.lv_notificaciones);

        idioma();
        lv_notificaciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position later indexes IdNotificacion.
                Dialog_eliminar_notificacion(position);
            }
        });

        //CONSUMO DEL SERVICIO WEB PARA OBTENER LAS NOTIFICACIONES DEL USUARIO
        //POST ESPERA A QUE LA VISTA ESTE LISTA ANTES DE MOSTRAR LA BARRA DE CARGA
        v.post(new Runnable(){
            public void run(){
                //SE INICIA LA BARRA DE CARGA
                BarraCarga();
                //SE LLAMA AL SERVICIO WEB PARA OBTENER LAS NOTIFICACIONES
                servicio_web_obtener_notificaciones_x_id();
            }
        });


        return v;
    }

    //INICIA EL POPUPWINDOW DE BARRA DE CARGA MIENTRAS RESPONDE EL SERVICIO WEB
    private void BarraCarga(){
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //SE INSTANCIA EL PROGRESS_BAR DEL LAYOUT progressbar
        prba = (ProgressBar)inflater.inflate(R.layout.progressbar, null);

        /*
         * Construtor de PopupWindow:
         * <p>public PopupWindow (View contentView, int width, int height,
         * boolean focusable)</p>
         **/
        pop_win= new PopupWindow(prba, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        // showAtLocation(View parent, int gravity, int x, int y)
        pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);

    }


    //ESTE METODO PONE LA ZONA DE TRADUCCIÓN DEL UI
    void idioma(){

    }


    //SERVICIOS WEB
    public void servicio_web_obtener_notificaciones_x_id(){
        // Path is sw_obt_notificaciones_x_id/glo_usu/<app>. The same resource name plus "Result"
        // is the JSON key read in the response.
        try{
            new hilo_internet(hil_obtener_notificaciones_x_id).execute(
                    "servicio web",
                    getString(R.string.sw_obt_notificaciones_x_id)+
                            "/"+app.glo_usu+
                            "/"+getString(R.string.app));
        }catch(Exception ex){
            app.err_acc("notificacion_frg","servicio_web_custodia_hijos_x_id",ex.toString());
        }
    }
    /**
     * The parameter hides the IdNotificacion field, so only the single id passed in is sent.
     */
    public void servicio_web_eliminar_notificacion(String IdNotificacion){
        try{
            new hilo_internet(hil_eliminar_notificacion).execute(
                    "servicio web",
                    getString(R.string.sw_eli_notificaciones)+
                            "/"+IdNotificacion);
        }catch(Exception ex){
            app.err_acc("notificacion_frg","servicio_web_eliminar_notificacion",ex.toString());
        }
    }



    /* HILOS DE RESPUESTA */
    //SERVICIO WEB
    hilo_respuesta hil_obtener_notificaciones_x_id = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            // Each array element needs IdNotificacion, Comentario and Fecha. A missing key throws
            // and aborts the whole refresh, and the old adapter stays in place. An empty array
            // shows an empty list.
            try{
                //CONVERTIR LA RESPUESTA DEL SERVICIO WEB DE STRING A JSON
                JSONObject json = new JSONObject((String)dat);

                //CONVERTIR EL JSON EN UN ARRAY DE JSON
                JSONArray json_array = json.getJSONArray(
                        getString(R.string.sw_obt_notificaciones_x_id) + "Result");

                //ARRAY CON LOS ID DE LAS NOTIFICACIONES, EN EL ORDEN DE LA LISTA
                IdNotificacion = new String[json_array.length()];
                //  LISTA QUE TIENE MUCHOS MAP
                List<Map<String, String>> data = new ArrayList<Map<String, String>>();

                //RECORRER EL ARRAY JSON PARA LISTAR LAS NOTIFICACIONES DEL USUARIO
                for (int x = 0; x < json_array.length(); x++) {

                    //OBTENER EL OBJETO DE LA POSICION DEL ARRAY JSON
                    JSONObject json_notificaciones = json_array.getJSONObject(x);

                    //OBTENER DE EL JSON EN LA POSICION X EL KEY IdNotificacion
                    IdNotificacion[x] = json_notificaciones.getString("IdNotificacion");

                    //NUEVO MAP
                    Map<String, String> datanum = new HashMap<String, String>();

                    //PONER EN EL MAP EL KEY COMENTARIO CON EL VALOR DE JSON OBJECT
                    datanum.put("Comentario", json_notificaciones.getString("Comentario"));
                    //PONER EN EL MAP EL KEY FECHA CON EL VALOR DE JSON OBJECT
                    datanum.put("Fecha", json_notificaciones.getString("Fecha"));

                    //agrega el map a la lista
                    data.add(datanum);
                }

                //  Mapeo los datos al listview
                String[] from = {"Comentario", "Fecha"};
                // Matched to from by position: Comentario goes to txt_comentario and Fecha to
                // txt_fecha.
                int[] to = {R.id.txt_comentario, R.id.txt_fecha};

                //  Creo un simple adapter
                AD = new SimpleAdapter(getActivity(),
                        data,
                        R.layout.notificacion_lv,
                        from,
                        to);

                //  Muestro la información en el listview
                lv_notificaciones.setAdapter(AD);


            }catch(Exception ex){
                app.err_acc("notificacion_frg","hil_vigilante_custodia_hijos_x_id",ex.toString());
            }

            //SE CIERRA EL POP WINDOWS
            pop_win.dismiss();
        }
    };

    hilo_respuesta hil_eliminar_notificacion = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try{
                //CONVERTIR LA RESPUESTA DEL SERVICIO WEB DE STRING A JSON
                JSONObject json = new JSONObject((String)dat);

                // Only a "true" string, in any case, counts as success.
                boolean estado = Boolean.valueOf(json.
                        getString(getString(R.string.sw_eli_notificaciones) + "Result"));

                //SI LA RESPUESTA FUE VERDADERA EL BOOLEAN (estado) = "true"
                if (estado) {
                    // The popup is left open on purpose. The reload runs without a new BarraCarga,
                    // so the same pop_win is dismissed by the list handler.
                    app.msj("Notificación eliminada correctamente");
                    //LA RECARGA DE LA LISTA CIERRA LA BARRA DE CARGA
                    servicio_web_obtener_notificaciones_x_id();

                } else {
                    app.msj("Error al eliminar notificación");
                    // No reload follows on this path or on an exception, so the popup must be
                    // closed here.
                    pop_win.dismiss();
                }
            }
            catch(Exception ex){
                app.err_acc("notificacion_frg","hil_eliminar_notificacion",ex.toString());
                pop_win.dismiss();
            }
        }
    };



    //  DIALOGOS

    //  **   DIALOGO ELIMINAR NOTIFICACIÓN AL TOCAR UN ITEM DE LA LISTA
    private void Dialog_eliminar_notificacion(int position) {
        android.app.AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Eliminar");                                // Titulo del dialogo
        LinearLayout layout = new LinearLayout(getActivity()); // layout del dialogo
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding is 40 px on every side, since setPadding takes pixels.
        layout.setPadding(40, 40, 40, 40);

        //datos al dialogo

        /*******************************/
        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText("¿Desea eliminar esta notificación?");
        layout.addView(tv_dialog);
        /*******************************/

        d.setView(layout);
        //Ingresar el primer boton del dialogo(EL POSITIVO)
        d.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //  haga algo con el click
                try {

                    // The popup is created before the request so pop_win is set when either
                    // handler dismisses it.
                    BarraCarga();
                    servicio_web_eliminar_notificacion(
                            IdNotificacion[position]);

                } catch (Exception ex) {

                    app.err_acc("notificacion_frg", "Dialog_vigilante_hijo", ex.toString());
                }


            }
        });
        //SE INGRESA EL BOTON NEUTRAL
        d.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //desaparecer dialogo
                dialog.cancel();
            }
        });

        // Crear el dialogo
        android.app.AlertDialog alertDialog = d.create();
        alertDialog.show();
    }


    // **   DIALOGO DE MENSAJE CON TITULO Y BOTON CERRAR
    private void Dialog_mensaje(String titulo, String mensaje) {
        android.app.AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
        dialogo1.setTitle(titulo);
        LinearLayout layout = new LinearLayout(getActivity()); // layout del dialogo
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView tv_dialog = new TextView(getActivity());
        tv_dialog.setText(mensaje);
        layout.addView(tv_dialog);

        dialogo1.setView(layout);

        //BOTON CERRAR DIALOGO
        dialogo1.setPositiveButton("CERRAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();  //cancelar
            }
        });

        android.app.AlertDialog alertDialog = dialogo1.create();
        alertDialog.show();  //mostrar dialogo
    }
}
