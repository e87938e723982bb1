package app.model;

/**
 * Name, email and phone are set only by the constructor. Enabled and position start as false and 0
 * and are package-visible.
 */
public class ProfileInfo {
    private String name, email, phone;
    boolean enabled;
    int position;
    public ProfileInfo(String name, String email, String phone){
        this.name = name;
        this.email = email;
        this.phone = phone;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getName() {
        return this.name;
    }

    public int getPosition() {
        return position;
    }

    public String getEmail() {
        return this.email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
