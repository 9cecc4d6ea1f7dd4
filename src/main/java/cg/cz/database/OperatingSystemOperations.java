/*
 * Implements the file-system operations with java.nio.file.Files and java.io.File. It takes
 * today's date from the system clock.
 */
package cg.cz.database;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperatingSystemOperations implements IOperatingSystemOperations {
	private static final Logger log = LoggerFactory.getLogger(OperatingSystemOperations.class);

	@Override
	public boolean directoryExists(Path dirPath) {
		boolean result = Files.exists(dirPath);
		return result;
	}

	@Override
	public void directoryCreate(Path dirPath) throws IOException {
		Files.createDirectory(dirPath);
		
	}

	@Override
	public String[] getFileList(Path dirPath) {
		Queue<String> fileNames = new LinkedList<String>();
		File folder = dirPath.toFile();
		File[] listOfFiles = folder.listFiles();
		// listFiles returns null when the directory does not exist yet
		if (listOfFiles != null) {
			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isFile()) {
					fileNames.add(listOfFiles[i].getName());
				}
			}
		}
		String[] result = fileNames.toArray(new String [fileNames.size()]);
		return result;
	}

	@Override
	public void deleteFile(Path filePath) throws IOException {
		// Throws an IOException if the file does not exist.
		Files.delete(filePath);
	}

	@Override
	public byte[] getFileContent(Path filePath) throws IOException {
		// a missing file has no content: the card archive reads it as no card
		byte[] result = Files.exists(filePath) ? Files.readAllBytes(filePath) : null;
		return result;
	}

	@Override
	public void setFileContent(Path filePath, byte[] data) throws IOException {
		// With default options, Files.write creates the file or truncates an existing one.
		Files.write(filePath, data);
	}

	@Override
	public LocalDate today() {
		return LocalDate.now();
	}

	@Override
	public boolean filesExists(Path filePath) {
		boolean result = Files.exists(filePath);
		return result;
	}

}
