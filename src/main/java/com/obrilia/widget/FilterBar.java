/*
 * Shows a row of equal-width filter tabs, each keyed by an integer index, and opens a drop-down
 * list of that tab's items when the tab is tapped. addFilter builds the tab views and stores the
 * items, the views and any preselection in maps keyed by index; onClick toggles a FilterDialog
 * popup under the tab, and picking a row calls setSelected, which updates the tab title and
 * notifies the listener. The fold drawable and total count must be set, through XML attributes or
 * setters, before addFilter runs, because it reads both. Only one popup is tracked at a time, in
 * mCurrentDialog.
 */
package com.obrilia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrilia.app.R;
import com.quasadex.app.utils.ScreenUtils;

import java.util.HashMap;

public class FilterBar extends LinearLayout implements View.OnClickListener {

    /**
     * Notified on every selection, including one made by addFilter with a preselected position.
     */
    private FilterBarItemChangedListener mListener;
    /**
     * Popup that is open right now, or null when none is showing.
     */
    private FilterDialog mCurrentDialog;
    /**
     * Index of the tab tapped last, or -1 before any tap; used to reset that tab when another is
     * tapped.
     */
    private int mLastIndex = -1;

    private LinearLayout mFilterLayout = null;
    /**
     * Arrow shown beside a closed tab's title; mUnFoldDrawable replaces it while the tab's popup
     * is open.
     */
    private Drawable mFoldDrawable = null;
    private Drawable mUnFoldDrawable = null;

    /**
     * Number of tabs that share the bar's width; each tab gets weight 1.0 divided by this.
     */
    private int mTotalCount = 0;
    /**
     * Static, so every FilterBar overwrites it in initViews; popups use it as the height of their
     * content.
     */
    private static int SCREEN_HEIGHT = 0;
    private static final float WEIGHT_SUM = 1.0f;

    /**
     * Items, selected item, title TextView and mark ImageView for each tab, all keyed by tab
     * index.
     */
    private HashMap<Integer, FilterBarItem[]> data = new HashMap<Integer, FilterBarItem[]>();
    private HashMap<Integer, FilterBarItem> selected = new HashMap<Integer, FilterBarItem>();
    private HashMap<Integer, View> titles = new HashMap<Integer, View>();
    private HashMap<Integer, View> marks = new HashMap<Integer, View>();

    public FilterBar(Context context) {
        super(context);
        initViews(context);
    }

