/*
 * Shows LabelTextItem pairs in a RecyclerView as rows of a label and a text, and slides each row
 * in as it is bound. onBindViewHolder goes through bindAtPosition, which stores the position on
 * the holder. It then calls bindLabelText, which sets both texts and starts an animation chosen by
 * the row's view type.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.mygpsaddressbook.R;

import java.util.List;

import app.model.LabelTextItem;

import app.util.AnimationHelper;
import app.util.AppLog;

public class LabelTextAdapter extends RecyclerView.Adapter {
	private final String tag = "LabelTextArrayAdapterR";
	private List<LabelTextItem> items;
	private int idCounter;
	private AnimationHelper animator;
	private final int viewTypes = 1;

	public LabelTextAdapter(final Context context, final List<LabelTextItem> items)
	{
		super();
		try
		{
			this.items = items;
			androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary);
			// One helper is built here and shared by all rows.
			animator = new AnimationHelper(context, 0);
		} catch (Exception e)
		{
			AppLog.logException(tag, "Constructor", e);
		}
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		LabelTextViewHolder holder = (LabelTextViewHolder) viewHolder;
		bindAtPosition(holder, position);
	}


	@Override
	public LabelTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.label_text_view_item, parent, false);
		return new LabelTextViewHolder(view);
	}


	public void bindLabelText(LabelTextViewHolder holder, int position)
	{
		try
		{
			final int viewType = getItemViewType(position);
			final LabelTextItem item = items.get(position);


			holder.labelView.setText(item.getLabel());
			holder.textView.setText(item.getText());

			// Odd positions (view type 1) slide in from the left and even ones from the right, so
			// rows 0, 1 and 2 come in from the right, left and right. This runs on every bind, so
			// a row scrolled back into view animates again.
			if (viewType == 1)
			{
				animator.animateInByType(holder.itemView, AnimationHelper.AnimationType.SLIDE_IN_LEFT);
			} else
			{
				animator.animateInByType(holder.itemView, AnimationHelper.AnimationType.SLIDE_IN_RIGHT);
			}

		} catch (Exception e)
		{
			AppLog.logException(tag, "getView", e);
		}
	}


	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return position % 2 == 1 ? 1 : 0; //animate alternate items
	}

	public class LabelTextViewHolder extends RecyclerView.ViewHolder
	{

		// creation order of this holder; position starts out the same and is updated on bind
		int id;
		/**
		 * The counter is read before it is incremented: the first holder gets id and position 0,
		 * the second gets 1. bindAtPosition later overwrites only position.
		 */
		int position = id = idCounter++;
		TextView labelView;
		TextView textView;

		LabelTextViewHolder(View v) {
			super(v);

			labelView = (TextView) v.findViewById(R.id.info_label);
			textView = (TextView) v.findViewById(R.id.info_text);
		}
	}

	public void bindAtPosition(LabelTextViewHolder holder, int position)
	{
		holder.position = position;
		bindLabelText(holder, position);
	}
}
