package sorting;

import java.util.Comparator;

import app.places.Place;

/**
 * Orders places by distance, nearest first.
 */
public class DistanceComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return Float.compare(a.distance, b.distance);
    }
}