    public FilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FilterBar);
        mFoldDrawable = typedArray.getDrawable(R.styleable.FilterBar_foldDrawable);
        mUnFoldDrawable = typedArray.getDrawable(R.styleable.FilterBar_unfoldDrawable);
        // Three tabs are assumed when the attribute is absent.
        mTotalCount = typedArray.getInt(R.styleable.FilterBar_totalCount, 3);
        typedArray.recycle();

        initViews(context);
    }

    private void initViews(Context context){
        setOrientation(LinearLayout.VERTICAL);

        mFilterLayout = new LinearLayout(context);
        mFilterLayout.setWeightSum(WEIGHT_SUM);
        mFilterLayout.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams filter_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mFilterLayout.setLayoutParams(filter_params);
        addView(mFilterLayout);

        SCREEN_HEIGHT = ScreenUtils.getScreenHeight(context);
    }

    public void setListener(FilterBarItemChangedListener listener){
        mListener = listener;
    }

    public void removeListener(){
        mListener = null;
    }

    public void setFoldDrawable(int resid){
        mFoldDrawable = getResources().getDrawable(resid);
    }

    public void setUnFoldDrawable(int resid){
        mUnFoldDrawable = getResources().getDrawable(resid);
    }

    /**
     * Takes effect only for tabs added afterwards, since the weight is computed inside addFilter.
     */
    public void setTotalCount(int totalCount){
        mTotalCount = totalCount;
    }

    public void addFilter(int index, FilterBarItem[] items){
        addFilter(index, items, -1);
    }

    /**
     * A negative index or null items is ignored; items must hold at least one element because its
     * first name becomes the initial title. Adding an index that already exists replaces that tab.
     */
    public void addFilter(int index, FilterBarItem[] items, int selected){
        if(index < 0 || items == null)
            return;

        // Tabs are tagged with their boxed index, and findViewWithTag compares with equals, so the
        // old tab for this index is found.
        final View old = mFilterLayout.findViewWithTag(index);
        if(old != null){
            mFilterLayout.removeView(old);
        }

        final LinearLayout filter = new LinearLayout(getContext());
        final LinearLayout.LayoutParams filter_params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        // With a total count of 3 each tab gets weight 0.333 of the 1.0 sum, so three tabs split
        // the width evenly.
        filter_params.weight = WEIGHT_SUM / mTotalCount;
        filter.setLayoutParams(filter_params);
        filter.setTag(index);
        filter.setOnClickListener(this);

        final RelativeLayout text_layout = new RelativeLayout(getContext());
        final LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        text_layout.setLayoutParams(layout_params);
        filter.addView(text_layout);

        final TextView name = new TextView(getContext());
        final RelativeLayout.LayoutParams name_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        name_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        name.setLayoutParams(name_params);
        name.setText(items[0].name);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        name.setTextColor(getResources().getColor(R.color.text_darkgray));
        name.setPadding(0, 0, 0, 0);
        name.setGravity(Gravity.CENTER);
        name.setCompoundDrawablePadding(0);
        // mFoldDrawable must be non-null here; a tab starts in the closed state.
        mFoldDrawable.setBounds(0, 0, mFoldDrawable.getMinimumWidth(), mFoldDrawable.getMinimumHeight());
        name.setCompoundDrawables(null, null, mFoldDrawable, null);
        // Ids let the mark be placed below the title within this RelativeLayout; see getNameId for
        // their range.
        name.setId(getNameId(index));
        titles.put(index, name);

        final ImageView mark = new ImageView(getContext());
        final RelativeLayout.LayoutParams mark_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mark_params.addRule(RelativeLayout.BELOW, getNameId(index));
        mark_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mark.setLayoutParams(mark_params);
        mark.setPadding(0, ScreenUtils.dp2px(getContext(), 10), 0 ,0);
        mark.setImageResource(R.drawable.icon_expanded_arrow);
        // INVISIBLE, not GONE, keeps the mark's space so the tab does not change height when it
        // appears.
        mark.setVisibility(View.INVISIBLE);
        mark.setId(getMarkId(index));
        marks.put(index, mark);

        final View bottom_line = new View(getContext());
        bottom_line.setBackgroundColor(getResources().getColor(R.color.divider));
        final RelativeLayout.LayoutParams bottom_line_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        // The 1 px divider lines up with the bottom of the mark, which is the bottom of the tab.
        bottom_line_params.addRule(RelativeLayout.ALIGN_BOTTOM, getMarkId(index));
        bottom_line.setLayoutParams(bottom_line_params);

        text_layout.addView(name);
        text_layout.addView(mark);
        text_layout.addView(bottom_line);

        // Tabs stay in index order, whatever order they are added in.
        int position = 0;
        // For example, with tabs tagged 0 and 2 already present, adding index 1 stops at position
        // 1 and lands between them.
        while(position < mFilterLayout.getChildCount() && (Integer) mFilterLayout.getChildAt(position).getTag() < index)
            position++;
        mFilterLayout.addView(filter, position);

        data.put(index, items);
        // A replaced tab drops its former selection before the new one, if any, is applied.
        this.selected.remove(index);

        if(selected == -1)
            return;

        // Walks to the item at position selected; a position past the end selects nothing.
        int i = -1;
        for(FilterBarItem item : items){
            i++;
            if(i == selected){
                // This also fires the listener, so callers can get a callback during addFilter.
                setSelected(index, item);
                break;
            }
        }
    }

    /**
     * Returns null when the tab has no selection or does not exist.
     */
    public FilterBarItem getSelectedByIndex(int index){
        return selected.get(index);
    }

    /**
     * Records the choice, shows its name with the closed arrow and notifies the listener.
     */
    private void setSelected(int index, FilterBarItem selecteditem){
        selected.put(index, selecteditem);
        updateName(index, selecteditem.name, true);
        if(mListener != null) {
            mListener.onFilterBarItemChanged(index, selecteditem);
        }
    }

    /**
     * Title ids are index+1000 and mark ids index+2000, so they stay distinct only while indexes
     * are below 1000; index 1000, for example, would get title id 2000, the mark id of index 0.
     */
    private static int getNameId(int index){
        return index + 1000;
    }

    private static int getMarkId(int index){
        return index + 2000;
    }

    /**
     * Called by FilterDialog.dismiss so the bar forgets the popup it held.
     */
    private void onFilterDialogDismiss(){
        mCurrentDialog = null;
    }

    /**
     * A null name leaves the text as it is and only swaps the arrow: fold true shows the closed
     * arrow, false the open one.
     */
    private void updateName(int index, String name, boolean fold){
        final TextView title = (TextView) titles.get(index);
        if(name != null)
            title.setText(name);
        if(fold){
            mFoldDrawable.setBounds(0, 0, mFoldDrawable.getMinimumWidth(), mFoldDrawable.getMinimumHeight());
            title.setCompoundDrawables(null, null, mFoldDrawable, null);
        }else{
            mUnFoldDrawable.setBounds(0, 0, mUnFoldDrawable.getMinimumWidth(), mUnFoldDrawable.getMinimumHeight());
            title.setCompoundDrawables(null, null, mUnFoldDrawable, null);
        }
    }

    private void updateMarks(int index, boolean show){
        marks.get(index).setVisibility(show?VISIBLE:INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if(tag instanceof Integer){
            final int index = (Integer) tag;
            // Tapping a different tab first resets the one tapped before to its closed look.
            if(mLastIndex != -1 && mLastIndex != index){
                updateMarks(mLastIndex, false);
                updateName(mLastIndex, null, true);
            }
            // A tap while any popup is open only closes it and resets this tab; it does not open a
            // new popup in the same tap.
            if(mCurrentDialog != null){
                updateMarks(index, false);
                updateName(index, null, true);
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }else {
                // Opening: show the mark, switch to the open arrow, and build a popup preloaded
                // with the tab's items and current selection.
                updateMarks(index, true);
                updateName(index, null, false);
                FilterBarItem selectedItem = selected.get(index);
                FilterBarItem[] items = data.get(index);
                mCurrentDialog = new FilterDialog(getContext(), index, items, selectedItem);
                // Runs however the popup closes, by a row pick, a tap on the empty area or a touch
                // outside, and restores the closed look of this tab.
                mCurrentDialog.setFilterDialogDismissListener(new FilterDialogDismissListener() {
                    @Override
                    public void onFilterDialogDismissed() {
                        updateMarks(index, false);
                        updateName(index, null, true);
                        mCurrentDialog = null;
                    }
                });
                mCurrentDialog.show(v);
            }
            // Remembered even when this tap closed the popup, so the next tap on another tab
            // resets this one.
            mLastIndex = index;
        }
    }

    /**
     * Inner, not static, so it can call FilterBar.setSelected, read the bar's resources and clear
     * mCurrentDialog.
     */
    public class FilterDialog {
        /**
         * Fixed ids for the title and check views of each row, found again by getView when a row
         * view is reused.
         */
        private static final int ID_NAME = 1;
        private static final int ID_CHECKED = 2;
        private LinearLayout content;
        private PopupWindow mDialog;
        private FilterDialogDismissListener listener;
        private FilterBarItem[] data;
        private int mIndex;
        private FilterAdapter mListAdapter;

        public FilterDialog(Context context, int index, FilterBarItem[] data, FilterBarItem selectedItem){
            mIndex = index;
            this.data = data;

            content = new LinearLayout(context);
            // Content is a screen tall: the list at its natural height on top and a weighted blank
            // view filling the rest, which closes the popup when tapped.
            final LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, FilterBar.SCREEN_HEIGHT);
            content.setLayoutParams(linear_params);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setWeightSum(WEIGHT_SUM);
            content.setClickable(false);

            final ListView list = new ListView(context);
            final LinearLayout.LayoutParams list_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            list.setLayoutParams(list_params);
            list.setBackgroundColor(getResources().getColor(R.color.white));
            list.setDivider(new ColorDrawable(getResources().getColor(R.color.lightgray_divider)));
            list.setDividerHeight(1);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Check mark moves first, then the selection is stored and the listener
                    // notified, and only then the popup closes.
                    mListAdapter.setSelectedIndex(position);
                    FilterBar.this.setSelected(mIndex, (FilterBarItem) mListAdapter.getItem(position));
                    dismiss();
                }
            });

            // Finds the stored selection by value via FilterBarItem.equals; with no selection, or
            // one not in data, no row is checked.
            int selectedIndex = -1;
            for(int i = 0; i < data.length; i++){
                if(data[i].equals(selectedItem)){
                    selectedIndex = i;
                    break;
                }
            }
            mListAdapter = new FilterAdapter(selectedIndex);
            list.setAdapter(mListAdapter);

            final View empty = new View(context);
            final LinearLayout.LayoutParams empty_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            empty_params.weight = WEIGHT_SUM;
            empty.setLayoutParams(empty_params);
            empty.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            content.addView(list);
            content.addView(empty);
        }

        public void setFilterDialogDismissListener(FilterDialogDismissListener listener) {
            this.listener = listener;
        }

        public void show(View anchorView){
            // A new PopupWindow is made on each show and wraps the prepared content.
            mDialog = new PopupWindow(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mDialog.setFocusable(true);
            mDialog.setOutsideTouchable(true);
            // A background drawable together with outside-touchable lets a touch outside the popup
            // dismiss it, which then triggers the dismiss listener.
            mDialog.setBackgroundDrawable(new BitmapDrawable());
            mDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if(listener != null) {
                        listener.onFilterDialogDismissed();
                    }
                }
            });
            // The popup drops down directly under the tapped tab.
            mDialog.showAsDropDown(anchorView);
        }

        /**
         * Must follow show, since mDialog is created there; it also clears the bar's reference to
         * this popup.
         */
        public void dismiss(){
            mDialog.dismiss();
            mDialog = null;
            onFilterDialogDismiss();
        }

        private class FilterAdapter extends BaseAdapter {

            /**
             * Position of the checked row, or -1 when no row is checked.
             */
            private int mSelectedIndex = -1;

            public FilterAdapter(int selectedIndex){
                if(selectedIndex != -1) {
                    mSelectedIndex = selectedIndex;
                }
            }

            /**
             * Redraws the rows so only the new position shows the check mark.
             */
            private void setSelectedIndex(int selectedIndex){
                mSelectedIndex = selectedIndex;
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return data != null ? data.length : 0;
            }

            @Override
            public Object getItem(int position) {
                return data != null ? data[position] : 0;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewGroup layout;
                // A row is built only when there is no view to reuse: 45 dp tall with 15 dp side
                // padding, title on the left, hidden check on the right.
                if(convertView == null){
                    layout = new RelativeLayout(parent.getContext());
                    final AbsListView.LayoutParams layout_params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dp2px(parent.getContext(), 45));
                    layout.setLayoutParams(layout_params);
                    layout.setPadding(ScreenUtils.dp2px(parent.getContext(), 15), 0 ,ScreenUtils.dp2px(parent.getContext(), 15), 0);

                    final TextView name = new TextView(parent.getContext());
                    name.setGravity(Gravity.CENTER);
                    final RelativeLayout.LayoutParams name_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    name.setLayoutParams(name_params);
                    name_params.addRule(RelativeLayout.CENTER_VERTICAL);
                    name_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    name.setId(ID_NAME);
                    name.setTextSize(17);
                    name.setTextColor(parent.getContext().getResources().getColor(R.color.text_list));

                    final ImageView checked = new ImageView(parent.getContext());
                    checked.setImageResource(R.drawable.icon_checkmark);
                    final RelativeLayout.LayoutParams checked_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    checked.setLayoutParams(checked_params);
                    checked_params.addRule(RelativeLayout.CENTER_VERTICAL);
                    checked_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    checked.setVisibility(View.GONE);
                    checked.setId(ID_CHECKED);

                    layout.addView(name);
                    layout.addView(checked);
                }else{
                    layout = (ViewGroup) convertView;
                }

                FilterBarItem item = (FilterBarItem) getItem(position);
                TextView name = (TextView) layout.findViewById(ID_NAME);
                name.setText(item.name);

                View checked = layout.findViewById(ID_CHECKED);
                // Visibility is set both ways because a reused row may still show the check from
                // another position.
                if(position == mSelectedIndex) {
                    checked.setVisibility(View.VISIBLE);
                }else{
                    checked.setVisibility(View.GONE);
                }

                return layout;
            }
        }

    }

    /**
     * One choice in a tab: a display name plus type and id values passed back to the listener.
     */
    public static class FilterBarItem {
        public String name;
        public int type;
        public int id;

        @Override
        public boolean equals(Object item) {
            if(item instanceof  FilterBarItem){
                FilterBarItem anotherItem = (FilterBarItem) item;
                // Two items are equal when name, type and id all match; the other item's name must
                // not be null.
                return anotherItem.name.equals(name) && anotherItem.type == type && anotherItem.id == id;
            }
            return false;
        }
    }

    /**
     * Receives the tab index and the item picked in it.
     */
    public interface FilterBarItemChangedListener{
        void onFilterBarItemChanged(int index, FilterBarItem selectedItem);
    }

    /**
     * Lets the bar restore a tab's closed look whenever its popup is dismissed.
     */
    public interface FilterDialogDismissListener {
        void onFilterDialogDismissed();
    }

}
