/*
 * Evaluates an integer expression given as separate argument tokens, in the manner of a shell expr
 * command, and prints the result. A recursive-descent parser walks the shared tokens array through
 * cursor: expr handles | and &, rexpr handles comparisons, aexpr handles + and -, aterm handles *,
 * / and %, and afactor handles integers and parenthesised groups. Each level parses its first
 * operand, then passes it to a matching ...r method. That method consumes one operator and its
 * operand, folds the result and recurses, so operators at one level apply left to right. Values
 * pass between levels as decimal strings, with null for failure.
 */
package tonga.lib;

import java.io.PrintWriter;

public class expr{
    
    // == Public methods ================================================
    
    public int expr(PrintWriter out, String[] s){
        // The return code is 0 for a printed nonzero value, 1 when the printed value is "0" and 2
        // when nothing is printed; for example, "5 - 5" prints 0 and returns 1. Each call resets
        // the parser fields, so getValue reports the last call's result.
        int ret = 0;
        tokens = s;
        cursor = -1;
        invalid = false;
        val = expr();
        // The parse must leave cursor one past the last token. A leftover token, such as the stray
        // ")" in "1 )", is pushed back by backup, which leaves cursor short and makes the result
        // 2.
        if ((cursor != s.length) || invalid){
            val = null;
        }
        if (val != null){
            out.println(val);
            if (val.equals("0")){
                ret = 1;
            }
        }
        else{
            ret = 2;
        }
        return ret;
    }
    
    /**
     * Returns the value printed by the last expr call, or null when that call returned 2.
     */
    public String getValue(){
        return val;
    }
    
    // == Private methods ===============================================
    
    private String expr(){
        String b2 = null;
        // A null operand makes this whole level null; a null from lexprr falls back to the operand
        // alone.
        String b1 = rexpr();
        if (b1 != null){
            b2 = lexprr(b1);
            if (b2 == null){
                b2 = b1;
            }
        }
        return b2;
    }
    
    private String lexprr(String b1){
        // At the end of the tokens, the operand is returned without moving cursor.
        if (cursor >= tokens.length){
            return b1;
        }
        String x = nextToken();
        String v = b1;
        String b2 = null;
        if (x != null){
            // "|" yields the left value unless it is "0", in which case the right value is used:
            // "3 | 7" gives 3 and "0 | 7" gives 7. The right side is parsed either way, to advance
            // cursor.
            if (x.equals("|")){
                if ((b1 == null) || b1.equals("0")){
                    v = rexpr();
                    if (v != null){
                        v = lexprr(v);
                    }
                }
                else{
                    v = b1;
                    b2 = rexpr();
                    if (b2 != null){
                        v = lexprr(v);
                    }
                }
            }
            else if (x.equals("&")){
                if ((b1 == null) || b1.equals("0")){
                    v = "0";
                    b2 = rexpr();
                    v = lexprr(v);
                }
                else{
                    b2 = rexpr();
                    v = ((b2 == null) || b2.equals("0"))?"0":b1;
                    if (v != null){
                        v = lexprr(v);
                    }
                }
            }
            else{
                // Any other token, such as ")", belongs to an enclosing level and is pushed back
                // for it; because | and & share this level, "1 | 0 & 0" is read as (1 | 0) & 0 and
                // gives 0.
                backup();
            }
        }
        return v;
    }
    
    private String rexpr(){
        String b2 = null;
        String b1 = aexpr();
        if (b1 != null){
            b2 = rexprr(b1);
            if (b2 == null){
                b2 = b1;
            }
        }
        return b2;
    }
    
