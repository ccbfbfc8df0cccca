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

    public Template(String t, String txt) {
        name = t;
        text = txt;
    }

    public Template(String t, String txt, int ind) {
        this(t, txt);
        index = ind;
    }
}
