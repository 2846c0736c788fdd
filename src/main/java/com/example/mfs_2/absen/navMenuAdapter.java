/*
 * Renders each drawer menu row by inflating nav_menu_item, or reusing a recycled row when one is
 * passed in, then putting the label in textNav and choosing an icon for iconNav purely from the
 * row position.
 */
package com.example.mfs_2.absen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class navMenuAdapter extends ArrayAdapter<String> {
    /**
     * Layout resource 0 is passed because getView inflates its own layout, so ArrayAdapter's
     * default view creation is never used.
     */
    public navMenuAdapter(Context context, ArrayList<String> menu) { super(context, 0, menu); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_menu_item, parent, false);
        }

        ImageView menuIcon = convertView.findViewById(R.id.iconNav);
        TextView menuName = convertView.findViewById(R.id.textNav); String item = getItem(position);
        menuName.setText(item);
        // Icons follow positions 0 to 5, the same order main_activity uses to pick screens, so
        // reordering nav_menu needs matching changes here and there.
        switch(position) {
            case 0: menuIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bxs_file)); break;
            case 1: menuIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bxs_archive)); break;
            case 2: menuIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bxs_news)); break;
            case 3: menuIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bxs_report)); break;
            case 4: menuIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bxs_dollar_circle)); break;
            case 5: menuIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bxs_cog)); break;
        }
        return convertView;
    }
}
