package tonga.util.misc;

import java.io.PrintStream;
import java.util.Vector;

import tonga.util.logger.Logger;

/**
 * Conversions between arrays, vectors and strings used for env values (an env value is an
 * Object[] of words).
 */
public class ArrayOps
{
    /**
     * Joins the elements with single spaces. null and an empty array both give "", so an unset
     * variable reads as an empty string.
     */
    public static String arrToStr(Object[] arr)
    {
        if (arr == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++)
        {
            if (i > 0)
                sb.append(' ');
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    public static String objectToStr(Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof String)
            return (String)obj;
        if (obj instanceof Object[])
            return arrToStr((Object[])obj);
        return obj.toString();
    }

    public static String[] objArrToStrArr(Object[] arr)
    {
        if (arr == null)
            return new String[0];
        String[] res = new String[arr.length];
        for (int i = 0; i < arr.length; i++)
            res[i] = (arr[i] == null) ? null : arr[i].toString();
        return res;
    }

    /**
     * The words joined as one number, e.g. {"3"} gives 3; null when that is not a number.
     */
    public static Integer objArrToInteger(Object[] arr)
    {
        if (arr == null)
            return null;
        return objToInteger(arrToStr(arr));
    }

    public static Integer objToInteger(Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof Integer)
            return (Integer)obj;
        try
        {
            return Integer.valueOf(obj.toString().trim());
        } catch (NumberFormatException nfe)
        {
            return null;
        }
    }

    public static String[] add(String[] arr1, String[] arr2)
    {
        if (arr1 == null)
            return arr2;
        return add(arr1, arr2, arr1.length);
    }

    /**
     * Inserts arr2 before index pos of arr1: add({a,b}, {x}, 1) gives {a,x,b}.
     */
    public static String[] add(String[] arr1, String[] arr2, int pos)
    {
        String[] res = new String[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, res, 0, pos);
        System.arraycopy(arr2, 0, res, pos, arr2.length);
        System.arraycopy(arr1, pos, res, pos + arr2.length, arr1.length - pos);
        return res;
    }

    public static String[] add(String[] arr, String str, int pos)
    {
        return add(arr, new String[] {str}, pos);
    }

    /**
     * Removes num elements starting at from: cut({a,b,c}, 0, 1) gives {b,c}.
     */
    public static String[] cut(String[] arr, int from, int num)
    {
        String[] res = new String[arr.length - num];
        System.arraycopy(arr, 0, res, 0, from);
        System.arraycopy(arr, from + num, res, from, arr.length - from - num);
        return res;
    }

    public static void printArr(Object[] arr)
    {
        if (!Logger.debugOn() || arr == null)
            return;
        for (int i = 0; i < arr.length; i++)
            Logger.debugMessage("[" + i + "] " + arr[i]);
    }

    public static void printArr(Object[] arr, PrintStream ps)
    {
        if (!Logger.debugOn() || arr == null)
            return;
        for (int i = 0; i < arr.length; i++)
            ps.println("[" + i + "] " + arr[i]);
    }

    public static void printVec(Vector vec)
    {
        if (!Logger.debugOn() || vec == null)
            return;
        for (int i = 0; i < vec.size(); i++)
            Logger.debugMessage("[" + i + "] " + vec.get(i));
    }

    /**
     * Splits a ':' separated path list; empty entries are dropped, so "a::b:" gives {a,b}.
     */
    public static String[] pathStr2Array(String path)
    {
        Vector vec = new Vector();
        String[] parts = path.split(":");
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].length() != 0)
                vec.add(parts[i]);
        }
        return (String[])vec.toArray(new String[vec.size()]);
    }

    /**
     * Index of str in arr, or -1. Null slots are skipped.
     */
    public static int searchForString(String str, String[] arr, boolean caseSensitive)
    {
        if (arr == null)
            return -1;
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i] == null)
                continue;
            if (caseSensitive ? arr[i].equals(str) : arr[i].equalsIgnoreCase(str))
                return i;
        }
        return -1;
    }

    public static Vector strArrToVector(String[] arr)
    {
        Vector vec = new Vector();
        for (int i = 0; arr != null && i < arr.length; i++)
            vec.add(arr[i]);
        return vec;
    }

    /**
     * A null vector, as a command without arguments holds, gives an empty array.
     */
    public static String[] vectorToStrArr(Vector vec)
    {
        if (vec == null)
            return new String[0];
        String[] res = new String[vec.size()];
        for (int i = 0; i < res.length; i++)
            res[i] = (vec.get(i) == null) ? null : vec.get(i).toString();
        return res;
    }
}
