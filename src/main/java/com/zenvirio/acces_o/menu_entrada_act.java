package com.zenvirio.acces_o;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

/**
 * Entry screen with login and register buttons. It skips straight to entrar_act when a session is
 * stored.
 */
public class menu_entrada_act extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_entrada_lay);
		// Button texts are set before any redirect, so they are already translated if the user
		// comes back here.
		idioma();
		//SI HAY UN CORREO GUARDADO EN LA MEMORIA LOCAL EL USUARIO YA ESTA REGISTRADO
		if (!app.leer_local("cor").equals("")){
			Intent inst = new Intent(this, entrar_act.class);
			startActivity(inst);

		}

	}

	public void menu_entrada_btn_ini_onclick(View v){
		//SE LLAMA LA ACTIVIDAD entrar_act POR MEDIO DE UN intent
		try {
			Intent inst = new Intent(this, entrar_act.class);
			startActivity(inst);
		} catch (Exception ex) {
			app.err_acc("menu_entrada_act", "", ex.toString());
		}

	}

	//SE LLAMA LA ACTIVIDAD registrarse_act POR MEDIO DE UN intent
	public void menu_entrada_btn_reg_onclick(View v){
		try {
			Intent inst = new Intent(this, registrarse_act.class);
			startActivity(inst);
		} catch (Exception ex) {
			app.err_acc("menu_entrada_act", "menu_entrada_btn_reg_onclick",
					ex.toString());
		}

	}


	//SE PONEN LOS TEXTOS DE LOS BOTONES EN EL IDIOMA ACTUAL
	public void idioma(){
		try {
			// Runs before the lookups below, which read glo_idioma.
			app.poner_idioma();

			Button bot=(Button)findViewById(R.id.menu_entrada_btn_ini);
			// The button text is found by name, "<glo_idioma>_menu_entrada_btn_ini". If no such
			// string exists, getIdentifier returns 0, setText(0) throws, and the error is logged.
			bot.setText(getResources().getIdentifier
					(app.glo_idioma+
					"_menu_entrada_btn_ini", "string", getPackageName()));
			bot=(Button)findViewById(R.id.menu_entrada_btn_reg);
			bot.setText(getResources().getIdentifier(app.glo_idioma+
					"_menu_entrada_btn_reg", "string", getPackageName()));

		} catch (Exception ex) {
			app.err_acc("menu_entrada_act", "idioma", ex.toString());
		}
	}

	//ELEMENTO DE LA BARRA DE TITULO DE LA ACTIVITY
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//INSTANCIAR EL MENU
		//AGREGAR ITEMS DE LA BARRA DE ACCION SI ESTÁN PRESENTES
		getMenuInflater().inflate(R.menu.entrar, menu);
		return true;
	}
}
