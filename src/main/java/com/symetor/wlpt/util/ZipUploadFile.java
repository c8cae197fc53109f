/*
 * Builds zip archives from a folder tree or a single file with java.util.zip. zipOneFolder first
 * walks the tree with listFile into two parallel lists, then copies each file into its own entry
 * in 1 KB chunks; zipOneFile does the same copy for one file. Index i in both lists refers to the
 * same file.
 */
package com.symetor.wlpt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into zip archives; zipOneFolder names entries by their path inside the folder,
 * zipOneFile by the file name, and I/O failures in zipOneFolder are printed rather than thrown.
 */
public class ZipUploadFile
{
  /**
   * Prints two marker lines only; no archive is made.
   */
  public static void main(String[] args)
  {
    System.out.println("begin zip");

    System.out.println("end zip");
  }

  // Collects all files below the given one with their bare file names, without folders
  static void listFile(File parentFile, List<String> name, List<File> file) throws IOException
  {
    // Recursion stops at non-directories, so a plain-file path yields a one-element list.
    if (parentFile.isDirectory()) {
      File[] files = parentFile.listFiles();
      // 目录无法读取时作为I/O异常处理
      if (files == null) throw new IOException("无法读取目录：" + parentFile);
      for (int i = 0; i < files.length; ++i) {
        listFile(files[i], name, file);
      }
    }
    else {
      file.add(parentFile);
      name.add(parentFile.getName());
    }
  }

  public static void zipOneFolder(String fileFolderPath, String zipFileName)
  {
    List<String> fileNames = new ArrayList<String>();
    List<File> files = new ArrayList<File>();

    try
    {
      File fileFolder = new File(fileFolderPath);
      listFile(fileFolder, fileNames, files);

      // The archive is created only after listing succeeds, so a listing failure leaves no output
      // file.
      FileOutputStream fileOut = new FileOutputStream(zipFileName);
      ZipOutputStream outputStream = new ZipOutputStream(fileOut);

      for (int i = 0; i < files.size(); ++i) {
        FileInputStream fileIn = new FileInputStream(files.get(i));

        // 条目名取文件在文件夹内的相对路径，不同子文件夹中的同名文件不会重复；单个文件时取文件名
        String sEntryName = fileFolder.toURI().relativize(files.get(i).toURI()).getPath();
        // Example: folder /data/in with file /data/in/a/b.txt gives entry "a/b.txt". Passing
        // /data/in/b.txt itself relativizes to "" and falls back to "b.txt".
        outputStream.putNextEntry(new ZipEntry("".equals(sEntryName) ? fileNames.get(i) : sEntryName));

        int iReadLen = -1;
        byte[] buffer = new byte[1024];

        while (true)
        {
          // A short read writes just iReadLen bytes, so the last chunk is not padded.
          if ((iReadLen = fileIn.read(buffer)) == -1) break;
          outputStream.write(buffer, 0, iReadLen);

          buffer = new byte[1024];
        }

        buffer = null;

        outputStream.closeEntry();

        fileIn.close();
      }

      // Closing writes the zip directory and closes the file stream. An empty folder has no
      // entries, which ZipOutputStream rejects here.
      outputStream.close();
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * Failures reach the caller. The source is opened before the archive, so a missing source
   * creates no zip file.
   */
  public static void zipOneFile(String oldFileName, String zipFileName) throws IOException {
    File oldFile = new File(oldFileName);

    FileInputStream fileIn = new FileInputStream(oldFile);

    FileOutputStream fileOut = new FileOutputStream(zipFileName);

    ZipOutputStream outputStream = new ZipOutputStream(fileOut);

    outputStream.putNextEntry(new ZipEntry(oldFile.getName()));

    int iReadLen = -1;
    byte[] buffer = new byte[1024];

    while (true)
    {
      if ((iReadLen = fileIn.read(buffer)) == -1) break;
      outputStream.write(buffer, 0, iReadLen);
    }

    buffer = null;

    outputStream.closeEntry();

    fileIn.close();

    outputStream.close();
  }
}
