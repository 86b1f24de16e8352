/*
 * Static settings shared across the app: a flag bit, one title color held as both an int and a hex
 * string, and a type number.
 */
package ObveRa;

public class AppConfig {
	public static int SDJ_CLEAN			= 0x00000001;
	public static int SDJIMASS;
	
	public static int nTitleColor			= 0x2b6dd1;
	public static String titleColor		    = "#2b6dd1";
	
	public static int type				    = 1;
}
