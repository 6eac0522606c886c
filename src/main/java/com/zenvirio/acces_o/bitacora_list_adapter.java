/*
 * Feeds an ExpandableListView from a list of group titles and a map from each title to its child
 * strings. Counts and items are looked up first by position and then by title. Both kinds of row
 * are built by one helper, which reuses the recycled view or inflates a stock Android layout and
 * sets its text1. The list and the map are kept as given, without copies, so later changes to them
 * change what the adapter reports.
 */
package com.zenvirio.acces_o;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Lista expandible de bitacora_frg: los grupos son las empresas en el orden recibido y los hijos
 * son los readers de cada una, buscados en el mapa por el texto del grupo.
 */
public class bitacora_list_adapter extends BaseExpandableListAdapter
{
	private Context ctx;
	/**
	 * Group order comes from this list, and its strings are also the keys into lis_hijos.
	 */
	private List<String> lis_titulos;
	/**
	 * A title with no entry here counts as a group with zero children in getChildrenCount.
	 */
	private HashMap<String, List<String>> lis_hijos;

	public bitacora_list_adapter(Context ctx, List<String> lis_titulos, HashMap<String, List<String>> lis_hijos)
	{
		this.ctx = ctx;
		this.lis_titulos = lis_titulos;
		this.lis_hijos = lis_hijos;
	}

	@Override
	public int getGroupCount()
	{
		return lis_titulos.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// A title missing from the map gives null here, which is reported as zero children instead
		// of failing.
		List<String> hijos = lis_hijos.get(lis_titulos.get(groupPosition));
		return (hijos != null) ? hijos.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return lis_titulos.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// There is no null check here, so this relies on getChildrenCount having reported at least
		// one child for this group, which means the title is in the map.
		return lis_hijos.get(lis_titulos.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Child ids restart at 0 in each group, and the group id is what tells them apart.
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		// Ids are only positions and are not tied to the data, so they are declared unstable.
		return false;
	}

	//FILA DE LA EMPRESA
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Group rows and child rows differ only in the stock layout passed to fila.
		return fila(convertView, parent, android.R.layout.simple_expandable_list_item_1, (String) getGroup(groupPosition));
	}

	//FILA DEL READER
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		return fila(convertView, parent, android.R.layout.simple_list_item_1, (String) getChild(groupPosition, childPosition));
	}

	//FILA CON UN TEXTO: SE REUSA convertView O SE INFLA EL LAYOUT
	private View fila(View convertView, ViewGroup parent, int layout, String texto)
	{
		View fila = convertView;
		try
		{
			if (fila == null)
			{
				// The inflater comes from the stored context, so the adapter must be built with a
				// Context that offers this service.
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Passing false leaves the row unattached, and the list view adds it itself.
				fila = inflater.inflate(layout, parent, false);
			}
			// Both stock layouts name their text view android.R.id.text1, so one lookup serves
			// group rows and child rows.
			TextView txv = (TextView) fila.findViewById(android.R.id.text1);
			txv.setText(texto);
		}
		catch (Exception e)
		{
			// On an exception the error goes to app.err_acc, and whatever view was reached is
			// still returned.
			app.err_acc("bitacora_list_adapter", "fila", e.toString());
		}
		return fila;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Children must be selectable so that a tap on a reader reaches the list's click listener.
		return true;
	}
}
