/*
 * Draws group names as a horizontal single-choice row. The selected entry is blue and the rest are
 * dark gray. A tap records the new selection, redraws every row so the old highlight clears, and
 * reports the group name to the hosting InputActivity. The host can read the current choice back
 * through getSelectedPostion.
 */
package com.belmemex.todo;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class DynamicGroupAdapeterHorizontal extends RecyclerView.Adapter {

    List<String> groupList;
    Context ctx;
    /**
     * Index of the highlighted row. The constructor sets it without a range check, so a value
     * outside 0..size-1 leaves every row gray.
     */
    int selectedPostion = 0;


    public DynamicGroupAdapeterHorizontal(List<String> groupList, Context ctx, int selectedPostion) {
        this.groupList = groupList;
        this.ctx = ctx;
        this.selectedPostion = selectedPostion;
    }

    public int getSelectedPostion() {
        return selectedPostion;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_single_row_horizontal, parent, false);
        return new DynamicGroupAdapeterHorizontal.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        TextView title = holder.itemView.findViewById(R.id.tv_group_text);
        LinearLayout rootLayout = holder.itemView.findViewById(R.id.ll_root_layout);
        final String groupName = groupList.get(position);
        title.setText(groupName);

        // With selectedPostion 2, only the row at position 2 gets my_blue and every other row is
        // set back to DKGRAY. Setting both colours matters because recycled views keep their old
        // colour.
        if (position == selectedPostion)
            title.setTextColor(ctx.getResources().getColor(R.color.my_blue));
        else
            title.setTextColor(Color.DKGRAY);


        // The position is captured at bind time, and every tap calls notifyDataSetChanged, which
        // rebinds all rows and refreshes these captured positions.
        rootLayout.setOnClickListener(view -> {
            selectedPostion = position;
            // A full rebind is what repaints the previously selected row gray; setting
            // selectedPostion alone would leave two rows blue.
            notifyDataSetChanged();
            ((InputActivity) ctx).buttonClicked(ctx, groupName);
        });

    }


    @Override
    public int getItemCount() {
        return groupList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView countCercle;


        public MyViewHolder(View view) {
            super(view);

        }
    }
}
