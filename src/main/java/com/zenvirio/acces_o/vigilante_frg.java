/*
 * Runs a gatekeeper screen that looks up a person, either by a typed identification number or by a
 * tag read from a paired Bluetooth scanner. It shows that person and the guardian who registered
 * them, lists the dependents they may take out, and records an authorized exit. Each lookup is a
 * chain of web calls through hilo_internet, where each hilo_respuesta callback parses the JSON
 * reply and starts the next call: tag to identification, identification to user, user to guardian,
 * then guardian to dependents. Results land in fields shared across the callbacks, chiefly
 * parallel id arrays and list columns indexed by row position, and limpiar resets them. A spinner
 * popup opened by BarraCarga stays up through a chain, and most end and error branches dismiss it.
 */
package com.zenvirio.acces_o;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.github.snowdream.android.widget.SmartImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class vigilante_frg extends Fragment {
	/**
	 * Root view from onCreateView; the callbacks look up the photo ImageViews through it again
	 * when starting image loads.
	 */
	View v;
	Switch Swscanner;
	Button bt_vigilante_limpiar;
	RelativeLayout rl_titulo_padre, rl_titulo_hijos;
	TextView tv_vigilante_responsable_nombre, tv_vigilante_padre_nombre;
	EditText et_vigilante_responsable_id;
	ImageButton bt_vigilante_responsable_buscar;
	SimpleAdapter AD;
	ListView lv_vigilante_hijos;

	/**
	 * Id of the user found by the last lookup. limpiar sets it to "0", the same value the user
	 * service returns when nothing matches, and the dependents reload after an exit reuses it.
	 */
	String idUsuarioBuscado;
	/**
	 * Parallel arrays with one entry per dependent row, filled by
	 * hil_vigilante_custodia_hijos_x_id and read at the tapped position when an exit is recorded.
	 */
	String[] idPerfilUsuario, idPerfilUsuarioPasivo, idCustodia;
	/**
	 * Guardian profile id taken from the last element of the guardian reply; the exit notification
	 * is sent to this profile.
	 */
	String idPerfilUsuarioPadre;
	/**
	 * Name of the dependent last tapped in the list, appended to comentario to build the
	 * notification text.
	 */
	String nombre_hijo;
	String comentario = "Salida autorizada a ";

	// ListView
	ArrayList UPnombre = new ArrayList();
	/**
	 * Columns of the dependents list, kept in step with UPnombre so that element i of each list
	 * belongs to row i; ImagenAdapter counts rows by UPfoto.
	 */
	ArrayList UPinicio = new ArrayList();
	ArrayList UPfin = new ArrayList();
	ArrayList UPfoto = new ArrayList();

	/**
	 * Spinner popup shared by the whole lookup chain; BarraCarga replaces it with a new one each
	 * time it runs.
	 */
	PopupWindow pop_win;
	ProgressBar prba;
	ImageView iv_vigilante_responsable_foto, iv_vigilante_padre_foto;

	// Bluetooth
	BluetoothAdapter mBluetoothAdapter;
	private BluetoothSocket mBluetoothSocket;
	BluetoothDevice mBluetoothDevice;
	OutputStream mmOutputStream;
	InputStream mmInputStream;
	Thread workerThread;
	/**
	 * Bytes of the scanner record being assembled; readBufferPosition counts how many are filled
	 * and returns to 0 after each delimiter.
	 */
	byte[] readBuffer;
	int readBufferPosition;
	/**
	 * Checked by the reader loop on each pass; volatile because onDestroyView sets it on the main
	 * thread while the worker thread reads it.
	 */
	volatile boolean stopWorker;
	private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private ProgressDialog mBluetoothConnectProgressDialog;

	// Notificacion
	private static final int NOTIF_ALERTA_ID = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.vigilante_lay, container, false);
		Swscanner = (Switch) v.findViewById(R.id.Swscanner);
		bt_vigilante_limpiar = (Button) v.findViewById(R.id.bt_vigilante_limpiar);
		rl_titulo_padre = (RelativeLayout) v.findViewById(R.id.rl_titulo_padre);
		rl_titulo_hijos = (RelativeLayout) v.findViewById(R.id.rl_titulo_hijos);

		et_vigilante_responsable_id = (EditText) v.findViewById(R.id.et_vigilante_responsable_id);
		bt_vigilante_responsable_buscar = (ImageButton) v.findViewById(R.id.bt_vigilante_responsable_buscar);

		tv_vigilante_responsable_nombre = (TextView) v.findViewById(R.id.tv_vigilante_responsable_nombre);
		iv_vigilante_responsable_foto = (ImageView) v.findViewById(R.id.iv_vigilante_responsable_foto);

		tv_vigilante_padre_nombre = (TextView) v.findViewById(R.id.tv_vigilante_padre_nombre);
		iv_vigilante_padre_foto = (ImageView) v.findViewById(R.id.iv_vigilante_padre_foto);

		lv_vigilante_hijos = (ListView) v.findViewById(R.id.lv_vigilante_hijos);

		idioma();

		// Guardian and dependents headings stay hidden until the guardian lookup succeeds.
		rl_titulo_padre.setVisibility(View.GONE);
		rl_titulo_hijos.setVisibility(View.GONE);

		// Eventos
		Swscanner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Turning the switch on opens a blocking RFCOMM connection to the scanner whose
			// address was saved in preferences, then starts the reader thread; turning it off
			// closes the socket.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					String mDeviceAddress = "";
					String mDeviceInfo = "";
					try {
						// The scanner address is read from the Configuracionglobal preferences
						// under Disposcanner; the "N/A" default means no scanner was chosen, so a
						// message is shown and nothing connects.
						SharedPreferences settings = v.getContext().getSharedPreferences("Configuracionglobal", Context.MODE_PRIVATE);
						mDeviceInfo = settings.getString("Disposcanner", "N/A");
						if (mDeviceInfo.toString().equals("N/A")) {
							app.msj(getString(R.string.Textoinfodispositivos));
							return;
						}
						mDeviceAddress = mDeviceInfo;

						// obtiene BluetoothAdapter y Device
						mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						// Discovery is cancelled before connecting, because an active Bluetooth
						// scan slows a connection down.
						mBluetoothAdapter.cancelDiscovery();

						// getRemoteDevice throws IllegalArgumentException for a malformed address,
						// which lands in the catch below.
						mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);

						// muestra Progress Dialog
						mBluetoothConnectProgressDialog = ProgressDialog.show(v.getContext(),
								getString(R.string.Textinfoimpresion2),
								mBluetoothDevice.getName() + " : "
										+ mBluetoothDevice.getAddress(),
								false, // indeterminate
								true); // cancelable

						// connect() blocks until the link is up or throws IOException; either
						// failure goes to the catch that closes the dialog and socket.
						mBluetoothSocket = mBluetoothDevice
								.createRfcommSocketToServiceRecord(applicationUUID); // Bluetooth
																						// Serial
																						// Port
																						// Service
						mBluetoothSocket.connect();
						mmOutputStream = mBluetoothSocket.getOutputStream();
						mmInputStream = mBluetoothSocket.getInputStream();
						// mHandler handles this message on the main thread by dismissing the
						// progress dialog and showing msgError08.
						mHandler.sendEmptyMessage(0);
						// The reader thread must start only after mmInputStream is set, since it
						// reads from that field.
						beginListenForData();
						// Disabled after a successful connection, so the user cannot switch it off
						// from this screen.
						Swscanner.setEnabled(false);

					} catch (Exception e) {
						// A failed connection closes its dialog and socket and turns the switch off.
						if (mBluetoothConnectProgressDialog != null) mBluetoothConnectProgressDialog.dismiss();
						try {
							if (mBluetoothSocket != null) mBluetoothSocket.close();
						} catch (IOException e2) {
							app.err_acc("vigilante_frg", "Swscanner.setOnCheckedChangeListener()", e2.toString());
						}
						Swscanner.setChecked(false);
						app.msj(getString(R.string.msgError07));
						return;
					}

				} else {
					// Also reached when the catch above calls setChecked(false). If no socket was
					// ever created, the null dereference is caught here and msgError01 is shown.
					try {
						mBluetoothSocket.close();
					} catch (Exception e) {
						app.msj(getString(R.string.msgError01));
						app.err_acc("vigilante_frg", "Swscanner.setOnCheckedChangeListener()", e.toString());
					}

				}
			}
		});

		bt_vigilante_limpiar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiar();
			}
		});

		// Search runs only for user type "3" (app.glo_tipo_usuario); any other type just clears
		// the form. The keyboard is hidden first so it does not cover the results.
		bt_vigilante_responsable_buscar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cierra teclado
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
				et_vigilante_responsable_id.getWindowToken(), 0);

				String identificacion = et_vigilante_responsable_id.getText().toString().trim();
				if (identificacion.length() > 0) {
					if (app.glo_tipo_usuario.equals("3")) {
						BarraCarga();
						String cedula = et_vigilante_responsable_id.getText().toString().trim();
						servicio_web_obtener_usuario_x_id(cedula);
					} else {
						limpiar();
					}
				} else {
					app.msj("La identificación se encuentra en blanco");
					limpiar();
				}
			}
		});

		lv_vigilante_hijos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String selected = parent.getItemAtPosition(position).toString();
				// position indexes UPnombre and the id arrays directly, because the adapter builds
				// its rows from those lists in the same order.
				nombre_hijo = UPnombre.get(position).toString();
				Dialog_vigilante_hijo(position);
			}
		});

		v.post(new Runnable() {
			public void run() {
			}
		});

		return v;
	}

	// The switch stays locked while connected, so leaving the screen releases the scanner.
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the reader loop before the socket is closed.
		stopWorker = true;
		try {
			if (mBluetoothSocket != null) mBluetoothSocket.close();
		} catch (Exception e) {
			app.err_acc("vigilante_frg", "onDestroyView", e.toString());
		}
	}

	/**
	 * Creates a new focusable popup holding the spinner, centered and shifted 40 pixels down, and
	 * stores it in pop_win for the callbacks to dismiss.
	 */
	private void BarraCarga() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		prba = (ProgressBar) inflater.inflate(R.layout.progressbar, null);
		pop_win = new PopupWindow(prba, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
	}

	void idioma() {
	}

	/**
	 * Resets every field the lookup chain fills: texts and photos, the hidden headings, the id
	 * arrays, the list columns and the selected name.
	 */
	private void limpiar() {
		et_vigilante_responsable_id.setText("");

		tv_vigilante_responsable_nombre.setText("");
		iv_vigilante_responsable_foto.setImageDrawable(null);
		iv_vigilante_responsable_foto.setVisibility(View.GONE);

		rl_titulo_padre.setVisibility(View.GONE);
		rl_titulo_hijos.setVisibility(View.GONE);

		tv_vigilante_padre_nombre.setText("");
		iv_vigilante_padre_foto.setImageDrawable(null);
		iv_vigilante_padre_foto.setVisibility(View.GONE);

		idPerfilUsuario = null;
		idPerfilUsuarioPadre  = null;
		idPerfilUsuarioPasivo = null;
		idCustodia = null;

		UPnombre.clear();
		UPinicio.clear();
		UPfin.clear();
		UPfoto.clear();

		// The found id goes back to "0", matching the not-found value the user service returns.
		idUsuarioBuscado = "0";
		nombre_hijo = null;
	}

	// Carga la foto del usuario buscado
	hilo_respuesta hil_img_responsable = new hilo_respuesta() {
		@Override
		public void obtener_respuesta(Object dat) {
			// Receives the loaded picture from hilo_internet and casts it to Drawable; a result of
			// another type is logged rather than shown.
			try {
				Drawable d = (Drawable) dat;
				iv_vigilante_responsable_foto.setImageDrawable(d);
			} catch (Exception e) {
				app.err_acc("custodia_frg", "hil_img_responsable", e.toString());
			}
		}
	};

	public void servicio_web_obtener_usuario_x_id(String cedula) {
		try {
			// Clears the previous person before the request, so a scanned tag replaces whatever
			// was on screen. The path is the sw_vig_obt_usuario_x_id resource, "/" and the
			// identification.
			limpiar();
			new hilo_internet(hil_vigilante_obtener_usuario_x_id).execute("servicio web", getString(R.string.sw_vig_obt_usuario_x_id) + "/" + cedula);
		} catch (Exception e) {
			app.err_acc("vigilante_frg", "servicio_web_obtener_usuario_x_id", e.toString());
		}
	}

	hilo_respuesta hil_vigilante_obtener_usuario_x_id = new hilo_respuesta() {
		@Override
		public void obtener_respuesta(Object dat) {
			try {
				JSONObject obj = new JSONObject((String) dat);
				// The reply holds one object whose key is the service name followed by "Result",
				// and the user fields are inside it.
				JSONObject aux = obj.getJSONObject(getString(R.string.sw_vig_obt_usuario_x_id) + "Result");

				idUsuarioBuscado = aux.getString("IdUsuario").toString().trim();
				String Nombre = aux.getString("Nombre");
				String Apellidos = aux.getString("Apellidos");
				String Cedula = aux.getString("Cedula");
				String Correo = aux.getString("Correo");
				String Foto = aux.getString("Foto");

				String nombre_completo = Nombre + " " + Apellidos;
				tv_vigilante_responsable_nombre.setText(nombre_completo);

				// Three outcomes: a found user with no photo is refused with a dialog, an id of
				// "0" means not found, and anything else loads the photo and goes on to the
				// guardian lookup. Both refusals close the spinner and clear the form, which ends
				// the chain.
				if (((Foto.equals("")) || (Foto == null)) && !idUsuarioBuscado.equals("0")) {
					pop_win.dismiss();
					Dialog_mensaje("Contacto sin fotografía", "Este contacto no posee fotografía por lo tanto no puede ser autorizado para asignar la custodia");
					limpiar();
				} else if (idUsuarioBuscado.equals("0")) {
					pop_win.dismiss();
					app.msj("No existe el contacto buscado");
					limpiar();
				} else {
					iv_vigilante_responsable_foto.setVisibility(View.VISIBLE);
					new hilo_internet(hil_img_responsable).execute("imagen perfil", idUsuarioBuscado, Foto, (ImageView) v
							.findViewById(R.id.iv_vigilante_responsable_foto));

					// The chain continues with the guardian lookup while the spinner stays up.
					servicio_web_custodia_padre_x_id(idUsuarioBuscado);
				}
			} catch (Exception e) {
				app.err_acc("vigilante_frg", "hil_vigilante_obtener_usuario_x_id", e.toString());
				pop_win.dismiss();
				app.msj(getString(R.string.msgError01));
			}
		}
	};

	public void servicio_web_obtener_cedula_x_epc(String epc) {
		try {
			// First step of a scan: turns the tag value into an identification number, which then
			// feeds the same lookup as a typed search.
			new hilo_internet(hil_vigilante_obtener_cedula_x_epc).execute("servicio web", getString(R.string.sw_vig_obt_cedula_x_epc) + "/" + epc);
		} catch (Exception e) {
			app.err_acc("vigilante_frg", "servicio_web_obtener_cedula_x_epc", e.toString());
		}
	}

	hilo_respuesta hil_vigilante_obtener_cedula_x_epc = new hilo_respuesta() {
		@Override
		public void obtener_respuesta(Object dat) {
			try {
				JSONObject obj = new JSONObject((String) dat);
				// Here the Result value is a plain string, the identification, not an object.
				String cedula = obj.getString(getString(R.string.sw_vig_obt_cedula_x_epc) + "Result");
				servicio_web_obtener_usuario_x_id(cedula);
			} catch (Exception e) {
				app.err_acc("vigilante_frg", "hil_vigilante_obtener_cedula_x_epc", e.toString());
				pop_win.dismiss();
				app.msj(getString(R.string.msgError01));
			}
		}
	};

	// Carga la foto del padre
	hilo_respuesta hil_img_padre_foto = new hilo_respuesta() {
		@Override
		public void obtener_respuesta(Object dat) {
			try {
				Drawable d = (Drawable) dat;
				iv_vigilante_padre_foto.setImageDrawable(d);
			} catch (Exception e) {
				app.err_acc("custodia_frg", "hil_img_padre_foto", e.toString());
			}
		}
	};

	public void servicio_web_custodia_padre_x_id(String idUsuario) {
		try {
			// Looks up the guardian who registered custody for the found user; the reply goes to
			// hil_vigilante_custodia_padre_x_id.
			new hilo_internet(hil_vigilante_custodia_padre_x_id).execute("servicio web", getString(R.string.sw_vig_obt_custodia_padre_x_id) + "/" + idUsuario);
		} catch (Exception e) {
			app.err_acc("vigilante_frg", "servicio_web_custodia_padre_x_id", e.toString());
		}
	}

	hilo_respuesta hil_vigilante_custodia_padre_x_id = new hilo_respuesta() {
		@Override
		public void obtener_respuesta(Object dat) {
			try {
				JSONObject obj = new JSONObject((String) dat);
				JSONArray arr = obj.getJSONArray(getString(R.string.sw_vig_obt_custodia_padre_x_id) + "Result");

				String id_padre = "";
				String nombre_padre = "";
				String foto_padre = "";
				// Each element overwrites the previous one, so with several elements the guardian
				// shown is the last; with none, the three strings stay empty.
				for (int i = 0; i < arr.length(); i++) {
					JSONObject elem = arr.getJSONObject(i);
					idPerfilUsuarioPadre = elem.getString("idPerfilUsuarioRegistrador");
					id_padre = elem.getString("idPerfilUsuarioRegistrador");
					nombre_padre = elem.getString("Nombrec");
					foto_padre = elem.getString("Fotocustodio");
				}

				rl_titulo_padre.setVisibility(View.VISIBLE);
				rl_titulo_hijos.setVisibility(View.VISIBLE);

				tv_vigilante_padre_nombre.setText(nombre_padre);

				// An empty photo, which includes an empty reply array, counts as having no
				// authorized custody and ends the chain. Otherwise the guardian photo loads and
				// the dependents lookup follows.
				if(foto_padre.equals("")) {
					pop_win.dismiss();
					app.msj("No posee custodias autorizadas");
					limpiar();
				} else {
					iv_vigilante_padre_foto.setVisibility(View.VISIBLE);
					new hilo_internet(hil_img_padre_foto).execute("imagen perfil", id_padre, foto_padre, (ImageView) v
							.findViewById(R.id.iv_vigilante_padre_foto));

					// Dependents are fetched by the found user's id and the company id
					// app.glo_empresa, not by the guardian id.
					servicio_web_custodia_hijos_x_id(idUsuarioBuscado, app.glo_empresa);
				}


			} catch (Exception e) {
				app.err_acc("vigilante_frg", "hil_vigilante_custodia_padre_x_id", e.toString());
				pop_win.dismiss();
				app.msj(getString(R.string.msgError01));
			}
		}
	};

	public void servicio_web_custodia_hijos_x_id(String idUsuario, String idEmpresa) {
		try {
			// Also called after each recorded exit, to refresh the list with whoever is left.
			new hilo_internet(hil_vigilante_custodia_hijos_x_id).execute("servicio web",
					getString(R.string.sw_vig_obt_custodia_hijos_x_id) + "/" + idUsuario + "/" + idEmpresa);
		} catch (Exception e) {
			app.err_acc("vigilante_frg", "servicio_web_custodia_hijos_x_id", e.toString());
		}
	}

	hilo_respuesta hil_vigilante_custodia_hijos_x_id = new hilo_respuesta() {
		@Override
		public void obtener_respuesta(Object dat) {
			try {
				JSONObject obj = new JSONObject((String) dat);
				JSONArray arr = obj.getJSONArray(getString(R.string.sw_vig_obt_custodia_hijos_x_id) + "Result");

				// Arrays are sized to the reply before the lists are refilled, so array index i
				// and list row i stay aligned.
				idPerfilUsuario = new String[arr.length()];
				idPerfilUsuarioPasivo = new String[arr.length()];
				idCustodia = new String[arr.length()];

				UPnombre.clear();
				UPinicio.clear();
				UPfin.clear();
				UPfoto.clear();

				JSONObject elem;
				// An empty array means nobody is left to take out, so the form is cleared.
				if (arr.length() > 0) {
					for (int i = 0; i < arr.length(); i++) {
						elem = arr.getJSONObject(i);
						idPerfilUsuario[i] = elem.getString("idPerfilusuarioCustodio");
						idPerfilUsuarioPasivo[i] = elem.getString("idPerfilusuarioPasivocustodiado");
						idCustodia[i] = elem.getString("idCustodia");
						String fecha_inicio = format_fecha_periodos(elem.getString("Inicio"));
						String fecha_final = format_fecha_periodos(elem.getString("Fin"));
						UPnombre.add(elem.getString("Nombrei"));
						UPinicio.add(fecha_inicio);
						UPfin.add(fecha_final);
						UPfoto.add(elem.getString("FotoPasivo"));

						// A new adapter is set for each element; the last one covers every row,
						// because getCount reads UPfoto.
						lv_vigilante_hijos.setAdapter(new ImagenAdapter(getActivity()));
					}
				} else {
					app.msj("Esta persona no posee más custodias para retirar");
					limpiar();
				}
			} catch (Exception e) {
				app.err_acc("vigilante_frg", "hil_vigilante_custodia_hijos_x_id", e.toString());
			}

			// Runs after both the normal path and the catch, so this callback closes the spinner
			// either way.
			pop_win.dismiss();
		}
	};

	public void servicio_web_insertar_bitacora_usuario_pasivo(String idPerfilUsuario,
			String idPerfilUsuarioPasivo, String idCustodia) {
		try {
			// Records the exit. The path carries the logged-in user app.glo_usu, the custodian and
			// dependent profile ids, the company and the custody id, in that order.
			new hilo_internet(hil_vig_insertar_bitacora_usuario_pasivo).execute(
					"servicio web", getString(R.string.sw_vig_ins_bitacora_custodia) + "/" + app.glo_usu + "/"
							+ idPerfilUsuario + "/" + idPerfilUsuarioPasivo + "/"
							+ app.glo_empresa + "/" + idCustodia);
		} catch (Exception e) {
			app.err_acc("vigilante_frg", "servicio_web_insertar_bitacora_usuario_pasivo", e.toString());
		}
	}

	hilo_respuesta hil_vig_insertar_bitacora_usuario_pasivo = new hilo_respuesta() {
		@Override
		public void obtener_respuesta(Object dat) {
			try {
				JSONObject obj = new JSONObject((String) dat);
				Boolean resp = Boolean.valueOf(obj.getString(getString(R.string.sw_vig_ins_bitacora_custodia)
						+ "Result"));

				if (resp) {
					// On success the guardian is notified with comentario plus the dependent's
					// name, passed through app.URLinvalidos because it becomes a path segment.
					String observacion = app.URLinvalidos(comentario + nombre_hijo);
					servicio_web_insertar_notificacion(idPerfilUsuarioPadre, observacion, getString(R.string.app));
				} else {
					pop_win.dismiss();
					app.msj("Error en la solicitud de salida");
				}
			} catch (Exception e) {
				app.err_acc("vigilante_frg", "hil_vig_insertar_bitacora_usuario_pasivo", e.toString());
				pop_win.dismiss();
				app.msj(getString(R.string.msgError01));
			}
		}
	};

	public void servicio_web_insertar_notificacion(String IdPerfilUsuario, String Comentario, String App) {
		try {
			// The comment text goes directly into the path, between the profile id and the app
			// name.
			new hilo_internet(hil_insertar_notificacion).execute("servicio web",
					getString(R.string.sw_ins_notificaciones) + "/" + IdPerfilUsuario + "/" + Comentario + "/" + App);
		} catch (Exception e) {
			app.err_acc("vigilante_frg", "servicio_web_insertar_notificacion", e.toString());
		}
	}

	hilo_respuesta hil_insertar_notificacion = new hilo_respuesta() {
		@Override
		public void obtener_respuesta(Object dat) {
			try {
				JSONObject obj = new JSONObject((String) dat);
				Boolean resp = Boolean.valueOf(obj.getString(getString(R.string.sw_ins_notificaciones)
						+ "Result"));

				if (resp) {
					app.msj("Solicitud de salida autorizada");
					// After a successful notification the dependents list is fetched again, and
					// that callback closes the spinner.
					servicio_web_custodia_hijos_x_id(idUsuarioBuscado, app.glo_empresa);
				} else {
					pop_win.dismiss();
					app.msj("Error en la solicitud de salida");
				}
			} catch (Exception e) {
				app.err_acc("vigilante_frg", "hil_insertar_notificacion", e.toString());
				pop_win.dismiss();
				app.msj(getString(R.string.msgError01));
			}
		}
	};

	/**
	 * Converts an M/d/Y value, with an optional time after the first space, to Y-MM-dd with
	 * two-digit month and day. For example "3/7/YYYY 10:00" splits into 3, 7 and YYYY and gives
	 * "YYYY-03-07". Input without two slashes throws ArrayIndexOutOfBoundsException, which the
	 * caller's catch logs.
	 */
	private String format_fecha_periodos(String fecha) {
		String[] subF = fecha.split(" ");
		subF = subF[0].toString().trim().split("/");
		String MM = subF[0].toString().trim();
		String dd = subF[1].toString().trim();
		String yyyy = subF[2].toString().trim();
		if (dd.length() < 2) {
			dd = "0" + dd;
		}
		if (MM.length() < 2) {
			MM = "0" + MM;
		}

		return yyyy+"-"+MM+"-"+dd;
	}

	/**
	 * Builds each dependent row from the UP lists at the same position. The photo URL is the
	 * sw_foto base, then FotoPasivas/, then the stored file name.
	 */
	private class ImagenAdapter extends BaseAdapter {
		SmartImageView iv_vigilante_lv_foto_hijo;
		TextView tv_vigilante_lv_hijo, tv_vigilante_lv_inicio, tv_vigilante_lv_fin;
		Context ctx;
		LayoutInflater layoutInflater;

		public ImagenAdapter(Context applicationContext) {
			ctx = applicationContext;
			layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return UPfoto.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = null;
			// A new row view is inflated on every call; convertView is not reused.
			vi = layoutInflater.inflate(R.layout.vigilante_lv_hijos, null);

			iv_vigilante_lv_foto_hijo = (SmartImageView) vi.findViewById(R.id.iv_vigilante_lv_foto_hijo);
			tv_vigilante_lv_hijo = (TextView) vi.findViewById(R.id.tv_vigilante_lv_hijo);
			tv_vigilante_lv_inicio = (TextView) vi.findViewById(R.id.tv_vigilante_lv_inicio);
			tv_vigilante_lv_fin = (TextView) vi.findViewById(R.id.tv_vigilante_lv_fin);

			String urlfinal = getString(R.string.sw_foto)+"FotoPasivas/"+UPfoto.get(position).toString();

			Rect rect = new Rect(iv_vigilante_lv_foto_hijo.getLeft(), iv_vigilante_lv_foto_hijo.getTop(),
					iv_vigilante_lv_foto_hijo.getRight(), iv_vigilante_lv_foto_hijo.getBottom());
			iv_vigilante_lv_foto_hijo.setImageUrl(urlfinal, rect);

			tv_vigilante_lv_hijo.setText(UPnombre.get(position).toString());
			tv_vigilante_lv_inicio.setText(UPinicio.get(position).toString());
			tv_vigilante_lv_fin.setText(UPfin.get(position).toString());

			return vi;
		}
	}

	/**
	 * Asks the user to confirm the exit of the dependent at position. Aceptar opens the spinner
	 * and starts the exit record with that row's ids; Cancelar only closes the dialog.
	 */
	private void Dialog_vigilante_hijo(final int position) {
		AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
		d.setTitle("Autorización de salida");
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(40, 40, 40, 40);
		TextView tv_dialog = new TextView(getActivity());
		tv_dialog.setText("¿Autoriza la salida de "+UPnombre.get(position).toString()+"?");
		layout.addView(tv_dialog);
		d.setView(layout);

		d.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					BarraCarga();
					// If the form was cleared while the dialog was open, the arrays are null; the
					// failure is logged and the popup closed.
					servicio_web_insertar_bitacora_usuario_pasivo(idPerfilUsuario[position], idPerfilUsuarioPasivo[position], idCustodia[position]);
				} catch (Exception e) {
					app.err_acc("vigilante_frg", "Dialog_vigilante_hijo", e.toString());
					pop_win.dismiss();
					app.msj(getString(R.string.msgError01));
				}
			}
		});

		d.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = d.create();
		alertDialog.show();
	}

	/**
	 * Shows a titled message with a CERRAR button that only closes it.
	 */
	private void Dialog_mensaje(String titulo, String mensaje) {
		AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
		d.setTitle(titulo);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(40, 40, 40, 40);
		TextView tv_dialog = new TextView(getActivity());
		tv_dialog.setText(mensaje);
		layout.addView(tv_dialog);
		d.setView(layout);

		d.setPositiveButton("CERRAR", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = d.create();
		alertDialog.show();
	}

	// Bluetooth
	// Puente de eventos del handler
	private Handler mHandler = new Handler() {
		// Only message 0 is sent, right after the scanner connects; it closes the connect progress
		// dialog and shows the msgError08 text. Built as a field on the main thread, so
		// handleMessage runs there.
		@Override
		public void handleMessage(Message msg) {
			mBluetoothConnectProgressDialog.dismiss();

			app.msj(getString(R.string.msgError08));
		}
	};

	/**
	 * Starts a background reader that splits the scanner stream into records ended by byte 0x10
	 * and hands each record to the main thread.
	 */
	void beginListenForData() {
		// Created on the thread that calls this method, the main thread in the switch listener, so
		// the runnables posted to it can touch views.
		final Handler handler = new Handler();

		stopWorker = false;
		readBufferPosition = 0;
		// A record longer than 1024 bytes keeps only its first 1024 bytes; further bytes are
		// dropped until the next delimiter.
		readBuffer = new byte[1024];
		workerThread = new Thread(new Runnable() {
			public void run() {
				// Polls available() instead of blocking in read, so stopWorker is checked between
				// polls; an IOException also ends the loop.
				while (!Thread.currentThread().isInterrupted() && !stopWorker) {
					try {
						int bytesAvailable = mmInputStream.available();
						if (bytesAvailable > 0) {
							byte[] packetBytes = new byte[bytesAvailable];
							mmInputStream.read(packetBytes);
							for (int i = 0; i < bytesAvailable; i++) {
								byte b = packetBytes[i];
								if (b == 0x10) {
									byte[] encodedBytes = new byte[readBufferPosition];
									System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
									// Example: the bytes of "ABC" followed by 0x10 give the string
									// "ABC". A delimiter with nothing before it gives an empty
									// string, which the runnable rejects as blank.
									final String data = new String(encodedBytes, "US-ASCII");
									readBufferPosition = 0;

									handler.post(new Runnable() {
										public void run() {
											// Leer ID.
											String EPC = data.toString().trim();

											// A non-blank record opens the spinner and starts the
											// tag-to-identification lookup.
											if (EPC.length() > 0) {
												BarraCarga();
												servicio_web_obtener_cedula_x_epc(EPC);
											} else {
												app.msj("Error al obtener datos.");
											}
										}
									});
								} else if (readBufferPosition < readBuffer.length) {
									readBuffer[readBufferPosition++] = b;
								}
							}
						}
					} catch (IOException ex) {
						stopWorker = true;
					}
				}
			}
		});

		workerThread.start();
	}

}
