package app.places;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.mygpsaddressbook.R;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import app.action.ItemAction;
import app.contacts.ContactEmails;
import app.listener.MenuListener;
import app.util.AddressActionHandler;
import app.util.AnimationHelper;
import app.util.AnimationHelper.AnimationType;
import app.util.AppConfig;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.BitmapUtils;

/**
 * RecyclerView adapter over a list of Place favorites. It passes itself to AddressActionHandler as
 * the MenuListener.
 */
public class FavoritesAdapter extends RecyclerView.Adapter implements MenuListener {
    private final String logTag = "FavoritesArrayAdapter";
    private Context context;
    /**
     * Raw List: every element is cast to Place when read, so any other element type fails at bind
     * or click time and is only logged.
     */
    private List favorites;
    private final int viewTypeCount = 1;
    /**
     * Adapter position of the last tapped row, written by FavoriteClickListener and reused when a
     * delete arrives.
     */
    private int clickedPosition;
    private final DecimalFormat distanceFormat = new DecimalFormat("0.00");
    private AddressActionHandler actionHandler;
    private AnimationHelper animator;
    /**
     * Increases by one per created holder, giving each holder a distinct holderId within this
     * adapter.
     */
    private int nextHolderId;
    private int accentColor = 0;

    public FavoritesAdapter(@NonNull Context context, List favorites) {

        // Any failure here is only logged; fields assigned before it keep their values and later
        // ones stay at their defaults.
        try {
            this.favorites = favorites;

            this.context = context;

            //Load contact manager
            new ContactEmails(context);

            accentColor = androidx.core.content.ContextCompat.getColor(this.context, R.color.almost_black);

            //Create custom animator for the layouts when creating the viewholders
            animator = new AnimationHelper(this.context, 500);

            //An handler handles each follow up to event click
            actionHandler = new AddressActionHandler(this.context,this);
            boolean[] selectedItems = new boolean[favorites.size()];
            boolean[] expandedItems = new boolean[favorites.size()];
            Arrays.fill(selectedItems,false);
            Arrays.fill(expandedItems,false);

        } catch (Exception ex) {
            AppLog.logException(logTag, "constructor", ex);
        }
    }

    //Here we get the place we have clicked from the visual list menu list item
    @Override
    public void onMenuAction(ItemAction action, Object... params) {

        try {
            // Place does not override equals, so remove matches by identity. The position passed
            // to notifyItemRemoved is the last tap, so it only matches the removed row when the delete came from
            // that tap.
            if(action == ItemAction.DEL_FAVORITE) {
                String details = "";
                // params[0] must be a Place; a missing or different argument throws and is only
                // logged.
                Place favorite = (Place) params[0];

                favorites.remove(favorite);

                //Update UI
                notifyItemRemoved(clickedPosition);

                //To see exactly what changes happened.
                details = String.format("Deleted Fav - \n%s", AppUtils.joinNonEmpty(AppUtils.describeFields(favorite),","));
                AppLog.logInfo(logTag, "itemProcessed",details);
                AppLog.logInfo(logTag, "itemProcessed", String.format("Current Position Clicked - %s", clickedPosition));
            }
        } catch (Exception ex) {
            AppLog.logException(logTag, "onClick", ex);
        }
    }

