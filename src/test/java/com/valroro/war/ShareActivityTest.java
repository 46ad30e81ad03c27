/*
 * Robolectric tests that check how MainActivity saves and shares a finished sticker picture. Each
 * test reaches the save menu through finished(), presses buttons, then checks the effects through
 * Robolectric shadows: started intents, media scanner paths and toasts. picture() checks that a
 * saved file is a JPEG in the public Pictures folder and was scanned. sent() checks a share intent
 * and passes its stream to picture().
 */
package com.valroro.war;

import static com.valroro.war.App.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

    /** A photo with a sticker, finished: the save menu (state 5). */
    private static MainActivity finished() throws Exception {
        MainActivity activity = App.start().get();
        App.pickPhoto(activity, App.solid(100, 100, Color.RED));
        App.addSticker(activity, 0);
        click(activity, R.id.btn_ok);
        return activity;
    }

    /**
     * Returns the file behind uri. It fails unless that file sits in Pictures/PhotoStickers,
     * starts with the JPEG bytes and was handed to the media scanner.
     */
    private static File picture(Uri uri) throws Exception {
        File file = new File(uri.getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoStickers"),
                file.getParentFile());
        // Only the first two bytes are read, since 0xFF followed by 0xD8 opens every JPEG file.
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read()); // a JPEG
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        return file;
    }

    /**
     * Takes the next activity started for a result and checks that it shares the picture. With app
     * null, the started intent is a chooser that carries the send intent in EXTRA_INTENT.
     * Otherwise the started intent is the send itself, aimed at that package.
     */
    private static Intent sent(MainActivity activity, String app) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A share must not be started with request code 1.
        assertNotEquals(1, started.requestCode);
        Intent send = app == null ? (Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT) : started.intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // In the chooser case app is null, so the send intent must name no package.
        assertEquals(app, send.getPackage());
        assertEquals("image/jpeg", send.getType());
        picture((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getString(R.string.post_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Only presence is checked: the text must hold the description, hashtag and URL strings in
        // any order.
        assertTrue(text.contains(activity.getString(R.string.post_desc)) && text.contains(activity.getString(R.string.hash))
                && text.contains(activity.getString(R.string.url)));
        // The started intent is returned so that a caller can later deliver a result to it.
        return started.intent;
    }

    @Test
    public void saveWritesTheJpegToPicturesAndTellsTheUser() throws Exception {
        MainActivity activity = finished();
        click(activity, R.id.save);
        // The first path given to the scanner is taken as the saved picture.
        String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        picture(Uri.fromFile(new File(path)));
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePictureAndComingBackShowsTheSaveMenu() throws Exception {
        MainActivity activity = finished();
        click(activity, R.id.share);
        Intent chooser = sent(activity, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The instagram and vk buttons each start their own send, checked against that app's
        // package.
        click(activity, R.id.instagram);
        sent(activity, "com.instagram.android");
        click(activity, R.id.vk);
        sent(activity, "com.vkontakte.android");

        // Delivering RESULT_OK to the chooser, as if the user came back, must leave the save menu
        // showing.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveMenu).getVisibility());
    }

    @Test
    public void aMissingAppOpensItsStorePage() throws Exception {
        MainActivity activity = finished();
        Uri store = Uri.parse("market://details?id=com.vkontakte.android");
        // Only the store link is made resolvable. checkActivities(true) makes starting any
        // unresolvable intent fail, so the vk button must end up opening this market page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.id.vk);
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void withoutAPictureTheButtonsDoNothing() {
        // No photo is picked, so there is no finished picture: all four buttons must start nothing
        // and save nothing.
        MainActivity activity = App.start().get();
        for (int button : new int[] { R.id.save, R.id.share, R.id.instagram, R.id.vk }) {
            click(activity, button);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}
