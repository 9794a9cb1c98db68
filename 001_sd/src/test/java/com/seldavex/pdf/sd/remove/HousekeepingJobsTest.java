package com.seldavex.pdf.sd.remove;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.SmartLifecycle;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.seldavex.common.env.Config;
import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.ServerContextTest;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.acl.Dejavu;
import com.seldavex.pdf.sd.acl.DejavuService;
import com.seldavex.pdf.sd.core.PersistenceService;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.doc.OrphanResource;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.pdf.sd.doc.remover.RemoveService;
import com.seldavex.pdf.sd.statistics.SystemUsageStatisticsDao;
import com.seldavex.pdf.sd.user.RefreshTokenService;

/**
 * Each job of config/sd-schedule.json, fired once through the server's own Quartz scheduler on data made here,
 * and the admin's remove queue.
 */
public class HousekeepingJobsTest extends ServerContextTest {
	private static final long HOUR = 3600000L;
	private PersistenceService persistence;

	@Before
	public void findPersistence() {
		persistence = context.getBean(PersistenceService.class);
	}

	/** Fires the scheduled job now, waits for it and for the remove job it may have queued. */
	private void run(String name) throws Exception {
		Scheduler scheduler = (Scheduler) ReflectionTestUtils.getField(context.getBean("schedulerConfig"), "scheduler");
		JobKey key = JobKey.jobKey(name, "regular");
		final CountDownLatch done = new CountDownLatch(1);
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return "test";
			}

