/*
 * Spring configuration that owns the Quartz scheduler and the sd_cron_schedule rows. During
 * injection, initialize reads each classpath JSON file listed by the streamdocsSchedule bean,
 * turns its entries into CronSchedule objects and upserts them by name and this server's name. As
 * a SmartLifecycle, start then builds a two-thread Quartz scheduler and schedules every enabled
 * "regular" row for this server, and stop clears and shuts that scheduler down. The database rows,
 * not the JSON directly, decide what is scheduled, and injection finishes before Spring calls
 * start.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.common.env.Config;
import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.Closer;
import com.seldavex.common.util.FormatUtils;
import com.seldavex.common.util.IdHandler;
import com.seldavex.common.util.ReflectionUtils;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

@Configuration
class SchedulerConfig implements SmartLifecycle {

    /**
     * Messages log under the StreamDocsCore category, and startup and shutdown messages carry the
     * ENVIRONMENT marker.
     */
    private final transient Logger logger;
    private final transient Marker marker;

    @Autowired
    @Qualifier("commonDao")
    private CommonDao<CronSchedule> cronDao;

    @Autowired
    private IdHandler idHandler;

    /**
     * Set by start and reset to null by stop; isRunning and generateQuartzJob read it.
     */
    Scheduler scheduler;

    SchedulerConfig() {
        this.logger = LoggerFactory.getLogger(StreamDocsCore.class);
        this.marker = MarkerFactory.getMarker("ENVIRONMENT");
    }

    /**
     * Runs once when Spring injects this bean. Existing rows are matched on name plus this
     * server's name only. A match has its job class, args, cron, description and on/off
     * overwritten from the file, while id, category, server name and creation time stay as stored.
     * A new entry gets a fresh id from IdHandler and is saved exactly as read, including its
     * category.
     */
    @Autowired
    void initialize(ApplicationContext actx, @Value("#{@streamdocsSchedule}") List<String> streamdocsSchedule) {
        for (String schedulePath : streamdocsSchedule) {
            List<CronSchedule> schedules = buildCronSchedules(actx.getResource("classpath:" + schedulePath));

            for (CronSchedule schedule : schedules) {
                // Upsert
                Map<String, Serializable> conditions = new HashMap<String, Serializable>();
                conditions.put("name", schedule.getName());
                conditions.put("serverName", StreamdocsSettings.sdServerName());
                CronSchedule fetched = cronDao.fetchByProperties(CronSchedule.class, conditions);

                if (fetched == null) {
                    // insert
                    schedule.setId(idHandler.generateId());
                    cronDao.save(schedule);
                    fetched = schedule;

                } else {
                    // update
                    fetched.setJobClass(schedule.getJobClass());
                    fetched.setArgs(schedule.getArgs());
                    fetched.setCron(schedule.getCron());
                    fetched.setDescription(schedule.getDescription());
                    fetched.setOnOff(schedule.isOnOff());
                    cronDao.update(fetched);
                }
                logger.info(marker, "Updated schedule[{}].", fetched);
            }
        }
    }

    /**
     * Any failure while building the scheduler or scheduling jobs aborts startup as a
     * SYSTEM_STARTUP error. This includes an unknown job class or an invalid cron expression.
     */
    @Override
    public void start() {
        try {
            scheduler = quartzScheduler();
            scheduleCronJob();

        } catch (Exception e) {
            throw new StreamDocsException(SdErrors.SYSTEM_STARTUP, e);
        }
    }

    @Override
    public void stop() {
        try {
            // Clearing removes all jobs and triggers before shutdown. A failure here is only
            // logged, so shutdown still goes ahead.
            if (null != scheduler) scheduler.clear();
        } catch (Exception e) {
            logger.warn(marker, "Failed to clear schedule", e);
        }

        try {
            logger.debug(marker, "Shutting down Quartz Scheduler");
            // shutdown(true) waits for running jobs to complete before it returns.
            scheduler.shutdown(true);
            logger.debug(marker, "Shutting down Quartz Scheduler completed");
        } catch (SchedulerException e) {
            logger.warn(marker, "Failed to shutdown Quartz Scheduler.", e);
        }
        scheduler = null;
    }

    @Override
    public boolean isRunning() {
        try {
            return null != scheduler && scheduler.isStarted();
        } catch (SchedulerException e) {
            logger.warn(marker, "Not stared scheduler[{}]", scheduler, e);
            return false;
        }
    }

    /**
     * The highest phase makes Spring start this bean after all lower phases and stop it before
     * them.
     */
    @Override
    public int getPhase() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isAutoStartup() {
        // Setting com.seldavex.sd.disableScheduler to true keeps Spring from starting the
        // scheduler.
        return !Config.getBoolean("com.seldavex.sd.disableScheduler", false);
    }

    /**
     * Runs the synchronous stop, then signals Spring through the callback.
     */
    @Override
    public void stop(Runnable callback) {
        stop();
        if (null != callback) callback.run();
    }

    /**
     * Builds one job and its cron trigger in the given group; the trigger id is the job id plus
     * "Trigger", so job cleaner gets cleanerTrigger. Args of exactly "" mean no job data, and any
     * other value is parsed as a JSON object whose entries become the JobDataMap. Scheduling is
     * skipped when both the job key and the trigger key already exist.
     */
    private void generateQuartzJob(String group, String jobClass,
                                   String jobId, String cron, String args)
                                   throws ClassNotFoundException, SchedulerException {

        // the universalFileEraser job is never scheduled
        if ("universalFileEraser".equals(jobId)) return;

        String triggerId = jobId + "Trigger";
        // jobClass must name a class that can be loaded here and that Quartz can run as a Job,
        // such as the AncientQuartzJob subclasses.
        JobBuilder jobBuilder = JobBuilder.newJob((Class) Class.forName(jobClass))
                                                .withIdentity(jobId, group);

        // set args
        if (!"\"\"".equals(args)) {
            JobDataMap dataMap = new JobDataMap(FormatUtils.fromJson(args, Map.class));
            jobBuilder.setJobData(dataMap);
        }

        JobDetail job = jobBuilder.build();
        // startNow only sets the trigger's start time; actual firings follow the cron expression.
        Trigger trigger = TriggerBuilder.newTrigger()
                            .withIdentity(triggerId, group)
                            .startNow()
                            .withSchedule(CronScheduleBuilder.cronSchedule(cron))
                            .build();

        if (!scheduler.checkExists(job.getKey()) || !scheduler.checkExists(trigger.getKey())) {
            Date firstFireTime = scheduler.scheduleJob(job, trigger);
            logger.debug("scheduleJob[{}] - {}, {}", firstFireTime, job, trigger);
        }
    }

    /**
     * Selects rows for this server with category "regular" and onOff true. Disabled rows, and rows
     * in other categories, are stored by initialize but never scheduled here.
     */
    private void scheduleCronJob() throws ClassNotFoundException, SchedulerException {
        final String group = "regular";

        Map<String, Serializable> conditions = new HashMap<String, Serializable>();
        conditions.put("category", group);
        conditions.put("serverName", StreamdocsSettings.sdServerName());
        conditions.put("onOff", true);
        List<CronSchedule> cronScheduleList = cronDao.fetchListByProperties(CronSchedule.class, conditions);

        for (CronSchedule cronSchedule : cronScheduleList) {
            generateQuartzJob(group, cronSchedule.getJobClass(), cronSchedule.getName(), cronSchedule.getCron(), cronSchedule.getArgs());
        }
    }

    /**
     * Reads the resource in the default charset as a JSON array of objects. Any read or parse
     * error becomes a SYSTEM_INITIALIZE error, and the reader is closed in finally either way.
     */
    private List<CronSchedule> buildCronSchedules(Resource resource) {

        if (resource == null)
            throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE)
                    .message("Cron schedule json file is null or empty")
                    .snapshot("cronScheduleJsonFile", resource);

        List<Map<String, Object>> cronScheduleJsonList;
        Reader r = null;
        try {
            logger.debug(marker, "Start to save streamdocs schedule. [{}]", resource);
            r = new InputStreamReader(resource.getInputStream(), StreamdocsConstants.defaultCharset());
            cronScheduleJsonList = SdJsons.GSON.fromJson(r, new TypeToken<List<Map<String, Object>>>() {}.getType());
        } catch (Throwable e) {
            throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE, e)
                    .message("Could not read cron schedule json file.")
                    .snapshot("cronScheduleJsonFile", resource);
        } finally {
            Closer.closeQuietly(r);
        }

        return buildCronList(cronScheduleJsonList);
    }

    /**
     * Turns each entry's args value back into JSON text before mapping the entry onto
     * CronSchedule, so args is stored as a string. For example, args {"days":3} becomes the text
     * {"days":3}, and an args of "" becomes the text "", which generateQuartzJob treats as empty.
     * The input maps are modified in place.
     */
    private List<CronSchedule> buildCronList(List<Map<String, Object>> list) {
        List<CronSchedule> result = new ArrayList<CronSchedule>(list.size());
        for (Map<String, Object> element : list) {
            Object args = element.get("args");
            String argsValue = FormatUtils.toJson(args);
            element.put("args", argsValue);
            try {
                CronSchedule cronSchedule = ReflectionUtils.fromMap(element, CronSchedule.class);
                result.add(cronSchedule);
            } catch (Throwable e) {
                throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE, e)
                        .message("Could not build CronSchedule instance from given json list")
                        .snapshot("cron list from json", String.valueOf(list));
            }
        }
        return result;
    }

    /**
     * Creates a StdSchedulerFactory scheduler from only these properties and starts it before
     * returning. Its two-thread pool runs at most two jobs at once, and jobs added later begin
     * firing as their triggers come due.
     */
    private Scheduler quartzScheduler() throws SchedulerException {
        final Properties properties = new Properties();
        // 스케줄러의 인스턴스 ID와 스레드 이름을 지정한다.
        properties.setProperty("org.quartz.scheduler.instanceId", "sdScheduler");
        properties.setProperty("org.quartz.scheduler.threadName", "sdSchd-er");

        // 스레드풀의 스레드 개수를 지정한다.
        properties.setProperty("org.quartz.threadPool.threadCount", "2");

        // 스레드풀의 스레드 네임프리픽스를 지정한다.
        properties.setProperty("org.quartz.threadPool.threadNamePrefix", "sdSchd-exec");

        SchedulerFactory schedFact = new StdSchedulerFactory(properties);
        // Grab the Scheduler instance from the Factory
        Scheduler sched = schedFact.getScheduler();

        // and start it off
        sched.start();

        return sched;
    }
}
