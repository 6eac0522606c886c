/*
 * Application subclass that, on startup, stores the application context and resets the
 * process-wide static state: language code, user fields, menu arrays and the device id. It also
 * offers static helpers that the fragments call: toasts, error logging to a text file on external
 * storage, shared-preference reads and writes, hiding the keyboard, localized yes/no labels, URL
 * character substitution and a simple message dialog. The helpers use ctx, so they need onCreate
 * to have run first, and most of them swallow their own exceptions, so a failure leaves the call
 * silent.
 */
package com.zenvirio.acces_o;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class app extends Application {

    /**
     * Application context, set once in onCreate and used by every helper that needs a Context.
     */
    public static Context ctx;
    /**
     * Process-wide values; glo_usu starts empty and the fragments append it to service URLs.
     */
    public static String glo_idioma, glo_usu, glo_fot, glo_imei, glo_tipo_usuario, glo_empresa, glo_fin, glo_es_condomino;
    public static String[] glo_menu, glo_menu_titulos;
    public static String glo_version;

    @Override
    public void onCreate(){
        super.onCreate();
        //-- contexto de la applicación
        ctx = this;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        //-- idioma inglés o español
        glo_idioma = "esp";
        // getDisplayLanguage names the language in the default locale's own language, so only an
        // English-language default matches; a Spanish device yields "español" and a French one
        // "français", and both leave "esp".
        String idioma = Locale.getDefault().getDisplayLanguage();
        if (idioma.equals("English")){
            glo_idioma = "ing";
        }
        //-- variables generales
        glo_usu = "";
        glo_fot = "";
        glo_tipo_usuario = "";
        glo_empresa = "";
        glo_fin = "0";
        glo_es_condomino = "FALSE";
        glo_menu = null;
        glo_menu_titulos = null;
        //-- imei
        glo_imei = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        //-- version
        glo_version = "5.0.3";
    }

    public static void msj(String mensaje){
        try{
            // Uses the application context, so it can be called from any screen; the toast is
            // centered and long, and any failure is ignored.
            Toast m = Toast.makeText(ctx, mensaje, Toast.LENGTH_LONG);
            m.setGravity(Gravity.CENTER, 0, 0);
            m.show();
        } catch(Exception e){}
    }

    /**
     * Builds a "class: method" label and passes it to LOG_ERRORES; exceptions are swallowed so
     * that logging never throws to the caller.
     */
    public static void err_acc(String acfr, String met, String err){
        try{
            LOG_ERRORES(acfr + ": " + met, err);
        } catch(Exception e){
        }
    }

    public static String fecha(){
        // fecha del sistema
        long tim = System.currentTimeMillis(); //obtener la hora del sistema
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //colocar la fecha en formato (año, mes, día y hora)
        String curTime = df.format(tim);    //obtener el tiempo en el formato de arriba
        return curTime; //devolver el tiempo y fecha obtenida en un String
    }

    /**
     * Writes only when the storage state is MEDIA_MOUNTED; otherwise the entry is dropped
     * silently.
     */
    public static void LOG_ERRORES(String metodo, String error){
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
        if(mExternalStorageWriteable == true){
            String nomarchivo = "LOG_ACCESO.txt"; //nombre del archivo a guardar
            // Each entry starts on a new line with the timestamp, " | ", the label, " - " and the
            // error, and ends with a bullet character.
            String contenido = "\n"+fecha()+ " | "+metodo+" - "+error+" \u2022"; //contenido a guardar en el archivo
            try{
                File tarjeta = Environment.getExternalStoragePublicDirectory("Acces-o"); //indicar donde se guardara el archivo
                // The result of mkdirs is ignored; it returns false when the folder already
                // exists, and the file can then still be opened.
                tarjeta.mkdirs();
                File file = new File(tarjeta.getAbsolutePath(), nomarchivo); //obtener la localizacion del archivo en el telefono
                // Append mode lets entries accumulate across calls, and UTF-8 keeps accented
                // characters intact.
                BufferedWriter osw = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(file, true), "UTF8")); //permitir guardar archivo y con tipo de letra utf8 para soportar acentos
                osw.write( contenido );//guardar en archivo
                osw.flush(); //evitar perdida de datos hasta sea grabado
                osw.close(); //cerrar el archivo
            } catch (FileNotFoundException ex) {
                Log.e("ERROR","No ha sido posible acceder al archivo" + ex.toString());
            } catch (IOException ex) {
                Log.e("ERROR","No ha sido posible escribir el archivo" + ex.toString());
            }
        }
    }

    public static void confirm(String pregunta){}

    /**
     * edt can be any view in the window; its window token is the one whose keyboard is hidden.
     */
    public static void ocultar_teclado(View edt){
        try{
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
        }catch (Exception e){
        }
    }

    //-- si / no
    public static String idi_app_cnf_si;
    public static String idi_app_cnf_no;

    /**
     * Sets the yes/no labels from glo_idioma; with any other code they keep their earlier values,
     * which start as null.
     */
    public static void poner_idioma(){
        try{
            if(glo_idioma.equals("esp")){
                //-- si
                idi_app_cnf_si = "Sí";
                idi_app_cnf_no = "No";
            }
            if(glo_idioma.equals("ing")){
                //-- si
                idi_app_cnf_si = "Yes";
                idi_app_cnf_no = "No";
            }
        }catch (Exception e){
        }
    }

    /**
     * Writes to the private preferences file "acces-o"; commit writes synchronously before the
     * method returns.
     */
    public static void guardar_local(String llave, String dato){
        try{
            SharedPreferences prf = ctx.getSharedPreferences("acces-o", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prf.edit();
            editor.putString(llave, dato);
            editor.commit();
        }catch (Exception e){
        }
    }

    /**
     * Returns "" for a missing key or on any failure, so callers cannot tell an absent key from an
     * empty value.
     */
    public static String leer_local(String llave){
        String s = "";
        try{
            SharedPreferences prf = ctx.getSharedPreferences("acces-o", Context.MODE_PRIVATE);
            s = prf.getString(llave, "");
        }catch (Exception e){
        }
        return s;
    }

    /**
     * Swaps characters with "!x!" tokens one replace at a time; the tokens use only "!", letters
     * and digits, which no later step targets, so earlier output is left alone. Example: "a b/c"
     * becomes "a!e!b!s!c". A null txt throws.
     */
    public static String URLinvalidos(String txt){
        return txt
                .replace(" ", "!e!")
                .replace("#", "!g!")
                .replace("$", "!d!")
                .replace("%", "!p!")
                .replace("&", "!a!")
                .replace("*", "!t!")
                .replace("+", "!m!")
                .replace("/", "!s!")
                .replace("\\", "!b!")
                .replace(":", "!2!")
                .replace(";", "!c!")
                .replace("<", "!n!")
                .replace(">", "!y!")
                .replace("=", "!i!")
                .replace("?", "!u!")
                .replace("[", "!6!")
                .replace("]", "!7!")
                .replace("ˆ", "!t!")
                .replace("|", "!v!")
                .replace("á", "!1!")
                .replace("Á", "!3!")
                .replace("é", "!4!")
                .replace("É", "!5!")
                .replace("í", "!8!")
                .replace("Í", "!9!")
                .replace("ó", "!0!")
                .replace("Ó", "!f!")
                .replace("ú", "!h!")
                .replace("Ú", "!j!")
                .replace("ü", "!k!")
                .replace("Ü", "!l!")
                .replace("ñ", "!n!")
                .replace("Ñ", "!o!")
                .replace("'", "!q!");
    }

    public static void Dialog_mensaje(String titulo, String mensaje){
        AlertDialog.Builder d = new AlertDialog.Builder(ctx);
        //-- título
        d.setTitle(titulo);
        //-- cuerpo
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels, 40 on each side.
        layout.setPadding(40, 40, 40, 40);
        //-- mensaje
        TextView tv_dialog = new TextView(ctx);
        tv_dialog.setText(mensaje);
        layout.addView(tv_dialog);
        //-- agregar layout al dialog
        d.setView(layout);
        d.setPositiveButton("CERRAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel closes the dialog; the button has no other effect.
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = d.create();
        alertDialog.show();
    }

}