    /**
     * Each comparison parses both sides as int and yields "1" or "0", chaining left to right: "1 <
     * 2 = 1" is (1 < 2) = 1, which gives 1.
     */
    private String rexprr(String b1){
        if (cursor >= tokens.length){
            return b1;
        }
        String x = nextToken();
        String b2 = null;
        String v = b1;
        if (x != null){
            if (x.equals("=")){
                b2 = aexpr();
                if (b2 != null){
                    try{
                        int v1 = Integer.parseInt(b1);
                        int v2 = Integer.parseInt(b2);
                        v = (v1 == v2)?"1":"0";
                    }
                    catch(NumberFormatException e){
                        v = null;
                    }
                    if (v != null){
                        v = rexprr(v);
                    }
                }
            }
            else if (x.equals("!=")){
                b2 = aexpr();
                if (b2 != null){
                    try{
                        int v1 = Integer.parseInt(b1);
                        int v2 = Integer.parseInt(b2);
                        v = (v1 != v2)?"1":"0";
                    }
                    catch(NumberFormatException e){
                        v = null;
                    }
                    if (v != null){
                        v = rexprr(v);
                    }
                }
            }
            else if (x.equals(">=")){
                b2 = aexpr();
                if (b2 != null){
                    try{
                        int v1 = Integer.parseInt(b1);
                        int v2 = Integer.parseInt(b2);
                        v = (v1 >= v2)?"1":"0";
                    }
                    catch(NumberFormatException e){
                        v = null;
                    }
                    if (v != null){
                        v = rexprr(v);
                    }
                }
            }
            else if (x.equals("<=")){
                b2 = aexpr();
                if (b2 != null){
                    try{
                        int v1 = Integer.parseInt(b1);
                        int v2 = Integer.parseInt(b2);
                        v = (v1 <= v2)?"1":"0";
                    }
                    catch(NumberFormatException e){
                        v = null;
                    }
                    if (v != null){
                        v = rexprr(v);
                    }
                }
            }
            else if (x.equals(">")){
                b2 = aexpr();
                if (b2 != null){
                    try{
                        int v1 = Integer.parseInt(b1);
                        int v2 = Integer.parseInt(b2);
                        v = (v1 > v2)?"1":"0";
                    }
                    catch(NumberFormatException e){
                        v = null;
                    }
                    if (v != null){
                        v = rexprr(v);
                    }
                }
            }
            else if (x.equals("<")){
                b2 = aexpr();
                if (b2 != null){
                    try{
                        int v1 = Integer.parseInt(b1);
                        int v2 = Integer.parseInt(b2);
                        v = (v1 < v2)?"1":"0";
                    }
                    catch(NumberFormatException e){
                        v = null;
                    }
                    if (v != null){
                        v = rexprr(v);
                    }
                }
            }
            else{
                backup();
            }
        }
        return v;
    }
    
    private String aexpr(){
        String b2 = null;
        String b1 = aterm();
        if (b1 != null){
            b2 = aexprr(b1);
            if (b2 == null){
                b2 = b1;
            }
        }
        return b2;
    }
    
    /**
     * Each sum is folded before the recursion, so "8 - 3 - 2" computes 5 and then 3, not 8 - 1.
     */
    private String aexprr(String b1){
        if (cursor >= tokens.length){
            return b1;
        }
        String b2 = null;
        String v = null;
        String ret = b1;
        String x = nextToken();
        if (x != null){
            if (x.equals("+")){
                b2 = aterm();
                if (b2 != null){
                    try{
                        int v1 = Integer.parseInt(b1);
                        int v2 = Integer.parseInt(b2);
                        // int arithmetic wraps without error: 2147483647 + 1 gives -2147483648.
                        int vr = v1 + v2;
                        v = vr + "";
                    }
                    catch(NumberFormatException e){
                        v = null;
                    }
                    if (v != null){
                        v = aexprr(v);
                        if (v != null){
                            ret = v;
                        }
                    }
                }
            }
            else if (x.equals("-")){
                b2 = aterm();
                if (b2 != null){
                    try{
                        int v1 = Integer.parseInt(b1);
                        int v2 = Integer.parseInt(b2);
                        int vr = v1 - v2;
                        v = vr + "";
                    }
                    catch(NumberFormatException e){
                        v = null;
                    }
                    if (v != null){
                        v = aexprr(v);
                        if (v != null){
                            ret = v;
                        }
                    }
                }
            }
            else{
                backup();
            }
        }
        return ret;
    }
    
    private String aterm(){
        String b2 = null;
        String b1 = afactor();
        if (b1 != null){
            b2 = atermr(b1);
            if (b2 == null){
                b2 = b1;
            }
        }
        return b2;
    }
    
