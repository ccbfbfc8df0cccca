package unnamed;

/**
 * Treats only '>' and space as delimiters.
 */
class DelimiterFilter implements CharMatcher {
    private final XmlParser parser;

    DelimiterFilter(XmlParser xmlParser) {
        this.parser = xmlParser;
    }

    public boolean isDelimiter(int c) {
        return (c == '>') || (c == ' ');
    }
}
