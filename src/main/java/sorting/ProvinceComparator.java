package sorting;

import java.util.Comparator;

import app.places.Place;

/**
 * Orders places by province, which Place keeps in locality, ignoring case.
 */
public class ProvinceComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return a.locality.compareToIgnoreCase(b.locality);
    }
}
