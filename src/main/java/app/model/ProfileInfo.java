package app.model;

/**
 * Id, title and description are set only by the constructor. vibrationEnabled and lightColor start
 * as false and 0 and are package-visible.
 */
public class ProfileInfo {
    private String id, title, description;
    boolean vibrationEnabled;
    int lightColor;
    public ProfileInfo(String id, String title, String description){
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public String getId() {
        return this.id;
    }

    public int getLightColor() {
        return lightColor;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public void setLightColor(int lightColor) {
        this.lightColor = lightColor;
    }

    public void setVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
    }
}
