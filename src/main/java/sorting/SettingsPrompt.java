package sorting;

import java.util.Comparator;
import java.util.Objects;

import app.places.Place;

/**
 * Orders places by their address text, ignoring case; a null one as empty text.
 */
public class SettingsPrompt implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return Objects.toString(a.address, "").compareToIgnoreCase(Objects.toString(b.address, ""));
    }
}
