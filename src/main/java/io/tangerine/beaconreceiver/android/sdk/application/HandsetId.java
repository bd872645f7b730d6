/*
 * Returns a handset identifier in one of two modes: the telephony device ID, or a random UUID kept
 * in an app-private file so that later calls return the same value. The public method picks the
 * source by mode, and the private overload scans the app's file list to decide whether to read the
 * file or create it.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class HandsetId {
    private static final String HandsetIdFile = "handsetId";
    private static final String TAG = "HandsetId";

    public enum Type {
        Imei,
        Guid,
    }

    public static String getGuid(Type mode, Context context){
        // Stays null if mode is null, because neither branch matches.
        String id = null;

        if( mode == Type.Imei ){
            id = getHandsetId(context);
        }

        if( mode == Type.Guid ){
            id = getGuid(context);
        }

        return id;
    }

    private static String getGuid(Context context){
        String ret = null;
        boolean isFileExist = false;

        String[] fileList = context.fileList();

        for(String filename : fileList){
            if(HandsetIdFile.equals(filename)) {
                isFileExist = true;
            }
        }

        try {
            if(isFileExist) {
                InputStream fis = context.openFileInput(HandsetIdFile);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                // The file is written without a newline, so the first line holds the whole UUID.
                ret = br.readLine();
                br.close();
            } else {
                // 未取得
                OutputStream fos = context.openFileOutput(HandsetIdFile, Context.MODE_PRIVATE);
                ret = UUID.randomUUID().toString();
                // A UUID string is ASCII only, so the default-charset bytes read back unchanged as
                // UTF-8.
                fos.write(ret.getBytes());
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // If writing fails after the UUID is generated, the unsaved value is still returned, so
        // the next call makes a new one.
        return ret;
    }

    private static String getHandsetId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = tm.getDeviceId();
        return tmDevice;
    }



}