    //  ×××××××××××××××××××××××××××××× Handle View Presentation ×××××××××××××××××××××××××××××× //
    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        //Inflate the Item view format's (layout file)
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_item, parent, false);
        return new FavoriteViewHolder(listItem);
    }

    public void bindHolder(@NonNull FavoriteViewHolder holder, int position) {
        bindFavorite(holder, position);
    }

    /**
     * Sets data to views in the view holder in order to fill the listview with data.
     *
     * @param holder   the view holder.
     * @param position the position (also called the index) of the item in the data collection.
     *                 Here, the item is a Place object.
     */
    public void bindFavorite(@NonNull FavoriteViewHolder holder, int position) {
        try {

            //To animate each row of the listview based on its view type.
            int viewType = getItemViewType(position);

            Place currentPlace = (Place) favorites.get(position);

            // Blank fields hide their view or button, so a row never offers a call, web or email
            // action with nothing behind it.
            int visibility = (AppUtils.isEmptyOrWhitespace(currentPlace.name)? View.GONE: View.VISIBLE);
            holder.nameView.setVisibility((visibility));

            visibility = (AppUtils.isEmptyOrWhitespace(currentPlace.phone) ? View.GONE: View.VISIBLE);
            holder.callButton.setVisibility((visibility));

            visibility = (AppUtils.isEmptyOrWhitespace(currentPlace.website) ? View.GONE: View.VISIBLE);
            holder.webButton.setVisibility((visibility));

            visibility = (AppUtils.isEmptyOrWhitespace(currentPlace.email) ? View.GONE: View.VISIBLE);
            holder.emailButton.setVisibility((visibility));

            // collapsed true hides detailsLayout; the caret tap flips this flag.
            visibility = (currentPlace.collapsed ? View.GONE :View.VISIBLE);
            holder.detailsLayout.setVisibility(visibility);

            holder.nameView.setText(currentPlace.name);
            holder.addressView.setText(Html.fromHtml(String.format("%s <b>%s</b>", currentPlace.address, currentPlace.distanceText)));

            // Decoding runs on every bind. A null or empty array, or bytes that do not decode,
            // leave photoView showing the layout's default picture, and photoDecoded stays
            // unchanged.
            holder.photoView.setImageResource(R.drawable.ic_user_full);
            byte[] image = currentPlace.photo;

            if (image != null && image.length > 0) {
                Bitmap rawBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

                if (rawBitmap != null) {
                    // Calc Width & Height to apply to image requirement
                    holder.scaledBitmap = Bitmap.createScaledBitmap(rawBitmap, AppConfig.thumbnailWidth, AppConfig.thumbnailHeight, false);
                    holder.roundedDrawable = BitmapUtils.createRoundedDrawable(context,
                            holder.scaledBitmap, true, 25, 5,R.color.browser_actions_divider_color);

                    holder.photoView.setImageDrawable(holder.roundedDrawable);
                    currentPlace.photoDecoded = true;
                }
            }
            //To make the listitem animate differently for even and odd visual views
            animator.animateInByType(holder.itemView, (viewType == 1 ? AnimationType.SLIDE_IN_LEFT : AnimationType.SLIDE_IN_RIGHT));

        } catch (Exception ex) {
            AppLog.logException(logTag, "setViewHolder", ex);
        }
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only 0 or 1: positions 0, 2, 4 give 0 and 1, 3, 5 give 1.
        return (position % 2 == 1? 1: 0);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((FavoriteViewHolder) holder, position);
    }

    /**
     * Caches one row's views. Each button gets its own FavoriteClickListener, all bound to this
     * holder.
     */
    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        ImageButton mapButton;
        ImageButton editButton;
        ImageButton deleteButton;
        ImageButton shareButton;
        ImageButton emailButton;
        ImageButton callButton;
        ImageButton webButton;
        TextView nameView;
        TextView addressView;
        Bitmap scaledBitmap;
        androidx.core.graphics.drawable.RoundedBitmapDrawable roundedDrawable;
        int holderId;
        ImageView summaryButton;
        ImageView expandButton;
        ImageView photoView;
        LinearLayout detailsLayout;

        public FavoriteViewHolder(View listItem) {
            super(listItem);

            // nextHolderId belongs to the enclosing adapter, so ids are unique per adapter
            // instance.
            holderId = nextHolderId++;

            this.photoView = listItem.findViewById(R.id.photoZone);
            detailsLayout =  listItem.findViewById(R.id.defaultDetailsLayout);
            this.nameView = listItem.findViewById(R.id.textNameLabel);
            this.addressView = listItem.findViewById(R.id.textAddressLabel);
            this.summaryButton = listItem.findViewById(R.id.buttonSummary);
            this.expandButton = listItem.findViewById(R.id.buttonCaret);
            this.callButton = listItem.findViewById(R.id.buttonCall);
            this.emailButton = listItem.findViewById(R.id.buttonEmail);
            this.webButton = listItem.findViewById(R.id.buttonWeb);
            this.mapButton = listItem.findViewById(R.id.buttonMap);
            this.editButton = listItem.findViewById(R.id.buttonEdit);
            this.deleteButton = listItem.findViewById(R.id.buttonDelete);
            this.shareButton = listItem.findViewById(R.id.buttonShare);


            mapButton.setOnClickListener(new FavoriteClickListener(this));
            editButton.setOnClickListener(new FavoriteClickListener(this));
            deleteButton.setOnClickListener(new FavoriteClickListener(this));
            shareButton.setOnClickListener(new FavoriteClickListener(this));
            emailButton.setOnClickListener(new FavoriteClickListener(this));
            callButton.setOnClickListener(new FavoriteClickListener(this));
            webButton.setOnClickListener(new FavoriteClickListener(this));
            summaryButton.setOnClickListener(new FavoriteClickListener(this));
            expandButton.setOnClickListener(new FavoriteClickListener(this));
        }
    }

    /**
     * Maps the tapped view id to an ItemAction and forwards it with the row's Place. The caret is
     * handled here and never forwarded.
     */
    private class FavoriteClickListener implements View.OnClickListener{
        final FavoriteViewHolder holder;

        FavoriteClickListener(FavoriteViewHolder holder){
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            try {
                // Position is read from the holder at click time, not captured at bind, and stored
                // for onMenuAction's delete.
                clickedPosition = holder.getAdapterPosition();
                Place fave = (Place) favorites.get(clickedPosition);
                int id = v.getId();

                // Ids not listed, including the caret, map to UN_ASSIGNED.
                ItemAction action = ((id == R.id.buttonSummary)? ItemAction.SUMMARY :
                        ((id == R.id.buttonMap)? ItemAction.OPEN_MAP:
                                ((id == R.id.buttonCall)? ItemAction.CALL:
                                        ((id == R.id.buttonEmail)? ItemAction.EMAIL:
                                                ((id == R.id.buttonShare)?ItemAction.SHARE:
                                                        ((id == R.id.buttonWeb)?ItemAction.WEB:
                                                                ((id == R.id.buttonDelete)?ItemAction.DEL_FAVORITE:
                                                                        ((id == R.id.buttonEdit)?ItemAction.EDIT:ItemAction.UN_ASSIGNED))))))));

                // Summary skips every check below and goes straight to the handler.
                if(id != R.id.buttonSummary){
                    if(id == R.id.buttonCaret){
                        animator.toggleByType(holder.detailsLayout, AnimationType.PUSH_DOWN_IN);
                        fave.collapsed = !fave.collapsed;

                        ViewGroup.LayoutParams params = holder.photoView.getLayoutParams();

                        // Convert DP to pixels
                        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (fave.collapsed? 70:100),context.getResources().getDisplayMetrics());

                        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (fave.collapsed? 70:100),context.getResources().getDisplayMetrics());

                        // Update layout params
                        params.height = height;
                        params.width = width;
                        holder.photoView.setLayoutParams(params);

                        // Swap images only when bind decoded a photo, since scaledBitmap and
                        // roundedDrawable are null otherwise. Collapsed shows the rounded drawable,
                        // expanded the plain scaled bitmap.
                        if(fave.photoDecoded) {
                            if (fave.collapsed) {
                                holder.photoView.setImageDrawable(holder.roundedDrawable);
                            } else {
                                holder.photoView.setImageBitmap(holder.scaledBitmap);
                            }
                        }
                        // The caret never reaches actionHandler.
                        return;
                    }

                    // Besides the action buttons, only this view is passed on, with no action assigned.
                    // Else, don't do anything
                    if(id != 2131362068 && action == ItemAction.UN_ASSIGNED){
                        return;
                    }
                }
                actionHandler.handleClick(fave, action);
            } catch (Exception ex) {
                AppLog.logException(logTag, "onClick", ex);
            }
        }
    }
}
