package com.zenvirio.acces_o;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import org.json.JSONObject;

/**
 * Hosts the navigation drawer and swaps the fragment in R.id.container for the selected menu item.
 * The logout item opens a confirmation dialog instead of a fragment.
 */
public class menu_act extends ActionBarActivity
						implements drawer_frg.NavigationDrawerCallbacks {
	/**
	 * The drawer fragment is looked up in onCreate. onBackPressed and onCreateOptionsMenu
	 * dereference it without a null check.
	 */
	private drawer_frg mNavigationDrawerFragment;
	public CharSequence mTitle;
	public ActionBar actionBar;
	PopupWindow pop_win;
	ProgressBar prba;
	@Override
	public void onBackPressed() {
		if(mNavigationDrawerFragment.isDrawerOpen()){
			//cierra el drawer si esta abierto
			((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
		}else{
			if(getFragmentManager().getBackStackEntryCount()>0){
				getFragmentManager().popBackStack();

			}else{
				getFragmentManager().popBackStack();
			}
		}
	}

	//ELEMENTOS DE LA ACTIVIDAD
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//VISTA DE LA ACTIVIDAD
		setContentView(R.layout.menu_lay);
		//SE VERIFICA QUE NO SE DE UN ERROR AL INICIAR LA VISTA
		try{
			//se busca el fragment del drawer en la clase
			mNavigationDrawerFragment = (drawer_frg)
					getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
			//titulo inicial: el del perfil en el idioma actual
			mTitle = getResources().getString(
					getResources().getIdentifier(app.glo_idioma+
							"_perfil_frg", "string", getPackageName()));

			// configurar el drawer
			mNavigationDrawerFragment.setUp(
					R.id.navigation_drawer,(DrawerLayout) findViewById(R.id.drawer_layout)
			);

			//color de fondo de la barra superior
			actionBar = getSupportActionBar();
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.col_App)));

		}catch (Exception ex){
			app.err_acc("menu_act","oncreate",ex.toString());
		}
	}

	//BARRA DE CARGA MIENTRAS RESPONDE EL SERVICIO WEB
	private void BarraCarga(){
		// Shows a focusable popup with a progress bar, centred and shifted 40 px down. Each call
		// overwrites pop_win, and the logout response handler dismisses whichever window pop_win
		// holds at that moment.
		LayoutInflater inflater = (LayoutInflater)getSystemService
		(Context.LAYOUT_INFLATER_SERVICE);
		//se busca el progressbar
		prba = (ProgressBar)inflater.inflate(R.layout.progressbar, null);
		//se crea la ventana popup con el progressbar
		pop_win= new PopupWindow(prba, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		//se muestra la ventana centrada
		pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
	}

	/**
	 * Picks the fragment by substring match, and the first branch that matches wins. A name that
	 * contains two keys therefore opens the earlier one. "activos_frg" opens
	 * activos_list_elim_frg, not a class of the same name. Returns null for "salir_frg" and for
	 * any name that matches nothing.
	 */
	private Fragment abrir_item(String nombre_item){

		Fragment frg = null;

		//FRAGMENTS
		if(nombre_item.contains("perfil_frg")){ frg = new perfil_frg();

		}else if(nombre_item.contains("contactos_frg")){ frg = new contactos_frg();

		}else if(nombre_item.contains("invitar_frg")){ frg = new invitar_frg();

		}else if(nombre_item.contains("asignar_tag_frg")){ frg = new asignar_tag_frg();

		}else if(nombre_item.contains("permisos_frg")){ frg = new permisos_frg();

		}else if(nombre_item.contains("activos_frg")){ frg = new activos_list_elim_frg();

		}else if(nombre_item.contains("custodia_frg")){ frg = new custodia_frg();

		}else if(nombre_item.contains("vigilante_frg")){ frg = new vigilante_frg();

		}else if(nombre_item.contains("configuracion_frg")){ frg = new configuracion_frg();

		}else if(nombre_item.contains("bitacora_frg")){ frg = new bitacora_frg();

		}else if(nombre_item.contains("notificacion_frg")){ frg = new notificacion_frg();

		}else if(nombre_item.contains("cliente_frecuente_frg")){ frg = new cliente_frecuente_frg();

		}else if(nombre_item.contains("acercade_frg")){ frg = new acercade_frg();

			//si se va salir se cierra la sesion de usuario
			//SE INSERTA LA BITACORA DE LOGOUT
		}else if(nombre_item.contains("salir_frg")){
			// The dialog cannot be dismissed by back or an outside tap, so the user must pick Yes
			// or No. Yes shows the loading popup first, so it exists when
			// hil_insertar_bitacora_logout dismisses it.
			new AlertDialog.Builder(this)
					.setMessage("¿Desea cerrar la sesión?")
					.setCancelable(false)

					.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							// SE INICIA LA BARRA DE ESPERA
							BarraCarga();
							//SE LLAMA AL SERVICIO WEB PARA GUARDAR LA BITACORA DEL LOGOUT
							servicio_web_insertar_bitacora_logout();

						}
					})
					.setNegativeButton("No", null)
					.show();

		}
		return frg;
	}


	//OPRIMIR UN ITEM DEL MENU
	//EMPIEZA CON LA POSICION SELECIONADA EN LA VARIABLE
	@Override
	public void onNavigationDrawerItemSelected(int position) {

		try {
			Fragment fragment= null;
			// The same position indexes both glo_menu_titulos and glo_menu, so the two arrays must
			// stay parallel. An out-of-range position throws and is logged by the catch below.
			mTitle = app.glo_menu_titulos[position];

			//se abre el fragment segun el item
			fragment = abrir_item(app.glo_menu[position]);

			// update the main content by replacing fragments
			// For the logout item or an unmatched name, fragment is null and nothing is replaced.
			if(fragment!=null){
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.container, fragment)
						.commit();
			}
		} catch (Exception e) {
			app.err_acc("menu_act","onNavigationDrawerItemSelected",e.toString());
		}


	}


	/**
	 * Called from PlaceholderFragment.onAttach with its section number. It does nothing.
	 */
	public void onSectionAttached(int number) {
	}

	//PONER SUPERIOR DE LA BARRA
	public void restoreActionBar() {
		try {
			ActionBar actionBar = getSupportActionBar();

			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			//muestra el titulo superior
			actionBar.setDisplayShowTitleEnabled(true);
			// mTitle is set by onNavigationDrawerItemSelected before the options menu is rebuilt.
			actionBar.setTitle(mTitle);
		} catch (Exception ex) {
			app.err_acc("menu_act", "restoreactionbar", ex.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean sw=true;
		try {

			// The activity's own menu and title are applied only while the drawer is closed. While
			// it is open, the superclass result is used.
			if(!mNavigationDrawerFragment.isDrawerOpen()){
				// si el drawer no esta abierto
				//inflar el menu , esto agrega items de la acction bar
				// si esta presente
				getMenuInflater().inflate(R.menu.menu_act,menu);
				restoreActionBar();
			}else{
				sw=super.onCreateOptionsMenu(menu);
			}

		} catch (Exception ex) {
			app.err_acc("menu_act", "oncreateoptionsmenu", ex.toString());
			// Returning false keeps the options menu from being shown after an error.
			sw=false;
		}
		return sw;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false if the superclass call throws.
		boolean sw=false;

		try {
			item.getItemId();

			sw=super.onOptionsItemSelected(item);

		} catch (Exception ex) {
			app.err_acc("menu_act", "onoptionsitemselected", ex.toString());

		}
		return sw;
	}


	/*RESPUESTA DEL SERVICIO WEB DE LA BITACORA DE LOGOUT*/
	hilo_respuesta hil_insertar_bitacora_logout = new hilo_respuesta() {
		// dat must be a JSON string with the key "<sw_ins_bitacora_login>Result". Boolean.valueOf
		// treats only "true", in any case, as success.
		@Override
		public void obtener_respuesta(Object dat) {
			try {
				//CONVIERTE LA RESPUESTA (String) EN UN JSON OBJECT
				JSONObject json = new JSONObject((String) dat);
				//CONVIERTE EL JSON OBJECT (json) EN UN boolean (estado)
				boolean estado = Boolean.valueOf(json.
						getString(getString(R.string.sw_ins_bitacora_login) + "Result"));

				//SI LA RESPUESTA FUE VERDADERA EL BOOLEAN (estado) = "true"
				if (estado) {
					//SI EL SERVICIO DE LOCALIZACION ESTA INICIADO SE CIERRA
					if(getString(R.string.app).equals("School")){
						// Only the "School" build stops the service, and only when InicioServicio
						// finds it running.
						if (InicioServicio(servicio.class)) {
							stopService(new Intent(menu_act.this, servicio.class));
						}
					}

					//SE ELIMINA DE LA MEMORIA LOCAL LA SESION DEL USUARIO REGISTRADO
					app.guardar_local("cor", "");
					// Blanking "cor" makes menu_entrada_act treat the user as not logged in on its
					// next start.
					app.guardar_local("con", "");

					//COMO SE CERRÓ LA SESION SE REGRESA A LA PANTALLA DE ENTRADA
					Intent i = new Intent(app.ctx, entrar_act.class);
					i.putExtra("cerrar_sesion", "123");
					startActivity(i);

				} else {
					app.msj("Error, por favor intente nuevamente.");
				}
			} catch (Exception e) {
				app.err_acc("menu_act","hil_insertar_bitacora_logout",e.toString());
			}
			//SE CIERRA EL POP WINDOWS
			pop_win.dismiss();
		}
	};


	/*SERVICIOS WEB*/
	private void servicio_web_insertar_bitacora_logout(){
		try{
			// Path is sw_ins_bitacora_login/glo_usu/glo_imei/Android_<app>/0. With app "School"
			// the fourth segment is "Android_School".
			new hilo_internet(hil_insertar_bitacora_logout).execute(
					"servicio web",getString(R.string.sw_ins_bitacora_login) +
							"/" + app.glo_usu +
							"/" + app.glo_imei +
							"/Android_" + getString(R.string.app) +
							"/0");

		}catch(Exception ex){
			app.err_acc("menu_act","servicio_web_insertar_bitacora_logout",ex.toString());
		}
	}


	//FRAGMENT DE MENU PRINCIPAL
	public static class PlaceholderFragment extends Fragment {

		private static final String ARG_SECTION_NUMBER = "section_number";

		//GUARDA EL INDICE DEL MENU DE NAVIGATION_DRAWER EN LOS ARGUMENTOS DEL FRAGMENT
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		//VISTA DE LO QUE APARECE EN LA PANTALLA
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.menu_frg, container, false);
			return rootView;
		}

		//SI SE ADJUNTA UN SECTOR DE LA APP
		@Override
		public void onAttach(Activity activity) {
			// The cast requires menu_act as the host activity.
			super.onAttach(activity);
			((menu_act) activity).onSectionAttached(
				getArguments().getInt(ARG_SECTION_NUMBER));
		}
	}

	/**
	 * METODO PARA VERIFICAR SI UN SERVICIO ESTA INICIADO
	 */
	private boolean InicioServicio(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. The method returns on the first one
		// whose class name matches.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
