package com.talvetor.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talvetor.square.R;

import java.util.List;

public class AdsAdapter extends RecyclerView.Adapter<AdsAdapter.AdHolder> {
    private Context context;
    private List<AdInfo> ads;

    public AdsAdapter(Context context, List<AdInfo> ads) {
        this.context = context;
        this.ads = ads;
    }

    /**
     * Keeps the three child views of one inflated ads_card layout, so binding does not look them
     * up again.
     */
    public static class AdHolder extends RecyclerView.ViewHolder {
        public ImageButton banner;
        public TextView name;
        public TextView description;

        public AdHolder(View itemView) {
            super(itemView);
            banner = itemView.findViewById(R.id.banner);
            name = itemView.findViewById(R.id.name);
            description = itemView.findViewById(R.id.description);
        }
    }


    @Override
    public AdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_card, parent, false);
        return new AdHolder(view);
    }

    /**
     * One click handler is shared by the banner and the name, and it captures this position's ad,
     * so a recycled holder gets a new handler on every bind.
     */
    public void bindHolder(AdHolder holder, int position) {
        final AdInfo ad = ads.get(position);
        Picasso.with(context).load(ad.bannerUrl).into(holder.banner);
        View.OnClickListener handler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the app if it is installed, otherwise its store page
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(ad.packageName);
                if (intent != null) {
                    // The stored context need not be an Activity, and starting an activity from a
                    // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=" + ad.packageName));
                    context.startActivity(intent);
                }
            }
        };

        holder.banner.setOnClickListener(handler);
        holder.name.setOnClickListener(handler);

        holder.name.setText(ad.name);
        holder.description.setText(ad.description);
        Log.d("AdsAdapter", "onBindViewHolder "+ad);
    }

    @Override
    public void onBindViewHolder(AdHolder viewHolder, int position) {
       bindHolder(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return ads.size();
    }
}