			@Override
			public void jobWasExecuted(JobExecutionContext c, JobExecutionException e) {
				done.countDown();
			}
		}, KeyMatcher.keyEquals(key));
		scheduler.triggerJob(key);
		assertTrue(name, done.await(30, TimeUnit.SECONDS));
		scheduler.getListenerManager().removeJobListener("test");
		context.getBean(RemoveService.class).getExecutorService().submit(() -> null).get(30, TimeUnit.SECONDS);
	}

	private PdfResource upload(String lifespan) throws Exception {
		MockHttpServletRequestBuilder request = fileUpload("/v4/documents").file(new MockMultipartFile("pdf", "a.pdf", null, onePagePdf()));
		String body = mvc.perform(as(lifespan == null ? request : request.param("lifespan", lifespan)))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
		return persistence.fetch(id(body));
	}

	private static File file(File dir, String name, long age) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), "x".getBytes());
		file.setLastModified(System.currentTimeMillis() - age);
		return file;
	}

	@Test
	public void expiredAndDeletedDocumentsAreRemovedAndValidOnesStay() throws Exception {
		PdfResource expired = upload("1s"), deleted = upload(null), valid = upload(null);
		mvc.perform(as(delete("/v4/documents/" + deleted.getId()))).andExpect(status().is2xxSuccessful());
		Thread.sleep(1100);

		run("expiredResourceRemover");
		assertTrue(persistence.fetch(expired.getId()).isDeleted());
		assertFalse(expired.resource().exists());
		run("deletedResourceCleaner");
		assertNull(persistence.fetch(expired.getId()));
		assertNull(persistence.fetch(deleted.getId()));
		assertFalse(persistence.fetch(valid.getId()).isDeleted());
		assertTrue(valid.resource().exists());
	}

	@Test
	public void deletedDocumentsBeyondAPageOfKeptOnesAreCleaned() throws Exception {
		// the young one comes first in the list and is kept; the old one is on the next page
		PdfResource young = upload(null), old = upload("1s");
		for (PdfResource pdf : new PdfResource[] {young, old}) {
			mvc.perform(as(delete("/v4/documents/" + pdf.getId()))).andExpect(status().is2xxSuccessful());
		}
		Thread.sleep(1100);
		String perPage = "com.seldavex.pdf.document.list.pagination.max.result.per.page";
		Config.setProperty(perPage, "1");
		try {
			mvc.perform(as(delete("/v4/remove").param("type", "DELETED_PDF")).content("{\"timestamp\":\"" + System.currentTimeMillis() + "\"}"))
					.andExpect(status().isOk());
			context.getBean(RemoveService.class).getExecutorService().submit(() -> null).get(30, TimeUnit.SECONDS);
		} finally {
			Config.getAllProperties().remove(perPage);
		}
		assertNull(persistence.fetch(old.getId()));
		assertTrue(persistence.fetch(young.getId()).isDeleted());
	}

	@Test
	public void temporaryOrphanAndUnassociatedFilesAreRemoved() throws Exception {
		PdfResource origin = upload(null);
		PdfResourceManager manager = context.getBean(PdfResourceManager.class);
		PdfResource oldTemp = manager.createTemp(origin, "PRINT"), newTemp = manager.createTemp(origin, "PRINT");
		oldTemp.setCreatedAt(new Date(System.currentTimeMillis() - 25 * HOUR));
		persistence.update(oldTemp);
		run("temporaryResourceRemover");
		assertNull(persistence.fetch(oldTemp.getId()));
		assertNotNull(persistence.fetch(newTemp.getId()));

		OrphanResource orphan = new OrphanResource(origin);
		File oldVersion = file(origin.resource().getParentFile(), origin.getId() + "_v0.pdf", 0);
		orphan.setResourcePath(oldVersion.getPath());
		orphan.setCachePath(file(new File(oldVersion.getPath() + "-cache"), "1.png", 0).getParent());
		@SuppressWarnings("unchecked")
		CommonDao<OrphanResource> dao = context.getBean("commonDao", CommonDao.class);
		dao.save(orphan);
		run("orphanResourceRemover");
		assertFalse(oldVersion.exists() || orphan.getCacheDir().exists());
		assertNull(dao.fetchById(OrphanResource.class, orphan.getId()));

		File stray = file(new File(StreamdocsSettings.pdfResourceRootDir(), "2001/01/01"), "123_x.pdf", 0);
		File strayCache = file(new File(StreamdocsSettings.pdfCacheRootDir(), "2001/01/01/123"), "1.png", 0);
		run("unassociatedFileRemover");
		assertFalse(stray.exists() || strayCache.exists() || new File(StreamdocsSettings.pdfResourceRootDir(), "2001").exists());
		assertTrue(origin.resource().exists());
		assertTrue(newTemp.resource().exists());
	}

	@Test
	public void oldFilesOfCachesLogsWorkspacesAndLocksAreRemoved() throws Exception {
		File verify = file(new File(StreamdocsUtils.pkiVerifyDirPath()), "v.pdf", 0);
		File inject = file(new File(StreamdocsUtils.tsaInjectDirPath()), "t.pdf", 0);
		run("signCacheRemover");
		assertFalse(verify.exists() || inject.exists());

		File oldLog = file(new File(StreamdocsSettings.pdfCommandLogDir()), "old.log", 31 * 24 * HOUR);
		File newLog = file(new File(StreamdocsSettings.pdfCommandLogDir()), "new.log", 0);
		run("commandLogRemover");
		assertFalse(oldLog.exists());
		assertTrue(newLog.exists());

		File oldWork = file(new File(StreamdocsSettings.epModuleWorkspace(), "old"), "f", 0);
		oldWork.getParentFile().setLastModified(System.currentTimeMillis() - 2 * HOUR);
		File newWork = file(new File(StreamdocsSettings.epModuleWorkspace(), "new"), "f", 0);
		run("epModuleWorkspaceRemover");
		assertFalse(oldWork.getParentFile().exists());
		assertTrue(newWork.exists());

		File lockDir = new File(StreamdocsUtils.pkiLockingDirPath());
		File staleLock = file(lockDir, "1.lock", 0), liveLock = file(lockDir, "2.lock", 0);
		Files.write(staleLock.toPath(), ("1|" + (System.currentTimeMillis() - 2 * 60000)).getBytes());
		Files.write(liveLock.toPath(), ("1|" + System.currentTimeMillis()).getBytes());
		run("pkiLockRemover");
		assertFalse(staleLock.exists());
		assertTrue(liveLock.exists());
		liveLock.delete();
	}

	@Test
	public void expiredRowsAreDeletedAndSystemUsageIsGathered() throws Exception {
		DejavuService dejavuService = context.getBean(DejavuService.class);
		Dejavu expired = dejavuService.build("r", "h", "a");
		expired.setCreatedAt(new Date(System.currentTimeMillis() - 2 * 60000));
		expired.setDeletedAt(new Date(System.currentTimeMillis() - 60000));
		dejavuService.create(expired);
		Dejavu valid = dejavuService.create(dejavuService.build("r", "h", "a"));
		RefreshTokenService tokens = context.getBean(RefreshTokenService.class);
		tokens.create("old-refresh", "old-access", new Date(System.currentTimeMillis() - 60000));
		tokens.create("new-refresh", "new-access", new Date(System.currentTimeMillis() + HOUR));

		run("dejavuRemover");
		assertNull(dejavuService.fetch(expired.getId()));
		assertNotNull(dejavuService.fetch(valid.getId()));
		run("refreshTokenRemover");
		assertNull(tokens.fetchByRefreshToken("old-refresh"));
		assertNotNull(tokens.fetchByRefreshToken("new-refresh"));

		SystemUsageStatisticsDao statistics = context.getBean(SystemUsageStatisticsDao.class);
		run("gatheringSystemStatistics");
		int measured = statistics.fetchCurrentStatistics().getMeasuredCount();
		run("gatheringSystemStatistics");
		assertTrue(statistics.fetchCurrentStatistics().getMeasuredCount() > measured);
	}

	@Test
	public void adminQueuesARemoveJobOnceAndTheQueueIsShown() throws Exception {
		mvc.perform(as(delete("/v4/remove").param("type", "CACHE")).content("{}")).andExpect(status().isOk());
		mvc.perform(as(post("/v4/remove/delete").param("type", "CACHE")).content("{}"))
				.andExpect(status().isAccepted()).andExpect(content().string("This job is duplicated"));
		mvc.perform(as(get("/v4/remove"))).andExpect(jsonPath("$.CACHE.requester").value("ADMIN"));
		mvc.perform(as(delete("/v4/remove")).content("{}")).andExpect(status().isBadRequest());
		mvc.perform(delete("/v4/remove").param("type", "CACHE").content("{}")).andExpect(status().isForbidden());
		mvc.perform(get("/v4/remove")).andExpect(status().isForbidden());
		context.getBean(RemoveService.class).getExecutorService().submit(() -> null).get(30, TimeUnit.SECONDS);
		mvc.perform(as(get("/v4/remove"))).andExpect(content().string("{}"));
	}

	@Test
	public void disableSchedulerKeepsTheSchedulerFromStarting() {
		SmartLifecycle scheduler = (SmartLifecycle) context.getBean("schedulerConfig");
		assertTrue(scheduler.isRunning());
		Config.setProperty("com.seldavex.sd.disableScheduler", "true");
		try {
			assertFalse(scheduler.isAutoStartup());
		} finally {
			Config.setProperty("com.seldavex.sd.disableScheduler", "false");
		}
	}
}
