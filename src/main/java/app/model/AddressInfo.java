package app.model;

/**
 * A geocoded address as AppUtils.toAddressInfo builds it. The parts follow the Place convention:
 * streetNumber holds the address (number and street), streetName the city, region the postal code,
 * locality the province and postalCode the country; address is the full address text.
 */
public class AddressInfo {
    public final String streetNumber;
    public final String streetName;
    public final String region;
    public final String locality;
    public final String postalCode;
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
        this.streetNumber = name;
        this.streetName = city;
        this.region = postalCode;
        this.locality = state;
        this.postalCode = country;
        this.address = address;
        this.website = website;
        this.phone = phone;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
