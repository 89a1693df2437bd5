/*
 * Reads text line by line from a raw resource or a stream, skips a given number of leading lines,
 * then splits each remaining line on the column separator. The trimmed tokens go to the subclass
 * through onProcessTokens, one call per line in file order. A read error is printed and ends
 * parsing without being rethrown.
 */
package com.fentavik.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

abstract public class InputStreamTextParser
{
    protected String _columnSeparator = "\t";

    public void parse(int res_id, int skip_lines)
    {
        InputStream is = ThisApp.context().getResources().openRawResource(res_id);
        parse(is, skip_lines);
    }

    protected void parse(InputStream is, int skip_lines)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        try
        {
            int skipped = 0;
            while ((line = reader.readLine()) != null)
            {
                if (skipped < skip_lines)
                {
                    skipped++;
                    continue;
                }

                // The separator is treated as a regular expression, and split drops trailing empty
                // fields: "a\tb\t\t" gives ["a", "b"].
                String[] tokens = line.split(_columnSeparator);
                for (int i=0; i<tokens.length; i++)
                {
                    tokens[i] = tokens[i] == null? null : tokens[i].trim();
                }
                onProcessTokens(tokens);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    abstract protected void onProcessTokens(String[] tokens);
}
