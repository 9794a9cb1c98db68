/*
 * Small fluent value holding one reference id, built through create() or create(refId);
 * DapTableRow stores it as the row's link.
 */
package com.seldavex.pdf.sd.dap;

public class DapLink
{
    
    private String refId;
    
    public static DapLink create()
    {
        return new DapLink();
    }
    
    public static DapLink create(final String refId)
    {
        return DapLink.create()
            .refId(refId);
    }
    
    private DapLink()
    {
    }
    
    public String getRefId()
    {
        return refId;
    }
    
    public DapLink refId(final String refId)
    {
        this.refId = refId;
        return this;
    }
    
}
