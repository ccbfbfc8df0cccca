// Stand-in chat service (not the product): comparing phone numbers written in different ways.
package chatservice;

public final class Phones {
    private Phones() {
    }

    public static String digits(String n) {
        if (n == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n.length(); i++) if (Character.isDigit(n.charAt(i))) sb.append(n.charAt(i));
        String d = sb.toString();
        // "0049..." and "+49..." are the same international number.
        while (d.startsWith("00")) d = d.substring(2);
        return d;
    }

    /** Same number: equal digits, or one ends with the other's national part (7+ digits). */
    public static boolean same(String a, String b) {
        String x = digits(a);
        String y = digits(b);
        if (x.length() == 0 || y.length() == 0) return false;
        if (x.equals(y)) return true;
        String shorter = x.length() < y.length() ? x : y;
        String longer = x.length() < y.length() ? y : x;
        if (shorter.startsWith("0")) shorter = shorter.substring(1);
        return shorter.length() >= 7 && longer.endsWith(shorter);
    }
}
