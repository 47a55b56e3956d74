package com.talnevio.pickphotoview;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/** Shows the filtered image at the {@code resultImage} extra. */
public class ResultActivity extends AppCompatActivity {

    /** Saved files (two a run) that the trial allows. */
    public static final int MAX_TRIAL_COUNT = 6;

    // parts of the model assets' key
    static final String v = "Rs";
    static final String n = "lt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("resultImage")));
        setContentView(imageView);
    }
}
