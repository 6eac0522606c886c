/*
 * Runs the registration screen. verificaciones checks the form top to bottom, stopping at the
 * first problem and focusing its field. After a confirmation dialog, the values are joined as path
 * segments after sw_registro and sent through hilo_internet. hil_reg reads the status text under
 * sw_registro plus "Result" and chooses the message to show, and only "ok" leaves the screen.
 */
package com.zenvirio.acces_o;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public class registrarse_act extends ActionBarActivity {
    Button btn_reg;
    EditText ced, nom, ape, cor, con1, con2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registrarse_lay);

        try {
            // Replaces the action bar title with the custom registrarse_tit view.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.registrarse_tit);
            controles();
        }
        catch (Exception ex) { app.err_acc("registrarse_act", "oncreate", ex.toString()); }
    }

    public void controles()
    {
        try {
            btn_reg = (Button)findViewById(R.id.reg_btn);
            ced = (EditText)findViewById(R.id.reg_edt_ced);
            nom = (EditText)findViewById(R.id.reg_edt_nom);
            ape = (EditText)findViewById(R.id.reg_edt_ape);
            cor = (EditText)findViewById(R.id.reg_edt_cor);
            con1 = (EditText)findViewById(R.id.reg_edt_con1);
            con2 = (EditText)findViewById(R.id.reg_edt_con2);
        }
        catch (Exception ex) { app.err_acc("registrarse_act", "controles", ex.toString()); }
    }

    public void reg_txv_onclick(View v) {
        try{
            app.ocultar_teclado(v);
            // Opens the terms screen after hiding the keyboard.
            Intent intent = new Intent(this, term_cond_act.class);
            startActivity(intent);
        } catch (Exception ex) { app.err_acc("registrarse_act", "reg_txv_onclick", ex.toString()); }
    }

    public void reg_btn_reg_onclick(View v) {
        try {
            app.ocultar_teclado(v);
            if (verificaciones()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Revise los datos ingresados.\n¿Confirma que desea registrarse?").setCancelable(false)
                        .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Hiding the button until hil_reg runs prevents a second
                                // submission while the request is pending.
                                btn_reg.setVisibility(View.INVISIBLE);
                                // Segments follow the order cédula, name, surname, email,
                                // password, and con2 is not sent. The email is encoded with "@"
                                // kept literal, and the password is fully encoded so characters
                                // such as "/" or spaces cannot split the path.
                                new hilo_internet(hil_reg).execute("servicio web",getString(R.string.sw_registro)
                                                                                                                    + "/" + ced.getText().toString().trim()
                                                                                                                    + "/" + app.URLinvalidos(nom.getText().toString().trim())
                                                                                                                    + "/" + app.URLinvalidos(ape.getText().toString().trim())
                                                                                                                    + "/" + Uri.encode(cor.getText().toString().trim(), "@")
                                                                                                                    + "/" + Uri.encode(con1.getText().toString().trim()));
                            }
                        })
                        .setNegativeButton("No", null).show();
            }
        } catch (Exception ex) { app.err_acc("registrarse_act", "reg_btn_reg_onclick", ex.toString()); }
    }

    hilo_respuesta hil_reg = new hilo_respuesta() {
        @Override
        public void obtener_respuesta(Object dat) {
            // The button comes back before parsing, so the user can retry even when the response
            // cannot be read.
            btn_reg.setVisibility(View.VISIBLE);
            try {
                JSONObject obj = new JSONObject((String)dat);
                String est = obj.getString(getString(R.string.sw_registro) + "Result");
                // The status is matched by exact text, and each known rejection focuses the field
                // it concerns.
                if (est.equals("ok")) {
                    app.msj("Registro exitoso.\nActive el vínculo enviado a su correo.");
                    // Leaves this screen after a successful registration.
                    onBackPressed();
                }
                else if (est.equals("El correo ya se encuentra registrado.")) {
                    app.msj(est);
                    cor.requestFocus();
                }
                else if (est.equals("La identificación ya se encuentra registrada.")) {
                    app.msj(est);
                    ced.requestFocus();
                }
                else if (est.equals("Hubo un problema al enviar el correo")) {
                    // A mail-send failure still counts as registered, but the screen stays open
                    // with this notice.
                    app.msj("Registro exitoso pero su correo dio error.\nEscriba a soporte@servicio.example.");
                }
                else app.msj("Ocurrió un problema al realizar el registro.\nVuelva a intentarlo más tarde.");
            }
            catch (Exception ex) { app.err_acc("registrarse_act", "hil_reg", ex.toString()); }
        }
    };

    boolean verificaciones() {
        boolean valido = false;
        try {
            // Each field is trimmed and written back so the value sent matches what is shown; an
            // empty result then fails its check.
            ced.setText(ced.getText().toString().trim());
            if (ced.getText().toString().trim().length() == 0) {
                app.msj("Debe ingresar la cédula.");
                ced.requestFocus();
            }
            else {
                nom.setText(nom.getText().toString().trim());
                if (nom.getText().toString().trim().length() == 0) {
                    app.msj("Debe ingresar el nombre.");
                    nom.requestFocus();
                }
                else {
                    ape.setText(ape.getText().toString().trim());
                    if (ape.getText().toString().trim().length() == 0) {
                        app.msj("Debe ingresar los apellidos.");
                        ape.requestFocus();
                    }
                    else {
                        cor.setText(cor.getText().toString().trim());
                        if (cor.getText().toString().trim().length() == 0) {
                            app.msj("Debe ingresar el correo electrónico.");
                            cor.requestFocus();
                        }
                        else if (!(cor.getText().toString().trim().contains("@"))) {
                            app.msj("Debe ingresar el correo electrónico correctamente.");
                            cor.requestFocus();
                        }
                        else if (!(cor.getText().toString().trim().split("@", -1)[1].toString().trim().contains("."))) {
                            app.msj("Debe ingresar el correo electrónico correctamente.");
                            cor.requestFocus();
                        }
                        else {
                            con1.setText(con1.getText().toString().trim());
                            if (con1.getText().toString().trim().length() == 0) {
                                app.msj("Debe ingresar la contraseña.");
                                con1.requestFocus();
                            }
                            else {
                                con2.setText(con2.getText().toString().trim());
                                if (con2.getText().toString().trim().length() == 0) {
                                    app.msj("Debe confirmar la contraseña.");
                                    con2.requestFocus();
                                }
                                else if (con1.getText().toString().trim().length() < 8) {
                                    app.msj("La contraseña debe contener al menos 8 caracteres.");
                                    con1.requestFocus();
                                }
                                else if (!con1.getText().toString().equals(con2.getText().toString())) {
                                    app.msj("Las contraseñas son diferentes.");
                                    con2.requestFocus();
                                }
                                else valido = true;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) { app.err_acc("registrarse_act", "verificaciones", ex.toString()); }
        // valido stays false after any failed check or caught exception.
        return  valido;
    }

}
