/*
 * Static helpers that close streams, readers and writers while ignoring failures, and that read or
 * write a whole text file as one string. readFile and writeFile open the file, do the work, and
 * close it in a finally block through closeQuietly.
 */
package tv.tok.realmadridchina.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class IoUtils {
    /**
     * Null is accepted and ignored; any Throwable from close is swallowed, runtime errors
     * included, so the caller gets no sign that closing failed.
     */
    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Throwable e) {

        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (Throwable e) {

        }
    }

    public static void closeQuietly(Reader in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Throwable e) {

        }
    }

    public static void closeQuietly(Writer out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (Throwable e) {

        }
    }

    public static String readToString(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] chars = new char[1024];
        int i;
        // Appends only the i characters actually read, because a read may fill just part of the
        // buffer; for example, 2500 characters might arrive as 1024, 1024 and 452 before read
        // returns -1.
        while ((i = reader.read(chars)) != -1) {
            builder.append(chars, 0, i);
        }
        return builder.toString();
    }

    public static String readFile(File file) throws IOException {
        FileReader reader = null;
        try {
            // FileReader decodes the file with the platform default charset.
            reader = new FileReader(file);
            return readToString(reader);
        }
        finally {
            closeQuietly(reader);
        }
    }

    public static void writeFile(String text, File file) throws IOException {
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(text);
            // Closing inside the try lets a failed flush or close reach the caller as an
            // IOException; the close in finally covers the case where write itself threw.
            writer.close();
        }
        finally {
            closeQuietly(writer);
        }
    }
}
