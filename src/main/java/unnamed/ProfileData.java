package unnamed;

public class ProfileData {
}
