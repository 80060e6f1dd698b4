/*
 * Obtains an image from the document picker or the camera and stores a normalized JPEG copy.
 * Either source first lands in a temporary file. process then runs on a background thread: it
 * reads EXIF orientation, downsamples to at most 640 px on the longer side, rotates, writes a JPEG
 * with a random name under UI.imgDir, and deletes the source. finish delivers the bare file name,
 * or null on failure, to Result on the UI thread. A cancelled pick or capture never calls Result.
 */
package com.ralvinix.sandouqi;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * اختيار/التقاط صورة بدون مكتبات خارجية. الصورة تُنسخ إلى مجلد داخلي خاص
 * ويُعاد اسمها (وليس مسارها). بلا صلاحية تخزين للمعرض (Storage Access Framework).
 */
public final class ImagePicker {

    public interface Result {
        /**
         * Receives a bare file name, not a path. The callback is never invoked when the user
         * cancels.
         */
        void onImage(String fileName); // null عند الفشل
    }

    private ImagePicker() {
    }

    private static boolean hasCam(MainActivity a) {
        // Before API 23, permissions are granted at install time, so no runtime check is needed.
        return Build.VERSION.SDK_INT < 23
                || a.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** يفتح منتقي المعرض (لا يحتاج صلاحية تخزين). */
    public static void gallery(final MainActivity a, final Result r) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        a.launch(i, new MainActivity.ResultCb() {
            public void onResult(int code, Intent data) {
                if (code != Activity.RESULT_OK || data == null || data.getData() == null) {
                    return;
                }
                final Uri uri = data.getData();
                // Copying and decoding run off the UI thread; every outcome returns through finish
                // or process.
                new Thread(new Runnable() {
                    public void run() {
                        File tmp = null;
                        try {
                            // A random name keeps concurrent picks from overwriting each other's
                            // temporary file.
                            tmp = new File(a.getCacheDir(),
                                    "pick_" + UUID.randomUUID().toString().replace("-", "") + ".tmp");
                            InputStream in = a.getContentResolver().openInputStream(uri);
                            if (in == null) {
                                throw new IOException();
                            }
                            FileOutputStream out;
                            try {
                                out = new FileOutputStream(tmp);
                            } catch (IOException e) {
                                in.close();
                                throw e;
                            }
                            try {
                                byte[] buf = new byte[16 * 1024];
                                int n;
                                long total = 0;
                                while ((n = in.read(buf)) > 0) {
                                    total += n;
                                    // The limit is 40 MiB (41,943,040 bytes). Once the running
                                    // total exceeds it, the copy aborts and the catch below
                                    // deletes the partial file.
                                    if (total > 40L * 1024 * 1024) {
                                        throw new IOException("big");
                                    }
                                    out.write(buf, 0, n);
                                }
                            } finally {
                                out.close();
                                in.close();
                            }
                        } catch (Throwable e) {
                            if (tmp != null) {
                                tmp.delete();
                            }
                            finish(a, null, r);
                            return;
                        }
                        process(a, tmp, r);
                    }
                }).start();
            }
        });
    }

    /** يفتح الكاميرا: يطلب الصلاحية إن لزم، ثم يكتب الالتقاط في ملف مؤقت. */
    public static void camera(final MainActivity a, final Result r) {
        if (!a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            a.toast("لا توجد كاميرا في هذا الجهاز");
            return;
        }
        if (!hasCam(a)) {
            Prefs.setCamAsked(true);
            // The callback re-checks the permission. It calls camera again when the permission is
            // granted and otherwise shows a toast.
            a.camPermCb = new Runnable() {
                public void run() {
                    if (hasCam(a)) {
                        camera(a, r);
                    } else {
                        a.toast("يلزم إذن الكاميرا لالتقاط الصورة (فعّله من إعدادات التطبيق)");
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 23) {
                a.requestPermissions(new String[]{Manifest.permission.CAMERA}, MainActivity.REQ_CAMERA);
            }
            return;
        }
        // The capture target lives in ShareProvider.dir so it can be exposed as a content URI for
        // the camera app to write to.
        final File file = new File(ShareProvider.dir(a),
                "capture_" + UUID.randomUUID().toString().replace("-", "") + ".jpg");
        Uri uri = ShareProvider.uriFor(file);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Setting ClipData lets the grant flags below apply to the EXTRA_OUTPUT URI, giving the
        // camera app read and write access to it.
        i.setClipData(ClipData.newRawUri("", uri));
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        a.launch(i, new MainActivity.ResultCb() {
            public void onResult(int code, Intent data) {
                // A capture can report OK without writing anything. A missing or empty file is
                // treated like a cancel: the file is removed and Result is not called.
                if (code != Activity.RESULT_OK || !file.exists() || file.length() == 0) {
                    file.delete();
                    return;
                }
                new Thread(new Runnable() {
                    public void run() {
                        process(a, file, r);
                    }
                }).start();
            }
        });
    }

    /**
     * Posts to the UI thread so Result always runs there. A toast is shown first when fileName is
     * null.
     */
    static void finish(final MainActivity a, final String fileName, final Result r) {
        a.runOnUiThread(new Runnable() {
            public void run() {
                if (fileName == null) {
                    a.toast("تعذّر قراءة الصورة أو حفظها");
                }
                r.onImage(fileName);
            }
        });
    }

    static void process(MainActivity a, File src, Result r) {
        int rot = 0;
        try {
            ExifInterface ex = new ExifInterface(src.getAbsolutePath());
            // Only the three plain rotations are mapped. Mirrored orientations, missing tags or an
            // unreadable EXIF block leave rot at 0.
            int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) {
                rot = 90;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
                rot = 180;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
                rot = 270;
            }
        } catch (Throwable ignored) {
        }

        String out = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first decode reads only the dimensions and allocates no pixels. If outWidth
            // stays 0 or below, the file is not decodable and out remains null.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getAbsolutePath(), o);
            if (o.outWidth > 0) {
                int target = 640;
                int sample = 1;
                // Doubles the sample while the halved size still reaches 640. For a 4000×3000
                // image, 4000/2 = 2000 and 4000/4 = 1000 pass, and 4000/8 = 500 stops, so sample
                // is 4 and the decode is about 1000×750.
                while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= target) {
                    sample *= 2;
                }
                o.inJustDecodeBounds = false;
                o.inSampleSize = sample;
                Bitmap bmp = BitmapFactory.decodeFile(src.getAbsolutePath(), o);
                if (bmp != null) {
                    float scale = 1f;
                    int max = Math.max(bmp.getWidth(), bmp.getHeight());
                    // An exact scale then finishes the job: for the 1000 px example, 640/1000 =
                    // 0.64 yields 640×480.
                    if (max > target) {
                        scale = (float) target / max;
                    }
                    Matrix m = new Matrix();
                    if (scale != 1f) {
                        m.postScale(scale, scale);
                    }
                    if (rot != 0) {
                        m.postRotate(rot);
                    }
                    // An identity matrix means the bitmap is already at most 640 px and upright,
                    // so it is saved without a second copy.
                    if (!m.isIdentity()) {
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                    }
                    out = UUID.randomUUID().toString().replace("-", "") + ".jpg";
                    FileOutputStream fos = new FileOutputStream(new File(UI.imgDir(a), out));
                    try {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    } finally {
                        fos.close();
                    }
                }
            }
        } catch (Throwable e) {
            out = null;
        }
        // The source is always deleted, whether or not the JPEG was written.
        src.delete();
        finish(a, out, r);
    }
}
