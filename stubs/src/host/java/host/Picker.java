// Stand-in for the system file picker's documents provider: it serves a local file under a
// content URI, with its display name and size to query and its bytes to openInputStream
// (through Robolectric's content resolver, which reads no provider's file descriptors here).
package host;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public final class Picker extends QiAgent.Provider {
    public static final String AUTHORITY = "host.picker.documents";
    private static final List<File> documents = new CopyOnWriteArrayList<>();

    /** Offers the file as a picked document: content://AUTHORITY/<id>/<file name>. */
    public static Uri offer(File file) {
        documents.add(file.getAbsoluteFile());
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(String.valueOf(documents.size() - 1)).appendPath(file.getName()).build();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(document(uri));
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /**
     * Answers the activity's open picker request with the file (null: the user cancels); false
     * when no picker is open.
     */
    public static boolean answer(Activity activity, File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) return false;
        if (file == null) shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        else shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(offer(file)));
        return true;
    }

    private static File document(Uri uri) throws FileNotFoundException {
        try {
            return documents.get(Integer.parseInt(uri.getPathSegments().get(0)));
        } catch (RuntimeException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = document(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }
}
