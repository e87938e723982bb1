package app.places;

import android.net.Uri;

import com.talrevik.mygpsaddressbook.MainActivity;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;

public class Place implements Serializable {

    public String dateModified;
    public String name;
    public String phone;
    public String website;
    public String address;
    public String street;
    public String city;
    public String province;
    public String postalCode;
    public String country;
    public byte[] photo;
    private final DecimalFormat distanceFormat = new DecimalFormat("0.00");
    public float distance;
    public String distanceText;
    public boolean photoDecoded;
    public boolean collapsed = true;
    public boolean selected;
    public String dateSaved;
    public double latitude;
    public double longitude;
    public double altitude;
    public long id;
    public String email;

    /**
     * buildAddress and buildDistance run first so address and distanceText reflect the current
     * fields. With share true every field line is added even when blank. Otherwise a line appears
     * only when its MainActivity flag is set and the value has non-whitespace text. Address and
     * distance are always added.
     */
    public String buildDetails(boolean share) {

        buildAddress();
        buildDistance();
        List<String> parts = new ArrayList<>();


        // name goes in untrimmed, unlike phone, website and email.
        if(share || (MainActivity.showName && !AppUtils.isEmptyOrWhitespace(this.name))) {
            parts.add(String.format("Name: %s", this.name));
        }
        parts.add(String.format("Address: %s", this.address));

        if(share || (MainActivity.showPhone && !AppUtils.isEmptyOrWhitespace(this.phone))) {
            parts.add(String.format("Phone: %s", AppUtils.trimToEmpty(this.phone)));
        }

        if(share || (MainActivity.showWebsite && !AppUtils.isEmptyOrWhitespace(this.website))) {
            parts.add(String.format("Website: %s", AppUtils.trimToEmpty(this.website)));
        }

        if(share || (MainActivity.showEmail && !AppUtils.isEmptyOrWhitespace(this.email))) {
            parts.add(String.format("Email: %s", AppUtils.trimToEmpty(this.email)));
        }

        parts.add(String.format("Distance: %s", this.distanceText));

        return AppUtils.joinNonEmpty(parts,"\n\n");
    }

    public String toShareText(){
        // Built first, so the link and the details show the current fields.
        buildAddress();
        // Encoded for the q parameter, with spaces as '+'.
        String encodedAddress = Uri.encode(this.address, " ").replace(" ", "+");

        // Build a Google Maps URL with the query
        String googleMapsUrl = String.format("https://maps.google.com/?q=%s", encodedAddress);

        // false, so only fields enabled in MainActivity appear above the map link.
        String details = this.buildDetails(false);
        return String.format("%s\n\n%s",details,googleMapsUrl);
    }

    /**
     * Null parts print as "null", e.g. street "12 Main St", city "Springfield", province "IL", no
     * postalCode, country "USA" gives "12 Main St Springfield IL, null USA".
     */
    public void buildAddress(){
        this.address = String.format("%s %s %s, %s %s",
        this.street,
        this.city,
        this.province,
        this.postalCode,
        this.country);
    }

    public void buildDistance(){
        // Empty when latitude or longitude is exactly 0. Otherwise distance 3.456 formats as
        // "[*3.46 " + distanceUnit + "]".
        distanceText = (this.latitude != 0 && this.longitude != 0) ? "[*" + distanceFormat.format(distance) + " " + MainActivity.distanceUnit + "]" : "";
    }
}
