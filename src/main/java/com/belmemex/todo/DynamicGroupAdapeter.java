/*
 * Shows one card per group name as a RecyclerView list. Each card holds the name, an icon chosen
 * by position from a fixed four-entry array, and the number of not-done tasks in that group. That
 * number is read from the database every time the card is bound. Tapping a card opens the list
 * screen for that group, filtered to not-done tasks.
 */
package com.belmemex.todo;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DynamicGroupAdapeter extends RecyclerView.Adapter {

    List<String> groupList;
    Context ctx;
    ArrayList<Integer> group_image = new ArrayList<>();
    /**
     * Icons are matched to rows by adapter position: group 0 gets icn_work, group 1 icn_family,
     * and so on.
     */
    int[] iconList = new int[]{R.mipmap.icn_work, R.mipmap.icn_family, R.mipmap.icn_personal, R.mipmap.icn_other};

    public DynamicGroupAdapeter(List<String> groupList, Context ctx) {
        this.groupList = groupList;
        this.ctx = ctx;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_single_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        TextView title = holder.itemView.findViewById(R.id.tv_group_text);
        TextView countCercle = holder.itemView.findViewById(R.id.btn_cercle);
        ImageView icons = holder.itemView.findViewById(R.id.img_icons);
        CardView btnGroup = holder.itemView.findViewById(R.id.btn_group);
        final String groupName = groupList.get(position);
        // groupName is captured per bind, so a recycled card always opens the group it currently
        // shows.
        btnGroup.setOnClickListener(view -> KeyKt.openListActivity(groupName, ctx,Status.INSTANCE.getNotDone()));
        title.setText(groupName);
        icons.setImageResource(iconList[position]);

        // A fresh DbHelper and cursor are opened on every bind and closed once the count is read,
        // so scrolling re-runs the query for each card.
        DbHelper dbHelper = new DbHelper(ctx);
        Cursor notDoneCursor = dbHelper.getAllData(groupName, true,Status.INSTANCE.getNotDone());
        // The count is turned into a String first, because setText(int) would treat the number as
        // a resource id.
        countCercle.setText(notDoneCursor.getCount() + "");
        notDoneCursor.close();
        dbHelper.close();

    }


    @Override
    public int getItemCount() {
        return groupList.size();
    }

    /**
     * onBindViewHolder finds its views through itemView on each bind rather than through these
     * fields.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView countCercle;


        public MyViewHolder(View view) {
            super(view);

        }
    }
}
