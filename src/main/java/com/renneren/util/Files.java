/*
 * Static helpers that create files, write and read text, and write and read serialized Java
 * objects. create makes a missing file along with its parent folders. The force variants call
 * create first, so writes also succeed on a fresh path. The writers and readObject lock on the
 * File instance passed in, which orders only those callers that share that same object, not
 * callers holding different File objects for the same path.
 */
package com.renneren.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Files {

    private final static String TAG = "FILES";

    public static File create(String filePath, String fileName) throws IOException {
        File file = new File(filePath, fileName);
        return create(file);
    }

    public static File create(File file) throws IOException {
        if (!file.exists()) {
            // The path needs a parent folder here, since getParentFile returns null for a bare
            // name such as new File("a.txt").
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        return file;
    }

    public static void write(File file, Object value, boolean overWrite) throws IOException {
        synchronized (file) {
            // The second FileWriter argument means append, so overWrite true truncates the file
            // and false appends to it; every value is followed by a line separator.
            FileWriter fw = new FileWriter(file.getAbsoluteFile(), !overWrite);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(value.toString());
            bw.newLine();
            bw.close();
        }
    }

    public static void forceWrite(File file, Object value, boolean overWrite) throws IOException {
        create(file);
        write(file, value, overWrite);
    }

    public static String read(File file) throws IOException {
        FileReader fileReader = new FileReader(file);
        String content = null;
        try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            DRLogger.i(TAG, "Reading file");
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // content stays null for an empty file, and lines are joined with no separator, so
                // "a\nb" reads back as "ab".
                if (content == null) content = "";
                content += line;
            }
        }
        DRLogger.i(TAG, "Successful reading");
        DRLogger.d(TAG, "Loaded content : " + content);
        return content;
    }

    public static void writeObject(File file, Object object) throws FileNotFoundException, IOException {
        synchronized (file) {
            // FileOutputStream truncates any existing file before the object is written, so the
            // file holds exactly one object.
            FileOutputStream fout = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(object);
            fout.close();
            oos.close();
        }
    }

    public static void forceWriteObject(File file, Object object) throws IOException {
        create(file);
        writeObject(file, object);
    }

    public static Object readObject(File file) throws FileNotFoundException, IOException, ClassNotFoundException {
        synchronized (file) {
            // Reads the single object written by writeObject; it throws ClassNotFoundException if
            // that class is not on the classpath, and the caller must cast the result.
            try (FileInputStream fin = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(fin)) {
                return ois.readObject();
            }
        }
    }
}
