package app.model;

/**
 * The constructor goes through the setters, so a check added to a setter also covers construction.
 * Only endTime can be read back.
 */
public class TimingConfig {
    private long startTime;
    private long endTime;
    private long stepCount;
    private long intervalMillis;
    private long timeoutMillis;

    public TimingConfig(long startTime, long endTime, long stepCount, long intervalMillis, long timeoutMillis) {
        setStartTime(startTime);
        setEndTime(endTime);
        setStepCount(stepCount);
        setIntervalMillis(intervalMillis);
        setTimeoutMillis(timeoutMillis);
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStepCount(long stepCount) {
        this.stepCount = stepCount;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
