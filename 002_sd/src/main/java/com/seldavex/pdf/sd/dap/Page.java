package com.seldavex.pdf.sd.dap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Output format of dap.xml file.(page part)
 * 
 */
public class Page {
    Resource resource;
    /**
     * Defaults to 0 until set.
     */
    int resourcePageNo;
    
    private Page() {
    }
    
    public static Page create() {
        return new Page();
    }
    
    // not a real xml element; written out only as its id through getResourceId()
    @XmlTransient
    public Resource getResource() {
        return resource;
    }
    
    public Page resource(Resource resource) {
        this.resource = resource;
        return this;
    }
    
    /**
     * The resource must be set before marshalling, and DapBuilder.build must have given it an id.
     * Otherwise this fails or writes 0.
     */
    @XmlAttribute(name = "ref-id")
    public int getResourceId() {
        return resource.getId();
    }
    
    @XmlAttribute(name = "resource-page-no")
    public int getResourcePageNo() {
        return resourcePageNo;
    }
    
    public Page resourcePageNo(int pageNo) {
        this.resourcePageNo = pageNo;
        return this;
    }
}
