/*
 * Ordered list of resources, written by JAXB as repeated resource elements. It starts empty and
 * grows only through the chained resource(...) call.
 */
package com.seldavex.pdf.sd.dap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Output format of dap.xml file. (resources part)
 * 
 */
public class Resources {
    List<Resource> resources = new ArrayList<Resource>();
    
    private Resources() {
    }
    
    /**
     * dap.resources
     * 
     * @return
     */
    public static Resources create() {
        return new Resources();
    }
    
    @XmlElement(name = "resource")
    public List<Resource> getResources() {
        return this.resources;
    }
    
    /**
     * Appends with no duplicate check, so the same Resource added twice is written twice and gets
     * two ids from DapBuilder.
     */
    public Resources resource(Resource resource) {
        this.resources.add(resource);
        return this;
    }
}
