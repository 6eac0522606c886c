/*
 * Shows the user's available frequent-customer points, fetched from a web service just after the
 * view is created. That fetch shows a progress popup, and its callback formats the points with '.'
 * as the decimal and ',' as the grouping separator, writes them to txtMisPuntos and dismisses the
 * popup. A second request and callback pair does the same parsing and formatting without touching
 * pop_win, so it does not need BarraCarga to have run first.
 */
package com.zenvirio.acces_o;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONArray;
import org.json.JSONObject;

public class cliente_frecuente_frg extends Fragment
{
	View v;
	ProgressBar prba;
	PopupWindow pop_win;	
	SimpleAdapter AD;
	TextView txtMisPuntos;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.cliente_frecuente_lay, container, false);
        txtMisPuntos=(TextView)v.findViewById(R.id.txtMisPuntos);
        v.post(new Runnable()
        {
			@Override
			public void run()
			{
				BarraCarga();
				servicio_web_obtener_puntos_frecuente();
			}
		});
        return v;
    }        
    private void BarraCarga()
	{
		LayoutInflater inflater= (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		prba = (ProgressBar)inflater.inflate(R.layout.progressbar, null);
		pop_win = new PopupWindow(	prba,
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT,
									true);
		pop_win.showAtLocation(prba,Gravity.CENTER, 0, 40);		 
	}
    /**
     * Each array element overwrites the text, so only the last element's points stay visible; an
     * empty array leaves the text unchanged. The popup is dismissed after parse errors too.
     */
    hilo_respuesta hil_get_puntos_frecuente= new hilo_respuesta()
	{		
		@Override
		public void obtener_respuesta(Object dat)
		{
			String MisPuntos;
			try 
			{
				JSONObject obj = new JSONObject((String) dat);
				JSONArray arr = obj.getJSONArray(getString(R.string.sw_get_puntos_frecuente)+"Result");
				JSONObject elem;
				DecimalFormatSymbols simbolo = new DecimalFormatSymbols();
		        simbolo.setDecimalSeparator('.');        
		        simbolo.setGroupingSeparator(',');
		        // Keeps at most two decimals and groups by thousands; for example, 1234567.891
		        // becomes 1,234,567.89 and 1500.0 becomes 1,500.
		        DecimalFormat formateador = new DecimalFormat ("###,###,###.##",simbolo);
				for (int x=0;x<arr.length();x++)
				{
					elem = arr.getJSONObject(x);
					
					MisPuntos= elem.getString("_PuntosDisponibles");
					// The points arrive as a string; a non-numeric value makes parseDouble throw,
					// and the catch logs it.
					double DPuntos=Double.parseDouble(MisPuntos);
					txtMisPuntos.setText(formateador.format(DPuntos));					
				}									
			}
			catch (Exception e)
			{
				app.err_acc("cliente_frecuente_frg", "hil_vigilante_custodia_hijos_x_id", e.toString());
			}
			
			pop_win.dismiss();
		}
	};
    public void servicio_web_obtener_puntos_frecuente()
	{
		try 
		{
			new hilo_internet(hil_get_puntos_frecuente).execute("servicio web", getString(R.string.sw_get_puntos_frecuente)+"/"+app.glo_usu);
		}
		catch (Exception e)
		{
			app.err_acc("cliente_frecuente_frg", "servicio_web_obtener_notificaciones_x_id", e.toString());
		}
	}
	/**
	 * Same parsing as hil_get_puntos_frecuente, but it never references pop_win.
	 */
	hilo_respuesta hil_get_puntos_frecuente_sin_barra= new hilo_respuesta()
	{		
		@Override
		public void obtener_respuesta(Object dat)
		{
			String MisPuntos;
			try 
			{
				JSONObject obj = new JSONObject((String) dat);
				JSONArray arr = obj.getJSONArray(getString(R.string.sw_get_puntos_frecuente)+"Result");
				JSONObject elem;
				DecimalFormatSymbols simbolo = new DecimalFormatSymbols();
		        simbolo.setDecimalSeparator('.');        
		        simbolo.setGroupingSeparator(',');
		        DecimalFormat formateador = new DecimalFormat ("###,###,###.##",simbolo);
				for (int x=0;x<arr.length();x++)
				{
					elem = arr.getJSONObject(x);
					
					MisPuntos= elem.getString("_PuntosDisponibles");
					double DPuntos=Double.parseDouble(MisPuntos);
					txtMisPuntos.setText(formateador.format(DPuntos));					
				}									
			}
			catch (Exception e)
			{
				app.err_acc("cliente_frecuente_frg", "hil_vigilante_custodia_hijos_x_id", e.toString());
			}						
		}
	};
    /**
     * Requests the same path as the popup variant; only the callback differs.
     */
    public void servicio_web_obtener_puntos_frecuente_sin_barra()
	{
		try 
		{
			new hilo_internet(hil_get_puntos_frecuente_sin_barra).execute("servicio web", getString(R.string.sw_get_puntos_frecuente)+"/"+app.glo_usu);
		}
		catch (Exception e)
		{
			app.err_acc("_frg", "servicio_web_Insertar_PermisoSalidaUsuarioPasivo", e.toString());
		}
	}
}
