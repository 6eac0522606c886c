/*
 * Shows a screen whose single button opens the market: details URI of a separate package. If
 * starting the activity throws, a notice is shown and the error is passed to err_acc.
 */
package com.zenvirio.acces_o;

import static com.zenvirio.acces_o.app.err_acc;
import static com.zenvirio.acces_o.app.msj;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class activos_frg extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v=inflater.inflate(R.layout.activos_frg, container, false);

        Button btn=(Button)v.findViewById(R.id.act_btn);
        btn.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                btn_onclick();
            }
        });

        return v;
    }


    void btn_onclick()
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenvirio.acces_o_school"));
            i.setData(Uri.parse("market://details?id=com.zenvirio.acces_o_school"));
            // Throws ActivityNotFoundException when no installed app handles the market scheme,
            // which lands in the catch below.
            startActivity(i);
        }
        catch (Exception exc)
        {
            msj("Acces-o School no está disponible en este momento. Inténtelo en otra ocasión.");
            err_acc("activos_frg", "btn_onclick", exc.toString());
        }
    }
}
