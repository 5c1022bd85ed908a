/*
 * Small stream and file helpers: copying bytes, reading a whole file or stream into a UTF-8
 * string, writing a string out, and deleting recursively. The read and write methods catch every
 * exception and print it, then return null or do nothing, so a caller sees failure only as a null
 * result or an unchanged file. On the normal path the methods close the streams they are given.
 */
package com.talbenia.library;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class FileUtils {

    /**
     * Copies in 4 KiB chunks until the end of input, then closes out before in. If an exception is
     * thrown, neither stream is closed here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.close();
        in.close();
    }

    /**
     * Recurses into directories, deleting every child and then the directory itself, and returns
     * true only if every deletion succeeded. A null file gives false, and a directory that can't be
     * listed counts only its own deletion.
     */
    public static boolean delete(File file) {
        boolean result;
        if (file == null) {
            result = false;
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            result = true;
            if (files != null) {
                for (File child : files) {
                    result &= delete(child);
                }
            }
            result &= file.delete();
        } else {
            result = file.delete();
        }
        return result;
    }

    /**
     * Returns null both for a missing file and for a failed read, so a caller can't tell the two
     * apart.
     */
    public static String read(File fileSource) {
        String result;
        try {
            if (fileSource.exists()) {
                result = read(new FileInputStream(fileSource));
            } else {
                result = null;
            }
        } catch (Exception ex) {
            result = null;
            ex.printStackTrace();
        }
        return result;
    }

    public static String read(InputStream source) {
        String result;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte b[] = new byte[1024];
            int len;
            // All bytes are collected in memory before any decoding is done.
            while ((len = source.read(b)) != -1) {
                buffer.write(b, 0, len);
            }
            source.close();
            // The whole content is decoded once as UTF-8, Android's default charset, so a
            // character whose bytes span two chunks stays whole.
            result = buffer.toString("UTF-8");
        } catch (Exception ex) {
            result = null;
            ex.printStackTrace();
        }
        return result;
    }

    public static void write(String textSource, File fileDestination) {
        try {
            if (textSource == null) {
                // Null text deletes the destination instead of writing an empty file, so read on
                // that file then returns null.
                fileDestination.delete();
            } else {
                write(textSource, new FileOutputStream(fileDestination));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void write(String textSource, OutputStream destination) {
        try {
            if (textSource != null) {
                // PrintWriter keeps write errors to itself instead of throwing them, so a failed
                // write to the stream is not reported here.
                PrintWriter writer = new PrintWriter(destination);
                writer.write(textSource);
                writer.close();
                destination.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
