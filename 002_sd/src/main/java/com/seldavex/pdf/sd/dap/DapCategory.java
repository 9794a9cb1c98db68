/*
 * Category tree for a dap, made of DapTable objects keyed by table id plus a root string. It is
 * built fluently through create(), table() and root(), or read back from JSON with
 * importCategory(). Dap writes it out as JSON through the same SdJsons.GSON instance.
 */
package com.seldavex.pdf.sd.dap;

import com.seldavex.pdf.sd.core.util.SdJsons;

import java.util.HashMap;
import java.util.Map;

public class DapCategory
{
    
    private String root;
    
    public static DapCategory importCategory(String jsonString)
    {
        // Gson fills the fields directly, so a JSON string without "tables" still yields the
        // HashMap from the field initializer when Gson can use the no-arg constructor.
        return SdJsons.GSON.fromJson(jsonString, DapCategory.class);
    }
    
    /**
     * Keyed by table id; registering an id twice replaces the earlier table, and HashMap keeps no
     * insertion order.
     */
    private Map<String, DapTable> tables = new HashMap<>();
    
    private DapCategory()
    {
    }
    
    // Factory
    public static DapCategory create()
    {
        return new DapCategory();
    }
    
    /**
     * Registers a table under the given id.
     * 
     * @param tableId
     * @param table
     * @return
     */
    public DapCategory table(final String tableId, final DapTable table)
    {
        this.tables.put(tableId, table);
        return this;
    }
    
    public Map<String, DapTable> getTables()
    {
        return tables;
    }
    
    public DapCategory root(final String root)
    {
        this.root = root;
        return this;
    }
    
    public String getRoot()
    {
        return root;
    }
    
}
