/*
 * Static helpers that stop app processes through ActivityManager, copy a file, and format free
 * space and sizes as readable text.
 */
package com.quasavio.appManager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Utils {
	@SuppressWarnings("deprecation")
	public static void stopPackage(Context ctx, String pkgName) {
		// Build.VERSION.SDK is the version as a string, parsed here; from Froyo on
		// killBackgroundProcesses is used, from Cupcake up to Froyo restartPackage, and below
		// Cupcake nothing happens.
		int sdk = new Integer(Build.VERSION.SDK);
		if (sdk >= Build.VERSION_CODES.FROYO) {
			((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(pkgName);
		}
		if (sdk < Build.VERSION_CODES.FROYO && sdk >= Build.VERSION_CODES.CUPCAKE) {
			((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).restartPackage(pkgName);
		}
	}

	public static void stopAll(Context ctx){
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> rs = am.getRunningAppProcesses();
		// Each running process name is passed on as a package name; the listed names, this app,
		// launchers, system UI, phone and contacts, are skipped.
		for(int i=0;i<rs.size();i++) {
			ActivityManager.RunningAppProcessInfo rai = rs.get(i);
			String processName=rai.processName;
			if (processName.equals("com.quasavio.appManager") ||
					processName.equals("com.android.launcher") ||
					processName.equals("com.htc.launcher") || 
					processName.equals("com.sonyericsson.home") ||
					processName.equals("com.sonyericsson.xhome") ||
					processName.equals("com.android.systemui") ||
					processName.equals("com.process.acore") ||
					processName.equals("com.android.phone") ||
					processName.equals("com.android.contacts")) {
				continue;
			} else {
				stopPackage(ctx, processName);
			}
		}
	}

	/**
	 * Overwrites dtFile with the bytes of srFile and returns "OK", or the exception's text when
	 * opening, reading or writing fails.
	 */
	public static String copyfile(String srFile, String dtFile) {
		String s;
		InputStream in = null;
		OutputStream out = null;
		try {
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			in = new FileInputStream(f1);

			//For Overwrite the file.
			out = new FileOutputStream(f2);

			byte[] buf = new byte[1024];
			int len;
			// read() returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			s = "OK";
		}
		catch (FileNotFoundException ex) {
			s = ex.toString();
		}catch(IOException e){
			s = e.toString();
		}finally{
			// Closes what a failed copy left open; closing twice does nothing.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
		return s;
	}

	@SuppressWarnings("deprecation")
	public static String getSDCardFreeSpace(Context ctx) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are cast to long before multiplying: 4096-byte blocks times 1,000,000 free
		// blocks is 4,096,000,000, beyond int's 2,147,483,647.
		long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();  
		return Formatter.formatFileSize(ctx, bytesAvailable);
	}

	@SuppressWarnings("deprecation")
	public static String getInternalFreeSpace(Context ctx) {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());  
		long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();  
		return Formatter.formatFileSize(ctx, bytesAvailable);
	}

	@SuppressWarnings("deprecation")
	public static String sizeView(Context ctx, long size) {
		return Formatter.formatFileSize(ctx, size);
	}

}
