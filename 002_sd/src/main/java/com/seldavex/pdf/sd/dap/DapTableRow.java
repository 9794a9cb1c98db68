/*
 * One row of a category table: cell texts in order, an optional DapLink, and a child string set
 * through child() or the two-argument create(). Every way of adding contents appends to the row's
 * own list, so contents given by callers are copied in, not shared.
 */
package com.seldavex.pdf.sd.dap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DapTableRow
{
    List<String> contents = new ArrayList<String>();
    DapLink link = null;
    String child;
    
    private DapTableRow()
    {
    }
    
    private DapTableRow(List<String> content, String childTable)
    {
        // Copies the caller's values into this row's list; a null list throws
        // NullPointerException.
        contents.addAll(content);
        child = childTable;
    }
    
    public static DapTableRow create(List<String> content, String childTable)
    {
        return new DapTableRow(content, childTable);
    }
    
    public static DapTableRow create()
    {
        return new DapTableRow();
    }
    
    public List<String> getContents()
    {
        return contents;
    }
    
    public DapTableRow contents(List<String> contents)
    {
        // Appends rather than replaces, so calling contents twice with [a] and then [b] leaves [a,
        // b].
        this.contents.addAll(contents);
        return this;
    }
    
    public DapTableRow contents(String... contents)
    {
        // Called with no arguments, this adds nothing.
        this.contents.addAll(Arrays.asList(contents));
        return this;
    }

    public DapTableRow content(String content)
    {
        this.contents.add(content);
        return this;
    }
    
    public DapLink getLink()
    {
        return link;
    }
    
    public DapTableRow link(DapLink link)
    {
        this.link = link;
        return this;
    }
    
    public String getChild()
    {
        return child;
    }
    
    public DapTableRow child(String childTable)
    {
        this.child = childTable;
        return this;
    }
    
}
