package sorting;

import java.util.Comparator;
import java.util.Objects;

import app.places.Place;

/**
 * Orders places by name, ignoring case; a null one as empty text.
 */
public class NameComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return Objects.toString(a.name, "").compareToIgnoreCase(Objects.toString(b.name, ""));
    }
}
