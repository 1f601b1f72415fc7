/*
 * Exports a backup text from the web layer to a location the user picks in Android's
 * create-document dialog. execute validates the arguments, writes the text to a temporary cache
 * file on the thread pool, then opens the dialog on the main thread. onActivityResult copies that
 * file to the returned content URI on the thread pool. The single `pending` slot, guarded by the
 * lock on this, allows one export at a time, and every outcome goes through finish, which clears
 * the slot, deletes the temporary file and answers the callback. If the activity is recreated, the
 * saved file name lets a restored operation resume and report through a toast as well.
 */
package com.obrolio.savetransfer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/** Native destination picker for exporting save backups through the system document dialog. */
public class SaveTransferNative extends CordovaPlugin {
    /**
     * Request code that lets onActivityResult ignore results meant for other plugins.
     */
    private static final int REQUEST_EXPORT = 31842;
    /**
     * The limit is checked twice: once on the character count, and again on the UTF-8 byte count,
     * since one char can encode to as many as three bytes.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * The restore path reuses this prefix to accept only file names this plugin created.
     */
    private static final String PREFIX = "roa-save-export-";

    /**
     * Holds at most one export at a time; it is read and written only under the lock on this.
     */
    private Pending pending;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
        throws JSONException {
        // Argument 1 is the backup text, and argument 0 is the optional file name.
        if (!"exportFile".equals(action)) return false;
        String text = args.getString(1);
        if (text.length() == 0 || text.length() > MAX_BYTES) {
            callbackContext.error("The backup is empty or too large.");
            return true;
        }
        String rawFilename = args.optString(
            args.isNull(0) ? -1 : 0, // JSON null would read as "null": use the default instead
            "Relicts-of-Aeson-save.roa-save.txt"
        );
        // Backslash, slash, colon and control characters 0x00 to 0x1f each become an underscore,
        // so "a/b:c" becomes "a_b_c"; the length stays the same, so the 180 limit applies to the
        // name as given.
        String filename = rawFilename.replaceAll("[\\\\/:\\x00-\\x1f]", "_");
        if (filename.length() > 180) {
            callbackContext.error("The filename is too long.");
            return true;
        }
        final Pending operation = new Pending(callbackContext);
        // Check and claim happen in one locked step, so a second concurrent call is refused
        // instead of overwriting the first.
        synchronized (this) {
            if (pending != null) {
                callbackContext.error("Another export is still in progress.");
                return true;
            }
            pending = operation;
        }
        Context context = cordova.getContext().getApplicationContext();
        cordova.getThreadPool().execute(() -> {
            try {
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX_BYTES) {
                    throw new IOException("The backup is too large.");
                }
                operation.file = File.createTempFile(PREFIX, ".tmp", context.getCacheDir());
                try (FileOutputStream output = new FileOutputStream(operation.file)) {
                    output.write(bytes);
                }
                // The dialog is started on the main looper; if onReset or a restore replaced
                // `pending` meanwhile, the new file is deleted and no dialog opens.
                new Handler(Looper.getMainLooper()).post(() -> {
                    synchronized (this) {
                        if (pending != operation) { removeTemporaryFile(operation); return; }
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TITLE, filename);
                        cordova.startActivityForResult(this, intent, REQUEST_EXPORT);
                    } catch (RuntimeException e) {
                        finish(operation, "Android could not open the save dialog.", false);
                    }
                });
            } catch (IOException | RuntimeException e) {
                finish(
                    operation,
                    "The backup could not be prepared. Check available storage space.",
                    false
                );
            }
        });
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_EXPORT) return;
        Pending operation;
        synchronized (this) { operation = pending; }
        if (operation == null) return;
        // A cancelled dialog is not an error: finish sends OK with false.
        if (resultCode != Activity.RESULT_OK) {
            finish(operation, null, false);
            return;
        }
        Uri uri = intent != null ? intent.getData() : null;
        // Only content URIs are accepted, because the copy writes through the ContentResolver.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            finish(
                operation,
                "Android did not return a valid destination. Please try again.",
                false
            );
            return;
        }
        Context context = cordova.getContext().getApplicationContext();
        cordova.getThreadPool().execute(() -> {
            try {
                if (operation.file == null || !operation.file.isFile()) {
                    throw new IOException("Temporary backup unavailable.");
                }
                try (FileInputStream input = new FileInputStream(operation.file);
                     OutputStream output = context.getContentResolver()
                        .openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException("Destination unavailable.");
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                    output.flush();
                }
                finish(operation, null, true);
            } catch (IOException | RuntimeException e) {
                finish(
                    operation,
                    "The backup could not be saved. Check storage space and try again.",
                    false
                );
            }
        });
    }

    /**
     * Only the file name is kept, because the callback cannot be stored in a Bundle.
     */
    @Override
    public synchronized Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        if (pending != null && pending.file != null) {
            state.putString("temporaryFile", pending.file.getName());
        }
        return state;
    }

    @Override
    public synchronized void onRestoreStateForActivityResult(
        Bundle state,
        CallbackContext callbackContext
    ) {
        Pending operation = new Pending(callbackContext);
        operation.restored = true;
        String name = state == null ? null : state.getString("temporaryFile");
        // Prefix, suffix and the absence of separators keep the rebuilt path inside the cache
        // directory.
        if (name != null && name.startsWith(PREFIX) && name.endsWith(".tmp")
            && name.indexOf('/') < 0 && name.indexOf('\\') < 0) {
            operation.file = new File(cordova.getContext().getCacheDir(), name);
        }
        // The restored operation takes the slot with the callback passed in here.
        pending = operation;
    }

    @Override
    public void onReset() {
        final Pending operation;
        synchronized (this) {
            operation = pending;
            pending = null;
        }
        if (operation != null) {
            operation.callback.error(
                "Export cancelled because the page was reloaded. Please try again."
            );
            removeTemporaryFile(operation);
        }
    }

    /**
     * The identity check makes a stale operation only delete its own file, leaving the current one
     * untouched.
     */
    private void finish(Pending operation, String error, boolean saved) {
        synchronized (this) {
            if (pending != operation) { removeTemporaryFile(operation); return; }
            pending = null;
        }
        removeTemporaryFile(operation);
        if (error != null) operation.callback.error(error);
        else operation.callback.sendPluginResult(
            new PluginResult(PluginResult.Status.OK, saved)
        );
        // For a restored operation the outcome is also shown as a long toast: the error, "Save
        // backup exported." or "Export cancelled.".
        if (operation.restored) {
            final String message = error != null ? error
                : (saved ? "Save backup exported." : "Export cancelled.");
            new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(cordova.getContext(), message, Toast.LENGTH_LONG).show()
            );
        }
    }

    private void removeTemporaryFile(Pending operation) {
        if (operation.file != null && operation.file.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            operation.file.delete();
        }
    }

    /**
     * The callback is fixed at creation; file is set on a worker thread once written, and restored
     * marks operations rebuilt after recreation.
     */
    static class Pending {
        final CallbackContext callback;
        File file;
        boolean restored;

        Pending(CallbackContext callback) { this.callback = callback; }
    }
}
