/*
 * Shows an access log as an expandable list that groups readers under the companies they belong
 * to, and opens a dialog of zones and entry dates when a reader is tapped. After the view is
 * created, a posted task shows a progress popup and requests the reader list. The readers callback
 * fills three parallel arrays and only then requests the company list, so the companies callback
 * can match each company id against those arrays. Companies with no readers are left out of the
 * list. A child tap maps the displayed reader name back to its id, shows the popup again and
 * requests that reader's zones; the zones callback builds the dialog and dismisses the popup.
 */
package com.zenvirio.acces_o;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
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

public class bitacora_frg extends Fragment 
{
	View v;
	ExpandableListView elv_bitacora;
	/**
	 * Group titles in the order given to the adapter; they come from the key set of elv_lista, so
	 * their order follows the HashMap and not the server response.
	 */
	List<String> elv_titulos;
	/**
	 * Maps a company name to the names of its readers; on a tap, the child text at a given
	 * position is read back from here.
	 */
	HashMap<String, List<String>> elv_lista;
	ExpandableListAdapter elv_adapter;
	PopupWindow pop_win;
	ProgressBar prba;
	SimpleAdapter AD;
	/**
	 * IdReader, NombreReader and IdEmpresaReader share one index per reader from the readers
	 * response, and IdEmpresa and NombreEmpresa share one index per company; the company arrays
	 * are filled only after the reader arrays exist.
	 */
	String[] IdEmpresa, NombreEmpresa, IdReader, NombreReader, IdEmpresaReader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {    	
        v = inflater.inflate(R.layout.bitacora_lay, container, false);
        
        elv_bitacora = (ExpandableListView) v.findViewById(R.id.elv_bitacora);
    	idioma();
        
        elv_bitacora.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{			
			@Override
			public void onGroupExpand(int groupPosition)
			{
			}
		});
		
