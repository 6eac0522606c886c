/*
 * Shows the signed-in user's contacts and pending contact requests in one container, switching
 * between the two lists with a pair of tab-like buttons. After the view is laid out, a posted
 * runnable creates a shared modal progress popup and fetches the relation types; that callback
 * fills the relation arrays and then loads the contact list. Each web call goes through
 * hilo_internet with a hilo_respuesta callback, which parses JSON under a key made of a method
 * name plus "Result", rebuilds rows from an inflated template and dismisses the progress popup.
 * Accepting or rejecting a request sends a call whose callback reloads the request list.
 */
package com.zenvirio.acces_o;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class contactos_frg extends Fragment
{
    View v;
    TextView txv_noh;
    Button btn_tod,btn_sol;
    LinearLayout tbl;
    ProgressBar prba;
    /**
     * Shared progress popup, created only in the runnable posted from onCreateView; every click
     * handler that calls showAtLocation on it depends on that runnable having run first, since the
     * field is null before then.
     */
    PopupWindow pop_win;
    /**
     * Spinner labels: index 0 holds a prompt, so this array is one longer than arr_rel_ids and
     * spinner position p maps to arr_rel_ids[p-1]; both arrays stay null until hil_rel parses
     * successfully.
     */
    String[] arr_rel_des;
    String[] arr_rel_ids;

    /**
     * Finds the views in v and wires the two tab buttons; idioma reads btn_tod and btn_sol, so
     * this must run before it.
     */
    void controles()
    {
        try
        {
            btn_tod=(Button) v.findViewById(R.id.con_btn_tod);
            btn_tod.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    btn_con_tod_click();
                }
            });
            btn_sol=(Button) v.findViewById(R.id.con_btn_sol);
            btn_sol.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    btn_con_sol_click();
                }
            });
            txv_noh=(TextView) v.findViewById(R.id.con_txv_noh);
            tbl=(LinearLayout) v.findViewById(R.id.con_tbl);
        }
        catch(Exception e){app.err_acc("contactos_frg","controles",e.toString());}
    }

    void idioma()
    {
        try
        {
            // Builds the string resource name from the language prefix plus a fixed suffix; if no
            // such resource exists getIdentifier returns 0, setText(0) throws, and the catch logs
            // it, leaving the layout's default text.
            btn_tod.setText(getResources().getIdentifier(app.glo_idioma+"_contactos_btn_tod","string",getActivity().getPackageName()));
            btn_sol.setText(getResources().getIdentifier(app.glo_idioma+"_contactos_btn_sol","string",getActivity().getPackageName()));
        }
        catch(Exception e){app.err_acc("contactos_frg","idioma",e.toString());}
    }

    /**
     * Callback for the relation-type request; it turns the returned array into parallel label and
     * id arrays for the accept popup.
     */
    hilo_respuesta hil_rel=new hilo_respuesta()
    {
        public void obtener_respuesta(Object dat)
        {
            try
            {
                JSONObject obj=new JSONObject((String) dat);
                JSONArray arr=obj.getJSONArray(getString(R.string.sw_relaciones_met)+"Result");
                // With 3 relations returned, arr_rel_des gets length 4 (prompt plus 3
                // descriptions) and arr_rel_ids length 3, so description i+1 pairs with id i.
                arr_rel_des=new String[arr.length()+1];
                arr_rel_ids=new String[arr.length()];
                arr_rel_des[0]="Click aquí para seleccionar la relación";
                for(int i=0;i<arr.length();i++)
                {
                    JSONObject elem=arr.getJSONObject(i);
                    arr_rel_des[i+1]=elem.getString("Descripcion");
                    arr_rel_ids[i]=elem.getString("IdTipoRelacion");
                }
            }
            catch(Exception e){app.err_acc("contactos_frg","hil_rel",e.toString());}
            // Called outside the try, so the contact list still loads when the relation response
            // fails to parse; the arrays may then be null or partly filled.
            btn_con_tod_click();
        }
    };

    public void cargar_relaciones()
    {
        // The request path is the relations URL followed by "/" and the current user id.
        try{new hilo_internet(hil_rel).execute("servicio web",getString(R.string.sw_relaciones_url)+"/"+app.glo_usu);}
        catch(Exception e){app.err_acc("contactos_frg","cargar_relaciones",e.toString());}
    }

    /**
     * Marks the "all contacts" tab as selected (bordered, dark text) and the other as filled,
     * clears the old rows, then fetches contacts; hil_tod dismisses the popup shown here.
     */
    void btn_con_tod_click()
    {
        try
        {
            pop_win.showAtLocation(prba,Gravity.CENTER,0,40);
            btn_tod.setBackgroundDrawable(getResources().getDrawable(R.drawable.contactos_btn_borde));
            btn_tod.setTextColor(getResources().getColor(R.color.col_azul_oscuro));
            btn_sol.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.col_azul_oscuro)));
            btn_sol.setTextColor(getResources().getColor(R.color.col_bla));
            tbl.removeAllViews();
            new hilo_internet(hil_tod).execute("servicio web",getString(R.string.sw_contac_url)+"/"+app.glo_usu);
        }
        catch(Exception e){app.err_acc("contactos_frg","con_tod_click",e.toString());}
    }

    /**
     * Fills tbl with one inflated template per contact, showing id, full name, email, relation and
     * a call button.
     */
    hilo_respuesta hil_tod=new hilo_respuesta()
    {
        public void obtener_respuesta(Object dat)
        {
            try
            {
                JSONObject obj=new JSONObject((String) dat);
                final JSONArray arr=obj.getJSONArray(getString(R.string.sw_contac_met)+"Result");
                LayoutInflater inflater=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int i=0;
                for(;i<arr.length();i++)
                {
                    JSONObject con=arr.getJSONObject(i);
                    // The casts below depend on the fixed child order of contactos_lay_dat; moving
                    // children in that layout breaks these index lookups with a ClassCastException
                    // or null.
                    LinearLayout lin_lay=(LinearLayout) inflater.inflate(R.layout.contactos_lay_dat,null);
                    TableLayout tbl_lay=(TableLayout) lin_lay.getChildAt(0);
                    TableRow tbl_row=(TableRow) tbl_lay.getChildAt(0);
                    LinearLayout lin_izq=(LinearLayout) tbl_row.getChildAt(0);
                    TextView txv=(TextView) lin_izq.getChildAt(0);txv.setText(con.getString("IdUsuario"));
                    TextView txv1=(TextView) lin_izq.getChildAt(1);txv1.setText(con.getString("Nombre")+" "+con.getString("Apellidos"));
                    TextView txv2=(TextView) lin_izq.getChildAt(3);txv2.setText(con.getString("Correo"));
                    LinearLayout lin_rt=(LinearLayout) lin_izq.getChildAt(5);
                    TextView txv3=(TextView) lin_rt.getChildAt(0);txv3.setText(con.getString("idTipoRelacion"));
                    TextView txv4=(TextView) lin_rt.getChildAt(1);txv4.setText(con.getString("Relacion"));
                    Button btn=(Button) lin_rt.getChildAt(3);
                    String tel="";
                    // Picks the first non-null phone in the order Telefono2, Telefono3, Telefono;
                    // isNull is also true for missing keys, so absent fields are skipped the same
                    // way.
                    if(!con.isNull("Telefono2")){tel=con.getString("Telefono2");}
                    else if(!con.isNull("Telefono3")){tel=con.getString("Telefono3");}
                    else if(!con.isNull("Telefono")){tel=con.getString("Telefono");}
                    // With no phone the call button is made INVISIBLE, which keeps its space so
                    // rows stay aligned.
                    if(tel.length()==0){btn.setVisibility(View.INVISIBLE);}
                    else
                    {
                        btn.setText(tel);
                        // Copied into a final local so the anonymous listener can capture it.
                        final String aux=tel;
                        btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v)
                            {
                                // ACTION_CALL places the call directly rather than opening the
                                // dialer, which needs the CALL_PHONE permission.
                                Intent llam=new Intent(Intent.ACTION_CALL);
                                llam.setData(Uri.parse("tel:"+aux));
                                startActivity(llam);
                            }
                        });
                    }
                    LinearLayout lin_der=(LinearLayout) tbl_row.getChildAt(1);
                    Button btn1=(Button)lin_der.getChildAt(0);
                    // The accept and reject buttons belong to request rows; GONE removes them from
                    // the contact row's layout entirely.
                    btn1.setVisibility(View.GONE);
                    btn=(Button)lin_der.getChildAt(1);
                    btn.setVisibility(View.GONE);
                    // Each template is wrapped in a fresh TableRow before being appended to tbl.
                    TableRow tr=new TableRow(app.ctx);
                    tr.addView(lin_lay);
                    tbl.addView(tr);
                }
                // After the loop i equals arr.length(), so zero means the server returned an empty
                // list.
                if(i==0)
                {
                    txv_noh.setText("NO HAY CONTACTOS");
                    txv_noh.setVisibility(View.VISIBLE);
                }
                else{txv_noh.setVisibility(View.INVISIBLE);}
            }
            catch(Exception e){app.err_acc("contactos_frg","hil_tod",e.toString());}
            // Outside the try so the progress popup is dismissed even when parsing or inflation
            // throws.
            pop_win.dismiss();
        }
    };

    /**
     * Mirror of btn_con_tod_click: swaps the tab styling, clears the rows and fetches pending
     * requests for hil_sol.
     */
    void btn_con_sol_click()
    {
        try
        {
            pop_win.showAtLocation(prba,Gravity.CENTER,0,40);
            btn_tod.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.col_azul_oscuro)));
            btn_tod.setTextColor(getResources().getColor(R.color.col_bla));
            btn_sol.setBackgroundDrawable(getResources().getDrawable(R.drawable.contactos_btn_borde));
            btn_sol.setTextColor(getResources().getColor(R.color.col_azul_oscuro));
            tbl.removeAllViewsInLayout();
            new hilo_internet(hil_sol).execute("servicio web",getString(R.string.sw_solic_url)+"/"+app.glo_usu);
        }
        catch(Exception e){app.err_acc("contactos_frg","con_sol_click",e.toString());}
    }

    /**
     * Fills tbl with one template per pending request, hiding email, relation text and call button
     * and wiring the accept and reject buttons to the requester's id.
     */
    hilo_respuesta hil_sol=new hilo_respuesta()
    {
        public void obtener_respuesta(Object dat)
        {
            try
            {
                JSONObject obj=new JSONObject((String) dat);
                final JSONArray arr=obj.getJSONArray(getString(R.string.sw_solic_met)+"Result");
                LayoutInflater inflater=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int i=0;
                for(;i<arr.length();i++)
                {
                    JSONObject con=arr.getJSONObject(i);
                    LinearLayout lin_lay=(LinearLayout) inflater.inflate(R.layout.contactos_lay_dat,null);
                    TableLayout tbl_lay=(TableLayout) lin_lay.getChildAt(0);
                    TableRow tbl_row=(TableRow) tbl_lay.getChildAt(0);
                    LinearLayout lin_izq=(LinearLayout) tbl_row.getChildAt(0);
                    TextView txv=(TextView) lin_izq.getChildAt(0);
                    // Captured by both button listeners below so each row acts on its own
                    // requester.
                    final String idu=con.getString("IdUsuario");
                    txv.setText(con.getString("IdUsuario"));
                    TextView txv1=(TextView) lin_izq.getChildAt(1);txv1.setText(con.getString("Nombre")+" "+con.getString("Apellidos"));
                    TextView txv2=(TextView) lin_izq.getChildAt(3);txv2.setVisibility(View.INVISIBLE);
                    LinearLayout lin_rt=(LinearLayout) lin_izq.getChildAt(5);
                    TextView txv3=(TextView) lin_rt.getChildAt(0);txv3.setText(con.getString("idTipoRelacion"));
                    TextView txv4=(TextView)lin_rt.getChildAt(1);txv4.setVisibility(View.INVISIBLE);
                    // Child 3 of lin_rt is the button that holds the phone number in contact rows.
                    txv4=(TextView) lin_rt.getChildAt(3);txv4.setVisibility(View.INVISIBLE);
                    LinearLayout lin_der=(LinearLayout) tbl_row.getChildAt(1);
                    Button btn=(Button)lin_der.getChildAt(0);
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v){btn_sol_ace_click(idu);}
                    });
                    btn=(Button)lin_der.getChildAt(1);
                    btn.setTag(idu);
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v){btn_sol_rec_click(idu);}
                    });
                    TableRow tr=new TableRow(app.ctx);
                    tr.addView(lin_lay);
                    tbl.addView(tr);
                }
                if(i==0)
                {
                    // For an empty list, one invisible template row is added alongside the "no
                    // requests" message.
                    LinearLayout lin_lay=(LinearLayout) inflater.inflate(R.layout.contactos_lay_dat,null);
                    lin_lay.setVisibility(View.INVISIBLE);
                    TableRow tr=new TableRow(app.ctx);
                    tr.addView(lin_lay);
                    tbl.addView(tr);
                    txv_noh.setText("NO HAY SOLICITUDES");
                    txv_noh.setVisibility(View.VISIBLE);
                }
                else{txv_noh.setVisibility(View.INVISIBLE);}
            }
            catch(Exception e){app.err_acc("contactos_frg","hil_sol",e.toString());}
            pop_win.dismiss();
        }
    };

    /**
     * Opens a popup with a spinner of relation types; choosing one and confirming sends the
     * acceptance for requester idu. If the relations never loaded, arr_rel_ids is null, the length
     * check throws and the catch logs it.
     */
    void btn_sol_ace_click(final String idu)
    {
        try
        {
            if(arr_rel_ids.length==0){app.msj("No puede aceptar solicitudes porque usted no posee relaciones.");}
            else
            {
                LayoutInflater inflater=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout pop_lay=(LinearLayout) inflater.inflate(R.layout.contactos_lay_rel,null);
                final Spinner spn=(Spinner) pop_lay.getChildAt(0);
                ArrayAdapter<String> adapter=new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,arr_rel_des);
                spn.setAdapter(adapter);
                // The final true makes the popup focusable so the spinner can open and take
                // touches.
                final PopupWindow pw=new PopupWindow(pop_lay,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,true);
                pw.showAtLocation(pop_lay,Gravity.CENTER,0,40);
                LinearLayout lin_btn=(LinearLayout) pop_lay.getChildAt(1);
                Button btn=(Button) lin_btn.getChildAt(0);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // Position 0 is the prompt label, not a relation, so it is refused.
                        if(spn.getSelectedItemPosition()==0){app.msj("Debe seleccionar una relación.");}
                        else
                        {
                            new AlertDialog.Builder(getActivity()).
                                setMessage("¿Confirma que desea aceptar la solicitud?").setCancelable(false).setPositiveButton("Sí",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id)
                                {
                                    pop_win.showAtLocation(prba,Gravity.CENTER,0,40);
                                    // Path segments are user, requester, true, relation id, false,
                                    // app.glo_fin; with spinner position 2 the id sent is
                                    // arr_rel_ids[1].
                                    new hilo_internet(hil_ace).execute("servicio web",getString(R.string.sw_solic_acep)+"/"+app.glo_usu+"/"+idu+"/true/"+arr_rel_ids[spn.getSelectedItemPosition()-1]+"/false/"+app.glo_fin);
                                }
                            }).setNegativeButton("No",null).show();
                            // The relation popup closes as soon as the confirmation dialog
                            // appears; the dialog still reads the spinner's selection through the
                            // captured spn.
                            pw.dismiss();
                        }
                    }
                });
                // The cancel button is child 2 of the button row; child 1 is skipped.
                Button btn1=(Button) lin_btn.getChildAt(2);
                btn1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v){pw.dismiss();}
                });
            }
        }
        catch(Exception e){app.err_acc("contactos_frg","btn_sol_ace_click",e.toString());}
    }

    /**
     * Parses the acceptance result and reloads the request list whether the value is true or
     * false; only a parsing failure skips the reload.
     */
    hilo_respuesta hil_ace=new hilo_respuesta()
    {
        public void obtener_respuesta(Object dat)
        {
            try
            {
                JSONObject obj=new JSONObject((String) dat);
                Boolean bol=Boolean.valueOf(obj.getString(getString(R.string.sw_solic_acep)+"Result"));
                // btn_con_sol_click shows the progress popup and starts the list request; the
                // dismiss below runs right after.
                btn_con_sol_click();
            }
            catch(Exception e){app.err_acc("contactos_frg","hil_ace",e.toString());}
            pop_win.dismiss();
        }
    };

    /**
     * Asks for confirmation, then sends the rejection; no relation is needed, so this does not
     * touch the relation arrays.
     */
    void btn_sol_rec_click(final String idu)
    {
        try
        {
            new AlertDialog.Builder(getActivity()).
                    setMessage("¿Confirma que desea rechazar la solicitud?").setCancelable(false).setPositiveButton("Sí",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id)
                {
                    pop_win.showAtLocation(prba,Gravity.CENTER,0,40);
                    // Unlike acceptance, the path puts the requester id before the current user
                    // id.
                    new hilo_internet(hil_rec).execute("servicio web",getString(R.string.sw_solic_rech)+"/"+idu+"/"+app.glo_usu);
                }
            }).setNegativeButton("No",null).show();
        }
        catch(Exception e){app.err_acc("contactos_frg","btn_sol_rec_click",e.toString());}
    }

    /**
     * Same flow as hil_ace for the rejection result: parse, reload the request list, dismiss the
     * popup.
     */
    hilo_respuesta hil_rec=new hilo_respuesta()
    {
        public void obtener_respuesta(Object dat)
        {
            try
            {
                JSONObject obj=new JSONObject((String) dat);
                Boolean bol=Boolean.valueOf(obj.getString(getString(R.string.sw_solic_rech)+"Result"));
                btn_con_sol_click();
            }
            catch(Exception e){app.err_acc("contactos_frg","hil_rec",e.toString());}
            pop_win.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
    {
        v=inflater.inflate(R.layout.contactos_lay,container,false);
        controles();
        idioma();
        // Deferred with post so the progress popup is created and shown only after the fragment's
        // view has been attached and laid out.
        v.post(new Runnable()
        {
            public void run()
            {
                LayoutInflater inf=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                prba=(ProgressBar) inf.inflate(R.layout.progressbar,null);
                pop_win=new PopupWindow(prba,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,true);
                pop_win.showAtLocation(prba,Gravity.CENTER,0,40);
                // Starts the load chain: relations first, then hil_rel triggers the contact list.
                cargar_relaciones();
            }
        });
        return v;
    }
}
