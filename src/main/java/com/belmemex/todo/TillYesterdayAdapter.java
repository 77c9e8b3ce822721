/*
 * Backs a list of rows, each with a selectable check box, and keeps the IDs of selected rows in a
 * shared set whose size is reported to the hosting ListTillYesterdayActivity after every change.
 * setCheckStatus switches a bulk mode that getView applies as rows are drawn, while each box's
 * listener and the row click update the set one row at a time. A row can also be marked done after
 * a confirmation dialog, which stores the status and redraws the list.
 */
package com.belmemex.todo;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hanks.library.AnimateCheckBox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TillYesterdayAdapter extends BaseAdapter{

    List<SingleRow> list;
    Context ctx;
    /**
     * A set, so redrawing a row that re-adds its ID never counts it twice.
     */
    Set<String> IdList = new HashSet<>();
    List<CheckBox> cbList = new ArrayList<>();

    public TillYesterdayAdapter() {}

    /**
     * ctx is cast to ListTillYesterdayActivity here and in getView, so it must be that activity;
     * this first call reports zero selections.
     */
    public TillYesterdayAdapter(List<SingleRow> list, Context ctx) {
        this.list = list;
        this.ctx = ctx;

        ((ListTillYesterdayActivity)ctx).checkChanged(IdList.size());
    }

    int checkMode = checkStatus.INSTANCE.getDefault();

    /**
     * The mode stays in effect until a box changes, so rows drawn before that are forced checked or
     * unchecked.
     */
    public void setCheckStatus(int status){

        // Cleared first, so the unchecked mode ends with no selections and the checked mode
        // refills from scratch.
        IdList.clear();

        checkMode = status;

        notifyDataSetChanged();

        if(status == checkStatus.INSTANCE.getDoChecked()){

            // Adds every row, including ones never drawn, so the reported count covers the whole
            // list.
            for( SingleRow singleRow : list){
                IdList.add(singleRow.ID);
            }
        }
    }
    public Set<String> getIdList () {
        return IdList;
    }

    public List<CheckBox> getCbList(){
        return cbList;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public SingleRow getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item ID.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        TillYesterdayAdapter adapter = this;
        SingleRow singleRow = list.get(i);

        LayoutInflater inflater = LayoutInflater.from(ctx);
        if(view == null)
            view = inflater.inflate(R.layout.till_yesterday_single_row, null);

        TextView tvText  = view.findViewById(R.id.tv_text);
        TextView tvTime = view.findViewById(R.id.tv_time);
        TextView tvMarkAsDone = view.findViewById(R.id.tv_mark_as_done);
        AnimateCheckBox cbSelect = view.findViewById(R.id.cb_select);
        LinearLayout llCb = view.findViewById(R.id.ll_cb);

        // Set before the box is bound, so a recycled view no longer carries its previous row's
        // listener.
        cbSelect.setOnCheckedChangeListener((compoundButton, checked) -> {
            // A change ends the all checked or unchecked mode, so the row stays as the user left it.
            checkMode = checkStatus.INSTANCE.getDefault();
            if(checked){
                adapter.IdList.add(singleRow.ID);
                llCb.setVisibility(View.INVISIBLE);

            }else{
                adapter.IdList.remove(singleRow.ID);
                llCb.setVisibility(View.VISIBLE);
            }
            ((ListTillYesterdayActivity)ctx).checkChanged(adapter.IdList.size());
        });

        // Applies the bulk mode to this row's entry in the set before the set decides the box
        // state below.
        if(checkMode == checkStatus.INSTANCE.getDoChecked()){
            cbSelect.setChecked(true);
            IdList.add(singleRow.ID);
        }else if(checkMode == checkStatus.INSTANCE.getDoUncheckd()){
            cbSelect.setChecked(false);
            IdList.remove(singleRow.ID);
        }

        // The set is the source of truth, so a recycled view shows this row's selection rather
        // than the last row's.
        if(IdList.contains(singleRow.ID)){
            cbSelect.setChecked(true);

        }else{
            cbSelect.setChecked(false);
        }

        ((ListTillYesterdayActivity)ctx).checkChanged(IdList.size());

        LinearLayout llMainLayout = view.findViewById(R.id.ll_main_layout);

        llMainLayout.setOnClickListener( v -> {
            // Toggling through setChecked runs the listener above, which updates the set and the
            // count.
            cbSelect.setChecked(cbSelect.isChecked() ? false: true);
        });

        tvMarkAsDone.setOnClickListener( v -> new AlertDialog.Builder(adapter.ctx)
                .setMessage(R.string.do_you_want_mark_it_as_done)
                .setPositiveButton(R.string.yes,(dialog, which) -> {
                    // Row IDs are strings, so a non-numeric ID makes parseInt throw
                    // NumberFormatException.
                    KeyKt.storeStatus(Integer.parseInt(singleRow.ID), Status.INSTANCE.getDone(), adapter.ctx);
                    // Updates the in-memory row too, so the redraw shows the done status without
                    // reloading the list.
                    adapter.list.get(i).setSTATUS(Status.INSTANCE.getDone());
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(R.string.no, null)
                .show());

        ImageView imgPriority = view.findViewById(R.id.img_priority);

        KeyKt.setIcon( imgPriority, singleRow.STATUS, tvMarkAsDone);

        tvText.setText(singleRow.TEXT);

        // Shows the date with its day, then the time, separated by a space.
        tvTime.setText(KeyKt.formatMillisToDateWithDay(singleRow.TIME,ctx) + " " + KeyKt.formatMillisToTime(singleRow.TIME, ctx));

        return view;
    }
}
