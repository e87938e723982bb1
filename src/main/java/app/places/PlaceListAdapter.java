package app.places;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrevik.mygpsaddressbook.R;

import java.util.List;

import app.util.AppLog;
import app.util.AppUtils;

/**
 * ArrayAdapter for the place list, reusing the place_item layout, with two view types so odd rows
 * keep their own highlight-colored views.
 */
public class PlaceListAdapter extends ArrayAdapter<Place>{
    private final String TAG = getClass().getSimpleName();
    private LayoutInflater inflater;
    private final int viewTypeCount = 2;
    private final int itemViewTypeEven = 0;
    private final int itemViewTypeOdd = 1;
    private int highlightColor = 0;

    public PlaceListAdapter(@NonNull Context context, List<Place> places) {
        //place_item = file inside layout which represents a single row in the PlaceListView
        super(context, R.layout.place_item, places);

        // context must be an Activity. Otherwise the exception is only logged, inflater stays
        // null, and getView then fails on the first new row and returns a null view.
        try{
            Activity activity = (Activity)context;

            //Convert each item xml to a layout
            this.inflater = activity.getLayoutInflater();
            this.highlightColor = androidx.core.content.ContextCompat.getColor(activity,R.color.already_selected);

        }catch (Exception ex){
            AppLog.logException(TAG,"constructor",ex);
        }
    }

    @Nullable
    @Override
    public Place getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay within 0 to getViewTypeCount() - 1. ListView only hands a convertView back to
        // a position of the same type, which keeps the odd-row text color out of even rows.
        return ((position % 2 == 1)? itemViewTypeOdd: itemViewTypeEven);
    }

    /**
     * Provides a view for an AdapterView (ListView, GridView, etc.).
     *
     * @param position the position in the list of data that should be displayed in the list item view.
     * @param convertView the recycled view to populate.
     * @param parent the parent ViewGroup that is used for inflation.
     * @return the View for the position in the AdapterView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            //Get the view for the row in the listview
            int viewType = getItemViewType(position);

            // Build a Place List Item view viewHolder.
            // To check if the view holder exists (not be null or crap) or must re-create it again.
            PlaceViewHolder viewHolder;
            if (convertView == null) {

                viewHolder = new PlaceViewHolder();

                //In order to extract all the pieces of the view row... using the adapter (as a binder) to help bind the views into adapterView
                convertView = this.inflater.inflate(R.layout.place_item, parent, false);

                //Map the elements of the Layout (text files) to the PlaceViewHolder Java Class, which is holding these view pieces
                viewHolder.addressView = (TextView) convertView.findViewById(R.id.textAddressLabel);
                viewHolder.phoneView = (TextView) convertView.findViewById(R.id.textPhoneLabel);
                viewHolder.websiteView = (TextView) convertView.findViewById(R.id.textWebsiteLabel);
                viewHolder.emailView = (TextView) convertView.findViewById(R.id.textEmailLabel);
                viewHolder.container = (LinearLayout) convertView.findViewById(R.id.linear_phone_website);

                // The color is set once, at inflation. Reused views only return to rows of the
                // same view type, so it is never reset.
                if(viewType == itemViewTypeOdd){
                    viewHolder.addressView.setTextColor(this.highlightColor);
                }

                //To store all the findviewsById into this (instance). This will increase the speed performance of the extract for each individual Place.
                convertView.setTag(viewHolder);
            } else {
                // Existing view is reused
                viewHolder = (PlaceViewHolder) convertView.getTag();
            }

            // Get source place from the dataset (this) for this position.
            Place currentPlace = getItem(position);

            viewHolder.phoneView.setVisibility(AppUtils.isEmptyOrWhitespace(currentPlace.phone) ? View.GONE: View.VISIBLE);
            viewHolder.websiteView.setVisibility(AppUtils.isEmptyOrWhitespace(currentPlace.website) ? View.GONE: View.VISIBLE);
            viewHolder.emailView.setVisibility(AppUtils.isEmptyOrWhitespace(currentPlace.email) ? View.GONE: View.VISIBLE);
            // The container hides only when phone and website are both blank; email sits outside
            // it.
            viewHolder.container.setVisibility((AppUtils.isEmptyOrWhitespace(currentPlace.phone) && AppUtils.isEmptyOrWhitespace(currentPlace.website)? View.GONE: View.VISIBLE));

            viewHolder.addressView.setText(currentPlace.address);
            viewHolder.phoneView.setText(currentPlace.phone);
            viewHolder.websiteView.setText(currentPlace.website);
            viewHolder.emailView.setText(currentPlace.email);
            // Records which position this possibly reused view now shows.
            viewHolder.position = position;

            //Return the view of the displayed row
        }catch (Exception ex){
            AppLog.logException(TAG,"getView",ex);
        }
        // On any exception the failure is logged and the partly filled view, or null if inflation
        // never ran, is returned.
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns: even and odd.
        return viewTypeCount;
    }

    static class PlaceViewHolder{
        LinearLayout container;
        TextView addressView;
        TextView websiteView;
        TextView phoneView;
        TextView emailView;
        int position;
    }
}