		elv_bitacora.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() 
		{			
			@Override
			public void onGroupCollapse(int groupPosition)
			{
			}
		});
		
		elv_bitacora.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
		{			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) 
			{
				// The child's text is the reader name, so its id is recovered by searching
				// NombreReader; if two readers share a name, the loop keeps the id of the later
				// one.
				String id_reader="", nombre_reader = elv_lista.get(elv_titulos.get(groupPosition)).get(childPosition);
				
				for (int i=0;i<NombreReader.length;i++)
				{
					if (NombreReader[i].equals(nombre_reader))
					{
						id_reader = IdReader[i];
					}
				}
				
				// A new popup is created on each tap, and the zones callback is what dismisses it.
				BarraCarga();
				servicio_web_obtener_bitacora_zonas(id_reader);
				// Returning false leaves the click unconsumed by this listener.
				return false;
			}
		});
        
        // Runs after onCreateView has returned and starts the chain readers, then companies, under
        // one popup.
        v.post(new Runnable() 
        {
			@Override
			public void run()
			{
				BarraCarga();
				servicio_web_obtener_bitacora_readers();								
			}
		});        
        return v;
    }
    
    /**
     * Inflates a fresh progress bar into a focusable popup, centred and shifted 40 pixels down,
     * and stores it in pop_win; each callback that dismisses pop_win relies on this having run
     * before its request.
     */
    private void BarraCarga()
	{
		LayoutInflater inflater= (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
		prba = (ProgressBar)inflater.inflate(R.layout.progressbar, null);
		pop_win = new PopupWindow(prba,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				true);
		pop_win.showAtLocation(prba,Gravity.CENTER, 0, 40);		 
	}	
    	
	void idioma(){}
	
	/**
	 * Reads IdReader, IdEmpresaReader and NombreReader, so it only works after the readers
	 * callback has filled them, which the request chain ensures.
	 */
	hilo_respuesta hil_obtener_bitacora_empresas = new hilo_respuesta()
	{		
		@Override
		public void obtener_respuesta(Object dat)
		{
			try
			{
				JSONObject obj = new JSONObject((String) dat);
				// The array sits under the service name plus "Result", the same resource string
				// used to build the request path.
				JSONArray arr = obj.getJSONArray(getString(R.string.sw_obt_bitacora_ingreso_empresas)+"Result");
				JSONObject elem;
				HashMap<String,List<String>> elv_lista_tem = new HashMap<String,List<String>>();
				IdEmpresa = new String[arr.length()];
				NombreEmpresa = new String[arr.length()];

				List<String> NombreZonaList;
				
				for (int i=0;i<arr.length();i++)
				{
					elem = arr.getJSONObject(i);
					IdEmpresa[i] = elem.getString("IdEmpresa");
					NombreEmpresa[i] = elem.getString("NombreEmpresa");

					NombreZonaList = new ArrayList<String>();

					// Matches readers to this company by company id; for example, readers with
					// company ids A, B, A and company A give the first and third reader names.
					for (int j=0;j<IdReader.length;j++)
					{
						if (IdEmpresa[i].equals(IdEmpresaReader[j]))
						{
							NombreZonaList.add(NombreReader[j]);
						}
					}
					// Companies with no readers get no group; if two companies share a name, the
					// later one replaces the earlier group.
					if (!NombreZonaList.isEmpty()) elv_lista_tem.put(NombreEmpresa[i], NombreZonaList);
				}
				// Built in a temporary map and assigned only at the end, so a failure mid-parse
				// leaves the previous elv_lista for the child-click handler.
				elv_lista = elv_lista_tem;

				elv_titulos = new ArrayList<String>(elv_lista.keySet());

				elv_adapter = new bitacora_list_adapter(getActivity(), elv_titulos, elv_lista);

				elv_bitacora.setAdapter(elv_adapter);
			}
			catch (Exception e)
			{
				app.err_acc("bitacora_frg", "hil_obtener_bitacora_empresas", e.toString());
				pop_win.dismiss();
			}
			pop_win.dismiss();
		}
	};

	/**
	 * On success this callback does not dismiss the popup; it stays up until the companies
	 * callback finishes.
	 */
	hilo_respuesta hil_obtener_bitacora_readers = new hilo_respuesta()
	{
		@Override
		public void obtener_respuesta(Object dat)
		{
			try
			{
				JSONObject obj = new JSONObject((String) dat);
				JSONArray arr = obj.getJSONArray(getString(R.string.sw_obt_bitacora_ingreso_readers)+"Result");
				JSONObject elem;
				IdReader = new String[arr.length()];
				NombreReader = new String[arr.length()];
				IdEmpresaReader = new String[arr.length()];

				for (int i=0;i<arr.length();i++)
				{
					elem = arr.getJSONObject(i);
					IdReader[i] = elem.getString("IdReader");
					NombreReader[i] = elem.getString("NombreReader");
					IdEmpresaReader[i] = elem.getString("IdEmpresa");
				}
				// Chained here rather than started alongside the readers request, because the
				// companies callback needs the reader arrays.
				servicio_web_obtener_bitacora_empresas();
			}
			catch (Exception e)
			{
				app.err_acc("bitacora_frg", "hil_obtener_bitacora_readers", e.toString());
				pop_win.dismiss();
			}
		}
	};

	/**
	 * Both list requests send the service name and app.glo_usu as path segments.
	 */
	public void servicio_web_obtener_bitacora_empresas()
	{
		try
		{
			new hilo_internet(hil_obtener_bitacora_empresas).execute("servicio web",
					getString(R.string.sw_obt_bitacora_ingreso_empresas)+"/"+app.glo_usu);
		}
		catch (Exception e)
		{
			app.err_acc("bitacora_frg", "servicio_web_obtener_bitacora_empresas", e.toString());
		}
	}

	public void servicio_web_obtener_bitacora_readers()
	{
		try
		{
			new hilo_internet(hil_obtener_bitacora_readers).execute("servicio web",
					getString(R.string.sw_obt_bitacora_ingreso_readers)+"/"+app.glo_usu);
		}
		catch (Exception e)
		{
			app.err_acc("bitacora_frg", "servicio_web_obtener_bitacora_readers", e.toString());
		}
	}

	/**
	 * Parses names and entry dates by index, so entry i of each array belongs to the same record.
	 */
	hilo_respuesta hil_obtener_bitacora_zonas = new hilo_respuesta() 
	{		
		@Override
		public void obtener_respuesta(Object dat) 
		{
			try 
			{
				JSONObject obj = new JSONObject((String) dat);
				JSONArray arr = obj.getJSONArray(getString(R.string.sw_obt_bitacora_ingreso_zonas)+"Result");
				JSONObject elem;
				String[] IdZona, NombreZona, FechaIngreso;
				IdZona = new String[arr.length()];
				NombreZona = new String[arr.length()];
				FechaIngreso = new String[arr.length()];
				
				for (int i=0;i<arr.length();i++)
				{
					elem = arr.getJSONObject(i);
					IdZona[i] = elem.getString("IdZona");
					NombreZona[i] = elem.getString("NombreZona");
					FechaIngreso[i] = elem.getString("FechaIngreso");
				}
				Dialog_zonas(NombreZona, FechaIngreso);									
			}
			catch (Exception e)
			{
				app.err_acc("bitacora_frg", "hil_obtener_bitacora_zonas", e.toString());
				pop_win.dismiss();
			}
			pop_win.dismiss();
		}
	};
	
	public void servicio_web_obtener_bitacora_zonas(String id_reader)
	{
		try 
		{
			// Adds the reader id as a further path segment after app.glo_usu.
			new hilo_internet(hil_obtener_bitacora_zonas).execute("servicio web", getString(R.string.sw_obt_bitacora_ingreso_zonas)+"/"+app.glo_usu+"/"+id_reader);
		}
		catch (Exception e)
		{
			app.err_acc("bitacora_frg", "servicio_web_obtener_bitacora_zonas", e.toString());
		}
	}
	
	/**
	 * Builds one row per zone, binding the name and date through SimpleAdapter keys to txt_zona
	 * and txt_fecha in bitacora_lv; an empty array gives a dialog with an empty list.
	 */
	private void Dialog_zonas(String[] NombreZona, String[] FechaIngreso)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Zonas");		
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(40, 40, 40, 40);		
		ListView lv_dialog = new ListView(getActivity());
		List<Map<String,String>> data = new ArrayList<Map<String,String>>();
		for (int i=0;i<NombreZona.length;i++)
		{
			Map<String,String> datanum = new HashMap<String, String>();
			datanum.put("txt_zona", NombreZona[i]);
			datanum.put("txt_fecha", FechaIngreso[i]);					
			data.add(datanum);
		}		
		// Order matters: the first key fills R.id.txt_zona and the second fills R.id.txt_fecha.
		String[] from = {"txt_zona", "txt_fecha"};
		AD = new SimpleAdapter(	getActivity(),data,
								R.layout.bitacora_lv,
								from,
				new int[] { R.id.txt_zona, R.id.txt_fecha});		
		lv_dialog.setAdapter(AD);
		layout.addView(lv_dialog);					
		alert.setView(layout);
		alert.setPositiveButton("Cerrar", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.cancel();
			}
		});							
		AlertDialog alertDialog = alert.create();		
		alertDialog.show();		
	}
		
	/**
	 * Shows a titled dialog with one text message and a close button that cancels it.
	 */
	private void Dialog_mensaje(String titulo, String mensaje) 
	{
	    AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
	    d.setTitle(titulo);
	    LinearLayout layout = new LinearLayout(getActivity());
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.setPadding(40, 40, 40, 40);
	    TextView tv_dialog = new TextView(getActivity());
	    tv_dialog.setText(mensaje);
	    layout.addView(tv_dialog);
	    d.setView(layout);
	    d.setPositiveButton("CERRAR", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
                dialog.cancel();
            }
        });               
	    AlertDialog alertDialog = d.create();
	    alertDialog.show();		    
	}
}
