package unnamed;

public class Contact2 {
}
