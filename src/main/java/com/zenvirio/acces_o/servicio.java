/*
 * Runs as a started Android service that polls a web service for notices and posts each one as a
 * system notification. Every start requests a polling period, and the reply handler turns those
 * seconds into a Timer. On each tick the Timer's task sends the device's ANDROID_ID and the app
 * string to the notices method. The notices handler posts the last notice in the reply through
 * mensaje_alerta and then acknowledges it by id through the update method. All three requests use
 * the same route literal. The location members below use their own LocationManager and listener
 * fields, plus 30-second Timers that print the last known position of the chosen provider.
 */
package com.zenvirio.acces_o;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class servicio extends Service {

    /**
     * Set to "GPS" or "NET" by actualizarPosicion2 for the provider chosen at setup. TIMER_RUTA
     * compares its own per-tick choice with this value to decide when to cancel itself and switch
     * to actualizarPosicion.
     */
    String USO_PROVIDER;

    /**
     * Current notice-polling Timer, kept in a field so that a new period reply and onDestroy can
     * cancel the schedule it runs.
     */
    Timer myTimer;

    public servicio() {
    }

    /**
     * Binding throws UnsupportedOperationException, so clients reach this service only by starting
     * it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

    }

    /**
     * Every start issues a new parameter request, and each successful reply replaces the polling
     * Timer with one at the fetched period.
     */
    @Override
    public void onStart(Intent intent, int startId) {

        servicio_web_obtener_segundos();
    }

    @Override
    public void onDestroy() {
        // myTimer is still null if no period reply has been handled yet, hence the check.
        if (myTimer != null) myTimer.cancel();
    }

//servicio de tiempo
    hilo_respuesta hil_servicio_obtener_segundos = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                // The reply is a JSON object keyed by the parameter method name plus "Result". Its
                // value is a string of whole seconds, trimmed before parsing.
                JSONObject obj = new JSONObject((String) dat);

                String aux = obj.getString(getString(R.string.sw_obt_parametro) + "Result");

                int segundos = Integer.parseInt(aux.trim());
                // Converts seconds to milliseconds, e.g. "30" gives 30000. A period of 0 or less
                // makes schedule throw IllegalArgumentException, which the catch reports. Values
                // from 2147484 seconds upward overflow int and wrap negative, with the same
                // result.
                int periodo_ms= segundos * 1000;

                System.out.println("INICIO");

                // A fresh task is built each time because a TimerTask can be scheduled only once.
                TimerNotificaciones myTask = new TimerNotificaciones();
                // Parsing happens before this cancel, so a malformed or non-numeric reply leaves
                // the current schedule running, and only a valid reply replaces it. A cancelled
                // Timer can't be rescheduled, hence the new instance.
                if (myTimer != null) myTimer.cancel();
                myTimer = new Timer();
                // The first poll runs after 1000 ms and then every periodo_ms ms (parameter 5). onDestroy
                // cancels this Timer.
                myTimer.schedule(myTask, 1000, periodo_ms);

            } catch (Exception e) {
                app.err_acc("servicio", "hil_servicio_obtener_segundos", e.toString());
            }
        }
    };

    /**
     * Runs on the Timer's background thread once per period and sends Settings.Secure.ANDROID_ID,
     * passed as Imei, together with the app string as the notice query.
     */
    class TimerNotificaciones extends TimerTask {
        public void run() {
            TelephonyManager getImeiNumber;

            getImeiNumber = (TelephonyManager) getSystemService(getBaseContext().TELEPHONY_SERVICE);

            System.out.println("IMEI:" + Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID));
            System.out.println("APP:" + getString(R.string.app));

            String Imei = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
            String App  = getString(R.string.app);

            // Each tick starts a new request whose reply goes to hil_obtener_notificacion. Ticks
            // don't wait for earlier replies, so with a short period or a slow server the replies
            // can overlap.
            servicio_web_obtener_notificacion(Imei,App);
        }
    }

    /**
     * Handles the notification poll. Only the last element of the returned array is shown and
     * acknowledged per poll. An empty array shows nothing; any exception, including a malformed
     * reply, is logged.
     */
    hilo_respuesta hil_obtener_notificacion = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {

            try {

                JSONObject obj = new JSONObject((String) dat);

                // The value under the notices method name plus "Result" must be an array of
                // objects, each with string fields IdNotificacion and Comentario.
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_obt_notificaciones) + "Result");

                String IdNotificacion = "";
                String Comentario = "";

                // Each pass overwrites both strings, so after the loop they hold the last
                // element's values. A missing field in any element throws, and that poll shows
                // nothing.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject elem = arr.getJSONObject(i);
                    IdNotificacion = elem.getString("IdNotificacion");
                    Comentario = elem.getString("Comentario");
                }

                // An empty id means the array was empty. An element whose id is the empty string
                // is skipped the same way.
                if (!IdNotificacion.equals("")) {
                    // The id must be a decimal int because it becomes the Android notification
                    // id.
                    int id_notificacion =Integer.parseInt(IdNotificacion);
                    // The notice is shown before it is acknowledged. mensaje_alerta rethrows its
                    // failures, so a notice that could not be posted is not acknowledged.
                    mensaje_alerta(Comentario, id_notificacion);
                    // Acknowledges with the id string exactly as received; e.g. id "42" requests
                    // the update method path ending in "/42".
                    servicio_web_actualizar_notificacion(IdNotificacion);
                }

            } catch (Exception e) {
                app.err_acc("servicio", "hil_obtener_notificacion", e.toString());
            }

        }
    };

    hilo_respuesta hil_actualizar_notificacion = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {

            try {

                // The acknowledgement reply is read under the update method name plus "Result".
                // Boolean.valueOf gives true only for "true" in any letter case and false for
                // anything else. A non-JSON reply or a missing key is reported through
                // app.err_acc.
                JSONObject obj = new JSONObject((String) dat);

                String respuesta = obj.getString(getString(R.string.sw_act_notificaciones) + "Result");
                boolean cambia_json = Boolean.valueOf(respuesta);

            } catch (Exception e) {
                app.err_acc("servicio", "hil_actualizar_notificacion", e.toString());
            }

        }
    };

    /**
     * Posts a high-priority notification titled with nombre_app and using the default notification
     * sound. The vibration pattern waits 1000 ms, vibrates 500 ms, then pauses 1000 ms, and the
     * red light is on 1 s and off 3 s. Posting under the notice id means a later notice with the
     * same id replaces this one. Any error is reported and then rethrown to the caller.
     */
    public void mensaje_alerta(String comentario, int id_notificacion) {

        try {

            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(iconoSmall())
                    .setLargeIcon(iconoLarge())
                    .setContentTitle(nombre_app())
                    .setContentText(comentario)
                    .setAutoCancel(true)
                    .setSound(defaultSound)
                    .setVibrate(new long[]{1000, 500, 1000})
                    .setLights(Color.RED, 1000, 3000)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setTicker(nombre_app())

                    ;

            // Tapping opens entrar_act, and setAutoCancel removes the notification on tap. Request
            // code 0 with flags 0 makes every notice share one PendingIntent for this same intent.
            Intent notIntent =  new Intent(this, entrar_act.class);
            PendingIntent contIntent = PendingIntent.getActivity(this, 0, notIntent, 0);
            mBuilder.setContentIntent(contIntent);

            // Gets an instance of the NotificationManager service
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(id_notificacion, mBuilder.build());

        } catch (Exception e) {
            app.err_acc("servicio", "mensaje_alerta", e.toString());
            throw e;
        }
    }

    /**
     * From Lollipop on, notification small icons are drawn from their alpha channel only, so the
     * white silhouette is used there and the colour icon below it.
     */
    private int iconoSmall() {
        int icono = 0;

        try {

            boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

            icono = useWhiteIcon ? R.drawable.acceso_silhouette // icono blanco
                    : R.mipmap.icon_free; //icono a color

        } catch (Exception e) {
            app.err_acc("servicio", "mensaje_alerta", e.toString());
        }

        return icono;
    }

    /**
     * Any app value other than exactly "Free" selects the school icon. The cast needs a bitmap
     * drawable; otherwise it throws, and mensaje_alerta logs and rethrows it.
     */
    private Bitmap iconoLarge() {

        Bitmap bit_map = (!getString(R.string.app).equals("Free")) ?

                ((BitmapDrawable) getResources().getDrawable(R.mipmap.icon_school)).getBitmap() :
                ((BitmapDrawable) getResources().getDrawable(R.mipmap.icon_free)).getBitmap();


        return bit_map;
    }

    /**
     * Uses the same exact "Free" test as iconoLarge: "Free" gives app_name, and any other value
     * gives app_name_school.
     */
    private String nombre_app() {

        String nombre = (!getString(R.string.app).equals("Free")) ?

                getString(R.string.app_name_school) :
                getString(R.string.app_name);

        return nombre;
    }

