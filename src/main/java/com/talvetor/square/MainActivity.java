/*
 * Shows a view whose background the user can change, with a list of ad cards under it. onCreate
 * paints the stored colour (white at first) and makes the button open BackgroundPickerDialog. That
 * dialog gets the current colour as "oldColor" and this activity as its listener, and it reports
 * back with either a colour or a bitmap. onCreate then registers with the shared AdsManager and
 * asks it to load. The manager hands the list to onAdsLoaded, which makes it the RecyclerView's
 * adapter.
 */
package com.talvetor.square;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talvetor.ads.AdInfo;
import com.talvetor.ads.AdsAdapter;
import com.talvetor.ads.AdsManager;
import com.talvetor.background.BackgroundPickerDialog;

import java.util.List;

public class MainActivity extends FragmentActivity implements AdsManager.AdsListener, BackgroundPickerDialog.PickListener {
    private View main;
    private RecyclerView adsView;
    /**
     * Only colour picks update this field, so after an image is picked the dialog still opens with
     * the last colour chosen.
     */
    private int color = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        main = findViewById(R.id.main);
        main.setBackgroundColor(color);
        adsView = findViewById(R.id.ads);
        adsView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.pickBackground).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackgroundPickerDialog dialog = new BackgroundPickerDialog();
                Bundle args = new Bundle();
                args.putInt("oldColor", color);
                dialog.setArguments(args);
                dialog.setListener(MainActivity.this);
                dialog.show(getSupportFragmentManager(), "bgpicker");
            }
        });

        AdsManager adsManager = AdsManager.getInstance(this);
        // The listener is set before loadAds so that what the load reports reaches this activity.
        adsManager.setListener(this);
        adsManager.loadAds();
    }

    @Override
    public void onAdsLoaded(List<AdInfo> ads) {
        adsView.setAdapter(new AdsAdapter(this, ads));
    }

    @Override
    public void onColorPicked(int color) {
        this.color = color;
        main.setBackgroundColor(color);
    }

    @Override
    public void onBackgroundPicked(Bitmap bitmap, String name) {
        // The image replaces any colour background; the name argument is unused and the color
        // field keeps its old value.
        main.setBackground(new BitmapDrawable(getResources(), bitmap));
    }
}
