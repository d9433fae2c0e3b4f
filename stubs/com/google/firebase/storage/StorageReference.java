// Stands in for Firebase Storage's StorageReference: putBytes / putFile store the bytes as a local
// file at <tmpdir>/firebase-storage/<path>; the Task completes on the main looper.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String joined = path;
        for (String segment : childPath.split("/")) {
            if (!segment.isEmpty()) {
                joined = joined.isEmpty() ? segment : joined + "/" + segment;
            }
        }
        return new StorageReference(joined);
    }

    /**
     * Unlike Firebase Storage, which uploads to the cloud and returns an UploadTask, this writes
     * the bytes to a local file under the system temp directory and returns a plain Task.
     */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> src = new TaskCompletionSource<>();
        try {
            File file = file();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            complete(src, file, null);
        } catch (IOException e) {
            complete(src, null, e);
        }
        return src.getTask();
    }

    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        try {
            return putBytes(Files.readAllBytes(new File(uri.getPath()).toPath()));
        } catch (IOException e) {
            TaskCompletionSource<UploadTask.TaskSnapshot> src = new TaskCompletionSource<>();
            complete(src, null, e);
            return src.getTask();
        }
    }

    private File file() {
        File file = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/" + path);
        file.getParentFile().mkdirs();
        return file;
    }

    private static void complete(final TaskCompletionSource<UploadTask.TaskSnapshot> src, final File file,
                                 final Exception error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    src.setResult(new UploadTask.TaskSnapshot(Uri.fromFile(file)));
                } else {
                    src.setException(error);
                }
            }
        });
    }
}
