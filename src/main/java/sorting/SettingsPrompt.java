package sorting;

import java.util.Comparator;

import app.places.Place;

/**
 * Orders places by their address text, ignoring case.
 */
public class SettingsPrompt implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return a.address.compareToIgnoreCase(b.address);
    }
}
