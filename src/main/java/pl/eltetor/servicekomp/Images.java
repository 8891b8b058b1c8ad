/*
 * Gets photos from the camera or the document picker and shrinks them to JPEG bytes. The
 * constructor registers the result launchers, as the activity API requires before the activity
 * starts, and deletes capture files older than one hour. takingPhoto(true) is set before each
 * launch and reset in every result or failure path. Camera shots go to a temp file in the cache
 * "capture" folder, which is passed to owner.received. compress decodes at reduced size, applies
 * the EXIF orientation, then lowers the JPEG quality until the bytes fit.
 */
package pl.eltetor.servicekomp;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

final class Images {
  private final MainActivity owner;
  private File temp;
  private final ActivityResultLauncher<Uri> camera;
  private final ActivityResultLauncher<String[]> gallery;
  private final ActivityResultLauncher<String> permission;

  Images(MainActivity owner) {
    this.owner = owner;
    // On success, the file's URI and the file itself go to the owner. On cancel, the temp file is
    // deleted. Either way temp is cleared.
    camera = owner.registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
      owner.takingPhoto(false);
      if (temp != null && ok) owner.received(Collections.singletonList(
          Uri.fromFile(temp)), temp);
      else if (temp != null) temp.delete();
      temp = null;
    });
    gallery = owner.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), list -> {
      owner.takingPhoto(false);
      // The list is passed on as returned, including when the picker is cancelled.
      owner.received(list, null);
    });
    permission = owner.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
        ok -> {
      // Once permission is granted, capture is retried and this time passes the permission check.
      if (ok) capture();
      else owner.toast(owner.tr("Brak dostępu do aparatu.", "Camera permission denied."));
    });
    File old = new File(owner.getCacheDir(), "capture");
    File[] leftovers = old.listFiles();
    // Files older than 3,600,000 ms (one hour) are deleted. A missing folder gives null and is
    // skipped.
    if (leftovers != null) for (File f : leftovers)
      if (f.lastModified() < System.currentTimeMillis() - 3_600_000) f.delete();
  }

  void capture() {
    if (owner.checkSelfPermission(Manifest.permission.CAMERA) !=
        PackageManager.PERMISSION_GRANTED) {
      permission.launch(Manifest.permission.CAMERA);
      return;
    }
    try {
      File dir = new File(owner.getCacheDir(), "capture");
      dir.mkdirs();
      // temp is set before launch because the camera callback reads it.
      temp = File.createTempFile("photo-", ".jpg", dir);
      owner.takingPhoto(true);
      camera.launch(Updates.share(owner, temp));
    } catch (Exception e) {
      owner.takingPhoto(false);
      owner.toast(owner.tr("Aparat niedostępny.", "Camera unavailable."));
    }
  }

  void gallery() {
    try {
      owner.takingPhoto(true);
      gallery.launch(new String[] { "image/*" });
    } catch (Exception e) {
      owner.takingPhoto(false);
      owner.toast(owner.tr("Galeria niedostępna.", "Gallery unavailable."));
    }
  }

  static byte[] compress(Context context, Uri uri) throws Exception {
    ContentResolver resolver = context.getContentResolver();
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    try (InputStream in = resolver.openInputStream(uri)) {
      BitmapFactory.decodeStream(in, null, bounds);
    }
    // The first pass reads only the dimensions. Zero or negative sizes mean the stream did not
    // decode.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
    BitmapFactory.Options decode = new BitmapFactory.Options();
    decode.inSampleSize = 1;
    // The sample size doubles until the long side fits 2600. For example, 6000×4000 goes 6000 →
    // 3000 (2) → 1500 (4), giving about 1500×1000.
    while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 2_600)
      decode.inSampleSize *= 2;
    Bitmap bitmap;
    try (InputStream in = resolver.openInputStream(uri)) {
      bitmap = BitmapFactory.decodeStream(in, null, decode);
    }
    if (bitmap == null) throw new IOException();
    // A third stream is opened for EXIF. An IOException here keeps the bitmap as decoded.
    try (InputStream input = resolver.openInputStream(uri)) {
      ExifInterface exif = new ExifInterface(input);
      if (exif.isFlipped() || exif.getRotationDegrees() != 0) {
        Matrix matrix = new Matrix();
        // The mirror is applied first and the rotation after it, because postScale comes before
        // postRotate.
        if (exif.isFlipped()) matrix.postScale(-1, 1);
        matrix.postRotate(exif.getRotationDegrees());
        Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
            bitmap.getHeight(), matrix, true);
        // createBitmap can return the same object, so the source is recycled only when a new one
        // was made.
        if (oriented != bitmap) bitmap.recycle();
        bitmap = oriented;
      }
    } catch (IOException ignored) {}
    try {
      // The first quality to come in under 730,000 bytes wins. If none does, an IOException is
      // thrown, and finally recycles the bitmap in every case.
      for (int quality : new int[] { 87, 75, 60, 45 }) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) &&
            out.size() < 730_000) return out.toByteArray();
      }
      throw new IOException();
    } finally {
      bitmap.recycle();
    }
  }
}
