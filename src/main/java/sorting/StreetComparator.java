package sorting;

import java.util.Comparator;

import app.places.Place;

/**
 * Orders places by street address, which Place keeps in streetNumber, ignoring case.
 */
public class StreetComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return a.streetNumber.compareToIgnoreCase(b.streetNumber);
    }
}
