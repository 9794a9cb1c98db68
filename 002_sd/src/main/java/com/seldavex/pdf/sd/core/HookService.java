/*
 * Runs a chain of external command hooks over a file when an event fires. hook fetches the
 * definitions for the event, copies the input into a fresh workspace under the PDF cache root, and
 * passes the file through each hook in list order. A hook's output file, or the same file when it
 * declares none, becomes the next hook's input. Each hook is a child process whose combined output
 * is drained into the debug log; a non-zero exit or an empty result fails the chain. On success
 * the last file is returned from inside the workspace.
 */
package com.seldavex.pdf.sd.core;

import com.seldavex.common.util.Closer;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.lang.HookDef;
import com.seldavex.pdf.sd.core.lang.HookEvent;
import com.seldavex.process.core.ProcessException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HookService
{
	protected Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private HookRepo hookRepo;

	@Autowired
	private IdHandler idHandler;

	/**
	 * With no hooks registered the input itself is returned and no workspace is made. Names are
	 * "0-origin-<id><ext>" for the copy and "<seq>-<hookName>-<id><ext>" per hook, so with two
	 * hooks on "a.docx" the result is "2-<name>-<id>.docx", or the previous file when the second
	 * hook has no output.
	 */
	public File hook(HookEvent e) throws IOException
	{
		List<HookDef> list = hookRepo.findBy(e.getName());
		if ((null == list) || (list.isEmpty()))
		{
			return e.getInput();
		}

		File workspace = null;
		try
		{
			workspace = candidateWorkspace(e);
			log.info("HOOK-EVENT[{}] Starting [{}]hooks. SRC[{}] WORKSPACE[{}]",
					e.getName(), list.size(), e.getInput(), workspace);
			// seq is 0 for the copy and is pre-incremented per hook, so hook numbers start at 1 in
			// logs and names.
			int seq = 0;
			String ext = FileNameUtils.getExtension(e.getInput().getName());
			// An input with no extension gets no trailing dot in workspace names.
			if (!ext.isEmpty())
			{
				ext = "." + ext;
			}
			File file = new File(workspace, (seq) + "-origin-" + idHandler.generateId() + ext);
			log.debug("HOOK-EVENT[{}] prepare input[{}] from [{}]", e.getName(), file, e.getInput());
			copy(e.getInput(), file);

			for (HookDef hookDef : list)
			{
				log.debug("HOOK[{}] [{}] Starting - {}", hookDef.getName(), ++seq, hookDef);
				// Every output keeps the input's extension, even when a hook changes the format.
				file = doHook(hookDef, file, hookDef.hasOutput() ? new File(workspace , seq + "-" + hookDef.getName() + "-" + idHandler.generateId() + ext)
													: null);
				log.debug("HOOK[{}] [{}] Stopped - {}", hookDef.getName(), seq, hookDef);
			}

			log.info("HOOK-EVENT[{}] Stopped  [{}]hooks. SRC[{}] WORKSPACE[{}]",
					e.getName(), list.size(), e.getInput(), workspace);
			return file;
		}
		catch(StreamDocsException exception)
		{
			// On StreamDocsException both the workspace and the caller's input file are deleted
			// before rethrowing. An IOException or ProcessException deletes the workspace only.
			FileUtils.deleteDir(workspace);
			FileUtils.deleteFile(e.getInput());

			// Every StreamDocsException, from workspace creation, the copy, a non-zero exit or an
			// empty result, is rewrapped as PROCESS_FAILED, so callers see one code whatever the
			// step.
			throw new StreamDocsException(SdErrors.PROCESS_FAILED, exception);
		}
		catch(IOException | ProcessException exception)
		{
			// A hook that cannot start or is interrupted leaves no workspace either; the input stays.
			FileUtils.deleteDir(workspace);
			throw exception;
		}

	}

	/**
	 * Tries up to ten random names "hook/<inputName>-<16 hex digits>"; a name is skipped only when
	 * a regular file already holds it, so an existing directory of that name is reused.
	 */
	private File candidateWorkspace(HookEvent e) throws IOException
	{
		final String cacheRootDir = StreamdocsSettings.pdfCacheRootDir();
		for(int size = 10, i = 0; i < size; ++i)
		{
			final File workspace = new File(cacheRootDir, String.format("hook/%s-%016X", e.getInput().getName(), idHandler.generateId()));
			if(!workspace.isFile())
			{
				workspace.mkdirs();
				return workspace;
			}
		}

		throw new StreamDocsException(SdErrors.IO_RESOURCE_CREATE_DIRECTORY)
			.message("Failed to create HOOK-EVENT[%s] workspace for [%s]", e.getName(), e.getInput());
	}


	/**
	 * Works on a copy of the definition's command, replacing "${i}" in the element at the input
	 * index and, when an output is given, "${o}" at the output index. Afterwards the result must
	 * be a non-empty regular file; without an output that is the input file, edited in place.
	 */
	private File doHook(HookDef hookDef, File input, File output) throws IOException
	{
		final File result = (null==output) ? input : output;
		final List<String> command = new ArrayList<String>(hookDef.getCommand());
		command.set(hookDef.getInputIndex(), command.get(hookDef.getInputIndex()).replace("${i}", input.getAbsolutePath()));
		if(null != output)
		{
			command.set(hookDef.getOutputIndex(), command.get(hookDef.getOutputIndex()).replace("${o}", output.getAbsolutePath()));
		}

		ProcessBuilder builder = new ProcessBuilder(command);
		// Merging stderr into stdout lets one reader drain both, so the child cannot block on a
		// full error pipe.
		builder.redirectErrorStream(true);
		log.debug("HOOK[{}] built - command{}", hookDef.getName(), builder.command());
		forkAndExec(hookDef, builder);

		if(result.isFile() && result.length() > 0)
		{
			return result;
		}

		throw new StreamDocsException(SdErrors.PROCESS_FAILED)
				.message("HOOK[%s] - Empty result-file [%s]",
					hookDef.getName(), result);
	}


	private void forkAndExec(HookDef hookDef, ProcessBuilder builder) throws IOException
	{

		log.debug("HOOK[{}] starting command{}.", hookDef.getName(), builder.command());
		Process process = builder.start();

		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try
		{
			String line;
			// Reading to end of stream before waitFor keeps the child from stalling on a full
			// output buffer; lines are decoded in the platform charset.
			while (null != (line = reader.readLine()))
			{
				if(log.isDebugEnabled())
				{
					log.debug("HOOK[{}] {}", hookDef.getName(), line);
				}
			}

			int exitStatus;
			try
			{
				exitStatus = process.waitFor();
			}
			catch (InterruptedException e)
			{
				throw new ProcessException(e);
			}
			log.debug("HOOK[{}] stopped  command{}.", hookDef.getName(), builder.command());
			log.info("HOOK[{}] STATUS[{}] COMMAND{},", hookDef.getName(), exitStatus, builder.command());
			if(0!=exitStatus)
			{
				throw new StreamDocsException(SdErrors.PROCESS_FAILED)
						.message("status[%d] command%s", exitStatus, builder.command());
			}

		}
		finally
		{
			// Streams are closed and the process destroyed on every path, normal exit included.
			Closer.close(new Closeable[]{reader, process.getOutputStream(), process.getErrorStream()});
			process.destroy();
		}

	}

	private File copy(File from, File to) throws IOException
	{
		// copyFile reports failure by returning false, which becomes IO_RESOURCE_COPY_MOVE.
		if(!FileUtils.copyFile(from, to))
		{
			throw new StreamDocsException(SdErrors.IO_RESOURCE_COPY_MOVE)
				.message("Failed to copy from [%s] to [%s]", from, to);
		}

		return to;
	}

}
