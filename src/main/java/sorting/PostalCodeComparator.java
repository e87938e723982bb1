package sorting;

import java.util.Comparator;

import app.places.Place;

/**
 * Orders places by postal code, which Place keeps in region, ignoring case.
 */
public class PostalCodeComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return a.region.compareToIgnoreCase(b.region);
    }
}
