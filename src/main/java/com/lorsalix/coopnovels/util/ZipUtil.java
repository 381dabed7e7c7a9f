/*
 * Wraps java.util.zip for the app's archive tasks: compressing one file, or the top-level files of
 * a directory, into a new archive; copying the entry named combine.db out to a given file; and
 * extracting every entry under an output root. Every method copies one byte at a time. Failures
 * are reported by printing the IOException, except in compressFile, which returns false.
 */
package com.lorsalix.coopnovels.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil
{
    /**
     * The archive holds one entry named after the source's base name only. It returns false on any
     * IOException, such as a missing source or an unwritable destination.
     */
    public static boolean compressFile(String _src, String _dst)
    {
        File src = new File(_src);
        File dst = new File(_dst);

        try
        {
            InputStream   input   = new FileInputStream(src);
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(dst));
            ZipEntry  entry = new ZipEntry(src.getName());
            zipOut.putNextEntry(entry);
            int temp = 0;

            while ((temp = input.read()) != -1)
                zipOut.write(temp);

            input.close();
            zipOut.close();
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    public static void zipDirectory(String _src, String _dst)
    {
        File src = new File(_src);
        File dst = new File(_dst);

        try
        {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dst));

            // Only regular files directly inside src are added, and subdirectories are not
            // descended. If src is not a directory, the result is an archive with no entries.
            if(src.isDirectory())
            {
                for(File f : src.listFiles())
                {
                    try
                    {
                        if(f.isFile())
                        {
                            InputStream in = new FileInputStream(f);
                            // Entry names carry the directory's own name as a prefix. For example,
                            // directory "notes" with file "a.txt" gives "notes/a.txt" where the
                            // separator is "/".
                            ZipEntry entry = new ZipEntry(src.getName() + File.separator + f.getName());
                            out.putNextEntry(entry);
                            int temp = 0;

                            while ((temp = in.read()) != -1)
                                out.write(temp);

                            in.close();
                        }
                    }
                    catch(IOException ex)
                    {
                        ex.printStackTrace();
                        continue;
                    }
                }
            }

            out.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public static void extractCombineDb(String _src, String _dst)
    {
        File src = new File(_src);
        File dst = new File(_dst);

        try
        {
            ZipFile   zipFile     = new ZipFile(src);
            // A missing entry is turned into FileNotFoundException and caught below like any other
            // IO error, so nothing is written to dst.
            ZipEntry  entry       = zipFile.getEntry("combine.db");
            if(entry == null)
                throw new FileNotFoundException("combine.db");
            InputStream in        = zipFile.getInputStream(entry);
            OutputStream   out    = new FileOutputStream(dst);
            int           temp    = 0;

            while ((temp = in.read()) != -1)
                out.write(temp);

            in.close();
            out.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public static void unzip(String _src, String _outRoot)
    {
        File src = new File(_src);

        try
        {
            // Entries are enumerated through the ZipInputStream, while their contents are read
            // from the ZipFile using the same entry objects.
            ZipFile zipFile = new ZipFile(src);
            ZipInputStream zipInput = new ZipInputStream(new FileInputStream(src));

            ZipEntry entry;

            while ((entry = zipInput.getNextEntry()) != null)
            {
                File outRoot = new File(_outRoot);

                if(!outRoot.exists())
                    outRoot.mkdirs();

                File outputFile = new File(outRoot, entry.getName());

                // skip entries that would be written outside the output root
                if(!outputFile.getCanonicalPath().startsWith(outRoot.getCanonicalPath() + File.separator))
                    continue;

                if(entry.isDirectory())
                {
                    outputFile.mkdirs();
                    continue;
                }

                // Parent directories are created here because an archive may list a file before
                // its directory entry, or leave the directory entry out entirely.
                outputFile.getParentFile().mkdirs();

                InputStream entryInput = zipFile.getInputStream(entry);
                OutputStream output = new FileOutputStream(outputFile);
                int temp = 0;

                while ((temp = entryInput.read()) != -1)
                    output.write(temp);

                entryInput.close();
                output.close();
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
