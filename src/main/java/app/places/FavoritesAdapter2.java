/*
 * Shows saved backups (RestoreEntry rows) in a list with a checkable title per row and tracks
 * which rows the user has picked. Selection lives in a SparseBooleanArray keyed by list position.
 * toggleSelection flips one position and redraws the list. getCheckedPositions and getCheckedItems
 * read the selection back by walking positions from 0 upward.
 */
package app.places;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.talrevik.mygpsaddressbook.R;

import java.util.ArrayList;
import java.util.List;

import app.util.AppLog;

/**
 * Description: Adapter for Backup and Restore
 * 
 */

public class FavoritesAdapter2 extends ArrayAdapter {

	private String tag;
	private LayoutInflater inflater;
	private List items;// Parent list must be instantiated by the caller
	private int checkViewId;

	/**
	 * Selection state keyed by position. clearSelection stores one false entry per item, so the
	 * keys run 0 to n-1 in order.
	 */
	SparseBooleanArray checkedItems;

	/**
	 * The context must be an Activity, because its layout inflater is taken through a cast. Any
	 * failure here is logged, not thrown.
	 */
	public FavoritesAdapter2(Context context, List objects, int checkViewId) {
		super(context, R.layout.list_item_multi_row, objects);

		try {
			inflater = ((Activity) context).getLayoutInflater();
			this.checkViewId = checkViewId;
			items = objects;

			checkedItems = new SparseBooleanArray();
			clearSelection();
		} catch (Exception e) {
			AppLog.logException(tag, "constructor", e);
		}
	}

	/***
	 * List of integer positions of selected items
	 * 
	 * @return positions of the checked items
	 */
	public List getCheckedPositions() {

		List checkedPositions = new ArrayList();

		// Reading index i as key i works because the keys are exactly 0 to n-1. For example, three
		// items with only the second checked give [1].
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i)) {
				checkedPositions.add(i);
			}
		}

		return checkedPositions;
	}

	public List getCheckedItems() {
		List checkedItemList = new ArrayList();

		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i)) {
				// items is the same list handed to the superclass, so index i here is the row
				// shown at position i.
				checkedItemList.add(items.get(i));// return checked entries
			}

		}
		return checkedItemList;
	}

	@Override
	public RestoreEntry getItem(int position) {
		return (RestoreEntry) super.getItem(position);
	}

	public void clearSelection() {
		// A fresh array replaces the old one, so every position reads false afterwards.
		checkedItems = new SparseBooleanArray();
		for (int i = 0; i < items.size(); i++) {
			checkedItems.put(i, false);
		}
	}

	public void toggleSelection(int pos) {

		if (checkedItems.get(pos)) {
			checkedItems.put(pos, false);
		} else {
			checkedItems.put(pos, true);
		}

		// Redraws the rows so that getView shows the new checked state.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		try {
			view = inflater.inflate(R.layout.list_item_multi_row, parent, false);

			String title = getItem(position).getTitle();
			String dateSaved = getItem(position).getDateSaved();
			String total = String.valueOf(getItem(position).getTotal());

			// checkViewId names the CheckedTextView inside list_item_multi_row that holds the
			// title.
			CheckedTextView textView = (CheckedTextView) view.findViewById(checkViewId);

			textView.setText(title);
			textView.setVisibility(View.VISIBLE);

			// get returns false for a position that has no entry.
			boolean isChecked = checkedItems.get(position);

			if (isChecked) {
				textView.setChecked(isChecked);
			}

			((TextView) view.findViewById(R.id.size)).setText("Date Saved: "+ dateSaved);
			((TextView) view.findViewById(R.id.total)).setText(total + " address(es)");

		} catch (Exception e) {
			AppLog.logException(tag, "getView", e);
		}

		return view;
	}

}
