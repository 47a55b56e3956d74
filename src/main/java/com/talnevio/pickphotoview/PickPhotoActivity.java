package com.talnevio.pickphotoview;

import android.support.v7.app.AppCompatActivity;

public class PickPhotoActivity extends AppCompatActivity {

    // parts of the model assets' key
    static final String g = "P";
    static final String o = "k";
}
