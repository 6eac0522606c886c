/*
 * Lists, for the user in app.glo_usu, access authorizations and contacts in one table, with two
 * tab buttons to switch between them. Loading starts once the view is attached. The place list is
 * fetched first into two parallel arrays. The authorization tab then loads two lists in sequence,
 * contact-based ones and then ID-card-based ones, appended to the same table. Each request is a
 * hilo_internet call whose response reaches one of the hilo_respuesta fields, and each chain shows
 * pop_win at its start and dismisses it at its end. Contact rows open permisos_datos_frg, and
 * authorization rows can be deleted, with the kind of delete carried through con_ced.
 */
package com.zenvirio.acces_o;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class permisos_frg extends Fragment
{
    View v;
    Button btn_aut, btn_con,btn_ced;
    TextView txv_noh;
    LinearLayout tbl;

    /**
     * Progress popup wrapping prba. Both are created in the runnable posted from onCreateView and
     * are null before it runs, so every handler that shows the popup depends on that runnable
     * having run.
     */
    PopupWindow pop_win;
    ProgressBar prba;
    /**
     * Prefix character of the authorization being deleted. btn_eli_click sets it and hil_eli reads
     * it again to choose the response key, so it must not change between a delete request and its
     * response.
     */
    char con_ced;
    /**
     * Parallel arrays filled by hil_lug: index i of arr_lug_ids holds a place id, and the same
     * index of arr_lug_des holds its display text.
     */
    String[] arr_lug_ids, arr_lug_des;

    void controles() {
        try {
            EditText edt_bus = (EditText) v.findViewById(R.id.per_edt_bus);
            edt_bus.setBackgroundColor(Color.WHITE);
            // The search box is hidden here and is held only in this local, so nothing else in the
            // class touches it.
            edt_bus.setVisibility(View.GONE);

            btn_aut = (Button) v.findViewById(R.id.per_btn_aut);
            btn_aut.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View arg0) {
                    btn_aut_click();
                }
            });
            btn_con = (Button) v.findViewById(R.id.per_btn_con);
            btn_con.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View arg0) {
                    btn_con_click();
                }
            });
            btn_ced = (Button) v.findViewById(R.id.per_btn_ced);
            btn_ced.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View arg0) {
                    btn_ced_click();
                }
            });
            // Hidden at start because the first tab loaded is authorizations; btn_con_click shows
            // it.
            btn_ced.setVisibility(View.INVISIBLE);

            txv_noh = (TextView) v.findViewById(R.id.per_txv_noh);

            // Receives every row: the tab handlers clear it before a request, and the response
            // handlers append TableRows to it.
            tbl = (LinearLayout) v.findViewById(R.id.per_tbl);
        } catch (Exception ex) { app.err_acc("permisos_frg", "controles", ex.toString()); }
    }

    hilo_respuesta hil_lug = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // The list sits under the service name from sw_fincas plus "Result".
                JSONArray arr = obj.getJSONArray(getString(R.string.sw_fincas) + "Result");

                arr_lug_ids = new String[arr.length()];
                arr_lug_des = new String[arr.length()];

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject fin = arr.getJSONObject(i);
                    arr_lug_ids[i] = fin.getString("IdFinca");
                    // Empresa arrives as a JSON string inside the field, so it is parsed a second
                    // time. For example, Nombre "Norte" and CodigoFinca "A3" give the description
                    // "Norte - A3".
                    JSONObject emp = new JSONObject(fin.getString("Empresa"));
                    arr_lug_des[i] = emp.getString("Nombre") + " - " + fin.getString("CodigoFinca");
                }
            }
            catch (Exception ex) { app.err_acc("permisos_frg", "hil_lug", ex.toString()); }

            // Placed after the try, so the authorization tab is requested even when the place list
            // could not be read.
            btn_aut_click();
        }
    };

    /**
     * Linear search of arr_lug_ids for idf that returns the matching description, or an empty
     * string when no id matches. With ids {"4","9"} and descriptions {"Norte - A3","Sur - B1"},
     * "9" gives "Sur - B1" and "5" gives "". It expects hil_lug to have assigned both arrays.
     */
    String finca_buscar(String idf) {
        String s = "";
        for (int i = 0; i < arr_lug_ids.length; i++)
            if (arr_lug_ids[i].equals(idf)) {
                s = arr_lug_des[i];
                break;
            }
        return s;
    }

    void btn_ced_click() {
        try {
            Fragment frg = new permisos_datos_frg();
            Bundle bun = new Bundle();
            // Uses the same "idu" key that contact rows fill with a user id, so permisos_datos_frg
            // receives the literal word "cédula" instead of an id.
            bun.putString("idu", "cédula");
            frg.setArguments(bun);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Replaces this fragment in R.id.container without adding the transaction to the back
            // stack.
            fm.beginTransaction().replace(R.id.container, frg).commit();
        }
        catch (Exception ex) { app.err_acc("permisos_frg", "btn_ced_click", ex.toString()); }
    }

    // The first character of ida selects the delete service: 'o' for contact authorizations, otherwise by ID card
    void btn_eli_click(final String ida) {
        // Only the "Sí" button sends a request; "No" just closes the dialog.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder .setMessage("¿Confirma que desea eliminar esta autorización?")
                    .setCancelable(false)
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);

                            // Splits ida into its one-character kind and the id. "o57" gives
                            // con_ced 'o' and "57", sent to sw_permiso_elim + "/57", while "é57"
                            // goes to sw_permiso_eli_ced. Both list handlers build ida with a
                            // prefix, so it always has a first character.
                            con_ced = ida.charAt(0);
                            String idaux = ida.substring(1);

                            String s = (con_ced == 'o') ? getString(R.string.sw_permiso_elim) : getString(R.string.sw_permiso_eli_ced);
                            new hilo_internet(hil_eli).execute("servicio web", s + "/" + idaux);
                        }
                    })
                    .setNegativeButton("No", null).show();
        }
        catch (Exception ex) { app.err_acc("permisos_frg", "btn_eli_click", ex.toString()); }
    }

    hilo_respuesta hil_eli = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String)dat);
                // Rebuilds the same service choice btn_eli_click made, because the result key is
                // that name plus "Result".
                String sw = (con_ced == 'o') ? getString(R.string.sw_permiso_elim) : getString(R.string.sw_permiso_eli_ced);
                // Boolean.valueOf is true only for the text "true" in any letter case, so any
                // other value counts as a failed delete.
                Boolean est = Boolean.valueOf(obj.getString(sw + "Result"));
                if (est) {
                    app.msj("La autorización fue eliminada.");
                    // On success the whole authorization tab is reloaded instead of removing the
                    // single row.
                    btn_aut_click();
                }
                else app.msj("La autorización no pudo ser eliminada, inténtelo más tarde.");
            }
            catch (Exception ex) { app.err_acc("permisos_frg", "hil_eli", ex.toString()); }
            // Placed after the try, so a response that fails to parse still ends with the popup
            // dismissed.
            pop_win.dismiss();
        }
    };

    /**
     * Selects the authorization tab. The chosen button gets the bordered drawable with dark-blue
     * text, and the other is filled dark blue, mirroring btn_con_click.
     */
    void btn_aut_click() {
        try {
            pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
            btn_aut.setBackgroundDrawable(getResources().getDrawable(R.drawable.contactos_btn_borde));
            btn_aut.setTextColor(getResources().getColor(R.color.col_azul_oscuro));
            btn_con.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.col_azul_oscuro)));
            btn_con.setTextColor(getResources().getColor(R.color.col_bla));
            btn_ced.setVisibility(View.INVISIBLE);

            // Clears the table before the request so no rows are left over from the other tab or
            // an earlier load. hil_aut and then hil_aut_ced append to the emptied table.
            tbl.removeAllViews();
            new hilo_internet(hil_aut).execute("servicio web", getString(R.string.sw_aut_obt_url) + "/" + app.glo_usu);
        }
        catch (Exception ex) { app.err_acc("permisos_frg", "btn_aut_click", ex.toString()); }
    }

    hilo_respuesta hil_aut = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Contact-based authorizations arrive under sw_aut_obt_met plus "Result", a
                // different resource from sw_aut_obt_url used in the request.
                final JSONArray arr = obj.getJSONArray(getString(R.string.sw_aut_obt_met) + "Result");

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject aut = arr.getJSONObject(i);

                    // Each row is a fresh copy of permisos_lay_dat. Its left column holds five
                    // TextViews by position: hidden id, name, start date and time, end date and
                    // time, and place description. The right column holds one button. Reordering
                    // that layout breaks these index lookups.
                    LinearLayout lin_lay = (LinearLayout) inflater.inflate(R.layout.permisos_lay_dat, null);
                    TableLayout tbl_lay = (TableLayout) lin_lay.getChildAt(0);

                        TableRow tbl_row = (TableRow) tbl_lay.getChildAt(0);
                            LinearLayout lin_izq = (LinearLayout) tbl_row.getChildAt(0);
                                TextView txv = (TextView) lin_izq.getChildAt(0);
                                txv.setText(aut.getString("idAutorizacion"));
                                txv.setVisibility(View.GONE);
                                TextView txv1 = (TextView) lin_izq.getChildAt(1);
                                txv1.setText(aut.getString("Nombre"));
                                TextView txv2 = (TextView) lin_izq.getChildAt(2);
                                txv2.setText("Desde: " + aut.getString("FechaInicial") + " - " + aut.getString("HoraInicial"));
                                TextView txv3 = (TextView) lin_izq.getChildAt(3);
                                txv3.setText("Hasta : " + aut.getString("FechaFinal") + " - " + aut.getString("HoraFinal"));
                                TextView txv4 = (TextView) lin_izq.getChildAt(4);
                                txv4.setText(finca_buscar(aut.getString("idFinca")));
                            LinearLayout lin_der = (LinearLayout) tbl_row.getChildAt(1);
                                Button btn = (Button) lin_der.getChildAt(0);
                                btn.setText("ELIMINAR");
                                    // The "o" prefix marks this as a contact authorization for
                                    // btn_eli_click. Each row captures its own final copy, so its
                                    // listener deletes that row's authorization.
                                    final String ida = "o" + aut.getString("idAutorizacion");
                                    btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { btn_eli_click(ida);
                                                                                                                       }
                                                                                       });

                    // The inflated layout is wrapped in a new TableRow before it goes into tbl.
                    TableRow tr = new TableRow(app.ctx);
                    tr.addView(lin_lay);
                    tbl.addView(tr);
                }
            }
            catch (Exception ex) { app.err_acc("permisos_frg", "hil_aut", ex.toString()); }
            // Placed after the try, so the ID-card list, and with it the popup dismissal, still
            // happens when this list fails to parse.
            cargar_autorizaciones_cedula();
        }
    };

    void cargar_autorizaciones_cedula() {
        try {
            new hilo_internet(hil_aut_ced).execute("servicio web", getString(R.string.sw_aut_obt_ced) + "/" + app.glo_usu);
        }
        catch (Exception ex) { app.err_acc("permisos_frg", "cargar_autorizaciones_cedula", ex.toString()); }
    }

    hilo_respuesta hil_aut_ced = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String) dat);
                // Here sw_aut_obt_ced is both the URL resource and the result key prefix.
                final JSONArray arr = obj.getJSONArray(getString(R.string.sw_aut_obt_ced) + "Result");

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject aut = arr.getJSONObject(i);

                    LinearLayout lin_lay = (LinearLayout) inflater.inflate(R.layout.permisos_lay_dat, null);
                    TableLayout tbl_lay = (TableLayout) lin_lay.getChildAt(0);

                    TableRow tbl_row = (TableRow) tbl_lay.getChildAt(0);
                    LinearLayout lin_izq = (LinearLayout) tbl_row.getChildAt(0);
                    TextView txv = (TextView) lin_izq.getChildAt(0);
                    txv.setText(aut.getString("idAutorizacion"));
                    txv.setVisibility(View.GONE);
                    TextView txv1 = (TextView) lin_izq.getChildAt(1);
                    // Uses the same row layout as hil_aut, but the second line shows the ID card
                    // number instead of a name.
                    txv1.setText(aut.getString("Cedula"));
                    TextView txv2 = (TextView) lin_izq.getChildAt(2);
                    txv2.setText("Desde: " + aut.getString("FechaInicial") + " - " + aut.getString("HoraInicial"));
                    TextView txv3 = (TextView) lin_izq.getChildAt(3);
                    txv3.setText("Hasta : " + aut.getString("FechaFinal") + " - " + aut.getString("HoraFinal"));
                    TextView txv4 = (TextView) lin_izq.getChildAt(4);
                    txv4.setText(finca_buscar(aut.getString("idFinca")));
                    LinearLayout lin_der = (LinearLayout) tbl_row.getChildAt(1);
                    Button btn = (Button) lin_der.getChildAt(0);
                    btn.setText("ELIMINAR");
                    // The "é" prefix routes deletes of these rows to sw_permiso_eli_ced.
                    final String ida = "é" + aut.getString("idAutorizacion");
                    btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { btn_eli_click(ida);
                                                                                                               }
                                                                       });

                    TableRow tr = new TableRow(app.ctx);
                    tr.addView(lin_lay);
                    tbl.addView(tr);
                }

                // Rows from hil_aut are still in tbl, so the message appears only when both lists
                // came back empty. For example, two contact authorizations and none by ID card
                // give a count of 2 and hide the message.
                if (tbl.getChildCount() == 0) {
                    txv_noh.setText("NO HAY AUTORIZACIONES");
                    txv_noh.setVisibility(View.VISIBLE);
                } else txv_noh.setVisibility(View.GONE);

                // GONE here, unlike the INVISIBLE set in btn_aut_click, so the button also gives
                // up its layout space.
                btn_ced.setVisibility(View.GONE);
            }
            catch (Exception ex) { app.err_acc("permisos_frg", "hil_aut_ced", ex.toString()); }
            // Ends the loading chain begun in btn_aut_click.
            pop_win.dismiss();
        }
    };

    /**
     * Selects the contacts tab with the reverse styling of btn_aut_click, and it is the only place
     * that makes the ID-card button visible.
     */
    void btn_con_click() {
        try {
            pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
            btn_aut.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.col_azul_oscuro)));
            btn_aut.setTextColor(getResources().getColor(R.color.col_bla));
            btn_con.setBackgroundDrawable(getResources().getDrawable(R.drawable.contactos_btn_borde));
            btn_con.setTextColor(getResources().getColor(R.color.col_azul_oscuro));
            btn_ced.setVisibility(View.VISIBLE);

            tbl.removeAllViews();
            new hilo_internet(hil_con).execute("servicio web", getString(R.string.sw_contac_url) + "/" + app.glo_usu);
        }
        catch (Exception ex) { app.err_acc("permisos_frg", "btn_con_click", ex.toString()); }
    }

    hilo_respuesta hil_con = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            try {
                JSONObject obj = new JSONObject((String)dat);
                // Contacts arrive under sw_contac_met plus "Result".
                final JSONArray arr = obj.getJSONArray(getString(R.string.sw_contac_met) + "Result");

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // Declared outside the loop so that afterwards i equals the number of contacts,
                // which makes i == 0 mean an empty array.
                int i = 0;
                for (i = 0; i < arr.length(); i++) {
                    JSONObject con = arr.getJSONObject(i);

                    LinearLayout lin_lay = (LinearLayout) inflater.inflate(R.layout.permisos_lay_dat, null);
                    TableLayout tbl_lay = (TableLayout) lin_lay.getChildAt(0);

                        TableRow tbl_row = (TableRow) tbl_lay.getChildAt(0);
                            LinearLayout lin_izq = (LinearLayout) tbl_row.getChildAt(0);
                                TextView txv = (TextView) lin_izq.getChildAt(0);
                                txv.setText(con.getString("IdUsuario"));
                                txv.setVisibility(View.GONE);
                                TextView txv1 = (TextView) lin_izq.getChildAt(1);
                                txv1.setText(con.getString("Nombre") + " " + con.getString("Apellidos"));
                                    // The date lines and the place line are hidden for contacts;
                                    // the fourth slot shows the relation instead.
                                    TextView txv2 = (TextView) lin_izq.getChildAt(2);
                                    txv2.setVisibility(View.GONE);
                                TextView txv3 = (TextView) lin_izq.getChildAt(3);
                                txv3.setText(con.getString("Relacion"));
                                    TextView txv4 = (TextView) lin_izq.getChildAt(4);
                                    txv4.setVisibility(View.GONE);
                            LinearLayout lin_der = (LinearLayout) tbl_row.getChildAt(1);
                                Button btn = (Button) lin_der.getChildAt(0);
                                btn.setText("AUTORIZAR");
                                    // Each AUTORIZAR button opens permisos_datos_frg with this
                                    // contact's IdUsuario under "idu", replacing this fragment in
                                    // R.id.container.
                                    final String idu = con.getString("IdUsuario");
                                    btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Fragment frg = new permisos_datos_frg();
                                                                                                                                Bundle bun = new Bundle();
                                                                                                                                bun.putString("idu", idu);
                                                                                                                                frg.setArguments(bun);
                                                                                                                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                                                                                                                fm.beginTransaction().replace(R.id.container, frg).commit();
                                                                                                                              }
                                                                                       });

                    TableRow tr = new TableRow(app.ctx);
                    tr.addView(lin_lay);
                    tbl.addView(tr);
                }

                // If the response fails to parse, the exception skips this check and the message
                // keeps its previous state.
                if (i == 0) {
                    txv_noh.setText("NO HAY CONTACTOS");
                    txv_noh.setVisibility(View.VISIBLE);
                } else txv_noh.setVisibility(View.GONE);
            }
            catch (Exception ex) { app.err_acc("permisos_frg", "hil_con", ex.toString()); }
            pop_win.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.permisos_lay, container, false);
        controles();

        // Posting defers building and showing the popup until the fragment view is attached to the
        // activity window, which a PopupWindow needs before it can be shown. cargar_lugares then
        // starts the loading chain.
        v.post(new Runnable() {
            @Override
            public void run() {
                final LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                prba = (ProgressBar) inf.inflate(R.layout.progressbar, null);
                // Focusable is true, so while it shows, the popup takes focus from the screen
                // behind it.
                pop_win = new PopupWindow(prba, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                pop_win.showAtLocation(prba, Gravity.CENTER, 0, 40);
                cargar_lugares();
            }
        });

        return v;
    }

    /**
     * Starts the chain: hil_lug receives the places and then calls btn_aut_click.
     */
    public void cargar_lugares() {
        try {
            new hilo_internet(hil_lug).execute("servicio web", getString(R.string.sw_fincas) + "/" + app.glo_usu);
        } catch (Exception ex) { app.err_acc("invitar_frg", "cargar_relaciones", ex.toString()); }
    }

}
