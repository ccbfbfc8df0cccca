package unnamed;

public class CustomContent {
}
