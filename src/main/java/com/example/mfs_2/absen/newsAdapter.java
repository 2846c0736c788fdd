/*
 * Binds a JSON array of news items to RecyclerView cards. Each card shows the title, the date with
 * hour and minute, the author's first name and an optional thumbnail, and a tap opens detail_news
 * with the item's fields as extras. The array is read by position on every bind, and updateList
 * swaps it wholesale and redraws. The view holder constructor also sets the adapter's route and
 * requestOptions fields, which onBindViewHolder then uses for image loading.
 */
package com.example.mfs_2.absen;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class newsAdapter extends RecyclerView.Adapter<newsAdapter.MyViewHolder> {
    JSONArray listNews; Context context; View promptsView; BaseRoute route; RequestOptions requestOptions;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView judul, ket, user; public ImageView gambar; RelativeLayout box;

        public MyViewHolder(View view) {
            super(view);
            judul = view.findViewById(R.id.judulNews);
            ket = view.findViewById(R.id.ketNews);
            user = view.findViewById(R.id.source);
            gambar = view.findViewById(R.id.gambarNews);
            box = view.findViewById(R.id.cardClick);
            // These assign the outer adapter's fields, not holder fields. A holder is always
            // created before its first bind, so they are set before onBindViewHolder reads them.
            route = new BaseRoute();
            requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.progress_animation);
        }
    }

    public newsAdapter(JSONArray listNews, Context context) {
        this.listNews = listNews; this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        try {
            final JSONObject item = listNews.getJSONObject(position);
            holder.judul.setText(item.getString("title"));
            // time must hold at least five characters; for example, 08:30:15 is shown as 08:30
            // after the date and a comma.
            holder.ket.setText(item.getString("date")+", "+item.getString("time").substring(0,5));
            holder.user.setText(item.getString("first_name"));
            // The string "null" means no image: the view is cleared and its width set to
            // wrap_content at its current height. Otherwise the thumbnail is loaded from
            // filesupload/news/thumb/ under route.getURL().
            if(!(item.getString("foto").equals("null"))) {
                Glide.with(context).setDefaultRequestOptions(requestOptions).load(route.getURL()+"filesupload/news/thumb/"+item.getString("foto")).into(holder.gambar);
            } else {
                holder.gambar.setImageResource(0);
                holder.gambar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, holder.gambar.getHeight()));
            }

            // The listener captures this bind's item, so a tap opens the detail of the row as last
            // bound. A missing key at that point is only logged, and nothing opens.
            holder.box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent detail = new Intent(context, detail_news.class);
                    try {
                        detail.putExtra("title", item.getString("title"));
                        detail.putExtra("content", item.getString("content"));
                        detail.putExtra("foto", item.getString("foto"));
                        detail.putExtra("date", item.getString("date"));
                        detail.putExtra("time", item.getString("time"));
                        detail.putExtra("source", item.getString("first_name"));
                        context.startActivity(detail);
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() { return listNews.length(); }

    @Override
    public long getItemId(int i) { return i; }

    public void updateList(JSONArray list){
        listNews = list; notifyDataSetChanged();
    }

    /**
     * Returning the position makes every row its own view type, so rows are never recycled between
     * positions.
     */
    @Override
    public int getItemViewType(int position) { return position; }
}
