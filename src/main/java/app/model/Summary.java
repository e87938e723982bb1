package app.model;

/**
 * Has no constructor. Numbers start at 0 and strings at null until assigned.
 */
public class Summary {
    public String title;
    public String subtitle;
    public String owner;
    public int rank;
    public int level;
    public int score;
    public long timestamp;
}
