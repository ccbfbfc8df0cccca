/*
 * Callback receiving a chosen Template; MessageTextBox implements it and accepts null.
 */
package unnamed;

public interface ResultListener {
    void onResult(Template template);
}
