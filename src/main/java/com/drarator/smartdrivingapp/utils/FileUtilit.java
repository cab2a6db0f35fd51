/*
 * Lazily created singleton that writes time-stamped log lines to one file in an external storage
 * folder, but only while PreferencesStore reports logging as on. getInstance opens the file
 * whenever the shared closed flag is set, write appends a line and counts it, and close shuts the
 * stream. Because the file name is fixed and the stream is opened without append, each reopen
 * overwrites the previous log.
 */
package com.drarator.smartdrivingapp.utils;

import android.os.Environment;
import android.text.format.DateFormat;

import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class FileUtilit {
    private Calendar calendar;
    private File outDir;
    private FileOutputStream fos;
    private static FileUtilit fileUtilit;
    String FileName, DirName;
    /**
     * Static and true at start, so the first getInstance call tries to open the file.
     */
    static boolean isFileClose = true;
    long lineNumber = 0;

    /**
     * If logging is off or opening fails, the flag stays true and the returned instance silently
     * ignores writes.
     */
    public static FileUtilit getInstance(){
        if (fileUtilit == null ){
            fileUtilit = new FileUtilit();
        }
        if(isFileClose)//when file is closed but new message to write to file has come
            fileUtilit.Initialize();

        return fileUtilit;
    }

    private void Initialize() {
        if (PreferencesStore.getInstance().getLogining()) {
            DirName = "AutoScanner";
            FileName = "";
            lineNumber = 0;
            calendar=Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minut = calendar.get(Calendar.MINUTE);
            int sec = calendar.get(Calendar.SECOND);
            int milis = calendar.get(Calendar.MILLISECOND);
            String data = (String) DateFormat.format("yyyy_MM_dd", new Date());
            data += "_" + String.valueOf(hour) + "_" + String.valueOf(minut) + "_" + String.valueOf(sec) + "_" + String.valueOf(milis);

            //creating folder if its not yet
            File rootPath = new File(Environment.getExternalStorageDirectory(), DirName);
            if(!rootPath.exists()) rootPath.mkdir();

            // FileOutputStream(File) truncates, so every Initialize starts this file empty.
            FileName = "SDA_logs.txt";
            outDir = new File(rootPath, FileName);
            // When storage is not mounted, fos is left unset and isFileClose stays true, which
            // keeps write from touching it.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    fos = new FileOutputStream(outDir);
                    isFileClose = false;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void write(String data){
        if (PreferencesStore.getInstance().getLogining()) {
            if(!isFileClose) {
                try {
                    calendar = Calendar.getInstance();
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minut = calendar.get(Calendar.MINUTE);
                    int sec = calendar.get(Calendar.SECOND);
                    int milis = calendar.get(Calendar.MILLISECOND);
                    // Fields are not zero-padded, so 9h 5m 3s 7ms prints as 9:5:3:7.
                    String time = String.valueOf(hour) + ":" + String.valueOf(minut) + ":" + String.valueOf(sec) + ":" + String.valueOf(milis);

                    fos.write((time + " " + data + "\n").getBytes());
                    lineNumber++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close(){
        // The second condition lets an open file be closed even after logging was switched off.
        if (PreferencesStore.getInstance().getLogining() || !isFileClose) {
            if(!isFileClose) {
                try {
                    fos.close();
                    isFileClose = true;
                    // Short logs are discarded: with 9 lines written the file is deleted, with 10
                    // it is kept.
                    if(lineNumber<10){
                        outDir.delete();
                        lineNumber = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isClosed() {
        return isFileClose;
    }

    /**
     * Null until an Initialize call runs with logging on.
     */
    public String getFileName(){
        return FileName;
    }

}
