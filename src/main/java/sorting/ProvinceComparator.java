package sorting;

import java.util.Comparator;
import java.util.Objects;

import app.places.Place;

/**
 * Orders places by province, ignoring case; a null one as empty text.
 */
public class ProvinceComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return Objects.toString(a.province, "").compareToIgnoreCase(Objects.toString(b.province, ""));
    }
}
