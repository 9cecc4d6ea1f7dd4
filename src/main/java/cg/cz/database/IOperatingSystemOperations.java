/*
 * Abstracts the file-system calls and the current date used by the card archive, so storage and
 * date-based file naming and cleanup can be replaced together.
 */
package cg.cz.database;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;

public interface IOperatingSystemOperations {
	boolean directoryExists(Path dirPath);
	void directoryCreate(Path dirPath) throws IOException;
	String[] getFileList(Path dirPath);
	void deleteFile(Path filePath) throws IOException;
	byte[] getFileContent(Path filePath) throws IOException;
	void setFileContent(Path filePath, byte[] data) throws IOException;
	boolean filesExists(Path filePath);
	LocalDate today();
}
