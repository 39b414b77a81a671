package ru.selbedex.mid.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;

import ru.selbedex.mid.helper.FilePathHelper;

/**
 * Fetches the file at the intent's data URL into files/<last path segment> on a worker thread,
 * then sends one empty Message to the optional messenger extra, whether or not the fetch worked.
 */
public class Downloader extends IntentService {

    public Downloader() {
        super("Downloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        fetch(this, intent.getData());
        Messenger messenger = intent.getParcelableExtra(CountryDownloader.EXTRA_MESSENGER);
        if (messenger != null) {
            try {
                messenger.send(Message.obtain());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks until done. A failed or non-200 fetch leaves no file behind.
     */
    public static void fetch(Context context, Uri uri) {
        if (uri == null || uri.getLastPathSegment() == null) {
            return;
        }
        File file = new File(FilePathHelper.getStoragePath(context, FilePathHelper.FILE_DIR), uri.getLastPathSegment());
        try {
            HttpRequest request = HttpRequest.get(uri.toString());
            if (request.ok()) {
                request.receive(file);
            }
        } catch (HttpRequest.HttpRequestException e) {
            e.printStackTrace();
            file.delete();
        }
    }
}
