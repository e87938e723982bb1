package sorting;

import java.util.Comparator;

import app.places.Place;

/**
 * Orders places by country, which Place keeps in postalCode, ignoring case.
 */
public class CountryComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return a.postalCode.compareToIgnoreCase(b.postalCode);
    }
}
