/*
 * JPA entity for one row of sd_cron_schedule, which describes a Quartz job to run: its name, the
 * Job class name, JSON args, cron expression, owning server, category and on/off flag.
 * SchedulerConfig fills instances from classpath JSON, upserts them by name and server, then
 * schedules the enabled rows in the "regular" category. Setters return this so calls can be
 * chained. The table requires name, job class, args and server name to be unique as a combination.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.pdf.sd.StreamdocsSettings;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "sd_cron_schedule", uniqueConstraints = @UniqueConstraint(columnNames = {"name", "job_class", "args",
        "server_name"}))
@SuppressWarnings("PMD.TooManyFields")
public class CronSchedule {
    @Id
    @Column(name = "id", length = 23)
    private Long id;

    @Column(name = "name", length = 1024)
    protected String name;

    @Column(name = "job_class", length = 1024)
    protected String jobClass;

    // JSON text of the job arguments; SchedulerConfig treats the exact text "" (an empty JSON
    // string) as no job data.
    @Column(name = "args", length = 1024)
    protected String args;

    @Column(name = "cron", length = 1024)
    protected String cron;

    // Defaults to the current server's configured name, so each server keeps its own rows.
    @Column(name = "server_name")
    protected String serverName = StreamdocsSettings.sdServerName();

    @Column(name = "description", length = 1024)
    protected String description;

    // Only rows with this set to true are scheduled; it defaults to off.
    @Column(name = "on_off")
    protected boolean onOff = false;

    // SchedulerConfig schedules only rows whose category is "regular".
    @Column(name = "category", length = 1024)
    protected String category;

    // Set when the object is built; the upsert update path in SchedulerConfig leaves it unchanged
    // on existing rows.
    @Column(name = "created_at")
    protected Date createdAt = new Date();

    public Long getId() {
        return id;
    }

    public CronSchedule setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public CronSchedule setName(String name) {
        this.name = name;
        return this;
    }

    public String getJobClass() {
        return jobClass;
    }

    public CronSchedule setJobClass(String jobClass) {
        this.jobClass = jobClass;
        return this;
    }

    public String getArgs() {
        return args;
    }

    public CronSchedule setArgs(String args) {
        this.args = args;
        return this;
    }

    public String getCron() {
        return cron;
    }

    public CronSchedule setCron(String cron) {
        this.cron = cron;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CronSchedule setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public CronSchedule setCategory(String category) {
        this.category = category;
        return this;
    }

    public boolean isOnOff() {
        return onOff;
    }

    public CronSchedule setOnOff(boolean onOff) {
        this.onOff = onOff;
        return this;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public CronSchedule setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public CronSchedule setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    @Override
    public String toString() {
        // Pads name to 32 characters and cron to 16 so that log lines align.
        return String.format("CronSchedule [name=%-32s, cron=%-16s, description=%s, serverName=%s, category=%s, onOff=%s]", name, cron, description, serverName, category, onOff);
    }
}
