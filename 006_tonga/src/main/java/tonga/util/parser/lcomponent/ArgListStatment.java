/*
 * Holds a list of argument strings bound to a reference variable name. When executed, it resolves
 * them through the executor's environment table and stores the result under that name. Arguments
 * come from the constructors or addArgument, and the name comes from setRefVar; execution does
 * nothing until both exist. The toString variants render the binding as name=arg1 arg2, either raw
 * or resolved through a given environment, and cloneComponent copies the argument list into a new
 * instance.
 */
package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;

public class ArgListStatment extends LangComponent
{
   private String refVar = null;
   private Vector data = null;

   public ArgListStatment()
   {
   }

   public ArgListStatment(Object[] _data)
   {
     // Sized to the array, and filled in order, so a clone built from data.toArray() keeps the
     // same argument order.
     data = new Vector(_data.length);
     for (int i=0; i<_data.length; i++)
       data.add(_data[i]);
   }

   public ArgListStatment(String _data)
   {
       // In a freshly constructed instance data is still null, so this always creates the vector.
       if (data == null) data = new Vector();
       data.add(_data);
   }

   public void addArgument(String str)
   {
       if (data == null) data = new Vector();
       data.add(str);
   }

   public long executeComponent(ObjectExecutor objExec)
   {
       // Without a target name or any arguments there is nothing to store; -1 equals
       // LangComponent.NO_MORE_COMPONENTS.
       if (refVar == null || data == null) return -1;
       Object[] objArr = null;

       try
       {
           objArr = objExec.getEnv().convertToEnvValue(data);
       }
       catch (EnvTableUnresolvedException etue)
       {
           //unresolved values leave objArr as null
       }

       Logger.debugMessage("Setting var: " + refVar + " to " + objArr + " into " + objExec.getEnv());

       // If resolution failed, objArr is still null and the variable is set to null rather than
       // keeping its previous value.
       objExec.getEnv().setEnvRefVar(refVar, objArr);

       // Returns -1 whether or not a next component is linked.
       return -1;
   }

   public void addNext(LangComponent comp)
   {
     next = comp;
   }

   public String getRefVar()
   {
     return refVar;
   }

   public void setRefVar(String ref)
   {
     refVar = ref;
   }

   public String toString(Object env)
   {
       String ret = refVar + "=";
       if (data == null) return ret;

       try
       {
         // The env argument is cast to EnvTable, so callers must pass one. An unresolved value
         // makes the whole method return null rather than a partial string.
         Object[] obj = ((EnvTable)env).convertToEnvValueNative(data);
         if (obj == null) return ret;


         for (int i=0; i<obj.length; i++)
         {
           // Values are joined with single spaces, so arguments a and b under name v give v=a b.
           ret += (i==0?"":" ") + obj[i].toString();
         }
         return ret;
       }
       catch (EnvTableUnresolvedException etue)
       {
         /*if cannot resolve value*/
         return null;
       }

   }

   public String toString()
   {
       String ret = refVar + "=";
       if (data == null) return ret;
       Object[] obj = data.toArray();
       if (obj == null) return ret;

       for (int i=0; i<obj.length; i++)
       {
         ret += (i==0?"":" ") + obj[i].toString();
       }

       return ret;
   }

   /**
    * Both arguments are ignored; the output equals that of toString().
    */
   public String toString(HashSet refVarsVec, StringBuffer excludeVarName)
   {
       String ret = refVar + "=";
       if (data == null) return ret;
       Object[] obj = data.toArray();
       if (obj == null) return ret;

       for (int i=0; i<obj.length; i++)
       {
         ret += (i==0?"":" ") + obj[i].toString();
       }

       return ret;
   }


   public LangComponent cloneComponent()
   {
       // The copy gets a fresh componentId from the LangComponent constructor and does not carry
       // the next link.
       ArgListStatment als = data == null ? new ArgListStatment() : new ArgListStatment(data.toArray());
       als.setRefVar(refVar);
       return als;
   }

   public void printOutTree(PrintStream ps)
   {
       ps.println("BEGIN_ARG_LIST_STATEMENT----------------------------------------------");

       ps.println(toString());

       ps.println("\tRef var name: " + refVar);

       // A missing list prints no Argument lines but still prints the END marker.
       Object[] obj = data == null ? new Object[0] : data.toArray();
       if (obj == null) return;

       for (int i=0; i<obj.length; i++)
       {
         ps.println("\tArgument: " + i + "; " + obj[i].toString());
       }

       ps.println("END_ARG_LIST_STATEMENT------------------------------------------------");

   }

}
