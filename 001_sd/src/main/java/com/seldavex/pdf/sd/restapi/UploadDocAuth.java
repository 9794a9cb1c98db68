/*
 * Holds per-document permission flags and two numeric limits as a mutable bean with plain getters
 * and setters. Every field is a boxed type, so null marks a value that was not supplied, which
 * differs from false or zero. The class is abstract, so only subclasses are instantiated.
 */
package com.seldavex.pdf.sd.restapi;

public abstract class UploadDocAuth {
    private Boolean save;
    private Boolean download;
    private Boolean print;
    private Boolean annots;
    private Boolean form;
    private Long openedLifespan;
    private Long maxCount;

    /**
     * Returns null when unset; unboxing it straight into a primitive boolean would throw
     * NullPointerException.
     */
    public Boolean getSave() {

        return save;
    }

    public void setSave(Boolean save) {

        this.save = save;
    }

    public Boolean getDownload() {

        return download;
    }

    public void setDownload(Boolean download) {

        this.download = download;
    }

    public Boolean getPrint() {

        return print;
    }

    public void setPrint(Boolean print) {

        this.print = print;
    }

    public Boolean getAnnots() {

        return annots;
    }

    public void setAnnots(Boolean annots) {

        this.annots = annots;
    }

    public Boolean getForm() {

        return form;
    }

    public void setForm(Boolean form) {

        this.form = form;
    }

    public Long getOpenedLifespan() {

        return openedLifespan;
    }

    public void setOpenedLifespan(Long openedLifespan) {

        this.openedLifespan = openedLifespan;
    }

    public Long getMaxCount() {

        return maxCount;
    }

    public void setMaxCount(Long maxCount) {

        this.maxCount = maxCount;
    }
}
