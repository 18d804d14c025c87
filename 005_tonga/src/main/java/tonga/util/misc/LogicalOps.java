package tonga.util.misc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import tonga.util.parser.lcomponent.TestListStatment;

/**
 * Parses a boolean expression once, at construction, and evaluates it against a token list.
 * Binding from tightest: "!", then "&&" or "&", then "||" or "|"; parentheses group. Chains nest
 * to the right, so "a || b || c" becomes Or(a, Or(b, c)).
 */
public class LogicalOps 
{
   /**
    * Input is trimmed and a blank string builds no tree. Parsing moves the instance cursor, so the
    * tree is built only here.
    */
   public LogicalOps(String s)
   {
      s = s.trim();
      tokens = s;
      if (tokens.length() != 0)
	 ltree = orExpr();
   }
   
   public boolean check(String[] tokens, TestListStatment tls)
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException, PatternSyntaxException
   {
      // With no tree (blank input, or a parse that returned null) every check passes.
      return (ltree != null ? ltree.check(tokens, tls) : true);
   }

   private Node orExpr()
   {
      Node b2 = null;
      Node v = andExpr();
      if (v != null)
      {
	 // A non-null value for v means that we have correctly parsed part of the expression
	 b2 = orExprR(v);
	 if (b2 == null)
	    b2 = v;
	 // else b2 is a logicalOr node which is just what we want
      }
      /*
       * else
       *   the very first parsing stage failed so we return null here
       */
      return b2;
   }

   /**
    * Called after the left operand is parsed. Returns null when no "||" follows, and the caller
    * then keeps the left operand alone.
    */
   private Node orExprR(Node b1)
   {
      Node v = null;
      if (cursor >= tokens.length()) // empty string               
	 return null;
      String x = nextToken();
      if(x == null) 
      { // if end of string -- element of the recursively defined group
        // is optional. In this case we consider this parsing stage as a success
	 v = b1;
      }
      else
      { // We have something that can't be a end token. Now we should see the operation kind
	 if (x.equals("||") || x.equals("|")) 
	 { // now we need to parse the following andExpr chain. If failed -- the overall parsing is failed, else -- push new state upstairs
	    Node b2 = andExpr(); 
	    if(b2 != null)
	    { // this element of the chain is correct.. It will be pushed anyway!
	       Node b3 = orExprR(b2);
	       if (b3 != null)
		  v = new LogicalOrNode(b1, b3);
	       else
		  v = new LogicalOrNode(b1,b2);
	    }
	    /* else
	     *   if 2nd element of the chain is incorrect -- we have only 1 element
	     *    and orExprR parsing stage fail
	     */
	 }
	 else
	 { // emurge from recurson
	    // Not an operator: restore the cursor so the caller can read this token, for example the
	    // ")" that closes a group.
	    backup();
	 }
      }
      return v;
   }

   private Node andExpr()
   {
      // symmetrical to orExpr but for && operation   
      Node b2 = null;
      Node v = notExpr();
      if (v != null)
      {
	 b2 = andExprR(v);
	 if (b2 == null)
	    b2 = v;
      }      

      return b2;
   }

   private Node andExprR(Node b1)
   {
      // symmetrical to orExprR but for && operation
      Node v = null;
      if (cursor >= tokens.length()) // empty string               
	 return null;
      String x = nextToken();
      if(x == null)
	 v = b1;
      else
      {
	 // A single "&" is accepted the same as "&&".
	 if (x.equals("&&") || x.equals("&"))
	 {
	    Node b2 = notExpr(); 
	    if(b2 != null)
	    {
	       Node b3 = andExprR(b2);
	       if (b3 != null)
		  v = new LogicalAndNode(b1, b3);
	       else
		  v = new LogicalAndNode(b1,b2);
	    }
	 }
	 else
	 { // emurge from recurson	    
	    backup();
	 }
      }
      return v;
   }

   private Node notExpr()
   {
      Node v = null;
      String x = nextToken();
      if (x == null) // end of input
	 return null;
      // "!" binds to one leaf or one parenthesised group only, so "!a && b" is (!a) && b.
      if (x.equals("!")) // we should have not statement
      { 
	 Node c = leaf();  // get the object that we inverse
	 if (c != null)
	    v = new LogicalNotNode(c);
      }
      else
      { // we don't have have to harvest not statement here so let's just evaluate the leaf statement
	 backup();
	 v = leaf();
      }
      return v;      
   }

