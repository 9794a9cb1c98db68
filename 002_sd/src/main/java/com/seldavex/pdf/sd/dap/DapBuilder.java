/*
 * Collects resources into a Dap and writes it out as a dap XML file. Callers first add resources,
 * either directly or as files tagged DOCUMENT with their canonical path and the given mime type.
 * build() then assigns each resource an id and a missing name, turns the Dap into text through
 * Xmlizer, and writes it to the target file or to a new temp file in the workspace. getResources()
 * and toXmlizer() read the same shared Dap state.
 */
package com.seldavex.pdf.sd.dap;

import com.seldavex.common.util.Xmlizer;
import com.seldavex.pdf.sd.common.StreamdocsConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.springframework.util.StringUtils;

public class DapBuilder
{
    /**
     * Ids start at 1 and rise by one for each resource fixed. The counter is never reset, so a
     * second build renumbers every resource, e.g. three resources get 1..3 and then 4..6.
     */
    private AtomicInteger idgen = new AtomicInteger(1);
    /**
     * The default Dap already has an empty Resources. A Dap passed to dap(...) must also have
     * non-null resources, because add, build and getResources all dereference them.
     */
    private Dap dap = Dap.create().resources(Resources.create());
    private File workspace;
    
    public DapBuilder dap(Dap dap)
    {
        this.dap = dap;
        return this;
    }
    
    /**
     * Each file is added in argument order; an empty array adds nothing. getCanonicalPath may
     * throw IOException partway through, leaving the earlier files already added.
     */
    public DapBuilder add(String mimeType, File... files) throws IOException {
      for (File file : files)
        add(Resource.create()
            .mimeType(mimeType)
            .path(file.getCanonicalPath())
            .type(ResourceTypes.DOCUMENT));
        return this;
    }
    
    public DapBuilder setWorkspace(File workspace) {
      this.workspace = workspace;
      return this;
    }
    
    public DapBuilder add(Resource res)
    {
        dap.getResources().resource(res);
        return this;
    }
    
    public File build() throws IOException {
      // The file name uses the class's simple name as prefix and ".dap" as suffix. With a null
      // workspace, File.createTempFile falls back to the system temp directory.
      return build(File.createTempFile(this.getClass().getSimpleName(), ".dap", workspace));
    }
    
    public File build(File toFile) throws IOException
    {
      // Ids and default names are assigned here, just before writing, in list order, so resources
      // added after a build get no id until the next build.
      for (Resource res : dap.getResources().getResources())
        fix(res);
      BufferedOutputStream bos = null;
      try { 
        bos = new BufferedOutputStream(new FileOutputStream(toFile));
        // The whole XML is rendered to a String in memory and encoded with the charset from
        // StreamdocsConstants before a single write.
        bos.write(toXmlizer().toString().getBytes(StreamdocsConstants.defaultCharset()));
        bos.flush();
      } finally {
        IOUtils.closeQuietly(bos);
      }        
        return toFile;
    }
    
    private Resource fix(Resource res)
    {
        // A missing name falls back to the last path segment, e.g. path /data/in/report.pdf gives
        // the name report.pdf.
        if(StringUtils.isEmpty(res.getName())) {
          res.name(new File(res.getPath()).getName());
        }
        return res.id(idgen.getAndIncrement());
    }
    
    public Xmlizer<Dap> toXmlizer()
    {
        // Output is pretty-printed and keeps CDATA sections, which the path, name and category
        // values rely on.
        return null == dap ? null : Xmlizer.create(dap).beautifiable(true).cdataIncluded(true);
    }
    
    public List<Resource> getResources()
    {
        List<Resource> empty = Collections.emptyList();
        // Never returns null; a null list is replaced by an immutable empty list.
        return dap.getResources().getResources() == null ? empty : dap.getResources().getResources();
    }

    public DapBuilder setDapCategory(DapCategory dapCategory) {
        this.dap.category(dapCategory);
        return this;
    }
}
