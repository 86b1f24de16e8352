/*
 * Stores and reads string values by key in the app-private SharedPreferences file named
 * GlobalValue; Read returns null for a key that was never written.
 */
package www.glinkwin.com.glink.usrmgr;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalValue {
    public static void Write(Context ctx, String key, String value){
        SharedPreferences.Editor editor = ctx.getSharedPreferences("GlobalValue", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }
    public static String Read(Context ctx, String key){
        SharedPreferences read = ctx.getSharedPreferences("GlobalValue",Context.MODE_PRIVATE);
        String value = read.getString(key, null);
        return value;
    }
}
