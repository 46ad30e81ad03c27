/*
 * Base activity that saves a bitmap as a JPEG in a named folder of the shared Pictures directory
 * and shares it with a send intent, either through the system chooser or aimed at one app package.
 * setShareData must be called first, because saveImage builds the folder path from it. Every share
 * saves a new file first and stops if saving failed. When the target app is missing, its store
 * page is opened instead.
 */
package com.valroro.war;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareActivity extends Activity {
    private static final int SHARE_REQUEST = 2;
    private String vkId;
    private String folder;

    protected void setShareData(String vkId, String folder) {
        this.vkId = vkId;
        this.folder = folder;
    }

    protected void saveToGallery(Bitmap bitmap) {
        if (saveImage(bitmap) != null) {
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        }
    }

    protected void shareImage(String title, String desc, String hash, String url, Bitmap bitmap) {
        share(null, title, desc, hash, url, bitmap);
    }

    protected void shareInstagram(String title, String desc, String hash, String url, Bitmap bitmap) {
        share("com.instagram.android", title, desc, hash, url, bitmap);
    }

    protected void shareVk(String title, String desc, String hash, String url, Bitmap bitmap) {
        share("com.vkontakte.android", title, desc, hash, url, bitmap);
    }

    private void share(String app, String title, String desc, String hash, String url, Bitmap bitmap) {
        File file = saveImage(bitmap);
        if (file == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The title goes in the subject; the text joins description, hash and link with single
        // spaces.
        intent.putExtra(Intent.EXTRA_TEXT, desc + " " + hash + " " + url);
        if (app == null) {
            startActivityForResult(Intent.createChooser(intent, title), SHARE_REQUEST);
            return;
        }
        intent.setPackage(app);
        // Aiming at a package that is not installed throws ActivityNotFoundException; the store
        // app link is tried first, then the web page if nothing handles that.
        try {
            startActivityForResult(intent, SHARE_REQUEST);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app)));
            }
        }
    }

    private File saveImage(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        dir.mkdirs();
        // Naming the file by the current millisecond gives each save its own file.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e("ShareActivity", "Could not save " + file, e);
            return null;
        }
        // The media scan makes the new file show up in gallery apps; it runs asynchronously, with
        // no callback.
        MediaScannerConnection.scanFile(this, new String[] { file.getPath() }, new String[] { "image/jpeg" }, null);
        return file;
    }
}
