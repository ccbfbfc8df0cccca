package unnamed;

/**
 * A test on one character read by the {@link XmlParser}.
 */
interface CharMatcher {
    /**
     * True if the character code c passes this test.
     */
    boolean matches(int c);
}
