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
 * Packs files into zip archives; all entries are written flat at the archive root, and I/O
 * failures in zipOneFolder are printed rather than thrown.
 */
public class ZipUploadFile
{
  public static void main(String[] args)
  {
    System.out.println("begin zip");

    System.out.println("end zip");
  }

  // Collects all files below the given one; entry names are the bare file names, without folders
  static void listFile(File parentFile, List name, List file)
  {
    if (parentFile.isDirectory()) {
      // listFiles returns null when the directory cannot be read, which would end the walk with a
      // NullPointerException.
      File[] files = parentFile.listFiles();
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
    List fileNames = new ArrayList();
    List files = new ArrayList();

    try
    {
      File fileFolder = new File(fileFolderPath);
      listFile(fileFolder, fileNames, files);

      FileOutputStream fileOut = new FileOutputStream(zipFileName);
      ZipOutputStream outputStream = new ZipOutputStream(fileOut);

      for (int i = 0; i < files.size(); ++i) {
        FileInputStream fileIn = new FileInputStream((File)files.get(i));

        // Entry names come from bare file names, so two files with the same name in different
        // subfolders give a duplicate entry and ZipOutputStream throws ZipException.
        outputStream.putNextEntry(new ZipEntry((String)fileNames.get(i)));

        int iReadLen = -1;
        byte[] buffer = new byte[1024];

        while (true)
        {
          // read returns -1 only at end of file; a zero-length file gives an empty entry.
          if ((iReadLen = fileIn.read(buffer)) == -1) break;
          outputStream.write(buffer, 0, iReadLen);

          buffer = new byte[1024];
        }

        buffer = null;

        // Each entry must be closed before the next putNextEntry.
        outputStream.closeEntry();

        fileIn.close();
      }

      outputStream.close();
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public static void zipOneFile(String oldFileName, String zipFileName) throws IOException {
    File oldFileFolder = new File(oldFileName);

    FileInputStream fileIn = new FileInputStream(oldFileFolder);

    FileOutputStream fileOut = new FileOutputStream(zipFileName);

    ZipOutputStream outputStream = new ZipOutputStream(fileOut);

    // Even a single file is stored under its name only, without its folder path.
    outputStream.putNextEntry(new ZipEntry(oldFileFolder.getName()));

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