   private Node leaf()
   {
      Node v = null;
                                             
      if (cursor >= tokens.length()) // empty string               
	 return null;
      
      String x = nextToken();  // atomic action 
      if (x.equals(L_PAREN)) // we have left paren. rightParen means an exression in parens part here
      {   
	 // A group must be followed by ")". Otherwise the whole group yields null.
	 v = orExpr();       // get next orExpr. 
	 if (v != null)      
	 { 
	    if (cursor >= tokens.length())
	       // incorrect expression. opened paren is not closed 
	       return null;

	    String y = nextToken();
	    if(!y.equals(R_PAREN))
	       v = null; // bad expression. opened paren is not closed. Error!
	 }
      }
      else if (x.indexOf("regexp_") == 0 && x.indexOf(L_PAREN) >= 0 && x.indexOf(L_PAREN) < x.length() - 1 &&
	       x.lastIndexOf(R_PAREN) == x.length() - 1)
      {
	 // "regexp_"|ID '(' ID ')'
	 String fnname = x.substring(0, x.indexOf(L_PAREN));
	 String fnargument = x.substring(x.indexOf(L_PAREN) + 1, x.length() - 1);
	 v = new PredicateNode(fnname, fnargument);
      }
      else // leaf node. simple evaluatuon of logical variale
	 v = new LeafNode(x);
      
      return v;      
   }
   
// Get next token. A simple lexic analizer
   private String nextToken()
   {
      // Returns null at end of input without pushing. Any call that gets past the whitespace
      // pushes the position from before the call, so one backup() undoes exactly one token.
      String ret = null;
      int cursorSave = cursor; // save nextToken cursor in order to
      // to be able restore our state i.e. rollback if we get some garbage
      // Save the original spot, so we can roll-back
      if (cursor >= tokens.length())
	 return ret;

      while (cursor < tokens.length() && Character.isWhitespace(tokens.charAt(cursor)))
	 cursor++;
      if (cursor >= tokens.length()) // no non-space value
	 return ret;

      cursorBackup.push(new Integer(cursorSave));
      int icursor = cursor; // save to parse the rest
      
      // "&&&" is read as "&&" then "&". The same holds for "|".
      if (tokens.charAt(cursor) == '&') // '&'['&'] 
      { 
	 cursor++; 
	 if (cursor < tokens.length() && tokens.charAt(cursor) == '&')
	    cursor++;
	   
	 ret = tokens.substring(icursor, cursor);
	 return ret;
      }
      if (tokens.charAt(cursor) == '|') // '|'['|'] 
      { 
	 cursor++; 
	 if (cursor < tokens.length() && tokens.charAt(cursor) == '|')
	    cursor++;
	 ret = tokens.substring(icursor,cursor);
	 return ret;
      } 
      if (tokens.charAt(cursor) == '!') // '!' 
      { 
	 cursor++;
	 ret = tokens.substring(icursor, cursor);
	 return ret;
      }
      if (tokens.charAt(cursor) == '(')
      {
	 cursor++; // near atomic object -- (
	 ret = tokens.substring(icursor, cursor);
	 return ret;
      }
      if (tokens.charAt(cursor) == ')')
      {
	 cursor++; // near atomic object -- )
	 ret = tokens.substring(icursor, cursor);
	 return ret;
      }         

      // A predicate token is read whole: the name, optional whitespace, "(", then everything up to
      // the first ")". The argument may hold spaces and operators but not ")". Whitespace between
      // the name and "(" is dropped, so "regexp_x (a b)" yields "regexp_x(a b)".
      if (tokens.indexOf("regexp_", icursor) == icursor)
      { // regexp predicate should be taken as the whole string no whitespaces are allowed within it

	 StringBuffer sb = new StringBuffer();
	 while (cursor < tokens.length() && !Character.isWhitespace(tokens.charAt(cursor)) &&
		tokens.charAt(cursor) != '(' && tokens.charAt(cursor) != '|' && 
		tokens.charAt(cursor) != '&' && tokens.charAt(cursor) != '!')
	 {
	    sb.append(tokens.charAt(cursor));
	    cursor++;
	 }
	 if (cursor < tokens.length() && tokens.charAt(cursor) != '|' &&
	     tokens.charAt(cursor) != '&' && 
	     tokens.charAt(cursor) != '!')
	 { // otherwise this is not a predicate, continue with standart algo
	    if (tokens.charAt(cursor) != '(')
	       while (cursor < tokens.length() && Character.isWhitespace(tokens.charAt(cursor)) 
		      && tokens.charAt(cursor) != '(')
		  cursor++;

	    if (tokens.charAt(cursor) == '(')
	    {
	       sb.append(tokens.charAt(cursor)); cursor++;
	       while (cursor < tokens.length() && tokens.charAt(cursor) != ')')
	       {
		  sb.append(tokens.charAt(cursor)); cursor++;
	       }
	       if (cursor < tokens.length() && tokens.charAt(cursor) == ')')
	       { // correct
		  sb.append(tokens.charAt(cursor)); cursor++;
		  ret = sb.toString();
		  return ret;
	       }			   
	    }
	 }
      }
      // oth. we should set cursor to the beginning variable harvesting
      cursor = icursor;  
      
      // ID, [ID]   ',' ID [',']
      while (cursor < tokens.length() && !Character.isWhitespace(tokens.charAt(cursor)) &&
	     tokens.charAt(cursor) != '|' && tokens.charAt(cursor) != '&' && 
	     tokens.charAt(cursor) != '!' && tokens.charAt(cursor) != ')')
	 cursor++;

      if (cursor > icursor) 
	 ret = tokens.substring(icursor, cursor);      
      return ret;
   }

