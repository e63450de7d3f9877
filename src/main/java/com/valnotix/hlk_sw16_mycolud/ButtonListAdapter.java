/*
 * Feeds a ListView with one row per ButtonInfoCache, inflating R.layout.item_button and putting
 * the button's name in its tvName. Rows are recycled through convertView. The list passed in is
 * held rather than copied, so changes to it show after notifyDataSetChanged.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnotix.hlk_sw16.dao.ButtonInfoCache;

import java.util.List;

/**
 * The board's buttons by name, to pick one.
 */
public class ButtonListAdapter extends BaseAdapter {
    private Context context;
    private List<ButtonInfoCache> list;

    public ButtonListAdapter(Context context, List<ButtonInfoCache> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled one is given; a reused row keeps its layout and
        // only its text is overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_button, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvName)).setText(list.get(position).getName());
        return convertView;
    }
}
