/*
 * Deletes files in the app's ads directory whose Ad row, matched by the file path stored as
 * local_url, was last played seven or more whole days ago; files with no matching row are kept.
 */
package com.taltalin.esm3ly.core.managers;

import android.util.Log;

import com.taltalin.esm3ly.app.episodesScreen.Ad;
import com.taltalin.lzeezamoduleflux.utils.Utils;

import java.io.File;
import java.util.List;

public class AdFilesManager {
    
    public static void startCheck () {

        final File adsDir = new File(Utils.getAppAdsDirectory());
        if(adsDir.isDirectory()){
            File[] files = adsDir.listFiles();
            if(files != null){
                for(final File file : files){
                    List<Ad> ads = Ad.find(Ad.class, "local_url = ?", file.getPath());
                    if(ads != null && ads.size() > 0){
                        int days = getDaysFromMillis(System.currentTimeMillis() - ads.get(0).getLastPlayingTime());
                        Log.i("Hadi", "Days = " + days);
                        if(days >= 7){
                            file.delete();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Whole days, rounded down: 604,799,999 ms, just under seven days, gives 6, so that file
     * stays.
     */
    private static int getDaysFromMillis (long milli) {
        return (int) (milli / (1000 * 60 * 60 * 24));
    }
}