   /**
    * Pops the position saved by the most recent nextToken. This is the only place that pops.
    */
   private void backup()
   {
      //Get the prior spot, so we can roll-back
      cursor = ((Integer)(cursorBackup.pop())).intValue();
   }

   interface Node 
   {
      boolean check(String[] tokens,  TestListStatment tls) throws IllegalAccessException,
      IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, PatternSyntaxException;
   }

   public class LogicalNotNode implements Node
   {
      LogicalNotNode(Node child)
      {
	 this.child = child;
      }
      
      public boolean check(String[] s,  TestListStatment tls) 
	 throws IllegalAccessException, IllegalArgumentException,
	 InvocationTargetException, NoSuchMethodException, SecurityException, PatternSyntaxException
      {
	 
	 boolean ret;
	 ret = ! child.check(s, tls);
	 
	 return ret;
      }
      
      private Node child;
   }

   public class LogicalOrNode implements Node
   {
      LogicalOrNode(Node child1, Node child2)
      {
	 this.child1 = child1; this.child2 = child2;
      }

      public boolean check(String[] s, TestListStatment tls)
	 throws IllegalAccessException, IllegalArgumentException,
	 InvocationTargetException, NoSuchMethodException, SecurityException, PatternSyntaxException
      {     
	 boolean ret;
	 // The second operand is evaluated only if the first is false. This matters because predicates
	 // invoke methods and may throw.
	 ret = child1.check(s, tls);
	 if(!ret)
	    ret = child2.check(s, tls);
	 
	 return ret;
      }
      
      private Node child1;
      private Node child2;
   }
   
   public class LogicalAndNode implements Node
   {
      LogicalAndNode(Node child1, Node child2)
      {
	 this.child1 = child1; this.child2 = child2;
      }

      public boolean check(String[] s,  TestListStatment tls)
	 throws IllegalAccessException, IllegalArgumentException,
	 InvocationTargetException, NoSuchMethodException, SecurityException, PatternSyntaxException
      {     
	 boolean ret;
	 // The second operand is evaluated only if the first is true.
	 ret = child1.check(s, tls) && child2.check(s, tls);
	 
	 return ret;
      }
      
      private Node child1;
      private Node child2;
   }
   
   public class PredicateNode implements Node
   {
      PredicateNode(String fnN, String fnA)
      { fnName = fnN; fnArgument = fnA; } 

      public boolean check(String [] s,  TestListStatment tls)
	 throws IllegalAccessException, IllegalArgumentException,
	 InvocationTargetException, NoSuchMethodException, SecurityException, PatternSyntaxException
      {
	 boolean ret = false;
	 // Without a statement there is nothing to match, so the predicate is false.
	 if (tls == null)
	    return false;
	 // The name is looked up as a public method of the statement's runtime class taking one
	 // Pattern, and its result is cast to Boolean. A missing method throws NoSuchMethodException
	 // and a bad argument throws PatternSyntaxException. DOTALL lets "." match line breaks.
	 Method meth = tls.getClass().getMethod(fnName, new Class[]{Pattern.class});
	 ret = ((Boolean)(meth.invoke(tls, new Object[]{Pattern.compile(fnArgument, Pattern.DOTALL)}))).booleanValue();
	 return ret;
      }
      
      private String fnName = null;
      private String fnArgument = null;
   }

   public class LeafNode implements Node
   {
      LeafNode(String val)	{ this.val = val; }
    
   // Evaluates a node against a set of truths   
      public boolean check(String[] s,  TestListStatment tls) throws IllegalAccessException,
      IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, PatternSyntaxException
      {
	 boolean ret = false;
	 int i;
	 // True only if val equals one of the tokens exactly. An empty array gives false.
	 for(i = 0; i < s.length && !val.equals(s[i]) ; i++);
	 if (i < s.length)
	    ret = true;
	 return ret;           
      }
      
      private String val;

   }

   
   private String tokens = null; // logical operations
   private Node ltree = null;    // parse tree

   private int cursor = 0;
   private Stack cursorBackup = new Stack();
   private String val = null;  // token

   private static final boolean VERBOSE = false;
   private static final String  L_PAREN = "(";
   private static final String R_PAREN = ")";
   
}
