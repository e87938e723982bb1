/*
 * Binds a list of IndexedLabel items to RecyclerView rows, each showing an icon and a label.
 * onBindViewHolder goes through bindAtPosition, which records the position on the holder before
 * bindIconText sets the image and text from the item at that index.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.mygpsaddressbook.R;

import java.util.List;

import app.model.IndexedLabel;

import app.util.AppLog;

/**
 * Shows IndexedLabel items as an icon with a label; item.iconResId is passed as a drawable resource
 * id.
 */
public class IconTextAdapter extends RecyclerView.Adapter {
	private final String tag = "IconTextArrayAdapter";
	private List<IndexedLabel> items;
	/**
	 * Counts the holders this adapter has created; each new holder takes the current value as its
	 * id.
	 */
	private int idCounter;

	public IconTextAdapter(final Context context, final List<IndexedLabel> items) {


		super();

		try {
			this.items = items;
		} catch (Exception e) {
			AppLog.logException(tag, "Constructor", e);
		}
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		IconTextViewHolder holder = (IconTextViewHolder) viewHolder;
		bindAtPosition(holder, position);
	}

	@Override
	public IconTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_text_view, parent, false);
		return new IconTextViewHolder(view);
	}


	public void bindIconText(IconTextViewHolder holder, int position)
	{
		try
		{
			// An index outside the list or an invalid icon resource throws here and is only
			// logged, so the row keeps whatever the holder showed before.
			final IndexedLabel item = items.get(position);


			holder.iconView.setImageResource(item.iconResId);
			holder.labelView.setText(item.label);
		}
		catch (Exception e)
		{
			AppLog.logException(tag, "setViewHolder", e);
		}
	}


	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return position % 2 == 1 ? 1 : 0;
	}

	public class IconTextViewHolder extends RecyclerView.ViewHolder
	{

		// creation order of this holder; position starts out the same and is updated on bind
		int id;
		/**
		 * Both fields take the counter value before it is incremented, so the first holder gets 0
		 * and the third gets 2. The counter belongs to the adapter instance, so each adapter
		 * numbers its holders from 0.
		 */
		int position = id = idCounter++;
		ImageView iconView;
		TextView labelView;

		IconTextViewHolder(View v) {
			super(v);

			iconView = (ImageView) v.findViewById(R.id.icon_image);
			labelView = (TextView) v.findViewById(R.id.icon_text);
		}
	}

	public void bindAtPosition(IconTextViewHolder holder, int position)
	{
		holder.position = position;
		bindIconText(holder, position);
	}
}
