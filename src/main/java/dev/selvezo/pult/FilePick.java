/*
 * Reads the files behind picker Uris into memory and returns name/bytes maps in input order. For
 * each Uri it asks the content resolver for display name and size, rejects a file whose reported
 * size exceeds MAX_SIZE before opening it, then reads the whole stream and checks the real length
 * again. The first failure throws and discards everything already read.
 */
package dev.selvezo.pult;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Чтение выбранных пикером [Uri] в байты. Слишком большой или нечитаемый файл — ошибка.
 */
public final class FilePick {

    public static final FilePick INSTANCE = new FilePick();

    /** потолок одного файла: больше 95 МБ — «слишком велик». */
    public static final long MAX_SIZE = 95L * 1024 * 1024;

    private FilePick() {}

    private String displayName(Context context, Uri uri) throws IOException {
        Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor == null) return null;
        // A cursor with no rows yields null, and read then falls back to the Uri path.
        try { return cursor.moveToFirst() ? cursor.getString(0) : null; }
        finally { cursor.close(); }
    }

    private Long sizeOf(Context context, Uri uri) throws IOException {
        Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.SIZE}, null, null, null);
        if (cursor == null) return null;
        try {
            // null when the provider reports no size, leaving only the check after reading.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally { cursor.close(); }
    }

    /** [{name, bytes}] в порядке выбора; ошибка на первом файле больше 95 МБ. */
    public List<Map<String, Object>> read(Context context, List<? extends Uri> uris) {
        try {
            ArrayList<Map<String, Object>> out = new ArrayList<>(uris.size());
            for (Uri uri : uris) {
                String name = displayName(context, uri);
                // Name fallback order: display name, then the last path segment, then "file".
                if (name == null) {
                    name = uri.getLastPathSegment();
                    if (name == null) name = "file";
                }
                Long fileSize = sizeOf(context, uri);
                if (fileSize != null && fileSize > MAX_SIZE) {
                    Intrinsics.throwIllegalState(name + " больше 95 МБ");
                    return null;
                }
                InputStream input = context.getContentResolver().openInputStream(uri);
                if (input == null) { Intrinsics.throwIllegalState(name + " не читается"); return null; }
                byte[] bytes;
                try (InputStream stream = input) {
                    ByteArrayOutputStream buffer =
                            new ByteArrayOutputStream(Math.max(8192, stream.available()));
                    stream.transferTo(buffer);
                    bytes = buffer.toByteArray();
                }
                // Catches files whose size was unknown or misreported by the provider.
                if (bytes.length > MAX_SIZE) {
                    Intrinsics.throwIllegalState(name + " больше 95 МБ");
                    return null;
                }
                out.add(MapsKt.mapOf(
                        new Pair("name", name), new Pair("bytes", bytes)));
            }
            return out;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** пробрасывает проверяемое исключение без обёртки. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
