package com.obrolio.savetransfer;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.example.mygame.MainActivity;
import com.example.mygame.MainActivityTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Drives the plugin that Cordova created for the started app, as the page and Android do. */
@RunWith(RobolectricTestRunner.class)
public class SaveTransferNativeTest {
    private static final Uri DOCUMENT = Uri.parse("content://documents/save.txt");
    private static final String NOT_SAVED =
        "The backup could not be saved. Check storage space and try again.";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SaveTransferNative plugin;
    private int requestCode;

    /** Records what the plugin answers the page. */
    static class Callback extends CallbackContext {
        volatile PluginResult result;

        Callback() { super("SaveTransferNative1", null); }

        @Override
        public void sendPluginResult(PluginResult pluginResult) { result = pluginResult; }
    }

    private void start(Bundle state) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = (state == null ? controller.setup() : controller.setup(state)).get();
        plugin = (SaveTransferNative) MainActivityTest.appView(activity).getPluginManager()
            .getPlugin("SaveTransferNative");
    }

    private Callback export(Object fileName, String text) throws Exception {
        Callback callback = new Callback();
        assertTrue(plugin.execute("exportFile", new JSONArray().put(fileName).put(text), callback));
        return callback;
    }

    /** Waits for the save dialog that the export starts. */
    private Intent picker() throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        var started = shadowOf(activity).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        return started.intent;
    }

    private void answer(int resultCode, Uri uri) {
        shadowOf(activity).callOnActivityResult(requestCode, resultCode,
            uri == null ? null : new Intent().setData(uri));
    }

    private static <T extends OutputStream> T destination(T stream) {
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerOutputStream(DOCUMENT, stream);
        return stream;
    }

    /** "true" or "false" for OK, else "error: " and the message. */
    private static String outcome(Callback callback) throws Exception {
        await(() -> callback.result != null);
        PluginResult result = callback.result;
        return result.getStatus() == PluginResult.Status.OK.ordinal() ? result.getMessage()
            : "error: " + result.getStrMessage();
    }

    /** Exports, recreates the activity from its saved state and returns the Toast of the result. */
    private String restoredOutcome(int resultCode, String temporaryFile) throws Exception {
        export("save.txt", "text");
        picker();
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        if (temporaryFile != null) {
            state.getBundle("plugin").getBundle("SaveTransferNative")
                .putString("temporaryFile", temporaryFile);
        }
        start(state);
        int shown = ShadowToast.shownToastCount();
        answer(resultCode, DOCUMENT);
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean temporaryFileLeft() {
        return activity.getCacheDir().list((dir, name) -> name.endsWith(".tmp")).length > 0;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void exportWritesTheTextToTheChosenDocument() throws Exception {
        start(null);
        Callback callback = export("a/b:c\\d\u0001.txt", "Save \u00e9\u2713");
        Intent intent = picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/plain", intent.getType());
        assertEquals("a_b_c_d_.txt", intent.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream document = destination(new ByteArrayOutputStream());
        answer(RESULT_OK, DOCUMENT);
        assertEquals("true", outcome(callback));
        assertEquals("Save \u00e9\u2713", document.toString(UTF_8));
        assertFalse(temporaryFileLeft());

        export(JSONObject.NULL, "text");
        assertTrue(picker().getStringExtra(Intent.EXTRA_TITLE).endsWith(".roa-save.txt"));
    }

    @Test
    public void cancellingThePickerAnswersFalse() throws Exception {
        start(null);
        Callback callback = export("save.txt", "text");
        picker();
        answer(RESULT_CANCELED, null);
        assertEquals("false", outcome(callback));
        assertFalse(temporaryFileLeft());
    }

    @Test
    public void refusesWhatCannotBeExported() throws Exception {
        start(null);
        assertEquals("error: The backup is empty or too large.", outcome(export("save.txt", "")));
        assertEquals("error: The filename is too long.", outcome(export("s".repeat(181), "text")));
        assertFalse(plugin.execute("importFile", new JSONArray(), new Callback()));

        Callback first = export("save.txt", "text");
        assertEquals("error: Another export is still in progress.",
            outcome(export("other.txt", "text")));
        picker();
        destination(new ByteArrayOutputStream());
        answer(RESULT_OK, DOCUMENT);
        assertEquals("true", outcome(first));
    }

    @Test
    public void refusesDestinationsThatCannotBeWritten() throws Exception {
        start(null);
        for (Uri uri : new Uri[] {null, Uri.parse("file:///sdcard/save.txt")}) {
            Callback callback = export("save.txt", "text");
            picker();
            answer(RESULT_OK, uri);
            assertEquals("error: Android did not return a valid destination. Please try again.",
                outcome(callback));
        }
        destination(new OutputStream() {
            @Override
            public void write(int b) throws IOException { throw new IOException("full"); }
        });
        Callback callback = export("save.txt", "text");
        picker();
        answer(RESULT_OK, DOCUMENT);
        assertEquals("error: " + NOT_SAVED, outcome(callback));
        assertFalse(temporaryFileLeft());
    }

    @Test
    public void resumesTheExportAfterTheActivityIsRecreated() throws Exception {
        start(null);
        ByteArrayOutputStream document = destination(new ByteArrayOutputStream());
        assertEquals("Save backup exported.", restoredOutcome(RESULT_OK, null));
        assertEquals("text", document.toString(UTF_8));
        assertEquals("Export cancelled.", restoredOutcome(RESULT_CANCELED, null));
        assertFalse(temporaryFileLeft());

        File notes = new File(activity.getCacheDir(), "notes.tmp");
        assertTrue(notes.createNewFile());
        assertEquals(NOT_SAVED, restoredOutcome(RESULT_OK, "notes.tmp"));
        assertTrue(notes.isFile());
    }

    @Test
    public void pageReloadCancelsThePendingExport() throws Exception {
        start(null);
        Callback callback = export("save.txt", "text");
        picker();
        WebView webView = (WebView) MainActivityTest.appView(activity).getView();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://localhost/", null);
        assertEquals("error: Export cancelled because the page was reloaded. Please try again.",
            outcome(callback));
        assertFalse(temporaryFileLeft());
        ByteArrayOutputStream document = destination(new ByteArrayOutputStream());
        answer(RESULT_OK, DOCUMENT);
        assertEquals(0, document.size());
    }
}
