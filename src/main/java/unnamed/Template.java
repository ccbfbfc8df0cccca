package unnamed;

/**
 * Named text snippet; index stays -1 unless the three-argument constructor is used.
 */
public class Template {
    /**
     * The name of the text template.
     */
    public String name = "";

    /**
     * The contents of the text template.
     */
    public String text = "";

    /**
     * The index of the text template.
     */
    public int index = -1;

    public Template(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public Template(String name, String text, int index) {
        this(name, text);
        this.index = index;
    }
}
