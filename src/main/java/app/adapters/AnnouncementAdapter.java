/*
 * Shows a list of TextRecord announcements as cards in a RecyclerView and lets each card be
 * shared. onCreateViewHolder inflates a card and wires its share button, and onBindViewHolder goes
 * through bindAnnouncement to populateHolder, which fills the text views from the record at that
 * position. A share click reads the holder's current adapter position and builds a plain body and
 * an HTML body from the same record. It passes both to IntentFactory and starts the intent it
 * returns. The list is kept by reference, so the caller owns it and must notify the adapter after
 * changing it.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.mygpsaddressbook.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.model.TextRecord;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.IntentFactory;

public class AnnouncementAdapter extends RecyclerView.Adapter
{
	private final String tag = "AnnouncementArrayAdapter";
	private Activity activity;
	public IntentFactory mailer;
	private Context context;
	private SimpleDateFormat dateFormat;
	private List<TextRecord> announcements;
	private int selectedPosition;
	/**
	 * selectedPosition and selectedAnnouncement hold the most recent share click and are
	 * overwritten on each one.
	 */
	private TextRecord selectedAnnouncement;
	private final int viewTypes = 1;
	private int accentColor = 0;

	public AnnouncementAdapter(Context context, List<TextRecord> announcements)
	{
		super();
		try
		{
			// The cast comes first, so a context that is not an Activity throws here. The catch
			// only logs it, and every field, including dateFormat and mailer, stays null.
			this.activity = (Activity) context;
			this.announcements = announcements;
			this.context = context;
			accentColor = androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary);
			this.mailer = new IntentFactory(context);
			// The locale fixes day and month names regardless of device language; 'UTC' is literal
			// text in the pattern, and the time is formatted in that zone.
			this.dateFormat = new SimpleDateFormat("E MMM d yyyy HH:mm 'UTC'", Locale.CANADA);
			this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		} catch (Exception e)
		{
			AppLog.logException(tag, "Constructor", e);
		}
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		AnnouncementViewHolder holder = (AnnouncementViewHolder) viewHolder;
		bindAnnouncement(holder, position);
	}

	public void bindAnnouncement(AnnouncementViewHolder holder, int position)
	{

		populateHolder(holder, position);
	}


	@Override
	public AnnouncementViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView attaches the item view itself; the parent is
		// passed only so the layout params apply. The viewType is ignored, so every row uses the
		// same card layout.
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.announcement_card, parent, false);
		return new AnnouncementViewHolder(view);
	}


	public void populateHolder(AnnouncementViewHolder holder, int position)
	{
		final int viewType = getItemViewType(position);
	
		final TextRecord announcement = announcements.get(position);
		// Each text view is hidden when its field is empty or whitespace, so a record without a
		// sender or detail leaves no blank line in the card. The text is still set afterwards.
		holder.titleView.setVisibility(AppUtils.isEmptyOrWhitespace(announcement.getTitle()) ? View.GONE : View.VISIBLE);
		holder.messageView.setVisibility(AppUtils.isEmptyOrWhitespace(announcement.getTeaser()) ? View.GONE : View.VISIBLE);
		holder.detailView.setVisibility(AppUtils.isEmptyOrWhitespace(announcement.getMessage()) ? View.GONE : View.VISIBLE);
		holder.senderView.setVisibility(AppUtils.isEmptyOrWhitespace(announcement.getSender()) ? View.GONE : View.VISIBLE);
		holder.titleView.setText(announcement.getTitle());
		holder.messageView.setText(announcement.getTeaser());
		holder.detailView.setText(announcement.getMessage());
		holder.senderView.setText(announcement.getSender());
		// The date is always shown, as weekday, month, day, year, 24-hour time and the literal UTC
		// suffix.
		holder.dateView.setText(dateFormat.format(announcement.getDate()));
	}


	@Override
	public int getItemCount()
	{
		return announcements.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		// Even positions give 0 and odd ones give 1; for example, position 3 gives 1.
		return position % 2 == 1 ? 1 : 0;
	}

	public class AnnouncementViewHolder extends RecyclerView.ViewHolder
	{
		TextView titleView;
		TextView messageView;
		TextView detailView;
		TextView senderView;
		TextView dateView;
		ImageButton shareButton;

		AnnouncementViewHolder(View v)
		{
			super(v);
			titleView = (TextView) v.findViewById(R.id.announcement_title);
			messageView = (TextView) v.findViewById(R.id.announcement_message);
			detailView = (TextView) v.findViewById(R.id.announcement_detail);
			senderView = (TextView) v.findViewById(R.id.announcement_sender);
			dateView = (TextView) v.findViewById(R.id.announcement_date);
			shareButton = (ImageButton) v.findViewById(R.id.btn_share_announcement);
			// One listener is created per holder and keeps the holder rather than a position, so a
			// recycled card shares whatever record it is bound to at click time.
			shareButton.setOnClickListener(new ShareClickListener(this));
		}
	}

	private class ShareClickListener implements View.OnClickListener
	{
		final AnnouncementViewHolder holder;

		ShareClickListener(AnnouncementViewHolder holder)
		{
			this.holder = holder;
		}

		@Override
		public void onClick(final View view)
		{
			try
			{
				// If the holder is no longer bound, getAdapterPosition returns NO_POSITION (-1).
				// The list lookup then throws, and the catch logs it without sharing anything.
				selectedPosition = holder.getAdapterPosition();
				selectedAnnouncement = announcements.get(selectedPosition);

				if (view.getId() == R.id.btn_share_announcement)
				{
					final String subject = selectedAnnouncement.getTitle();
					final String text = selectedAnnouncement.getTeaser();
					// The message fills the detail line in both the plain and HTML texts,
					// matching detailView.
					final String message = selectedAnnouncement.getMessage();
					final String sender = selectedAnnouncement.getSender();
					final String promoLink =
							"\n\nAnnouncement sent by GPS Address Book by Example Studio. Get it on Google Play Store!\n\nhttps://play.google.com/store/apps/details?id=com.example.gpsaddressbook";
					// Plain body for clients without HTML: teaser, message and sender separated by blank
					// lines, followed by the footer.
					final String shareText = text + "\n\n" + message + "\n\n" + sender + promoLink;

					//build html mail for recipients that support it
					final StringBuilder sb = new StringBuilder();
					// The HTML body mirrors the card: the title as a heading, the teaser as a
					// subheading, the message and sender as paragraphs, then a linked footer.
					sb.append(String.format("<html><body><h1>%s</h1>", subject));
					sb.append(String.format("<h2>%s</h2>", text));
					sb.append(String.format("<p>%s</p>", message));
					sb.append(String.format("<p>From: %s</p>", sender));
					sb.append("<p><a href=\"https://play.google.com/store/apps/details?id=com.example.gpsaddressbook\">Announcement sent by GPS Address Book by Example Studio. Get it on Google Play Store!</a></p>");
					sb.append("</body></html>");

					final String htmlText = sb.toString();

					// The subject and teaser are passed alongside both bodies; IntentFactory
					// decides how they are packed into the intent.
					final Intent shareIntent = mailer.createAnnouncementShareIntent(subject, text, shareText, htmlText);

					// The intent is started from the activity captured in the constructor, so the
					// adapter must be built with an Activity context for sharing to work.
					activity.startActivity(shareIntent);
				}
			} catch (Exception e)
			{
				AppLog.logException(tag, "onClick", e);
			}
		}
	}
}
