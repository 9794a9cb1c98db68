/*
 * One row per hour of averaged CPU, RAM and storage usage; the unique constraint on the four time
 * columns keeps hours from repeating. Each calculateAvg method folds one reading into a running
 * mean. Call all of them before increaseMeasuredCount, because they divide by measuredCount + 1.
 */
package com.seldavex.pdf.sd.statistics;

import com.seldavex.pdf.sd.statistics.common.HourlyStatistics;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "sd_system_usage_statistics", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "yyyy", "mm", "dd", "hh" })
})
public class SystemUsageStatistics extends HourlyStatistics<SystemUsageStatistics> {
    // Fields start at zero, so a new row's first reading becomes its average: (0 × 0 + x) / 1 = x.
    private static final long serialVersionUID = 1L;

    @Column(name = "cpu_usage")
    private Double cpuUsage = 0D;

    @Column(name = "ram_usage")
    private Double ramUsage = 0D;

    @Column(name = "storage_usage")
    private Double storageUsage = 0D;

    @Column(name = "measured_count")
    private Integer measuredCount = 0;

    public Double getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(Double cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public Double getRamUsage() {
        return ramUsage;
    }

    public void setRamUsage(Double ramUsage) {
        this.ramUsage = ramUsage;
    }

    public Double getStorageUsage() {
        return storageUsage;
    }

    public void setStorageUsage(Double storageUsage) {
        this.storageUsage = storageUsage;
    }

    public Integer getMeasuredCount() {
        return measuredCount;
    }

    public void setMeasuredCount(Integer measuredCount) {
        this.measuredCount = measuredCount;
    }

    // Running mean: with cpuUsage 40 after 3 readings and a new reading of 80, (40 × 3 + 80) / 4 =
    // 50.
    public void calculateAvgCpuUsage(double currentUsage) {
        this.cpuUsage = ((cpuUsage) * measuredCount + currentUsage) / (measuredCount + 1);
    }

    public void calculateAvgRamUsage(double currentUsage) {
        this.ramUsage = ((ramUsage) * measuredCount + currentUsage) / (measuredCount + 1);
    }

    public void calculateAvgStorageUsage(double currentUsage) {
        this.storageUsage = ((storageUsage) * measuredCount + currentUsage) / (measuredCount + 1);
    }

    // Must follow the three average updates; raising the count first would weight the old average
    // by one reading too many.
    public void increaseMeasuredCount() {
        this.measuredCount++;
    }
}
