/*
 * Plain record of display strings, a flag and a count; a null string argument leaves that field as
 * the empty string, and the four-argument constructor leaves extra empty.
 */
package unnamed;

public class TextItem {	
	public String title = "";
	public String subtitle = "";
	public String text = "";
	public String extra = "";
	public boolean flag;	
	public int count;
	
	public TextItem( String title, String subtitle, String text, boolean flag) {
		this( title, subtitle, text, null, flag);
	}
		
	public TextItem( String t, String s, String x, String e, boolean f ) {
		if ( t!=null) title = t;
		if ( s!=null) subtitle = s;
		if ( x!=null) text = x;
		if ( e!=null) extra = e;
		
		flag = f;
	}
	
}
