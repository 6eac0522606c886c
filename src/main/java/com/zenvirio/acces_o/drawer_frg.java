package com.zenvirio.acces_o;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Menu lateral (navigation drawer) de menu_act: una lista con app.glo_menu_titulos. Al tocar un
 * item se cierra el drawer y se avisa a la actividad, que debe implementar
 * NavigationDrawerCallbacks. La primera vez que se crea selecciona el item 0 (el perfil).
 */
public class drawer_frg extends Fragment {

	//posicion seleccionada, se guarda al rotar la pantalla
	private static final String POSICION_SELECCIONADA = "posicion_seleccionada";

	/**
	 * La actividad que contiene el fragment recibe aqui el item oprimido.
	 */
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	ListView lsv_menu;
	int pos_actual = 0;

	public drawer_frg() {
	}

	//SE ADJUNTA A LA ACTIVIDAD: ESTA RECIBE LOS ITEMS SELECCIONADOS
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (Exception e) {
			app.err_acc("drawer_frg", "onAttach", e.toString());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// al recrearse, el fragment del contenedor ya lo restaura el FragmentManager
			pos_actual = savedInstanceState.getInt(POSICION_SELECCIONADA, 0);
		} else {
			// primera vez: se abre el primer item del menu
			seleccionar_item(0);
		}
	}

	//VISTA DEL DRAWER: LISTA DE TITULOS DEL MENU
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		lsv_menu = new ListView(getActivity());
		try {
			lsv_menu.setBackgroundColor(getResources().getColor(R.color.col_bla));
			lsv_menu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			String[] titulos = (app.glo_menu_titulos != null) ? app.glo_menu_titulos : new String[0];
			lsv_menu.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_activated_1, android.R.id.text1, titulos));

			lsv_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					seleccionar_item(position);
				}
			});

			if (pos_actual < titulos.length) {
				lsv_menu.setItemChecked(pos_actual, true);
			}
		} catch (Exception e) {
			app.err_acc("drawer_frg", "onCreateView", e.toString());
		}
		return lsv_menu;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(POSICION_SELECCIONADA, pos_actual);
	}

	/**
	 * Lo llama menu_act despues de setContentView con el id del fragment y el DrawerLayout.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		try {
			mDrawerLayout = drawerLayout;
			mFragmentContainerView = getActivity().findViewById(fragmentId);
			if (mFragmentContainerView == null) {
				mFragmentContainerView = getView();
			}
			//al cerrarse el drawer menu_act reconstruye el menu de opciones y su titulo
			mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
				@Override
				public void onDrawerClosed(View drawerView) {
					((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
				}
			});
		} catch (Exception e) {
			app.err_acc("drawer_frg", "setUp", e.toString());
		}
	}

	//INDICA SI EL MENU LATERAL ESTA ABIERTO
	public boolean isDrawerOpen() {
		boolean sw = false;
		try {
			sw = mDrawerLayout != null && mFragmentContainerView != null
					&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
		} catch (Exception e) {
			app.err_acc("drawer_frg", "isDrawerOpen", e.toString());
		}
		return sw;
	}

	//MARCA EL ITEM, CIERRA EL DRAWER Y AVISA A LA ACTIVIDAD
	void seleccionar_item(int posicion) {
		try {
			pos_actual = posicion;
			if (lsv_menu != null) {
				lsv_menu.setItemChecked(posicion, true);
			}
			if (mDrawerLayout != null && mFragmentContainerView != null) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			}
		} catch (Exception e) {
			app.err_acc("drawer_frg", "seleccionar_item", e.toString());
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(posicion);
			//menu_act pone el titulo del item en la barra al reconstruir el menu de opciones
			((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
		}
	}
}
