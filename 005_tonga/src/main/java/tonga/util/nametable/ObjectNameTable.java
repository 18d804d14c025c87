/*
 * Loads text name tables into two static collections shared by every caller: a Vector of class
 * locations and a Hashtable from alias to ObjectItemJava. The updateNameTable overloads feed a
 * path, File or InputStream into parseObjectReader. It skips empty lines and lines starting with
 * '#' and hands every other line to parseLine. Each load adds to what earlier loads left, so
 * nothing is cleared and a repeated alias replaces the older entry. Lookups go through
 * isPublishedJavaModule and getPublishedJavaModule, and main loads one table and prints it.
 */
package tonga.util.nametable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.util.logger.Logger;

public class ObjectNameTable
{
    public static final String LOCATION_PATH = "CLASSPATH";

    private static Vector locations = new Vector();
    private static Hashtable objectItems = new Hashtable();

    public static void updateNameTable(String fileName) throws FileNotFoundException, ModuleTableParseException
    {
        parseObjectFile(new File(fileName));
    }
    public static void updateNameTable(File file) throws FileNotFoundException, ModuleTableParseException
    {
        if (file == null)
            return;
        parseObjectFile(file);
    }
    /**
     * Only the reader wrapping the stream is created here and it is not closed, so the caller
     * keeps ownership of the stream.
     */
    public static void updateNameTable(InputStream is) throws FileNotFoundException, ModuleTableParseException
    {
        if (is == null)
            return;
        parseObjectReader(new BufferedReader(new InputStreamReader(is)));
    }
    public static void addClassLocation(String initLocation)
    {
        if (locations == null)
            return;
        // Vector keeps duplicates, so adding the same location twice stores it twice.
        locations.add(initLocation);
    }
    public static boolean isPublishedJavaModule(String key)
    {
        ObjectItemJava item = null;
        
        // Only a non-null entry under the key counts as published.
        if (objectItems != null && (item = (ObjectItemJava)objectItems.get(key)) != null)
        {
            return true;
        }
        return false;
    }
    public static ObjectItemJava getPublishedJavaModule(String key)
    {
        return (ObjectItemJava)objectItems.get(key);
    }
    private static void parseObjectFile(File file) throws ModuleTableParseException, FileNotFoundException
    {
        // The FileReader is opened before the try, so a missing file throws FileNotFoundException
        // with nothing to close. The finally closes the reader even when parseLine throws, and any
        // error from close is ignored.
        BufferedReader br = new BufferedReader(new FileReader(file));
        try
        {
            parseObjectReader(br);
        }
        finally
        {
            try
            {
                br.close();
            }catch (IOException ioe) {}
        }
    }
    private static void parseObjectReader(BufferedReader br) throws ModuleTableParseException
    {
        String line;
        
        try
        {
            // An IOException while reading ends parsing silently. A ModuleTableParseException from
            // one line stops the rest of the input, but lines already parsed stay in the tables.
            while ((line = br.readLine()) != null)
            {
                if (line.length() == 0)
                    continue;
                if (line.charAt(0) != '#')
                    parseLine(line);
            }
        }catch (IOException ioe) {}
    }
    private static void parseLine(String line) throws ModuleTableParseException
    {
        int index = -1;
        int index1 = -1;
        
        // A line starting with "CLASSPATH=" is split on ':' into locations. For example
        // "CLASSPATH=a::b" adds "a", "" and "b". A trailing colon adds nothing, and an empty value
        // adds nothing because the loop test fails at once.
        if ((index = line.indexOf(LOCATION_PATH + "=")) == 0)
        {
            String paths = line.substring(LOCATION_PATH.length() + 1);
            index = 0;
            int pastIndex = 0;
            while (index < paths.length() && pastIndex < paths.length())
            {
                index = paths.indexOf(':', pastIndex);
                index = index == -1 ? paths.length() : index;
                locations.add(paths.substring(pastIndex,index));
                pastIndex = index + 1;
            }
            return;
        }

        // Other lines have the form "<static|nonestatic> <alias> <class>::<module>(<p1>,<p2>)".
        // For example "static sum pkg.Calc::add(java.lang.String,java.lang.String[])" yields alias
        // "sum", path "pkg.Calc", module "add" and two parameters.
        if ((index = line.indexOf(' ')) == -1)
            throw new ModuleTableParseException("Error while parsing line: '" + line + "`: Can't find SPACE symbol starting from: " + 0);

        String staticFlag = line.substring(0, index);
        
        if (staticFlag.equals("native"))
        {
            throw new ModuleTableParseException("Type \"native\" is not supported.");
        }
        
        // Only "static" and "nonestatic" get past this check, and "static" makes a static item.
        if (!staticFlag.equals("static") && !staticFlag.equals("nonestatic") && !staticFlag.equals("native"))
            throw new ModuleTableParseException("Error while parsing line: '" + line + "`: Second field should have `static' or `nonestatic' value: " + staticFlag);

        ObjectItemJava oItem = new ObjectItemJava(staticFlag.equals("static"));
            
        if ((index1 = line.indexOf(' ', index+1)) == -1)
            throw new ModuleTableParseException("Error while parsing line: '" + line + "`: Can't find SPACE symbol starting from: " + (index+1));

        oItem.setAlias(line.substring(index+1, index1));
        
        // The first ':' after the alias must be immediately followed by another ':'. So a class
        // path containing a single colon, such as "a:b::c", is rejected.
        if (((index = line.indexOf(':', index1+1)) == -1) || (index + 1 >= line.length()) || (line.charAt(index+1) != ':'))
            throw new ModuleTableParseException("Error while parsing line: '" + line + "`: Can't find double COLUMN symbol starting from: " + (index1+1));

        // The post-increment ends the path at the first colon and then moves index onto the second
        // colon, so index+1 is the start of the module name.
        oItem.setPath(line.substring(index1+1, index++));

        if (staticFlag.equals("native"))
        {
            oItem.setModuleName(line.substring(index+1, line.length()));
        }
        else
        {
            // The module name runs from after "::" up to the first '('. The arguments are read up
            // to the first ')' after it, and anything following that is ignored.
            if ((index1 = line.indexOf('(', index+1)) == -1)
                throw new ModuleTableParseException("Error while parsing line: '" + line + "`: Can't find `(' symbol starting from: " + (index+1));

            oItem.setModuleName(line.substring(index + 1, index1));

            if ((index = line.indexOf(')', index1+1)) == -1)
                throw new ModuleTableParseException("Error while parsing line: '" + line + "`: Can't find `)' symbol starting from: " + (index1+1));

            String arg = line.substring(index1+1, index);

            // Empty parentheses leave the parameter list null, which getParamArr treats as no
            // parameters. Commas split the list without trimming, so "a, b" stores " b" with its
            // space, and a trailing comma adds no empty entry.
            if (arg.length() > 0)
            {
                Vector param = new Vector();

                index1 = 0;
                index = 0;

                while (index < arg.length() && index1 < arg.length())
                {
                    index = arg.indexOf(',', index1);
                    index = index == -1 ? arg.length() : index;
                    param.add(arg.substring(index1,index));
                    index1 = index + 1;
                }
                oItem.setParam(param);
            }
        }
        // Hashtable.put replaces any earlier entry with the same alias.
        objectItems.put(oItem.getAlias(), oItem);
    }
    public static void printPublishedMethods()
    {
        String ret = "";
        for(Object location: locations)
        {
            ret += " " + location;
        }
        Logger.printlnToOut("Locations: " + ret);
        // Hashtable key order is not defined, so entries print in no fixed order.
        Enumeration e = objectItems.keys();
        while (e.hasMoreElements())
        {
            Logger.printlnToOut(
                ( (ObjectItemJava) objectItems.get( (String) e.nextElement())).toString());
        }
    }
    public static void main(String[] argv)
    {
        try
        {
            if (argv.length == 0)
            {
                // With no argument the table is read from "tonga/lib/lib.nt" on the system class
                // path. If that resource is missing, the stream is null and updateNameTable
                // returns without loading anything.
                InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("tonga/lib/lib.nt");
                System.out.println("Stream is null: " + (is == null));
                updateNameTable(is);
            }
            else
            {
                updateNameTable(argv[0]);
            }
            printPublishedMethods();
        }
        catch (Exception e)
        {
            Logger.reportException(e);
        }
    }
}
