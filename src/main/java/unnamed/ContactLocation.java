package unnamed;

public class ContactLocation {
}
