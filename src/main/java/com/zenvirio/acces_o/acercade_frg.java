/*
 * Shows the about screen: it inflates the layout, then defers esquinero to a posted runnable. That
 * method fills in the version text and, unless the app string resource is "Free", sizes a corner
 * image to half the logo's drawn width.
 */
package com.zenvirio.acces_o;

import static com.zenvirio.acces_o.app.glo_version;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class acercade_frg extends Fragment
{
    View v;
    TextView tv_about_version;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        v=inflater.inflate(R.layout.acercade_lay, container, false);
        tv_about_version = ((TextView)v.findViewById(R.id.tv_about_version));

        // Posted on the view so the work runs after the view has been attached and laid out, when
        // the logo's image matrix holds the scale it is drawn with.
        v.post(new Runnable() {
            public void run() {

                    esquinero();

            }
        });

        return v;
    }


    void esquinero()
    {
        ImageView img_esq = ((ImageView) v.findViewById(R.id.ace_img_esq));

        tv_about_version.setText("Versión " + glo_version);

        // Free builds hide the corner image; every other value shows it and sizes it from the
        // logo.
        if(getString(R.string.app).equals("Free")) img_esq.setVisibility(View.GONE);
        else
        {
            img_esq.setVisibility(View.VISIBLE);
            ImageView img_log = ((ImageView) v.findViewById(R.id.ace_img_log));
            // The scale entries of the logo's 3x3 matrix times the drawable's intrinsic size give
            // its on-screen size; e.g. intrinsic width 200 at scale 1.5 gives actW 300.
            float[] f = new float[9];
            img_log.getImageMatrix().getValues(f);

            final float scaleX = f[Matrix.MSCALE_X];
            final float scaleY = f[Matrix.MSCALE_Y];
            final Drawable d = img_log.getDrawable();
            final int origW = d.getIntrinsicWidth();
            final int origH = d.getIntrinsicHeight();
            final int actW = Math.round(origW * scaleX);
            final int actH = Math.round(origH * scaleY);

            ViewGroup.MarginLayoutParams esq_par = (ViewGroup.MarginLayoutParams) img_esq.getLayoutParams();
            // Only the top margin and width are changed: with actW 300 the corner image becomes
            // 150 wide.
            esq_par.topMargin = 0;
            esq_par.width = actW / 2;
            img_esq.setLayoutParams(esq_par);
        }
    }




}