//******************** webservice ************************

    public void servicio_web_obtener_segundos() {

        try {
            String ruta = "servicio web";

            // Asks for parameter 5 by appending "/5" to the parameter method name. The reply is
            // handled by hil_servicio_obtener_segundos, which is passed to hilo_internet's
            // constructor.
            String metodo = getString(R.string.sw_obt_parametro) + "/" + 5;

            new hilo_internet(hil_servicio_obtener_segundos).execute(ruta, metodo);

        } catch (Exception e) {
            app.err_acc("servicio", "hil_servicio_obtener_segundos", e.toString());
        }

    }

    public void servicio_web_obtener_notificacion(String Imei, String App) {

        try {
            String ruta = "servicio web";

            // Joins the values as given, e.g. device id abc and app Free give the notices method
            // name followed by "/abc/Free".
            String metodo = getString(R.string.sw_obt_notificaciones) + "/" + Imei + "/" + App;

            new hilo_internet(hil_obtener_notificacion).execute(ruta, metodo);

        } catch (Exception e) {
            app.err_acc("servicio", "servicio_web_obtener_notificacion", e.toString());
        }

    }

    public void servicio_web_actualizar_notificacion(String IdNotificacion) {

        try {
            String ruta = "servicio web";

            // IdNotificacion is the string taken unchanged from the notice reply.
            String metodo = getString(R.string.sw_act_notificaciones) + "/" + IdNotificacion;

            new hilo_internet(hil_actualizar_notificacion).execute(ruta, metodo);

        } catch (Exception e) {
            app.err_acc("servicio", "servicio_web_actualizar_notificacion", e.toString());
        }

    }

    // *************************** RUTA
    protected LocationManager locationManager;
    /**
     * locationManager and locationListener are shared by actualizarPosicion2, actualizarPosicion
     * and TIMER_RUTA. Each setup method overwrites both.
     */
    private LocationListener locationListener;

    /**
     * The _GPS and _NET pairs are set only by actualizarPosicion_GPS and actualizarPosicion_NET.
     * TIMER_RUTA2 dereferences both managers, so both methods must run before it.
     */
    private LocationManager locationManager_GPS;
    private LocationListener locationListener_GPS;

    private LocationManager locationManager_NET;
    private LocationListener locationListener_NET;

    // flag for GPS status
    boolean isGPSEnabled = false;

    // flag for network status
    boolean isNetworkEnabled = false;

    // flag for location availability
    boolean canGetLocation = false;

    Location location;

    double latitude;

    double longitude;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    /**
     * Uses GPS when it is enabled and the network provider otherwise, recording that choice in
     * USO_PROVIDER. It registers locationListener on that provider with a 5 s hint and no distance
     * threshold, prints the last known fix, then starts TIMER_RUTA. If both providers are off,
     * nothing is registered, but TIMER_RUTA still starts.
     */
    private void actualizarPosicion2() {

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {

                muestraPosicion(location,"GPS2");
            }

            ;

            public void onProviderDisabled(String provider) {
                System.out.println("Provider OFF");
            }

            ;

            public void onProviderEnabled(String provider) {

                System.out.println("Provider ON");
            }

            ;

            public void onStatusChanged(String provider, int status, Bundle extras) {

                System.out.println("Provider Status: " + status);
            }

        };

        String USO = "";

        if (!locationManager.isProviderEnabled(locationManager.GPS_PROVIDER)) {
            USO  = "NET";
            USO_PROVIDER = "NET";
        }else{
            USO  = "GPS";
            USO_PROVIDER = "GPS";
        }

        System.out.println("INICIO_LOC: " + USO );

        // USO came from the same GPS check, so both tests normally agree. If GPS is switched off
        // between the two calls, the first test still routes to the network branch.
        if (!locationManager.isProviderEnabled(locationManager.GPS_PROVIDER) || USO .equals("NET")) {

            if(!locationManager.isProviderEnabled(locationManager.NETWORK_PROVIDER)){

                System.out.println("IMPOSIBLE OBTENER LOC");
            }else {

                locationManager.requestLocationUpdates(locationManager.NETWORK_PROVIDER, 5000, 0, locationListener);
                Location loc = locationManager.getLastKnownLocation(locationManager.NETWORK_PROVIDER);
                if (loc != null) {
                    System.out.println("NET, Latitud: " + String.valueOf(loc.getLatitude()));
                    System.out.println("NET, Longitud: " + String.valueOf(loc.getLongitude()));
                    System.out.println("NET, Precision: " + String.valueOf(loc.getAccuracy()));
                } else {
                    System.out.println("NET, Latitud: (sin_datos)");
                    System.out.println("NET, Longitud: (sin_datos)");
                    System.out.println("NET, Precision: (sin_datos)");
                }
            }

        }else if(USO .equals("GPS")){

            locationManager.requestLocationUpdates(locationManager.GPS_PROVIDER, 5000, 0, locationListener);
            Location loc = locationManager.getLastKnownLocation(locationManager.GPS_PROVIDER);
            if (loc != null) {
                System.out.println("GPS, Latitud: " + String.valueOf(loc.getLatitude()));
                System.out.println("GPS, Longitud: " + String.valueOf(loc.getLongitude()));
                System.out.println("GPS, Precision: " + String.valueOf(loc.getAccuracy()));
            } else {
                System.out.println("GPS, Latitud: (sin_datos)");
                System.out.println("GPS, Longitud: (sin_datos)");
                System.out.println("GPS, Precision: (sin_datos)");
            }

        }


        // TIMER_RUTA reads locationManager, so it has to start after the assignment above.
        TIMER_RUTA();
    }

    /**
     * Prints the last known GPS fix, or the no-data lines when none is cached. Then it registers
     * locationListener_GPS for GPS updates with a 15 s minimum interval and no distance threshold.
     */
    private void actualizarPosicion_GPS() {

        locationManager_GPS = (LocationManager) getSystemService(LOCATION_SERVICE);

        Location location   = locationManager_GPS.getLastKnownLocation(locationManager_GPS.GPS_PROVIDER);

        muestraPosicion(location,"GPS");

        locationListener_GPS = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                muestraPosicion(location,"GPS");
            }

            public void onProviderDisabled(String provider) {
                System.out.println("Provider OFF: "+provider);
            }

            public void onProviderEnabled(String provider) {

                System.out.println("Provider ON: "+provider);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {

                System.out.println("Provider Status: " + status);
            }

        };

        locationManager_GPS.requestLocationUpdates(locationManager_GPS.GPS_PROVIDER, 15000, 0, locationListener_GPS);


    }

    /**
     * Same steps as actualizarPosicion_GPS, but on the network provider, using locationManager_NET
     * and locationListener_NET.
     */
    private void actualizarPosicion_NET() {

        locationManager_NET = (LocationManager) getSystemService(LOCATION_SERVICE);

        Location location_net   = locationManager_NET.getLastKnownLocation(locationManager_NET.NETWORK_PROVIDER);

        muestraPosicion(location_net,"NET");

        locationListener_NET = new LocationListener() {
            public void onLocationChanged(Location location_net) {

                muestraPosicion(location_net,"NET");
            }

            public void onProviderDisabled(String provider) {
                System.out.println("Provider OFF: "+provider);
            }

            public void onProviderEnabled(String provider) {

                System.out.println("Provider ON: "+provider);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {

                System.out.println("Provider Status: " + status);
            }

        };

        locationManager_NET.requestLocationUpdates(locationManager_NET.NETWORK_PROVIDER, 15000, 0, locationListener_NET);



    }

    /**
     * Prints the last known GPS fix, then registers for network updates with a 15 s hint. Whenever
     * any provider is switched on or off, the listener fetches the manager again and registers
     * itself on GPS if it is enabled, else on the network provider.
     */
    private void actualizarPosicion() {

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        Location location   = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        muestraPosicion(location,"NET");

        locationListener = new LocationListener() {
            public void onLocationChanged(Location location_net) {

                muestraPosicion(location_net,"NET");

            }

            public void onProviderDisabled(String provider) {
                System.out.println("Provider OFF: "+provider);

                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                if (locationManager.isProviderEnabled(locationManager.GPS_PROVIDER)) {
                    // Zero time and distance limits here mean every fix the provider reports is
                    // delivered.
                    locationManager.requestLocationUpdates(locationManager.GPS_PROVIDER, 0, 0, locationListener);
                } else {
                    locationManager.requestLocationUpdates(locationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }
            }

            public void onProviderEnabled(String provider) {

                System.out.println("Provider ON: "+provider);

                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                if (locationManager.isProviderEnabled(locationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(locationManager.GPS_PROVIDER, 0, 0, locationListener);
                } else {
                    locationManager.requestLocationUpdates(locationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }

            }

            public void onStatusChanged(String provider, int status, Bundle extras) {

                System.out.println("Provider Status: " + status);
            }

        };

        locationManager.requestLocationUpdates(locationManager.NETWORK_PROVIDER, 15000, 0, locationListener);

    }

    /**
     * A null fix, which getLastKnownLocation returns when it has nothing cached, prints three
     * "(sin_datos)" lines instead of the values.
     */
    private void muestraPosicion(Location loc,String Provider){
        if(loc != null)
        {

            System.out.println(Provider+", Latitud: "+String.valueOf(loc.getLatitude()));
            System.out.println(Provider+", Longitud: "+String.valueOf(loc.getLongitude()));
            System.out.println(Provider+", Precision: "+String.valueOf(loc.getAccuracy()));
        }
        else
        {
            System.out.println(Provider+", Latitud: (sin_datos)");
            System.out.println(Provider+", Longitud: (sin_datos)");
            System.out.println(Provider+", Precision: (sin_datos)");

        }

    }

    /**
     * After a 1 s delay and then every 30 s, the task picks GPS if it is enabled, else the network
     * provider, and prints that provider's last known fix. The Timer is local, so only the task
     * itself can cancel it. scheduleAtFixedRate runs late ticks back to back to keep the 30 s
     * rate.
     */
    private void TIMER_RUTA() {

        try{
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    System.out.println("INICIO TIMER_RUTA");

                    Location loc;

                    String USO = "";

                    if (!locationManager.isProviderEnabled(locationManager.GPS_PROVIDER)) {
                        USO  = "NET";
                    }else{
                        USO  = "GPS";
                    }

                    System.out.println("USO TIMER_RUTA: " + USO );

                    if (!locationManager.isProviderEnabled(locationManager.GPS_PROVIDER) || USO .equals("NET")) {
                        loc = locationManager.getLastKnownLocation(locationManager.NETWORK_PROVIDER);
                    }else{
                        loc = locationManager.getLastKnownLocation(locationManager.GPS_PROVIDER);
                    }

                    if(loc != null)
                    {

                        System.out.println(USO +", Latitud: "+String.valueOf(loc.getLatitude()));
                        System.out.println(USO +", Longitud: "+String.valueOf(loc.getLongitude()));
                        System.out.println(USO +", Precision: "+String.valueOf(loc.getAccuracy()));

                        String latitud = String.valueOf(loc.getLatitude());
                        String longitud = String.valueOf(loc.getLongitude());


                    }   else{

                        System.out.println(USO +", Latitud: (sin_datos)");
                        System.out.println(USO +", Longitud: (sin_datos)");

                        // Switches only when there is no fix and the choice has changed since
                        // setup. For example, if setup chose GPS and GPS is now off, USO is "NET"
                        // while USO_PROVIDER is "GPS", so this Timer stops and actualizarPosicion
                        // takes over.
                        if(!USO .equals(USO_PROVIDER)){

                            System.out.println("CANCELAR TIMER_RUTA");
                            timer.cancel();

                            // Runs on this Timer's thread and reassigns locationManager and
                            // locationListener.
                            actualizarPosicion();
                        }



                    }

                    System.out.println("FIN TIMER_RUTA");
                }

            }, 1000, 30000);

        }
        catch (Exception e) {
            // Only errors raised while scheduling reach this catch. An exception thrown inside run
            // ends the Timer's thread instead.
            Log.e("ERROR timer",e.getMessage());
        }


    }

    /**
     * After a 1 s delay and then every 30 s, prints the last GPS fix from locationManager_GPS.
     * When there is none, it falls back to the last network fix from locationManager_NET.
     */
    private void TIMER_RUTA2() {

        try{
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    System.out.println("INICIO TIMER_RUTA");

                    Location loc;

                    loc = locationManager_GPS.getLastKnownLocation(locationManager_GPS.GPS_PROVIDER);

                    System.out.println("USO TIMER_RUTA");

                    if(loc != null)
                    {

                        System.out.println("TR-GPS, Latitud: "+String.valueOf(loc.getLatitude()));
                        System.out.println("TR-GPS, Longitud: "+String.valueOf(loc.getLongitude()));
                        System.out.println("TR-GPS, Precision: "+String.valueOf(loc.getAccuracy()));

                        String latitud = String.valueOf(loc.getLatitude());
                        String longitud = String.valueOf(loc.getLongitude());


                    }   else{

                        System.out.println("TR-GPS, Latitud: (sin_datos)");
                        System.out.println("TR-GPS, Longitud: (sin_datos)");

                        loc = locationManager_NET.getLastKnownLocation(locationManager_NET.NETWORK_PROVIDER);

                        if(loc != null)
                        {

                            System.out.println("TR-NET, Latitud: "+String.valueOf(loc.getLatitude()));
                            System.out.println("TR-NET, Longitud: "+String.valueOf(loc.getLongitude()));
                            System.out.println("TR-NET, Precision: "+String.valueOf(loc.getAccuracy()));

                            String latitud = String.valueOf(loc.getLatitude());
                            String longitud = String.valueOf(loc.getLongitude());


                        }   else{

                            System.out.println("TR-NET, Latitud: (sin_datos)");
                            System.out.println("TR-NET, Longitud: (sin_datos)");
                        }
                    }

                    System.out.println("FIN TIMER_RUTA");
                }

            }, 1000, 30000);

        }
        catch (Exception e) {
            Log.e("ERROR timer",e.getMessage());
        }


    }



}
