package com.ralvinix.sandouqi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * مزوّد يكشف ملفات المجلد cache/share عبر روابط content://.
 *
 * لا يقبل إلا اسم ملف بسيط داخل ذلك المجلد (لا '/' ولا '..')، فيُغلق المسار أمام أي
 * محاولة لقراءة ملفات خارج مجلد المشاركة. الكتابة مسموحة فقط للملفات التي تبدأ بـ capture_.
 */
public final class ShareProvider extends ContentProvider {

    /** يجب أن يطابق android:authorities في AndroidManifest.xml. */
    public static final String AUTH = "com.ralvinix.sandouqi.share";

    /** مجلد المشاركة داخل ذاكرة التطبيق المؤقتة (cache/share). */
    public static File dir(Context c) {
        File d = new File(c.getCacheDir(), "share");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** content:// لملف داخل مجلد المشاركة. */
    public static Uri uriFor(File f) {
        // Only the file name is kept, so a file resolves only if it lies directly in dir().
        return Uri.parse("content://" + AUTH + "/" + f.getName());
    }

    /** يُحوّل URI إلى الملف داخل مجلد المشاركة، أو يرمي إذا كان خارجه أو غير موجود. */
    private File resolve(Uri uri) throws FileNotFoundException {
        // getLastPathSegment() is decoded, so an encoded "%2F" arrives here as "/" and is
        // rejected.
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains(".."))
            throw new FileNotFoundException();
        File f = new File(dir(getContext()), name);
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing "w" ("w", "rw", "wt") takes this path. Only capture_ names open for
        // writing, created if absent and truncated.
        if (mode != null && mode.contains("w")) {
            String name = uri.getLastPathSegment();
            if (name == null || name.contains("/") || name.contains("..")
                    || !name.startsWith("capture_"))
                throw new FileNotFoundException();
            File f = new File(dir(getContext()), name);
            return ParcelFileDescriptor.open(f,
                    ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
        }
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File f = resolve(uri);
            MatrixCursor c = new MatrixCursor(new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            c.addRow(new Object[] { f.getName(), f.length() });
            return c;
        } catch (FileNotFoundException e) {
            // A missing or rejected file gives a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // valueOf turns a null segment into "null", so getType never throws; anything but .png
        // gets octet-stream.
        String name = String.valueOf(uri.getLastPathSegment());
        return name.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
