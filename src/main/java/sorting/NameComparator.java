package sorting;

import java.util.Comparator;

import app.places.Place;

/**
 * Orders places by name, ignoring case.
 */
public class NameComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return a.name.compareToIgnoreCase(b.name);
    }
}
