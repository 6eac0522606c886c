package com.zenvirio.acces_o;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class hilo_internet extends AsyncTask<Object, Void, Object> {

    public hilo_respuesta delegado = null;

    public hilo_internet(hilo_respuesta resp) {
        delegado = resp;
    }

    @Override
    protected Object doInBackground(Object... par) {

        Object o;

        try {
            // primer parametro: cual accion hara el hilo: servicio web, imagen perfil, etc
            String acc = (String) par[0];

            // diferentes acciones en base a los parametros
            if (acc.equals("servicio web")) {
                String ser_web = (String) par[1];

                String url = app.ctx.getString(R.string.sw_ip)
                        + "/" + app.ctx.getString(R.string.sw_ruta)
                        + "/" + app.ctx.getString(R.string.sw_nom)
                        + "/" + ser_web
                        + "/" + app.ctx.getString(R.string.sw_pas);

                // crear un httpclient para acceder al servicio web
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                // obtener respuesta del servicio web del servidor
                HttpResponse response = httpClient.execute(httpGet);
                // convertir el content de la respuesta a string
                o = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else if (acc.equals("imagen perfil")) {
                String id = (String) par[1];
                String foto = (String) par[2];
                // convertir el stream de la imagen en un drawable y luego retornarlo al evento posdoinbackground
                o = Drawable.createFromStream( ((InputStream) new URL(app.ctx.getString(R.string.sw_foto) + id + "/" + foto).getContent()), "img");
            } else if (acc.equals("imagen perfil path")) {
                String foto = (String) par[1];
                o = Drawable.createFromStream( ((InputStream) new URL(foto).getContent()), "img");
            } else if (acc.equals("imagen UsuarioPasivo")) {
                String foto = (String) par[1];
                o = Drawable.createFromStream( ((InputStream) new URL(app.ctx.getString(R.string.sw_foto) + "FotoPasivas/" + foto).getContent()), "img");
            } else {
                o = "";
            }
        } catch (Exception exc) {
            o = "doInBackground = " + exc.toString();
        }

        return o;
    }

    @Override
    protected void onPostExecute(Object dat) {
        try {
            delegado.obtener_respuesta(dat);
        } catch (Exception exc) {
        }
    }
}
