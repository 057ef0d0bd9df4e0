/*
 * Popup window that lists SelectItem rows in a white vertical layout over a translucent dark
 * background, for picking one or several options. Instances come only from Builder.build, which
 * copies the mark image and selection mode into the private setters. Callers pass items with
 * setItems, show the popup and read the choice back with getSelectedItems. Clicks change the
 * selected flag on the shared items list, and the inner adapter reads that flag to show the mark
 * image only on selected rows.
 */
package com.obrilia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectDialog extends PopupWindow {

	/**
	 * setItems replaces this list's contents, so later changes to the caller's list do not reach
	 * it. The SelectItem objects themselves are shared, so their selected flags change in place
	 * for the caller too.
	 */
	private List<SelectDialog.SelectItem> items = new ArrayList<SelectDialog.SelectItem>();
	private boolean multipleSelection;
	
	private String title;
	private int markImageResid;
	
	private SelectDialog.SelectListAdapter adapter;
	
	private SelectDialog(Context context){
		super(context);
		
		LinearLayout mainlayout = new LinearLayout(context);
		mainlayout.setBackgroundColor(Color.WHITE);
		mainlayout.setOrientation(LinearLayout.VERTICAL);
		
		ListView listview = new ListView(context);
		listview.setDividerHeight(1);
		listview.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In single mode every other row is cleared first. For example, with A selected
				// and B clicked, A becomes false, B toggles to true, and the popup closes.
				// Clicking the row that is already selected toggles it off, leaving nothing
				// selected.
				if(!multipleSelection) {
					int i = 0;
					for(SelectItem item : items){
						if(i != position) item.selected = false;
						i++;
					}
				}
				
				SelectItem item = items.get(position);
				item.selected = !item.selected;
				
				// Multiple mode stays open and redraws so the marks follow the toggled flags;
				// single mode skips the redraw because it closes.
				if(!multipleSelection) SelectDialog.this.dismiss();
				else adapter.notifyDataSetChanged();
			}
		});
		mainlayout.addView(listview);
		
		adapter = new SelectListAdapter();
		listview.setAdapter(adapter);
		
		setContentView(mainlayout);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
	}
	
	private void setTitle(String title){
		this.title = title;
	}

	private void setMarkImage(int resid){
		this.markImageResid = resid;
	}
	
	public void setMultipleSelection(boolean multipleSelection){
		this.multipleSelection = multipleSelection;
	}
	
	public void setItems(List<SelectItem> items){
		this.items.clear();
		this.items.addAll(items);
	}
	
	/**
	 * Returns a new list of the selected items in display order, which is empty when nothing is
	 * selected.
	 */
	public List<SelectItem> getSelectedItems(){
		List<SelectItem> selecteditems = new ArrayList<SelectItem>();
		
		for(SelectItem item : items){
			if(item.selected){
				selecteditems.add(item);
			}
		}
		
		return selecteditems;
	}
	
	public static class Builder{
		private String title;
		private int markImageResid;
		private boolean multipleSelection;

		public Builder setTitle(String title){
			this.title = title;
			return this;
		}
		
		public Builder setMarkImage(int resid){
			this.markImageResid = resid;
			return this;
		}
		
		public Builder setMultipleSelection(boolean multipleSelection){
			this.multipleSelection = multipleSelection;
			return this;
		}
		
		/**
		 * Builder fields that were never set pass through as a null title, mark resource 0 (no
		 * mark drawn) and single selection.
		 */
		public SelectDialog build(Context context){
			SelectDialog selectDialog = new SelectDialog(context);
			selectDialog.setTitle(this.title);
			selectDialog.setMarkImage(this.markImageResid);
			selectDialog.setMultipleSelection(this.multipleSelection);
			
			return selectDialog;
		}
	}
	
	/**
	 * item is the shown text, value is a caller-chosen int that the dialog never reads, and
	 * selected is the flag that clicks toggle.
	 */
	public static class SelectItem{
		public SelectItem(String item, int value, boolean selected){
			this.item = item;
			this.value = value;
			this.selected = selected;
		}
		
		public String item;
		public int value;
		public boolean selected;
	}

	private class SelectListAdapter extends BaseAdapter{ 
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id because rows have no other stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup v;
			final TextView item_text;
			final ImageView item_mark;
			// Rows are built in code with fixed ids 1000 and 1001, so a recycled row can find its
			// text and mark views again with findViewById.
			if(convertView==null){
				v = new FrameLayout(parent.getContext());
				v.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				item_text = new TextView(parent.getContext());
				item_text.setId(1000);
				item_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				
				item_mark = new ImageView(parent.getContext());
				item_mark.setId(1001);
				// A resource id of 0 means no mark image was set, so the ImageView stays empty.
				if(markImageResid != 0){
					item_mark.setImageResource(markImageResid);
				}

				final FrameLayout.LayoutParams item_text_params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				item_text_params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
				item_text_params.topMargin = 30;
				item_text_params.bottomMargin = 30;
				final FrameLayout.LayoutParams item_mark_params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				item_mark_params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				item_mark_params.rightMargin = 50;
				
				v.addView(item_text, item_text_params);
				v.addView(item_mark, item_mark_params);
			} else {
				v = (ViewGroup) convertView;
				item_text = (TextView) v.findViewById(1000);
				item_mark = (ImageView) v.findViewById(1001);
			}
			
			final SelectItem item = (SelectItem) getItem(position);
			item_text.setText(item.item);
			// Selection shows only through the mark's visibility; GONE also takes the mark out of
			// the row's layout.
			item_mark.setVisibility(item.selected ? View.VISIBLE : View.GONE);
			
			return v;
		}
		
	}
}
