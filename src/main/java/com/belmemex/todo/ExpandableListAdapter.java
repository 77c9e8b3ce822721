/*
 * Expandable list of tasks grouped by date: each header string in headder is a key into map, which
 * holds that day's SingleRow tasks. Group rows show the formatted day and its task count, with
 * today highlighted. Child rows show a task's text, time, priority colour, alarm and snooze
 * markers. Tapping a child opens a bottom sheet, built by showDialog, for viewing subtasks, notes,
 * image and repeat settings and for editing, completing, deleting or calling. Cancelling that
 * sheet writes the subtask check states back to the database. selectionId links getChildView to
 * showDialog so that one preselected task's sheet can open automatically.
 */
package com.belmemex.todo;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.widget.NestedScrollView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.steamcrafted.loadtoast.LoadToast;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    AlertDialog dialog;


    /**
     * Set by getGroupView to the position of the header matching today's date; -5 until such a
     * header is drawn.
     */
    private int todayPosition = -5;
    /**
     * Order of this list defines group positions; every entry must be a key in map, or getChild
     * and getGroupView get null and throw.
     */
    private List<String> headder;
    private HashMap<String, List<SingleRow>> map;

    /**
     * ID of the task whose sheet opens on first draw; getChildView replaces it with "0" once used.
     */
    String selectionId = "";

    public ExpandableListAdapter(Context context, List<String> headder, HashMap<String, List<SingleRow>> map, String selectionId) {
        this._context = context;
        this.headder = headder;
        this.map = map;
        this.selectionId = selectionId;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return map.get(headder.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions within the group, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        SingleRow child = (SingleRow) getChild(groupPosition, childPosition);
        String text = child.getTEXT();

        // Reuses the recycled row when given one; otherwise inflates without a parent.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.inner_single_row, null);

        }
        // Background and every field below are reset on each call because a recycled row still
        // carries the previous task's state.
        view.setBackgroundColor(_context.getResources().getColor(R.color.cardview_color));

        final ImageView priorityIcon = view.findViewById(R.id.img_inner_priority);
        final TextView snoozeTimeText = view.findViewById(R.id.tv_inner_snooze_time);

        // Any alarm status other than off shows the marker; INVISIBLE keeps its space so row
        // layouts line up.
        if (!child.getAlarmStatus().equals(Alarm.INSTANCE.getOff()))
            view.findViewById(R.id.img_inner_alarm_status).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.img_inner_alarm_status).setVisibility(View.INVISIBLE);

        // Only tasks whose REPEATTAG equals the "none" string show their own status icon;
        // repeating tasks always get the repeat icon.
        KeyKt.setIcon(priorityIcon, child.REPEATTAG.equals(_context.getString(R.string.none)) ? child.STATUS : Status.INSTANCE.getRepeat(), null);

        // A snooze value such as "10" becomes snoozed text + "10" + minute text; an empty value
        // clears and hides the label so a recycled row shows nothing stale.
        if (child.getSnoozeTime().length() > 0) {
            snoozeTimeText.setText(_context.getString(R.string.snoozed) + child.getSnoozeTime() + _context.getString(R.string.minute));
            snoozeTimeText.setVisibility(View.VISIBLE);
        }else {
            snoozeTimeText.setText("");
            snoozeTimeText.setVisibility(View.GONE);
        }

        // Opens the sheet for the preselected task the first time its row is drawn; selectionId is
        // cleared so later draws of the row do not open it again.
        if (child.ID.equals(selectionId)) {
            selectionId = "0";
            showDialog(child, priorityIcon,true);
        }

        // Taps pass fromSelection as false, so completing the task from such a sheet does not
        // trigger the selection reset in showDialog.
        view.setOnClickListener(v -> showDialog(child, priorityIcon,false));

        final TextView title = view.findViewById(R.id.tv_inner_text);
        // PRIORITY is stored as a numeric string; a non-numeric value throws NumberFormatException
        // here.
        if (Integer.parseInt(child.getPRIORITY()) == Priority.INSTANCE.getHigh()) {
            title.setTextColor(Color.RED);
        } else {
            title.setTextColor(Color.BLACK);
        }


        final TextView time = view.findViewById(R.id.tv_inner_time);

        title.setText(text);
        Calendar calendar = Calendar.getInstance();
        // TIME holds epoch milliseconds as a string; the Calendar round trip passes the same
        // millis on to the formatter.
        calendar.setTimeInMillis(Long.parseLong(child.getTIME()));
        time.setText(KeyKt.formatMillisToTime(calendar.getTimeInMillis()+"",_context));

        return view;
    }


    /**
     * Builds and shows the detail sheet for one task; priorityIcon is the row's icon, repainted
     * when the task is marked done, and fromSelection tells whether the sheet was opened
     * automatically via selectionId.
     */
    private void showDialog(SingleRow child, ImageView priorityIcon, boolean fromSelection) {
        final BottomSheetDialog dialog = new BottomSheetDialog(_context);
        final Calendar taskTime = Calendar.getInstance();

        taskTime.setTimeInMillis(Long.parseLong(child.TIME));
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.bottom_sheet, null);
        final TextView text = view.findViewById(R.id.tv_task);
        final TextView date = view.findViewById(R.id.tv_date);
        final TextView time = view.findViewById(R.id.tv_time);
        TextView remindMe = view.findViewById(R.id.tv_remnd_me);
        TextView dnd = view.findViewById(R.id.tv_dnd);
        LinearLayout done = view.findViewById(R.id.tv_Done);
        ImageView btnEdit = view.findViewById(R.id.btn_edit);
        ImageView btnDelete = view.findViewById(R.id.btn_delete);
        ImageView btnCancel = view.findViewById(R.id.btn_cancel);
        TextView callTv = view.findViewById(R.id.tv_call);
        LinearLayout subTaskMainLayout = view.findViewById(R.id.ll_sub_task);
        TextView listSubtaskText = view.findViewById(R.id.tv_subtask_def_text_list);
        ImageView imageView = view.findViewById(R.id.imageView2);
        TextView notes = view.findViewById(R.id.tv_notes);
        TextView noteSubtask = view.findViewById(R.id.tv_subtask_def_text_note);

        LinearLayout bottomBar = view.findViewById(R.id.bottom_bar);
        final NestedScrollView nestedScrollView = view.findViewById(R.id.sv_for_list);
        BottomNavigationView bnv = view.findViewById(R.id.bnv_content_navigation);


        // Without a number in DATA the call action is hidden.
        if (child.DATA.equals(""))
            callTv.setVisibility(View.GONE);

        callTv.setOnClickListener(v -> KeyKt.call(child.DATA, _context));


        // Cancelling after editing also fires the cancel listener below, so subtask states are
        // saved on this path too.
        btnEdit.setOnClickListener(v -> {
                    KeyKt.editeDbData(child.ID, _context);
                    dialog.cancel();
                }
        );

        // Completed tasks keep the space of the done action but cannot trigger it.
        if (child.STATUS.equals(Status.INSTANCE.getDone()))
            done.setVisibility(View.INVISIBLE);
        else
            done.setVisibility(View.VISIBLE);


        // An empty IMAGE string leaves the image view unset and without a click handler; otherwise
        // the Base64 text is decoded to a bitmap.
        if (!child.getIMAGE().equals("")) {
            imageView.setOnClickListener(v -> KeyKt.showImagePoput(child.getIMAGE(),_context));
            imageView.setImageBitmap(Convert.decodeBase64(child.getIMAGE()));
        }

        // Subtask strings of three characters or fewer, including "" and "[]", are treated as
        // having no subtasks and the placeholder text is kept.
        if (child.getSubTask().length() > 3) {
            listSubtaskText.setText("");
            Type type = new TypeToken<List<Subtask>>() {
            }.getType();
            Gson gson = new Gson();
            List<Subtask> storedSubtasks = gson.fromJson(child.getSubTask(), type);
            for (int i = 0; i < storedSubtasks.size(); i++) {
                View v = LayoutInflater.from(_context).inflate(R.layout.sub_task_single_row_to_view, null);
                final TextView subtask = v.findViewById(R.id.tv_subtak);
                final CircleCheckBox cb = v.findViewById(R.id.cb_done_or_not);
                final LinearLayout subTaskLayout = v.findViewById(R.id.ll_main_layout);
                cb.setVisibility(View.VISIBLE);
                cb.setOnCheckedChangeListener((compoundButton, b) -> setTextColor(subtask, b));
                // Tapping anywhere on a subtask row toggles its checkbox, and the checkbox
                // listener greys or restores the text.
                subTaskLayout.setOnClickListener(clicked -> cb.setChecked(!cb.getChecked()));

                //assign value
                subTaskMainLayout.addView(v);
                subtask.setText(storedSubtasks.get(i).getSubtask());
                cb.setChecked(storedSubtasks.get(i).isDone());
            }
        }


        // Marking done stores the status, cancels the alarm, and plays the toast. It then sets
        // STATUS on the in-memory row so the next bind shows it done. Finally it cancels the
        // sheet, which also saves the subtasks.
        done.setOnClickListener(v -> {
            KeyKt.storeStatus(Integer.parseInt(child.ID), Status.INSTANCE.getDone(), _context);
            KeyKt.cancelAlarm(_context, child.ID);
            showDoneToast(priorityIcon);
            // For an auto-opened sheet the list is refreshed and selectionId is cleared again.
            if(fromSelection){
              notifyDataSetChanged();
              selectionId = "0";
            }
            child.STATUS = Status.INSTANCE.getDone();
            dialog.cancel();
        });

        // Both answers close the sheet; only "yes" deletes the record and shows the deleted toast.
        btnDelete.setOnClickListener(v -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
            alertDialog.setTitle(R.string.confirm)
                    .setMessage(R.string.doyouwantdelete)
                    .setPositiveButton(R.string.yes, (dialogInterface, id) -> {
                KeyKt.deletefromDb(child.ID, _context);
                Toast.makeText(_context, R.string.deleted, Toast.LENGTH_SHORT).show();

                dialog.cancel();

            })
                    .setNegativeButton(R.string.no, (dialogInterface, id) -> dialog.cancel());

            alertDialog.show();
        });

        btnCancel.setOnClickListener(v -> dialog.cancel());



            // Each tab shows only its own section: list shows subtasks, notes shows the note and
            // its placeholder, image shows the picture. Returning true marks the tab selected; an
            // unknown item returns false.
            bnv.setOnNavigationItemSelectedListener((@NonNull MenuItem item) -> {
                            switch (item.getItemId()) {
                case R.id.list:
                    notes.setVisibility(View.GONE);
                    noteSubtask.setVisibility(View.GONE);
                    subTaskMainLayout.setVisibility(View.VISIBLE);
                    listSubtaskText.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);

                    return true;

                case R.id.notes:
                    notes.setVisibility(View.VISIBLE);
                    noteSubtask.setVisibility(View.VISIBLE);
                    subTaskMainLayout.setVisibility(View.GONE);
                    listSubtaskText.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);


                    return true;

                case R.id.image:
                    imageView.setVisibility(View.VISIBLE);
                    notes.setVisibility(View.GONE);
                    noteSubtask.setVisibility(View.GONE);
                    subTaskMainLayout.setVisibility(View.GONE);
                    listSubtaskText.setVisibility(View.GONE);
                    return true;

            }
            return false;
        });

       // Reselecting the current tab does nothing.
       bnv.setOnNavigationItemReselectedListener((@NonNull MenuItem item) -> {


        });

        text.setText(child.TEXT);
        // A non-empty note replaces the placeholder; with no note the placeholder text stays.
        if(child.NOTE.length() > 0){
            notes.setText(child.NOTE);
            noteSubtask.setVisibility(View.GONE);
            noteSubtask.setText("");
        }

        date.setText(KeyKt.formatMillisToDate(taskTime.getTimeInMillis()+"",_context));
        time.setText(KeyKt.formatMillisToTime(taskTime.getTimeInMillis()+"",_context));
        String repeatStr;
        String dndState = _context.getString(R.string.disabled);

        // REPEAT "0" means no repetition and DND stays disabled. Otherwise the value is parsed
        // into a map, whose repeat-group entry gives the label and whose dnd entry enables DND
        // only when it reads "true".
        if(child.REPEAT.equals("0")) {
            repeatStr = "Inactive";
        }else {
            Map repeatMap = KeyKt.mapFromOcation(child.REPEAT);
            repeatStr = repeatMap.get(Key.INSTANCE.getRepeatGroup()).toString();
            if(repeatMap.get(Key.INSTANCE.getDnd()).toString().equals("true")){
                dndState = _context.getString(R.string.edanbled);
            }
        }



        remindMe.setText(_context.getString(R.string.repeat)+" :"+repeatStr);
        dnd.setText("DND: "+dndState);


        dialog.setContentView(view);


        // persist the checked state of the subtasks when the sheet is closed
        dialog.setOnCancelListener(dialogInterface -> {
            // Rebuilds the subtask list from the rows on screen, in display order, taking each
            // row's text and checkbox state.
            List<Subtask> subtasks = new ArrayList<>();
            for (int z = 0; z < subTaskMainLayout.getChildCount(); z++) {
                View v = subTaskMainLayout.getChildAt(z);
                TextView subtaskView = v.findViewById(R.id.tv_subtak);
                CircleCheckBox cb1 = v.findViewById(R.id.cb_done_or_not);

                {
                    Subtask subtask1 = new Subtask();
                    subtask1.setSubtask(subtaskView.getText().toString());
                    subtask1.setDone(cb1.getChecked());
                    subtasks.add(subtask1);
                }
            }
            String output = "";
            // No rows are saved as "", which the length check above reads back as no subtasks.
            if (subtasks.size() > 0)
                output = new Gson().toJson(subtasks);
            ContentValues cv = new ContentValues();
            cv.put(DbInfo.INSTANCE.getCOLUMN_SUBTASK(), output);
            // The in-memory row is updated too, so reopening the sheet shows the new states
            // without reloading data.
            child.setSubTask(output);
            DbHelper mydb = new DbHelper(_context);
            mydb.updateRecorde(child.ID, cv);
        });


        dialog.show();
        // The sheet's container view is made transparent and is also the view BottomSheetBehavior
        // is taken from.
        View parentView = (View) view.getParent();
        parentView.setBackgroundColor(KeyKt.getMyColor(_context, android.R.color.transparent));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // Integer math, for example a 2000 px tall screen gives sheetHeight 1600 and a scroll area
        // of 1600 * 53 / 100 = 848 px.
        int sheetHeight = displayMetrics.heightPixels * 80 / 100;

        BottomSheetBehavior behavior = BottomSheetBehavior.from(parentView);
        {
            ViewGroup.LayoutParams params = nestedScrollView.getLayoutParams();
            params.height = sheetHeight * 53 / 100;
            nestedScrollView.setLayoutParams(params);
        }
        // Expanding immediately shows the whole sheet instead of its collapsed peek height.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    }

    /**
     * Initializes MobileAds with the app id held in Key, then requests an ad for the given banner.
     */
    private void loadAds(AdView mAdViewBottom, Context ctx) {
        MobileAds.initialize(ctx,
                Key.INSTANCE.getAddId());
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdViewBottom.loadAd(adRequest);
    }


    /**
     * Work is posted with a 1 ms delay so the views have been laid out and report real sizes. Used
     * space is the scroll view's top, plus ll's height, plus 18% of the screen. For example, on a
     * 2000 px screen with top 300 and ll 200, used space is 860 and empty is 1140. A scroll view
     * at least 1140 tall is then cut to 912.
     */
    private void setHightOfLayout(final NestedScrollView nestedScrollView, View parentView, final LinearLayout ll) {
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(parentView);
        final DisplayMetrics displayMetrics = new DisplayMetrics();

        ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        final Handler hd = new Handler();
        hd.postDelayed(() -> {
            int usedSpace = nestedScrollView.getTop() + ll.getHeight() + displayMetrics.heightPixels * 18 / 100;
            int empty = displayMetrics.heightPixels - usedSpace;
            int scrollHei = nestedScrollView.getHeight();

            Toast.makeText(_context, scrollHei + " " + empty, Toast.LENGTH_SHORT).show();
            if (scrollHei >= empty) {
                ViewGroup.LayoutParams params = nestedScrollView.getLayoutParams();
                params.height = empty * 80 / 100;
                nestedScrollView.setLayoutParams(params);
            }
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }, 1);

    }


    /**
     * Checked subtasks use my_secondgray and unchecked ones my_fistgray.
     */
    private void setTextColor(TextView subtask, boolean checked) {
        if (checked) {
            subtask.setTextColor(KeyKt.getMyColor(_context, R.color.my_secondgray));
        } else {
            subtask.setTextColor(KeyKt.getMyColor(_context, R.color.my_fistgray));
        }
    }


    /**
     * The toast is shifted 950 px down. After 750 ms it switches to its success state and the row
     * icon changes to the done icon.
     */
    private void showDoneToast(final ImageView priorityIcon) {
        final LoadToast loadToast = new LoadToast(_context);
        loadToast.setTranslationY(950);
        loadToast.setText(_context.getString(R.string.done) + " !");
        loadToast.show();
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            loadToast.success();
            KeyKt.setIcon(priorityIcon, Status.INSTANCE.getDone(), null);
        }, 750);

    }


    /**
     * Zero-padded 24-hour time, for example 9:05 becomes "09:05".
     */
    @NonNull
    private String getTimeString(Calendar calendar) {
        DecimalFormat formatter = new DecimalFormat("00");
        return formatter.format(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + formatter.format(calendar.get(Calendar.MINUTE));
    }

    @Override
    public int getChildrenCount(int groupPosition) {


        // Returns -1 when the lookup throws, for example on a header missing from map.
        int count = -1;
        try {
            count = this.map.get(this.headder.get(groupPosition)).size();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.headder.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.headder.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int position, boolean isExpanded, View view, ViewGroup parent) {

        String date = (String) getGroup(position);
        if (view == null) {
            LayoutInflater inf = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inf.inflate(R.layout.outer_single_row, null);
        }

        TextView listHed = view.findViewById(R.id.tv_list_text);

        view.setBackgroundColor(_context.getResources().getColor(R.color.my_thirddgray));

        // A header equal to today's date string is drawn in colorPrimary and remembered as
        // todayPosition; both branches set bold so recycled headers stay consistent.
        if (date.equals(KeyKt.dateFromCal(Calendar.getInstance()))) {
            listHed.setTypeface(null, Typeface.BOLD);
            {
                listHed.setTextColor(_context.getResources().getColor(R.color.colorPrimary));
            }
            todayPosition = position;
        } else {
            listHed.setTypeface(null, Typeface.BOLD);
            listHed.setTextColor(Color.DKGRAY);
        }
        // The day label comes from the first task's TIME, so each group's list must be non-empty;
        // the task count follows in brackets, for example "( 3 )".
        String dateStr = KeyKt.formatMillisToDateWithDay(map.get(date).get(0).TIME,_context);
        String count = map.get(date).size() + "";
        listHed.setText(dateStr + "       ( " + count + " )");
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
