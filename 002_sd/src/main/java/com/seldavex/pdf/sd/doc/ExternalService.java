/*
 * Runs an external program described by an ExternalDef to produce a PDF. forkAndExec picks a new
 * output path and fills the command's token arguments with the input, output and optional extra
 * file paths. It adjusts path separators for the host OS, starts the process, drains its combined
 * output and waits for it to end. A non-zero exit status raises IOException; otherwise the output
 * path is returned as a File.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.util.Closer;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.core.lang.ExternalDef;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 외부 프로그램을 fork & exec하여 PDF파일 반환
 * */
@Service
public 	class ExternalService {
	
	protected Logger log = LoggerFactory.getLogger(getClass());

	private final IdHandler idHandler;

	@Autowired
	public ExternalService(IdHandler idHandler){
		this.idHandler = idHandler;
	}

	/**
	 * 외부 프로그램을 fork & exec하고 종료될 때까지 대기한 뒤 PDF파일 반환
	 * @param externalDef 외부 프로그램 정의 ({@link ExternalRepoFileMap#findByScheme(String)})
	 * @param inputResourcePath 사용자가 업로드한 파일. 외부 프로그램에서 입력 파일
	 * @param argumentFilePath (nullable) 사용자의 업로드 파일 이외에 추가 입력 파일 (e.g. 업로드한 PDF의 템플릿)
	 * @throws IOException 프로세스 실행 실패 또는 0이 아닌 종료 상태
	 * */
	public File forkAndExec(ExternalDef externalDef, String inputResourcePath, String argumentFilePath) throws IOException {
	    String outputFilePath = outputResourceFilePath();
        ProcessBuilder builder = new ProcessBuilder(
                replacePropertyCommand(externalDef, inputResourcePath, outputFilePath, argumentFilePath));
		// Merging stderr into stdout lets one reader drain both, so the child cannot stall on a
		// full error pipe while this thread waits.
		builder.redirectErrorStream(true);
		log.debug("EXTERNAL[{}] starting commandMap{}.", externalDef.getScheme(), builder.command());
		Process process = builder.start();

		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			String line;
			// Output is read to end of stream before waitFor, which keeps the pipe from filling.
			// Lines are logged only at debug level.
			while(null != (line=reader.readLine())){
				if(log.isDebugEnabled()){
					log.debug("EXTERNAL[{}] {}", externalDef.getScheme(), line);
				}
			}
			final int exitStatus;
			try {
				exitStatus = process.waitFor();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			log.debug("EXTERNAL[{}] stopped  commandMap{}.", externalDef.getScheme(), builder.command());
			log.info("EXTERNAL[{}] STATUS[{}] COMMAND{},", externalDef.getScheme(), exitStatus, builder.command());
			if(0 != exitStatus){
				throw new IOException("status["  + exitStatus + "] commandMap" + builder.command());
			}
		} finally {
			// Runs on success and on error, releasing the streams and ending the process.
			Closer.close(reader, process.getOutputStream(), process.getErrorStream());
			process.destroy();
		}

		// The file is returned without checking that the program created it.
		return new File(outputFilePath);
	}

	/**
	 * Works on a copy of the command list, so the cached definition keeps its tokens. For example,
	 * -in=${i} with input /tmp/a.doc becomes -in=/tmp/a.doc. A null argument path becomes an empty
	 * string.
	 */
	private List<String> replacePropertyCommand(ExternalDef externalDef, String input, final String outputFilePath, String argumentFilePath) {
		List<String> commands = new ArrayList<>(externalDef.getCommand());
		if(externalDef.hasInput()){
			if(input == null || input.isEmpty()){
				throw new IllegalArgumentException("external program require input command but can not found any match input command");
			}
			commands.set(externalDef.getInputIndex(), commands.get(externalDef.getInputIndex()).replace("${i}", input));
		}
		commands.set(externalDef.getOutputIndex(), commands.get(externalDef.getOutputIndex()).replace("${o}", outputFilePath));
		if(externalDef.hasArgumentFilePath()) {
			commands.set(externalDef.getArgumentIndex(), commands.get(externalDef.getArgumentIndex()).replace("${a}", null == argumentFilePath ? "" : argumentFilePath));
		}
		return replaceEscapeAsOs(commands);
	}

	/**
	 * replaceAll takes regular expressions. On Windows every slash becomes one backslash,
	 * elsewhere every backslash becomes a slash, in all arguments, so C:/dev/in.pdf becomes
	 * C:\dev\in.pdf.
	 */
	private List<String> replaceEscapeAsOs(List<String> commands) {
		final String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("win")) {
			for (int i = 0; i < commands.size(); i++)
				commands.set(i, commands.get(i).replaceAll("/", "\\\\"));
		} else {
			for (int i = 0; i < commands.size(); i++)
				commands.set(i, commands.get(i).replaceAll("\\\\", "/"));

		}
		return commands;
	}

    private String outputResourceFilePath() throws IOException {
        File tempResourceDir = StreamdocsUtils.resourceDirToday(true);
        File resourceFile = new File(tempResourceDir , "EXTERNAL_" + idHandler.generateId() + ".pdf");
        return resourceFile.getCanonicalPath();
	}

}
