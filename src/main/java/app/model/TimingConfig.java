package app.model;

/**
 * The constructor goes through the setters, so a check added to a setter also covers construction.
 * Only days can be read back.
 */
public class TimingConfig {
    private long totalMillis;
    private long days;
    private long hours;
    private long minutes;
    private long seconds;

    public TimingConfig(long totalMillis, long days, long hours, long minutes, long seconds) {
        setTotalMillis(totalMillis);
        setDays(days);
        setHours(hours);
        setMinutes(minutes);
        setSeconds(seconds);
    }

    public long getDays() {
        return days;
    }

    public void setDays(long days) {
        this.days = days;
    }

    public void setHours(long hours) {
        this.hours = hours;
    }

    public void setTotalMillis(long totalMillis) {
        this.totalMillis = totalMillis;
    }

    public void setMinutes(long minutes) {
        this.minutes = minutes;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }
}
