package com.zenvirio.acces_o;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Perfil del usuario que inicio sesion: su foto (descargada con hilo_internet "imagen perfil") y
 * el correo guardado localmente al entrar. Si la foto no se puede descargar queda la imagen por
 * defecto del layout.
 */
public class perfil_frg extends Fragment {

    View v;
    ImageView img_fot;
    TextView txv_cor;

    public perfil_frg() {
    }

    /*RESPUESTA DE LA DESCARGA DE LA FOTO: Drawable si se obtuvo, String con el error si no*/
    hilo_respuesta hil_img_perfil = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                if (dat instanceof Drawable) {
                    img_fot.setImageDrawable((Drawable) dat);
                } else {
                    app.err_acc("perfil_frg", "hil_img_perfil", String.valueOf(dat));
                }
            } catch (Exception e) {
                app.err_acc("perfil_frg", "hil_img_perfil", e.toString());
            }
        }
    };

    void controles() {
        try {
            img_fot = (ImageView) v.findViewById(R.id.perfil_img_fot);
            txv_cor = (TextView) v.findViewById(R.id.perfil_txv_cor);

            // correo guardado por entrar_act al iniciar sesion
            txv_cor.setText(app.leer_local("cor"));
        } catch (Exception e) {
            app.err_acc("perfil_frg", "controles", e.toString());
        }
    }

    public void cargar_foto() {
        try {
            new hilo_internet(hil_img_perfil).execute("imagen perfil", app.glo_usu, app.glo_fot);
        } catch (Exception e) {
            app.err_acc("perfil_frg", "cargar_foto", e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.perfil_lay, container, false);

        try {
            // Inicializar tareas
            controles();
            cargar_foto();
        } catch (Exception e) {
            app.err_acc("perfil_frg", "onCreateView", e.toString());
        }

        return v;
    }
}
