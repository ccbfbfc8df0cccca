package unnamed;

/**
 * Treats '>', '/' and the XML white space characters as delimiters (the end of a tag or attribute
 * name).
 */
class DelimiterFilter implements CharMatcher {
    private final XmlParser parser;

    DelimiterFilter(XmlParser xmlParser) {
        this.parser = xmlParser;
    }

    public boolean matches(int c) {
        return (c == '>') || (c == ' ') || (c == '/') || (c == '\t') || (c == '\r') || (c == '\n');
    }
}
