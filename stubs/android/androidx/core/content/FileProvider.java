/*
 * Stand-in for androidx core's FileProvider (not served here): serves the cache-path entries of the
 * android.support.FILE_PROVIDER_PATHS meta-data as content://<authority>/<name>/<file>.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

    /**
     * Only cache-path entries are read here, whereas the androidx FileProvider also maps
     * files-path, external-path and its other path kinds.
     */
    private static Map<String, File> roots(Context context, String authority) throws Exception {
        PackageManager packages = context.getPackageManager();
        Map<String, File> roots = new HashMap<>();
        try (XmlResourceParser xml = packages.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                .loadXmlMetaData(packages, "android.support.FILE_PROVIDER_PATHS")) {
            while (xml.next() != XmlResourceParser.END_DOCUMENT)
                if ("cache-path".equals(xml.getName()) && xml.getEventType() == XmlResourceParser.START_TAG)
                    roots.put(xml.getAttributeValue(null, "name"),
                            new File(context.getCacheDir(), xml.getAttributeValue(null, "path")).getCanonicalFile());
        }
        return roots;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (Map.Entry<String, File> root : roots(context, authority).entrySet())
                if (path.startsWith(root.getValue() + File.separator))
                    return new Uri.Builder().scheme("content").authority(authority).appendPath(root.getKey())
                            .appendEncodedPath(Uri.encode(path.substring(root.getValue().getPath().length() + 1), "/"))
                            .build();
        } catch (Exception ignored) {}
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            String name = uri.getPathSegments().get(0);
            File root = roots(getContext(), uri.getAuthority()).get(name);
            File file = new File(root, uri.getPath().substring(name.length() + 2)).getCanonicalFile();
            if (file.getPath().startsWith(root + File.separator)) return file;
        } catch (Exception ignored) {}
        throw new FileNotFoundException("Not a shared file: " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection is ignored and both columns always come back, whereas the androidx
        // FileProvider returns only the requested columns.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        try {
            cursor.addRow(new Object[] { file(uri).getName(), file(uri).length() });
        } catch (FileNotFoundException ignored) {}
        return cursor;
    }

    // Shared files are read only.
    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }

    /**
     * Throws here, whereas the androidx FileProvider deletes the shared file and returns 1 or 0.
     */
    @Override
    public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
}
