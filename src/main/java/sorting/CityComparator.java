package sorting;

import java.util.Comparator;

import app.places.Place;

/**
 * Orders places by city, which Place keeps in streetName, ignoring case.
 */
public class CityComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return a.streetName.compareToIgnoreCase(b.streetName);
    }
}
