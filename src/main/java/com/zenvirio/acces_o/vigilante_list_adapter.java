/*
 * Fills a list with one row for each entry of the name array, showing the start and end text from
 * parallel arrays at the same position. Each row's photo is downloaded over HTTP in the
 * background. getView starts an AsyncTask that calls downloadFile off the UI thread and sets the
 * resulting bitmap on that row's image view when it finishes.
 */
package com.zenvirio.acces_o;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class vigilante_list_adapter extends ArrayAdapter<String> {
    ArrayList titulo = new ArrayList();
    ArrayList descripcion = new ArrayList();
    ArrayList imagen = new ArrayList();
    private final Activity context;
    /**
     * Read by the same position index, so inicio, fin and foto must be at least as long as nombre,
     * or getView throws for the later rows.
     */
    private final String[] nombre ,inicio,fin,foto;

    public vigilante_list_adapter(Activity context, String[] nombre, String[] inicio, String[] fin,String[] foto) {
        // Passing nombre here makes the adapter's row count equal to nombre.length.
        super(context, R.layout.vigilante_lv_hijos, nombre);

        this.context = context;
        this.nombre = nombre;
        this.inicio = inicio;
        this.fin = fin;
        this.foto = foto;
    }

    ImageView iv_vigilante_lv_foto_hijo;

    @Override
    public View getView(int posicion, View view, ViewGroup parent) {
        // The recycled view argument is not reused, so every call inflates a fresh row.
        View rowView = context.getLayoutInflater().inflate(R.layout.vigilante_lv_hijos, null, true);
        TextView tv_vigilante_lv_hijo = (TextView) rowView.findViewById(R.id.tv_vigilante_lv_hijo);
        TextView tv_vigilante_lv_inicio = (TextView) rowView.findViewById(R.id.tv_vigilante_lv_inicio);
        TextView tv_vigilante_lv_fin = (TextView) rowView.findViewById(R.id.tv_vigilante_lv_fin);
        ImageView iv_vigilante_lv_foto_hijo = (ImageView) rowView.findViewById(R.id.iv_vigilante_lv_foto_hijo);

        tv_vigilante_lv_hijo.setText(nombre[posicion]);
        tv_vigilante_lv_inicio.setText(inicio[posicion]);
        tv_vigilante_lv_fin.setText(fin[posicion]);

        // For example, a photo name "a.jpg" yields the sw_foto resource value followed by
        // "FotoPasivas/a.jpg".
        String imageHttpAddress = app.ctx.getString(R.string.sw_foto) + "FotoPasivas/" + foto[posicion];
        AsyncTask<String, Void, Bitmap> downloadAsyncTask = new AsyncTask<String, Void, Bitmap>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected Bitmap doInBackground(String... url)
            {
                // Runs on a worker thread and gets null when the download or decode fails.
                return downloadFile(url[0]);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                super.onPostExecute(bitmap);
                // Runs on the UI thread and targets this row's local image view, so a null bitmap
                // leaves the image empty.
                iv_vigilante_lv_foto_hijo.setImageBitmap(bitmap);
            }
        };
        downloadAsyncTask.execute(imageHttpAddress);
        return rowView;
    }

    private Bitmap downloadFile(String imageHttpAddress)
    {
        URL imageUrl = null;
        Bitmap imagen = null;
        try
        {
            imageUrl = new URL(imageHttpAddress);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            try {
                conn.connect();
                InputStream in = conn.getInputStream();
                imagen = BitmapFactory.decodeStream(in);
                in.close();
            } finally {
                // Inside finally, so the connection is released even when reading or decoding
                // throws.
                conn.disconnect();
            }
        }
        catch (IOException ex)
        {
            // on failure no image is shown
        }
        // Null for a malformed URL, any IOException, or data BitmapFactory cannot decode.
        return imagen;
    }
}
