/*
 * Started service that follows the device position, from GPS when it is enabled and otherwise from
 * the network provider after a ping confirms connectivity. comenzarLocalizacion registers
 * locListener and prints the last known fix. Every update goes to mostrarPosicion, which stores
 * the newest coordinates in latitud_tem and longitud_tem. If GPS is off and the ping fails,
 * TIMER_CONEXION retries every minute and restarts the service once either condition changes,
 * which runs setup again. onDestroy removes the listener and cancels that Timer.
 */
package com.zenvirio.acces_o;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class servicio_gps extends Service {

    public servicio_gps() {}

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() { }

    @Override
    public void onStart(Intent intent, int startId) {

        comenzarLocalizacion();
    }

    @Override
    public void onDestroy() {
        // comenzarLocalizacion assigns locManager before locListener, so a non-null listener
        // implies the manager is set as well.
        if (locListener != null) locManager.removeUpdates(locListener);
        if (timer_conexion != null) timer_conexion.cancel();
    }


    /**
     * Newest coordinates as strings. They stay "" until the first non-null fix.
     */
    String latitud_tem = "";
    String longitud_tem = "";

    /**
     * Set to "GPS" or "NTW" only when setup found a last known fix from that provider, and left ""
     * otherwise.
     */
    String loc_tem = "";

    private LocationManager locManager;
    private LocationListener locListener;
    private Timer timer_conexion;

    private void comenzarLocalizacion()
    {

        locManager = (LocationManager)
                getSystemService(LOCATION_SERVICE);
        // A repeat start removes the previous listener before replacing it, so updates are not
        // delivered to two listeners.
        if (locListener != null) locManager.removeUpdates(locListener);

        locListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                mostrarPosicion(location);
            };
            public void onProviderDisabled(String provider){
                System.out.println("Provider OFF");
            };
            public void onProviderEnabled(String provider){
                System.out.println("Provider ON");
            };
            public void onStatusChanged(String provider,
                                        int status, Bundle extras){}


        };

        String USO = "";

        if (!locManager.isProviderEnabled(locManager.GPS_PROVIDER)) {
            USO  = "NTW";
        }else{
            USO  = "GPS";
        }

        System.out.println("comenzarLocalizacion() USO: "+USO);

        if (!locManager.isProviderEnabled(locManager.GPS_PROVIDER) || USO .equals("NTW")) {

            // ping() waits for the external process to exit before returning, so it runs off the
            // main thread and its result is handled back on it.
            new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... v) { return ping(); }
            protected void onPostExecute(Boolean conectado) {
            // With no connectivity, registration waits for TIMER_CONEXION. With connectivity but
            // the network provider disabled, neither updates nor retries are set up.
            if (!conectado) {

                    TIMER_CONEXION();

            }else{

                // onPostExecute runs on the main thread, whose Looper then delivers the listener
                // callbacks.
                if(locManager.isProviderEnabled(locManager.NETWORK_PROVIDER)){

                    locManager.requestLocationUpdates(
                            locManager.NETWORK_PROVIDER, 0, 0, locListener);

                    Location loc =
                            locManager.getLastKnownLocation(locManager.NETWORK_PROVIDER);

                    if(loc != null)
                    {

                        System.out.println("NETWORK_PROVIDER, Latitud: "+String.valueOf(loc.getLatitude()));
                        System.out.println("NETWORK_PROVIDER, Longitud: "+String.valueOf(loc.getLongitude()));
                        System.out.println("NETWORK_PROVIDER, Precision: "+String.valueOf(loc.getAccuracy()));

                        loc_tem = "NTW";
                    }
                    else
                    {
                        System.out.println("NETWORK_PROVIDER, Longitud: (sin_datos)");
                        System.out.println("NETWORK_PROVIDER, Latitud: (sin_datos)");
                    }
                }

            }
            }}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if(USO .equals("GPS")){

            // onStart runs on the main thread, so GPS updates are delivered there too. Zero time
            // and distance limits pass on every fix.
            locManager.requestLocationUpdates(
                    locManager.GPS_PROVIDER, 0, 0, locListener);
            Location loc =
                    locManager.getLastKnownLocation(locManager.GPS_PROVIDER);

            if(loc != null)
            {

                System.out.println("GPS_PROVIDER, Latitud: "+String.valueOf(loc.getLatitude()));
                System.out.println("GPS_PROVIDER, Longitud: "+String.valueOf(loc.getLongitude()));
                System.out.println("GPS_PROVIDER, Precision: "+String.valueOf(loc.getAccuracy()));

                loc_tem = "GPS";
            }
            else
            {
                System.out.println("GPS_PROVIDER, Longitud: (sin_datos)");
                System.out.println("GPS_PROVIDER, Latitud: (sin_datos)");
            }

        }
    }

    /**
     * A null fix leaves the stored coordinates unchanged.
     */
    private void mostrarPosicion(Location loc){
        if(loc != null)
        {

            System.out.println(loc+"-MostrarPosicion, Latitud: "+String.valueOf(loc.getLatitude()));
            System.out.println(loc+"-MostrarPosicion, Longitud: "+String.valueOf(loc.getLongitude()));
            System.out.println(loc+"-MostrarPosicion, Precision: "+String.valueOf(loc.getAccuracy()));

       //Esta es la ubicación mas reciente
            latitud_tem = String.valueOf(loc.getLatitude());
            longitud_tem = String.valueOf(loc.getLongitude());

        }
        else
        {
            System.out.println(loc+"-MostrarPosicion, Longitud: (sin_datos)");
            System.out.println(loc+"-MostrarPosicion, Latitud: (sin_datos)");

        }
    }

    /**
     * Cancels any earlier connection Timer and keeps the new one in timer_conexion so that
     * onDestroy can cancel it. The first tick runs at once and later ones every 60 s, with ping
     * running on the Timer's thread. Once GPS is enabled or the ping succeeds, the Timer stops and
     * the service is stopped and started again. That passes through onDestroy and then onStart,
     * which calls comenzarLocalizacion.
     */
    private void TIMER_CONEXION() {
        try{

            if (timer_conexion != null) timer_conexion.cancel();
            final Timer timer = timer_conexion = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    System.out.println("TIMER_CONEXION INICIO");
                    if (!locManager.isProviderEnabled(locManager.GPS_PROVIDER) && !ping()) {
                        System.out.println("TIMER_CONEXION FIN");
                    }else{
                        // Cancelling first ensures no further tick runs during the restart.
                        timer.cancel();
                        stopService(new Intent(getBaseContext(), servicio_gps.class));
                        startService(new Intent(getBaseContext(), servicio_gps.class));
                        System.out.println("TIMER_CONEXION DETENIDO");
                    }
                }

            }, 0, 60000);



        }
        catch (Exception e) {
            Log.e("ERROR timer",e.getMessage());
        }


    }

    /**
     * Runs the system ping binary with a single probe and waits for it to exit. Exit status 0
     * gives true, and any other status, an IOException or an interruption gives false. It blocks
     * for the whole ping, so both callers run it off the main thread.
     */
    private boolean ping() {
        boolean salida = false;
        Runtime runtime = Runtime.getRuntime();
        try {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 "+"www.google.co.cr");
            int mExitValue = mIpAddrProcess.waitFor();
            String test_internet = mExitValue + "";
            String net ="";
            if (mExitValue == 0) {
                net = "SI";
            } else {
                net = "NO";
            }

            System.out.println("TEST INTERNET: " + net);

            if (mExitValue==0)
                salida = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println(" Exception:"+e);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(" Exception:"+e);
        }
        return  salida;
    }


}
