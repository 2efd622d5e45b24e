/*
 * Opens a URL outside the app with an ACTION_VIEW intent in a new task. For http and https URLs it
 * first tries each installed package from preferredPackages, in order. If none is installed or the
 * launch throws, it asks the PackageManager for matching activities and starts the first one.
 * Returns true unless building or starting the fallback intent throws.
 */
package com.admixer.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.admixer.common.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UrlOpener {
	
	/**
	 * Shared by all callers; list order sets priority, and an empty list goes straight to the
	 * fallback.
	 */
	public static ArrayList<String> preferredPackages = new ArrayList<String>();
	
    public static boolean openUrl(Context context, String url) {

        Logger.writeLog(Logger.LogLevel.Debug, "Opening Url : " + url);

        // A URL with no scheme separator gets http prepended, so a bare host opens as a web
        // address.
        if (!url.contains(":")) {
            url = "http://" + url;
        }

        try {
        	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean landingOk = false;
            
            //디바이스에 설치되어 있는 앱 중 원하는 패키지 네임을 가진 앱이 있으면 그 앱으로 실행
            try {
                // startsWith("http") also matches https; other schemes skip the preferred list.
                if(!preferredPackages.isEmpty() && url.startsWith("http")) {
                    Iterator<String> it = preferredPackages.iterator();
                    while(it.hasNext() && !landingOk) {
                        String packageName = it.next();
                        if(isPackageInstalled(context, packageName)) {
                            intent.setPackage(packageName);
                            Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName :" + packageName);
                            context.startActivity(intent);
                            landingOk = true;
                        }
                    }
                }
            } catch(Exception e) {
                // A fresh intent is built because the old one may already carry a package from the
                // failed attempt.
                landingOk = false;
                Logger.writeLog(Logger.LogLevel.Warn, "Internal Landing Error");
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            
            
            //외부 브라우저로 실행
            if(!landingOk) {
                final PackageManager packageManager = context.getPackageManager();
                final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
               
                // Targeting the first resolved activity launches it directly; with no match
                // nothing starts, yet true is still returned.
                if (!list.isEmpty()) {
                    intent.setClassName(list.get(0).activityInfo.packageName, list.get(0).activityInfo.name);
                    
                    Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName :" + list.get(0).activityInfo.packageName);
                    
                    context.startActivity(intent);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Relies on getPackageInfo throwing NameNotFoundException when the package is absent.
     */
    public static boolean isPackageInstalled(Context c, String targetPackage){
    
        PackageManager pm = c.getPackageManager();
        
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        
        return true;
    }
}
