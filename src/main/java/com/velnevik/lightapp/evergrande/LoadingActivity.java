/*
 * Activity for this package that only defers to the shared LoadingActivity.
 */
package com.velnevik.lightapp.evergrande;

import android.os.Bundle;

public class LoadingActivity extends  com.velnevik.lightapp.LoadingActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
