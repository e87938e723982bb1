package app.model;

/**
 * A geocoded address as AppUtils.toAddressInfo builds it. street holds the number and
 * street, and address is the full address text.
 */
public class AddressInfo {
    public final String street;
    public final String city;
    public final String postalCode;
    public final String province;
    public final String country;
    public final String address;
    public final String website;
    public final String phone;
    public final double latitude;
    public final double longitude;

    /**
     * featureName, thoroughfare and subThoroughfare are already part of name, so they are not kept.
     */
    public AddressInfo(String featureName, String thoroughfare, String subThoroughfare, String name,
                       String city, String postalCode, String state, String country, String address,
                       String website, String phone, double latitude, double longitude) {
        this.street = name;
        this.city = city;
        this.postalCode = postalCode;
        this.province = state;
        this.country = country;
        this.address = address;
        this.website = website;
        this.phone = phone;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
