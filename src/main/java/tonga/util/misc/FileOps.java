package tonga.util.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Work directory preparation and file copying for the levels.
 *
 * A level's sources are named by a path src: when src is a directory its entries are copied,
 * otherwise the files beside it named after the level (name or name.*, e.g. T.cfg and T.pass).
 * Text files are re-encoded from the given encoding into the platform one; without an encoding,
 * and for binary extensions, files are copied byte for byte.
 */
public class FileOps
{
    private static HashSet binExtentions = new HashSet(Arrays.asList(new String[] {
        "class", "jar", "zip", "gz", "tar", "jpg", "jpeg", "gif", "png", "bmp", "ico",
        "so", "dll", "exe", "o", "a", "lib", "ser", "bin", "au", "wav"}));

    /**
     * Adds extensions (with or without the leading dot) of files copied without re-encoding.
     */
    public static void addBinExtentions(String[] exts)
    {
        synchronized (binExtentions)
        {
            for (int i = 0; i < exts.length; i++)
                binExtentions.add(exts[i].startsWith(".") ? exts[i].substring(1) : exts[i]);
        }
    }

    public static boolean deleteDir(String dir) throws IOException
    {
        return deleteDir(new File(dir));
    }

    /**
     * Deletes dir with everything below it (links are removed, not followed).
     */
    public static boolean deleteDir(File dir) throws IOException
    {
        boolean res = true;
        if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath()))
        {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
                res = deleteDir(files[i]) && res;
        }
        return dir.delete() && res;
    }

    public static void copyDirectory(File src, File dst) throws IOException
    {
        if (!dst.isDirectory() && !dst.mkdirs())
            throw new IOException("Can not create directory: " + dst);
        File[] files = src.listFiles();
        if (files == null)
            throw new IOException("Can not read directory: " + src);
        for (int i = 0; i < files.length; i++)
        {
            File target = new File(dst, files[i].getName());
            if (files[i].isDirectory())
                copyDirectory(files[i], target);
            else
                copyBinary(files[i], target);
        }
    }

    /**
     * Creates baseDir/name and returns the directory name relative to baseDir. With unique set an
     * existing directory is not reused: name_1, name_2, ... is taken instead.
     */
    public static String createWorkDir(String src, String baseDir, String name, boolean unique)
        throws IOException
    {
        File base = new File(baseDir);
        base.mkdirs();
        String dirName = name;
        File dir = new File(base, dirName);
        if (!unique)
        {
            if (!dir.isDirectory() && !dir.mkdir())
                throw new IOException("Can not create work directory: " + dir);
            return dirName;
        }
        for (int i = 1; !dir.mkdir(); i++)
        {
            if (!dir.exists())
                throw new IOException("Can not create work directory: " + dir);
            dirName = name + "_" + i;
            dir = new File(base, dirName);
        }
        return dirName;
    }

    /**
     * Copies the files of src into baseDir/workDir, subdirectories too when recursive is set.
     */
    public static void copyFiles(String src, String baseDir, String workDir, String enc,
        boolean recursive) throws IOException
    {
        File srcFile = new File(src);
        copyEntries(srcFile, srcFile.getName(), new File(baseDir, workDir), enc, recursive);
    }

    public static String prepareWorkDir(String src, String baseDir, String name, String levelName,
        String enc, boolean unique) throws IOException
    {
        return prepareWorkDir(src, baseDir, name, levelName, enc, unique, false);
    }

    /**
     * createWorkDir, then the level's files copied into it: the entries of src when it is a
     * directory, else the files levelName or levelName.* beside src. Returns the directory name
     * relative to baseDir.
     */
    public static String prepareWorkDir(String src, String baseDir, String name, String levelName,
        String enc, boolean unique, boolean recursive) throws IOException
    {
        String dirName = createWorkDir(src, baseDir, name, unique);
        copyEntries(new File(src), levelName, new File(baseDir, dirName), enc, recursive);
        return dirName;
    }

    /**
     * Copies one text file, read in enc and written in the platform encoding; an empty enc copies
     * the bytes. An existing dst is kept unless overwrite is set.
     */
    public static void copy_writer(String src, String dst, String enc, boolean overwrite)
        throws IOException
    {
        File srcFile = new File(src);
        File dstFile = new File(dst);
        if (!overwrite && dstFile.exists())
            return;
        if (enc == null || enc.trim().length() == 0)
        {
            copyBinary(srcFile, dstFile);
            return;
        }
        Reader in = new InputStreamReader(new FileInputStream(srcFile), enc.trim());
        try
        {
            Writer out = new OutputStreamWriter(new FileOutputStream(dstFile));
            try
            {
                char[] buf = new char[8192];
                int len;
                while ((len = in.read(buf)) != -1)
                    out.write(buf, 0, len);
            } finally
            {
                out.close();
            }
        } finally
        {
            in.close();
        }
        if (srcFile.canExecute())
            dstFile.setExecutable(true, false);
    }

    private static void copyEntries(File src, String prefix, File dst, String enc,
        boolean recursive) throws IOException
    {
        File[] files;
        if (src.isDirectory())
        {
            files = src.listFiles();
        } else
        {
            File parent = src.getAbsoluteFile().getParentFile();
            files = (parent == null) ? null : parent.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
            {
                String fName = files[i].getName();
                if (!files[i].isFile() || !(fName.equals(prefix) || fName.startsWith(prefix + ".")))
                    files[i] = null;
            }
        }
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i] == null)
                continue;
            File target = new File(dst, files[i].getName());
            if (files[i].isDirectory())
            {
                if (recursive)
                {
                    target.mkdir();
                    copyEntries(files[i], null, target, enc, true);
                }
            } else if (isBinary(files[i].getName()))
            {
                copyBinary(files[i], target);
            } else
            {
                copy_writer(files[i].getPath(), target.getPath(), enc, true);
            }
        }
    }

    private static boolean isBinary(String fileName)
    {
        int dot = fileName.lastIndexOf('.');
        if (dot == -1)
            return false;
        synchronized (binExtentions)
        {
            return binExtentions.contains(fileName.substring(dot + 1));
        }
    }

    private static void copyBinary(File src, File dst) throws IOException
    {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
    }
}
