/*
 * Shows attendance records from a JSON array as RecyclerView cards, and opens one shared detail
 * dialog with a photo and a map marker when a card is tapped. The constructor builds the dialog,
 * its view tree and a MapView once. onMapReady later stores the GoogleMap that moveMap needs.
 * onBindViewHolder reads each record's status, date, time, foto, telat and location fields and
 * styles the card. It also installs a click handler that refills the shared dialog views for that
 * record before showing it. updateList swaps the array and redraws every row.
 */
package com.example.mfs_2.absen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class absenAdapter extends RecyclerView.Adapter<absenAdapter.MyViewHolder> implements OnMapReadyCallback {

    /**
     * Backing data: each element is a JSONObject read by position in onBindViewHolder, and the
     * whole array is replaced by updateList.
     */
    private JSONArray listabsen;
    Context context;

    /**
     * Glide loading options used by every row and by the dialog photo; reassigned each time a view
     * holder is created, always with the same placeholder and error drawable.
     */
    RequestOptions requestOptions;

    /**
     * Source of the base address for photo URLs; assigned in the MyViewHolder constructor, so it
     * stays null until the first holder is created.
     */
    BaseRoute route;
    /**
     * Dialog content inflated once in the constructor; every card click rewrites these same views
     * for the tapped record instead of inflating a new layout.
     */
    View promptsView;
    Dialog alert;
    String latlng;
    /**
     * Null until onMapReady runs; moveMap returns early while it is null.
     */
    GoogleMap gmap;
    /**
     * The one marker currently on the map, removed before the next is added so only the latest
     * record's location is marked.
     */
    Marker marker;

    public absenAdapter(JSONArray listabsen, Context context) {
        this.listabsen = listabsen;
        this.context = context;
        LayoutInflater li = LayoutInflater.from(context);
        // Inflated without a parent because the view becomes the Dialog's content, not part of a
        // list row.
        promptsView = li.inflate(R.layout.view_absen_dialog, null);
        final TextView closeTxt = promptsView.findViewById(R.id.close);
        closeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        // A MapView used outside a fragment only renders if lifecycle calls are forwarded to it,
        // so onCreate and onResume are called here once. getMapAsync hands the map to onMapReady
        // asynchronously.
        MapView mapView = promptsView.findViewById(R.id.mapViewAbsen);
        mapView.onCreate(null);
        mapView.getMapAsync(this);
        mapView.onResume();

        // Created after the close listener is registered but before any card can be clicked, so
        // alert is set whenever the close text is tapped.
        alert = new Dialog(this.context);
        alert.setContentView(promptsView);
        alert.setTitle("Detail Absen");
    }

    /**
     * Holds the views of one absen_item card: date text, status label, late badge, thumbnail and
     * the clickable card.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView dateAbsen, tipe, telat;
        public CardView itemclick;
        public ImageView fotoabsen;

        public MyViewHolder(View view) {
            super(view);
            route = new BaseRoute();

            dateAbsen = view.findViewById(R.id.dateAbsen);
            tipe = view.findViewById(R.id.tipeAbsen);
            fotoabsen = view.findViewById(R.id.absenImg);
            itemclick = view.findViewById(R.id.cardClick);
            telat = view.findViewById(R.id.telatInd);

//            set image loading preference
            requestOptions = new RequestOptions();
            // Progress animation while a thumbnail loads, and no_image when loading fails.
            requestOptions.placeholder(R.drawable.progress_animation);
            requestOptions.error(R.drawable.no_image);
        }
    }

    @Override
    public absenAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating the Layout
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.absen_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(absenAdapter.MyViewHolder holder, final int position) {
        Log.d("Pos", "" + position);
        try {
//            set list absen
            final JSONObject data = this.listabsen.getJSONObject(position);
            // Only a telat value of exactly "n" hides the late badge, by removing its background
            // and making its text transparent; any other value keeps the layout's default look.
            if(data.getString("telat").equals("n")){
                holder.telat.setBackgroundResource(0);
                holder.telat.setTextColor(Color.TRANSPARENT);
            }

            // Status picks both the label text and the tint of the label background; a status
            // outside the four cases leaves the label as inflated.
            switch(data.getString("status")){
                case "in":
                    holder.tipe.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    holder.tipe.setText("Absen Masuk");
                    break;
                case "out":
                    holder.tipe.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                    holder.tipe.setText("Absen Keluar");
                    break;
                case "breakin":
                    holder.tipe.getBackground().setColorFilter(context.getResources().getColor(R.color.blueButton), PorterDuff.Mode.SRC_ATOP);
                    holder.tipe.setText("Absen Mulai Istirihat");
                    break;
                case "breakout":
                    holder.tipe.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                    holder.tipe.setText("Absen Selesai Istirahat");
                    break;
            }
            // Only the first five characters of time are shown, e.g. "08:15:30" becomes "08:15"; a
            // time shorter than five characters throws StringIndexOutOfBoundsException, which this
            // catch does not handle.
            holder.dateAbsen.setText(data.getString("date")+", "+data.getString("time").substring(0, 5));


            // An empty foto means no stored photo, so the local no_image drawable is shown instead
            // of requesting a thumbnail from the server's thumb folder.
            if(!data.getString("foto").equals("")){
                Glide.with(this.context).load(this.route.getURL()+"filesupload/foto_absensi/thumb/"+data.getString("foto"))
                        .apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade()).into(holder.fotoabsen);
            }else{
                holder.fotoabsen.setImageDrawable(this.context.getResources().getDrawable(R.drawable.no_image));
            }

            // The listener captures this row's data object, so each click fills the shared dialog
            // with the record of the card that was tapped.
            holder.itemclick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Looked up on every click from the shared dialog view, which keeps the
                        // same view instances between clicks.
                        final TextView dateViewDialog = promptsView.findViewById(R.id.dateViewAbsen);
                        final TextView tipeViewDialog = promptsView.findViewById(R.id.tipeViewAbsen);
                        final TextView telatViewDialog = promptsView.findViewById(R.id.telatInd);
                        // Unlike on the card, both branches set the dialog badge, because the same
                        // view is reused for every record and must not keep the previous record's
                        // styling.
                        if(data.getString("telat").equals("n")){
                            telatViewDialog.getBackground().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                            telatViewDialog.setTextColor(Color.TRANSPARENT);
                        }else{
                            telatViewDialog.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                            telatViewDialog.setTextColor(context.getResources().getColor(R.color.white));
                        }
                        dateViewDialog.setText(data.getString("date")+", "+data.getString("time").substring(0, 5));
                        switch(data.getString("status")){
                            case "in":
                                tipeViewDialog.setText("Absen Masuk");
                                tipeViewDialog.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                                break;
                            case "out":
                                tipeViewDialog.setText("Absen Keluar");
                                tipeViewDialog.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                                break;
                            case "breakin":
                                tipeViewDialog.setText("Absen Mulai Istirihat");
                                tipeViewDialog.getBackground().setColorFilter(context.getResources().getColor(R.color.blueButton), PorterDuff.Mode.SRC_ATOP);
                                break;
                            case "breakout":
                                tipeViewDialog.setText("Absen Selesai Istirahat");
                                tipeViewDialog.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                                break;
                        }

                        final ImageView fotoabsenDialog = promptsView.findViewById(R.id.fotoDialog);
                        // With a photo, the dialog shows its thumbnail, and tapping it opens the
                        // view_foto activity.
                        if(!data.getString("foto").equals("")){

                            Glide.with(context).load(route.getURL()+"filesupload/foto_absensi/thumb/"+data.getString("foto"))
                                    .apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade()).into(fotoabsenDialog);
                            fotoabsenDialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent(context, view_foto.class);
                                        // Passes the path without the thumb segment, e.g. foto
                                        // "a.jpg" becomes "foto_absensi/a.jpg".
                                        intent.putExtra("foto", "foto_absensi/"+data.getString("foto"));
                                        context.startActivities(new Intent[]{intent});
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Darkens the photo with a gray multiply filter while pressed and
                            // clears it on release; returning false lets the click listener still
                            // fire.
                            fotoabsenDialog.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    int filterColor = ResourcesCompat.getColor(context.getResources(), R.color.gray, null);
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN: {
                                            ImageView view = (ImageView) v;
                                            view.getDrawable().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                                            view.invalidate();
                                            break;
                                        }
                                        case MotionEvent.ACTION_UP: {
                                            ImageView view = (ImageView) v;
                                            view.getDrawable().clearColorFilter();
                                            view.invalidate();
                                            break;
                                        }
                                    }
                                    return false;
                                }
                            });
                        }else{
                            // Without a photo, both listeners are replaced with no-ops, so a tap
                            // does not reopen the photo of an earlier record still attached to
                            // this reused view.
                            fotoabsenDialog.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image));
                            fotoabsenDialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                            fotoabsenDialog.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return false;
                                }
                            });
                        }
                        // The marker is placed before the dialog is shown; if the map has not
                        // loaded yet, the dialog opens without moving the map.
                        moveMap(data.getString("location"));
                        alert.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Press feedback on the card background: tinted light gray on touch down and cleared
            // on touch up. Returning false lets the click listener above still run.
            holder.itemclick.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int filterColor = ResourcesCompat.getColor(context.getResources(), R.color.lightGray, null);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            v.getBackground().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }
                    return false;
                }
            });

        }catch(JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Keeps the user from zooming out past level 12 on the dialog map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.gmap = googleMap;
        this.gmap.setMinZoomPreference(12);
    }

    /**
     * Parses a "lat, lng" string and centres the map on it at zoom 20 with one marker. Example:
     * "-6.2, 106.8" splits on comma-space into -6.2 and 106.8. Without the ", " separator, split
     * yields one element and split[1] throws ArrayIndexOutOfBoundsException; a non-numeric part
     * throws NumberFormatException.
     */
    private void moveMap(String latlngStr) {
        if(gmap == null) return; // the map is still loading
        if(marker != null)
            marker.remove();
        String[] split = latlngStr.split(", ");
        float lat = Float.parseFloat(split[0]);
        float lng = Float.parseFloat(split[1]);
        LatLng latlng = new LatLng(lat, lng);
        marker = gmap.addMarker(new MarkerOptions()
                .position(latlng)
                .draggable(false)
                .title("Your Position"));
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latlng, 20);
        gmap.moveCamera(center);
        // Zoom buttons let the user step back out from the close zoom of 20.
        gmap.getUiSettings().setZoomControlsEnabled(true);
    }

    @Override
    public int getItemCount() {
        return this.listabsen.length();
    }

    /**
     * Replaces the whole array and has RecyclerView rebind every row, since no finer change
     * notification is computed.
     */
    public void updateList(JSONArray list){
        this.listabsen = list;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position makes each row its own view type, so a holder is only reused for the
     * same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
