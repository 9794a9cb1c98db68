/*
 * Holds the page list that JAXB writes as the assembly part of the dap XML, one page element per
 * entry; create() and the chained pages() setter build it, and pages() keeps the caller's list
 * reference rather than a copy.
 */
package com.seldavex.pdf.sd.dap;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Output format of dap.xml file.(assembly part)<br>
 * 
 */
public class Assembly
{
    private List<Page> pages;
    
    /**
     * dap.assembly
     * 
     * @return
     */
    public static Assembly create()
    {
        return new Assembly();
    }
    
    @XmlElement(name = "page")
    public List<Page> getPages()
    {
        return pages;
    }
    
    public Assembly pages(List<Page> pages)
    {
        this.pages = pages;
        return this;
    }
}
