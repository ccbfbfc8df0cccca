package unnamed;

public class Stats {
}
