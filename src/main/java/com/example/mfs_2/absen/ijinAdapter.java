/*
 * RecyclerView adapter over a JSONArray of leave and permission requests. Each row shows the
 * notes, the type, the request date and time, and a status badge tinted by status. Binding a row
 * also builds a detail dialog whose layout depends on "tipe" and keeps its view in promptsView at
 * the row's position; tapping the card shows that dialog. updateList swaps the data and
 * reallocates promptsView. Because getItemViewType returns the position, every row has its own
 * view type.
 */
package com.example.mfs_2.absen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ijinAdapter extends RecyclerView.Adapter<ijinAdapter.MyViewHolder>{
    private JSONArray listIjin;
    Context context;
    BaseRoute route;
    /**
     * Indexed by adapter position and sized to the list length in the constructor and updateList;
     * each slot holds the detail-dialog content built during that position's bind.
     */
    View promptsView[];

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView ketr,tipe,datetime,status;
        CardView box;

        public MyViewHolder(View view) {
            super(view);
            ketr = view.findViewById(R.id.ket) ;
            tipe = view.findViewById(R.id.tipeIjin);
            datetime = view.findViewById(R.id.dateIjin);
            status = view.findViewById(R.id.statusApp);
            box = view.findViewById(R.id.cardClick);
            // Every holder created reassigns the adapter-level route field.
            route = new BaseRoute();
        }
    }

    public ijinAdapter(JSONArray listIjin, Context context) {
        this.context = context;
        this.listIjin = listIjin;
        // Must match the list length, because onBindViewHolder writes promptsView[position] for
        // every bound position.
        promptsView = new View[listIjin.length()];
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ijin_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        try {
            JSONObject data = listIjin.getJSONObject(position);
            // "cuti" and "izin" share one detail layout; "sakit", "telat", "konfirmasi" and
            // "lembur" each get their own layout below.
            if(data.getString("tipe").equals("cuti") || data.getString("tipe").equals("izin")){
                // Inflated with no parent because the view becomes AlertDialog content, not part
                // of the list.
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.cuti_izin_detail_dialog, null);
                TextView dateStart = promptsView[position].findViewById(R.id.dateStart);
                TextView dateEnd = promptsView[position].findViewById(R.id.dateEnd);
                TextView ket = promptsView[position].findViewById(R.id.ket);
                dateStart.setText(data.getString("date_start"));
                dateEnd.setText(data.getString("date_end"));
                ket.setText(data.getString("notes"));
            } else if(data.getString("tipe").equals("sakit")){
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.sakit_detail_layout, null);
                TextView dateStart = promptsView[position].findViewById(R.id.dateStart);
                TextView dateEnd = promptsView[position].findViewById(R.id.dateEnd);
                TextView ket = promptsView[position].findViewById(R.id.ket);
                TextView namaFilePendukung = promptsView[position].findViewById(R.id.namaLampiran);
                Button viewLampiran = promptsView[position].findViewById(R.id.viewLampiran);
                dateStart.setText(data.getString("date_start"));
                dateEnd.setText(data.getString("date_end"));
                ket.setText(data.getString("notes"));
                // getString returns the text "null" for a JSON null, so absent values are detected
                // by comparing against that string.
                if(!data.getString("foto").equals("null")){
                    namaFilePendukung.setText(data.getString("foto"));
                }

                viewLampiran.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Re-reads "foto" from the captured row object at click time and opens
                            // view_foto with the path prefixed by "foto_ijin/".
                            if(!data.getString("foto").equals("null")){
                                Intent i = new Intent(context, view_foto.class);
                                i.putExtra("foto", "foto_ijin/" + data.getString("foto"));
                                context.startActivity(i);
                            } else {
                                Toast.makeText(context, "Tidak ada lampiran", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if(data.getString("tipe").equals("telat")){
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.telat_detail_layout, null);
                TextView dateStart = promptsView[position].findViewById(R.id.dateTelat);
                TextView ket = promptsView[position].findViewById(R.id.ket);
                TextView namaFilePendukung = promptsView[position].findViewById(R.id.namaLampiran);
                Button viewLampiran = promptsView[position].findViewById(R.id.viewLampiran);
                dateStart.setText(data.getString("date"));
                ket.setText(data.getString("notes"));
                if(!data.getString("foto").equals("null")){
                    namaFilePendukung.setText(data.getString("foto"));
                }

                viewLampiran.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(!data.getString("foto").equals("null")){
                                Intent i = new Intent(context, view_foto.class);
                                i.putExtra("foto", "foto_ijin/" + data.getString("foto"));
                                context.startActivity(i);
                            } else {
                                Toast.makeText(context, "Tidak ada lampiran", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if(data.getString("tipe").equals("konfirmasi")){
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.konfirmasi_detail_layout, null);
                TextView dateStart = promptsView[position].findViewById(R.id.dateKonf);
                TextView timeStart = promptsView[position].findViewById(R.id.timeKonf);
                TextView ket = promptsView[position].findViewById(R.id.ket);
                dateStart.setText(data.getString("date_start"));
                if(!data.getString("time_khusus").equals("null")) {
                    timeStart.setText(data.getString("time_khusus"));
                }
                ket.setText(data.getString("notes"));
            } else if(data.getString("tipe").equals("lembur")){
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.lembur_detail_layout, null);
                TextView dateStart = promptsView[position].findViewById(R.id.dateLembur);
                TextView time = promptsView[position].findViewById(R.id.timeLembur);
                TextView ket = promptsView[position].findViewById(R.id.ket);
                dateStart.setText(data.getString("date_start"));

                if(!data.getString("time_khusus").equals("null")) {
                    // substring(1, 2) keeps only the second character, so "03:00" shows as "3" and
                    // "12:00" as "2".
                    time.setText(data.getString("time_khusus").substring(1, 2));
                }
                ket.setText(data.getString("notes"));
            }

            // These header IDs are looked up in whichever detail layout was chosen above, so every
            // such layout must define them.
            TextView statusHRD = promptsView[position].findViewById(R.id.statusApp);
            TextView user = promptsView[position].findViewById(R.id.userIjin);
            TextView tipeIjin = promptsView[position].findViewById(R.id.tipeIjin);
            TextView dateRequest = promptsView[position].findViewById(R.id.dateIjin);
            TextView ketHrd = promptsView[position].findViewById(R.id.kethrd);

            user.setText(data.getString("first_name"));
            tipeIjin.setText(data.getString("tipe"));
            // Shown as "date, time" with a comma and space, the same format as the row text at the
            // card.
            dateRequest.setText(data.getString("date") + ", " + data.getString("time"));
            statusHRD.setText(data.getString("status"));

            if(!data.getString("notes_admin").equals("null")) {
                ketHrd.setText(data.getString("notes_admin"));
            }

            // A new dialog is built on every bind and captured by the card's click listener; it is
            // only shown on tap.
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(promptsView[position]);
            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = dialogBuilder.create();
            alert.setTitle("Detail Izin");


            holder.ketr.setText(data.getString("notes"));
            holder.tipe.setText(data.getString("tipe"));
            holder.datetime.setText(data.getString("date") + ", " + data.getString("time"));
            holder.status.setText(data.getString("status"));

            // The same colour tints both the row badge and the dialog badge; a status other than
            // these three leaves both backgrounds untinted.
            switch (data.getString("status")) {
                case "unapproved" :
                    holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                    statusHRD.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                    break;
                case "approved" :
                    holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    statusHRD.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    break;
                case "waiting" :
                    holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                    statusHRD.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                    break;
            }

            holder.box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.show();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return listIjin.length();
    }

    /**
     * Reallocates promptsView to the new length before notifying, so the rebinds that follow write
     * within bounds.
     */
    public void updateList(JSONArray updateList) {
        this.listIjin = updateList;
        promptsView = new View[listIjin.length()];
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returning the position as the view type gives each row its own holder pool, so a holder is
     * never rebound to a different position.
     */
    @Override
    public int getItemViewType(int i) {
        return i;
    }
}
