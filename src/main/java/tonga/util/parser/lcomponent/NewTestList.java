package tonga.util.parser.lcomponent;

import java.util.HashMap;
import java.util.Vector;

/**
 * Test list entries with keywords added (-addKeyWords) or removed (-remKeyWords).
 *
 * The keyword map holds, per test name (suite/path/Test or suite/path/Test#case), the keywords to
 * add or remove, separated by commas or blanks. Each test line "name[#case] type [kw1,kw2] [args]"
 * gives one entry of getNewVector(), keyed by its index in the list, as "name[#case] type
 * kw1,kw2 args" with the keyword field changed; a field left empty before arguments is written
 * as ",". A second list built over the same lines works on the result of the first, so keywords
 * added and then removed are gone.
 */
public class NewTestList
{
    private static HashMap newVector = new HashMap();
    private static HashMap origLines = new HashMap();

    public NewTestList(HashMap keyWords, Vector testLines, boolean remove)
    {
        for (int i = 0; i < testLines.size(); i++)
        {
            Integer key = new Integer(i);
            String line = (String)testLines.get(i);
            if (line.equals(origLines.get(key)))
            {
                line = (String)newVector.get(key);
            } else
            {
                origLines.put(key, line);
            }
            newVector.put(key, changeLine(line, keyWords, remove));
        }
    }

    public static HashMap getNewVector()
    {
        return newVector;
    }

    private static String changeLine(String line, HashMap keyWords, boolean remove)
    {
        String[] tok = line.trim().split("\\s+");
        String name = tok[0];
        int pos = 1;
        // a "#case" the test list level put after the name belongs to it
        if (tok.length > 1 && tok[1].startsWith("#"))
        {
            name += tok[1];
            pos = 2;
        }
        StringBuffer sb = new StringBuffer(name);
        if (pos >= tok.length)
            return sb.toString();
        sb.append(' ').append(tok[pos++]);

        Vector kwVec = new Vector();
        if (pos < tok.length)
        {
            String[] kw = tok[pos++].split(",");
            for (int i = 0; i < kw.length; i++)
            {
                if (kw[i].length() != 0)
                    kwVec.add(kw[i]);
            }
        }
        String change = (String)keyWords.get(name);
        if (change == null && name.indexOf('#') != -1)
            change = (String)keyWords.get(name.substring(0, name.indexOf('#')));
        if (change != null)
        {
            String[] kw = change.trim().split("[,\\s]+");
            for (int i = 0; i < kw.length; i++)
            {
                if (kw[i].length() == 0)
                    continue;
                if (remove)
                    kwVec.remove(kw[i]);
                else if (!kwVec.contains(kw[i]))
                    kwVec.add(kw[i]);
            }
        }
        for (int i = 0; i < kwVec.size(); i++)
            sb.append(i == 0 ? ' ' : ',').append(kwVec.get(i));
        if (kwVec.isEmpty() && pos < tok.length)
            sb.append(" ,");
        while (pos < tok.length)
            sb.append(' ').append(tok[pos++]);
        return sb.toString();
    }
}
