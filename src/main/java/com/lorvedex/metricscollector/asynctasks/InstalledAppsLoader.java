package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.interfaces.IInstalledAppsLoadedListener;
import com.lorvedex.metricscollector.utils.GenUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class InstalledAppsLoader{

    private Context mContext;
    private IInstalledAppsLoadedListener mAppsLoadedListener;
    private HashMap<String, App> mMapApps;
    private boolean mIncludeSysApps;
    
    public InstalledAppsLoader(IInstalledAppsLoadedListener appsLoadedListener){
        mAppsLoadedListener = appsLoadedListener;
        mMapApps = new HashMap<String, App>();
    }
    
    public void setContext(Context ctx){
        mContext = ctx;
    }
    
    public void load(boolean includeSysApps){  
        mIncludeSysApps = includeSysApps;
        new LoadAppsTask().execute();       
    }
    
    private class LoadAppsTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            
        }

        /**
         * Perform a Background task. Don't update the UI thread in this method, when it is complete call the
         * onPostExecute callback method (Which runs on the UI thread)
         */
        @Override
        protected Void doInBackground(Void... avoid) {
                        
            loadInstalledApps(mIncludeSysApps);                     
            
            return null;
        }

        /**
         * Can access the UI thread in this method here you can do stuff like update progress dialogs/bars, display dialog boxes
         * Called after doInBackground method completes.
         */
        @Override
        protected void onPostExecute(Void unused) {                       
            mAppsLoadedListener.installedAppsLoaded(mMapApps);         
        }
    }
    private void loadInstalledApps(boolean includeSysApps){
        
        final PackageManager pm = mContext.getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        ApplicationInfo packageInfo;
        //loop through the installed packages
        for(int i=0; i < packages.size() ; i++){                 
            packageInfo = packages.get(i);
            if (!includeSysApps && (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1){
                //Not including system apps and this is a system app so continue to next item in for loop
                continue;
            }
            Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
            if (packageInfo.packageName.contains("com.lorvedex.")){              
                continue;
            }
            if (launchIntent != null){
                //this application has an icon in the launcher so include it in our installedApps list.
                App appItem = new App();
                boolean hasData = false;
                PackageInfo pInfo;
                try {
                    pInfo = pm.getPackageInfo(packageInfo.packageName, 0);    
                    //Check whether there is data for this game in the community data directory
                    File dirDef = new File("/sdcard//lorvedex/community_data/", packageInfo.packageName);                  
                    
                    hasData = GenUtils.appHasData(dirDef, packageInfo.packageName);
                    appItem.setInstalled(true);
                    appItem.setVersion(pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }               
                
                appItem.setTitle(packageInfo.loadLabel(pm).toString());
                appItem.setPackageName(packageInfo.packageName);
                appItem.setDataPresent(hasData);
                mMapApps.put(packageInfo.packageName, appItem);
            }
        }   
        
        
    }
}