    /**
     * *, / and % bind tighter than + and -, because aexpr reaches operands only through aterm: "2
     * + 3 * 4" gives 14.
     */
    private String atermr(String b1){
        if (cursor >= tokens.length){
            return b1;
        }
        String x = nextToken();
        String b2 = null;
        String v = null;
        String ret = b1;
        if (x != null){
            if (x.equals("*")){
                b2 = afactor();
                if (b2 != null){
                    try{
                        int v1 = Integer.parseInt(b1);
                        int v2 = Integer.parseInt(b2);
                        int vr = v1 * v2;
                        v = vr + "";
                    }
                    catch(NumberFormatException e){
                        v = null;
                    }
                    if (v != null){
                        v = atermr(v);
                        if (v != null){
                            ret = v;
                        }
                    }
                }
            }
            else if (x.equals("/")){
                b2 = afactor();
                if (b2 != null){
                    try{
                        int v1 = Integer.parseInt(b1);
                        int v2 = Integer.parseInt(b2);
                        // Division truncates toward zero: -7 / 2 gives -3. A zero divisor makes
                        // the expression invalid.
                        int vr = v1 / v2;
                        v = vr + "";
                    }
                    catch(NumberFormatException e){
                        v = null;
                    }
                    catch(ArithmeticException e){
                        // The null alone would be absorbed by aterm's fallback to the left
                        // operand, so "6 / 0" would print 6. Setting invalid forces expr(out, s)
                        // to return 2 instead.
                        invalid = true;
                        v = null;
                    }
                    if (v != null){
                        v = atermr(v);
                    }
                    if (v != null){
                        ret = v;
                    }
                }
            }
            else if (x.equals("%")){
                b2 = afactor();
                if (b2 != null){
                    try{
                        int v1 = Integer.parseInt(b1);
                        int v2 = Integer.parseInt(b2);
                        // The sign follows the dividend: -7 % 2 gives -1. A zero divisor makes
                        // the expression invalid here too.
                        int vr = v1 % v2;
                        v = vr + "";
                        if (v != null){
                            ret = v;
                        }
                    }
                    catch(NumberFormatException e){
                        v = null;
                    }
                    catch(ArithmeticException e){
                        invalid = true;
                        v = null;
                    }
                    if (v != null){
                        v = atermr(v);
                        if (v != null){
                            ret = v;
                        }
                    }
                }
            }
            else{
                backup();
            }
        }
        return ret;
    }
    
    /**
     * A plain token is accepted only if Integer.parseInt takes it, so a value outside the int
     * range, such as 2147483648, fails here.
     */
    private String afactor(){
        String v = null;
        if (cursor >= tokens.length){
            return null;
        }
        String x = nextToken();
        // Running past the last token marks the parse invalid. This catches a dangling operator
        // such as "1 +" and also an empty argument list, which therefore returns 2.
        if (x == null){
            invalid = true;
        }
        // A group parses a full expression and then needs ")" as the very next token; "( 1" and "(
        // 1 2" both yield null.
        if ("(".equals(x)){
            String b1 = expr();
            if (cursor >= tokens.length){
                return null;
            }
            String y = nextToken();
            if (")".equals(y)){
                return b1;
            }
        }
        else{
            v = x;
            try{
                Integer.parseInt(x);
            }
            catch(NumberFormatException e){
                v = null;
            }
        }
        return v;
    }
    
    /**
     * Advances cursor even past the end, which expr(out, s) relies on: after every token is
     * consumed, cursor equals tokens.length.
     */
    private String nextToken(){
        cursor++;
        if(cursor < tokens.length){
            return tokens[cursor];
        }
        return null;
    }
    
    /**
     * Steps back one token and never goes below -1, the position before the first token.
     */
    private void backup(){
        cursor--;
        if(cursor < -1){
            cursor = -1;
        }
    }
    
    public static Integer expr(PrintWriter out, PrintWriter err, String[] args){
        // Wraps the return code from expr(PrintWriter, String[]).
        Integer intI = new Integer(new expr().expr(out, args));
        return intI;
    }
    
    
    /**
     * The exit status is the return code of expr(PrintWriter, String[]): 0, 1 or 2.
     */
    public static void main(String[] args){
        PrintWriter pw = new PrintWriter(System.out);
        int res = new expr().expr(pw, args);
        pw.flush();
        System.exit(res);
    }
    
    private String[]    tokens = null;
    /**
     * Index of the last token consumed; -1 means no token has been read yet.
     */
    private int         cursor = -1;
    private String      val    = null;
    /**
     * Set only by a zero divisor or by reading past the last token, and forces the result to 2
     * even when a value was computed.
     */
    private boolean     invalid = false;
    private static final boolean VERBOSE = false;
}
