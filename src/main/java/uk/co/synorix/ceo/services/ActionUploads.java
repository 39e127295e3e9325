/*
 * Queues the PCN, photo, note, GPS and drive-off upload tasks in that order, and writes progress
 * entries through Errors.LogError. SendTechnical queues one separate task.
 */
package uk.co.synorix.ceo.services;

import android.content.Context;
import android.util.Log;

public class ActionUploads {
    public static void UploadAll(Context context){
        Log.e("PaymyPCN","Upload Started......");
        Errors.LogError(context,-1,"ActionUploads::UploadAll","(Started)");

        // execute() only queues each task, so the entries written after it mark launches, not
        // finished uploads.
        new PCNUpload(context).execute();
        Log.e("PCNUpload","Finished");
        Errors.LogError(context,-1,"ActionUploads::UploadAll","(PCN Finished)");

        new PhotoUpload(context).execute();
        Errors.LogError(context,-1,"ActionUploads::UploadAll","(Photos Finished)");

        new NoteUpload(context).execute();
        Errors.LogError(context,-1,"ActionUploads::UploadAll","(Notes Finished)");

        new GPSUpload(context).execute();

        new DriveOff(context).execute();
        Errors.LogError(context,-1,"ActionUploads::UploadAll","(Driveoff Finished)");
    }
    public static void SendTechnical(Context context){
        Errors.LogError(context,-1,"SendTechnical::Manual","(Started)");
        new SendTechnical(context).execute();
    }
}
