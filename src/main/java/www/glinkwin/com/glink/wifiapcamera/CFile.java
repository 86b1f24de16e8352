package www.glinkwin.com.glink.wifiapcamera;

import android.os.Environment;

import java.io.File;
import java.util.List;

/**
 * filePath is static and is reassigned by every constructor call.
 */
public class CFile {
	public static String filePath;
	private File file;

	public CFile()
	{
		filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/\ufffd\ufffd\u052d\ufffd\ufffd\u01b5/";
		file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * mextension must be upper case without a dot, e.g. "JPG" matches "a.jpg". Matches are
	 * appended to strList, which is never cleared. Returns 0 when the folder is missing or cannot be
	 * listed and 1 otherwise.
	 */
	public int getFileList(List<String> strList, String mextension) {
		int locat = 0;

		if (!file.exists())
			return locat;

		File mfile[] = file.listFiles();
		if (mfile == null)
			return locat;
		for (int i = 0; i < mfile.length; i++) {
			if (mfile[i].isFile()) {
				String mfilename = mfile[i].getName();
				// Skip names without an extension or ending in a dot
				int p = mfilename.lastIndexOf('.');
				if (p < 0 || p >= mfilename.length() - 1) {
					continue;
				}
				String mkuozhanminfilename = mfilename.substring(p + 1);
				String mkuozhanming = mkuozhanminfilename.toUpperCase();
				if (mkuozhanming.equals(mextension)) {
					strList.add(mfile[i].getName().toString());
				}
			} else if (mfile[i].isDirectory()) {
			}
		}
		locat = 1;

		return locat;
	}
};
