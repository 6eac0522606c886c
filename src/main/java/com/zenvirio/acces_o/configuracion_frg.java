/*
 * Lets the user pick one of the phone's paired Bluetooth devices and store its address as the
 * printer or as the scanner. Listing fills two parallel lists, names and addresses, in one pass,
 * and shows only the names. Tapping a row copies the name and address at that position into the
 * two text fields. The two save buttons write the address field to the private
 * "Configuracionglobal" preferences under separate keys and refuse when the field is empty. The
 * save uses whatever the address field holds at the time of the tap.
 */
package com.zenvirio.acces_o;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class configuracion_frg extends Fragment {
    private BluetoothSocket mBluetoothSocket;



    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    View v;
    private ProgressDialog mBluetoothConnectProgressDialog;
    //UUID: Identificador único de un dispositivo Bluetooth (Es un idntificador universal del dispositivo Bluetooth único,
    // con el que se puede emparejar)
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    //Creacion del lstado de dispositvos vinculados al telefono

    EditText Txtdeviceaddres,Txtdevicename;
    /**
     * Context of the inflated view, used for the list adapter and for the preferences.
     */
    Context _Globalcontexto;
    View _GlobalVista;
    ListView listadodispositivos;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mBluetoothDevice;
    /**
     * Index i of this list and of Listadodispositivosdireccion describe the same device; both are
     * cleared and refilled together on each listing.
     */
    List<String> Listadodispositivosnombre = new ArrayList<String>();
    List<String> Listadodispositivosdireccion = new ArrayList<String>();
    protected static final String TAG = "TAG";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista= inflater.inflate(R.layout.fragment_subfr_configuracionbluet, container, false);
        _Globalcontexto=vista.getContext();
        _GlobalVista =vista;
        Button btnenlistar=(Button)vista.findViewById(R.id.Btnbuscardispos);
        Button btnsetimpresora=(Button)vista.findViewById(R.id.Btnsetimpresora);
        Button btnsetscanner=(Button)vista.findViewById(R.id.Btnsetscanner);
        listadodispositivos=(ListView)vista.findViewById(R.id.Listdispositivos);
        Txtdevicename=(EditText)vista.findViewById(R.id.Txtdevicename);
        Txtdeviceaddres=(EditText)vista.findViewById(R.id.Txtdeviceaddres);
        //Eventos Boton metodo para listar dispositivos bluetooth
        btnenlistar.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                   // getDefaultAdapter returns null on a device without Bluetooth; the resulting
                   // exception is caught below and shown as a generic error.
                   mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                   Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
                   // Cleared before refilling, so repeated taps do not append duplicate entries.
                   Listadodispositivosnombre.clear();
                   Listadodispositivosdireccion.clear();
                    // With Bluetooth off the bonded set comes back empty, so this check also takes
                    // the no-devices branch in that case.
                    if (mPairedDevices.size() > 0)
                    {
                        for (BluetoothDevice mDevice : mPairedDevices)
                        {
                            Listadodispositivosdireccion.add(mDevice.getAddress());
                            Listadodispositivosnombre.add(mDevice.getName());
                        }

                        // Only the names are shown, in the set's iteration order, which is the
                        // same order used for the addresses.
                        String[] Arreglodispos=new String[Listadodispositivosnombre.size()];
                        String[] Arreglodispos1=  Listadodispositivosnombre.toArray(Arreglodispos);
                        ArrayAdapter adaptador = new ArrayAdapter<String>(_Globalcontexto,R.layout.activity_listview, Arreglodispos1);
                        listadodispositivos.setAdapter(adaptador);
                    }
                    else
                    {
                        // Removes rows from an earlier listing, which would otherwise stay visible
                        // while the backing lists are empty and make a tap index past their end.
                        listadodispositivos.setAdapter(null);
                        app.msj(getString(R.string.msgError11));
                    }
                }
                catch (Exception ex)
                {
                    app.msj(getString(R.string.msgError01));
                    app.err_acc("configuracion_frg","btnenlistar.setOnClickListener()",ex.toString());
                }
            }
        });
        //Evento selección de elemento lista
        listadodispositivos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row position indexes both lists because the adapter was built from the
                    // name list in the same order as the addresses.
                    String[] listadosnom=new String[Listadodispositivosnombre.size()];
                    String[] listadosnom1=  Listadodispositivosnombre.toArray(listadosnom);
                    String[] listadosdir=new String[Listadodispositivosdireccion.size()];
                    String[] listadosdir1=  Listadodispositivosdireccion.toArray(listadosdir);
                        Txtdevicename.setText(listadosnom1[position].toString());
                        Txtdeviceaddres.setText(listadosdir1[position].toString());
                }
                catch (Exception ex)
                {
                    app.msj(getString(R.string.msgError01));
                    app.err_acc("configuracion_frg","listadodispositivos.setOnItemClickListener()",ex.toString());
                }
            }
        });
        //metodo para guardar impresora
        btnsetimpresora.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty address field means no device was picked or it was cleared, so
                    // nothing is saved.
                    if(Txtdeviceaddres.getText().toString().equals(""))
                    {
                        app.msj(getString(R.string.Textinfomensajeselecion));
                    }
                    else
                    {
                    try
                    {
                        // Saved under "Dispoimpresora"; commit writes synchronously before the
                        // confirmation message is shown.
                        SharedPreferences mispreferencias=_Globalcontexto.getSharedPreferences("Configuracionglobal",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=mispreferencias.edit();
                        editor.putString("Dispoimpresora",Txtdeviceaddres.getText().toString());
                        editor.commit();
                        app.msj(getString(R.string.Textinfomensajenotificacion));
                    }
                    catch (Exception ex)
                    {
                        app.msj(getString(R.string.msgError01));
                        app.err_acc("configuracion_frg", "btnsetimpresora.setOnClickListener()", ex.toString());
                    }
                    }

                }
                catch (Exception ex)
                {
                    app.msj(getString(R.string.msgError01));
                    app.err_acc("configuracion_frg","btnsetimpresora.setOnClickListener()",ex.toString());
                }
            }
        });
        // Same as the printer button but saves under "Disposcanner", so the two choices are stored
        // independently and may name the same device.
        btnsetscanner.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(Txtdeviceaddres.getText().toString().equals(""))
                    {
                        app.msj(getString(R.string.Textinfomensajeselecion));
                    }
                    else
                    {
                    try
                    {
                        SharedPreferences mispreferencias=_Globalcontexto.getSharedPreferences("Configuracionglobal",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=mispreferencias.edit();
                        editor.putString("Disposcanner",Txtdeviceaddres.getText().toString());
                        editor.commit();
                        app.msj(getString(R.string.Textinfomensajenotificacion));
                    }
                    catch (Exception ex)
                    {
                        app.msj(getString(R.string.msgError01));
                        app.err_acc("configuracion_frg", "btnsetscanner.setOnClickListener()", ex.toString());
                    }
                    }

                }
                catch (Exception ex)
                {
                    app.msj(getString(R.string.msgError01));
                    app.err_acc("configuracion_frg","btnsetscanner.setOnClickListener()",ex.toString());
                }
            }
        });

        return  vista;
    }
}
