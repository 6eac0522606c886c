/*
 * Activity whose only behaviour is to display the term_cond_lay layout.
 */
package com.zenvirio.acces_o;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class term_cond_act extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.term_cond_lay);

    }

}
