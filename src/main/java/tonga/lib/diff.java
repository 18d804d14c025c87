package tonga.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Compares two files line by line and writes the differences to out in the normal diff format.
 * Returns 0 if the files are equal, 1 if they differ and 2 on trouble.
 */
public class diff{
    
    // == Public methods ================================================
    
    public static Integer diff(PrintWriter out, PrintWriter err, String[] args){
        if (args == null || args.length != 2){
            err.println("diff: diff file1 file2");
            return new Integer(2);
        }
        String[] a = null;
        String[] b = null;
        try{
            a = readLines(args[0]);
            b = readLines(args[1]);
        }
        catch(IOException ioe){
            err.println(ioe.toString());
            return new Integer(2);
        }
        
        // Lines equal at both ends are matched directly; only the part between them goes through
        // the longest common subsequence table.
        int pre = 0;
        while (pre < a.length && pre < b.length && a[pre].equals(b[pre])){
            pre++;
        }
        int suf = 0;
        while (suf < a.length - pre && suf < b.length - pre
               && a[a.length - 1 - suf].equals(b[b.length - 1 - suf])){
            suf++;
        }
        int n = a.length - pre - suf;
        int m = b.length - pre - suf;
        // lcs[i][j]: length of the common subsequence of the middle parts from i and j on.
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--){
            for (int j = m - 1; j >= 0; j--){
                if (a[pre + i].equals(b[pre + j])){
                    lcs[i][j] = lcs[i + 1][j + 1] + 1;
                }
                else{
                    lcs[i][j] = Math.max(lcs[i + 1][j], lcs[i][j + 1]);
                }
            }
        }
        
        boolean differ = false;
        int i = 0;
        int j = 0;
        while (i < n || j < m){
            if (i < n && j < m && a[pre + i].equals(b[pre + j])){
                i++;
                j++;
                continue;
            }
            // Collect one block of changed lines up to the next matching pair.
            int i0 = i;
            int j0 = j;
            while ((i < n || j < m) && !(i < n && j < m && a[pre + i].equals(b[pre + j]))){
                if (j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1])){
                    i++;
                }
                else{
                    j++;
                }
            }
            printHunk(out, a, b, pre + i0, pre + i, pre + j0, pre + j);
            differ = true;
        }
        return new Integer(differ?1:0);
    }
    
    public static void main(String[] args){
        PrintWriter out = new PrintWriter(System.out);
        PrintWriter err = new PrintWriter(System.err);
        int res = diff(out, err, args).intValue();
        out.flush();
        err.flush();
        System.exit(res);
    }
    
    // == Private methods ===============================================
    
    /**
     * Lines a[i0..i1) are replaced by b[j0..j1); either side may be empty.
     */
    private static void printHunk(PrintWriter out, String[] a, String[] b, int i0, int i1, int j0, int j1){
        if (i0 == i1){
            out.println(i0 + "a" + range(j0, j1));
        }
        else if (j0 == j1){
            out.println(range(i0, i1) + "d" + j0);
        }
        else{
            out.println(range(i0, i1) + "c" + range(j0, j1));
        }
        for (int k = i0; k < i1; k++){
            out.println("< " + a[k]);
        }
        if (i0 != i1 && j0 != j1){
            out.println("---");
        }
        for (int k = j0; k < j1; k++){
            out.println("> " + b[k]);
        }
    }
    
    private static String range(int from, int to){
        return (to - from == 1) ? Integer.toString(to) : (from + 1) + "," + to;
    }
    
    private static String[] readLines(String fileName) throws IOException{
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        Vector lines = new Vector();
        String line = null;
        while ((line = br.readLine()) != null){
            lines.add(line);
        }
        try{br.close();}catch(IOException e){}
        String[] res = new String[lines.size()];
        lines.copyInto(res);
        return res;
    }
}
