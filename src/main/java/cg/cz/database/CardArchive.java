/*
 * Stores card requests as one JSON file per card per day, in a data directory derived from the WAR
 * path, and keeps in-memory maps of connected readers and their configurations. SetCard writes a
 * card file under the write lock of dbLock, and getCardJson, getCardWrapper and getJpegImage read
 * today's file under its read lock. Lookups build the file name from the current date, so they
 * find only cards stored that day. run, fired by a timer, deletes every file whose name lacks
 * today's prefix. Reader activity and reader configurations each have their own read-write lock.
 */
package cg.cz.database;

import cg.cz.ICardArchive;
import cg.cz.IWarPathResolver;
import cg.cz.procedure.INeklepatServerWithLookupAndDatabase;
import cg.cz.procedure.getConfig.ReaderConfiguration;
import cg.cz.procedure.newCard.NewCardRequestWrapper;
import cg.cz.support.ReaderActivity;
import cg.cz.support.ReaderInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Zdroj aktualizací z klepátek.
 *
 */
public class CardArchive extends AbstractCardArchive implements ICardArchive {

	private static final Logger log = LoggerFactory.getLogger(CardArchive.class);
	/**
	 * Registered by init in a development environment, so a simulated reader shows up in
	 * GetReaders.
	 */
	final String SIMULATOR_MAC = "ff:ff:ff:ff:ff:ff";

	IOperatingSystemOperations fileOperations;

	IWarPathResolver warPathResolver;

	/**
	 * Held shared by getCardJson and exclusively by SetCard.
	 */
	ReentrantReadWriteLock dbLock;

	public CardArchive(IOperatingSystemOperations fileOperations,
			IWarPathResolver warPathResolver) {
		this.fileOperations = fileOperations;
		this.dbLock = new ReentrantReadWriteLock();
		this.warPathResolver = warPathResolver;
	}

	/**
	 * Walks four parent levels up from the WAR path and appends data/neklepat; for example
	 * "/a/b/c/d/e/app.war" gives "/a/b/data/neklepat". A null warPath returns null, and a path
	 * with fewer than four parent levels makes a getParent call return null and the next call
	 * throw NullPointerException.
	 */
	private static Path buildNeklepatDataDir(String warPath) {
		log.debug(String.format("+buildNeklepatDataDir|%s", warPath));
		Path result = null;
		if (warPath != null) {
			Path warPathPath = Paths.get(warPath);
			Path cgmserverDirPath = warPathPath.getParent().getParent()
					.getParent().getParent();
			Path dataDirPath = cgmserverDirPath.resolve("data");
			if (dataDirPath != null) {
				Path neklepatPath = dataDirPath.resolve("neklepat");
				result = neklepatPath;
			} else {
				throw new IllegalStateException(
						"Nepodařilo se dohledat adresář data cgmserveru");
			}
		}
		log.debug(String.format("-buildNeklepatDataDir|%s|%s", warPath, result));
		return result;
	}

	/**
	 * Resolved again on every call, so it follows whatever the resolver returns now, including
	 * null.
	 */
	public Path getNeklepatDataDir() {
		Path result = buildNeklepatDataDir(warPathResolver.ResolveWarPath());
		return result;
	}

	/**
	 * Returns null when today's file for the card is missing or empty.
	 */
	public NewCardRequestWrapper getCardWrapper(String cardId)
			throws IOException {
		log.debug(String.format("+getCardWrapper|%s|%s", getNeklepatDataDir(),
				cardId));
		NewCardRequestWrapper result = null;

		JSONObject jsonObject = this.getCardJson(cardId);
		if (jsonObject != null) {
			result = new NewCardRequestWrapper(jsonObject);
		}
		log.debug(String.format("-getCardWrapper|%s|%s|%s",
				getNeklepatDataDir(), cardId, result == null ? "" : result
						.toString()));
		return result;
	}

	/**
	 * Missing or empty file gives null; content that is not valid JSON makes the JSONObject
	 * constructor throw.
	 */
	public JSONObject getCardJson(String cardId) throws IOException {

		String requestedFileName = fileNameFromCardId(cardId);
		Path requestedFilePath = getNeklepatDataDir().resolve(
				requestedFileName);
		JSONObject jsonObject = null;
		String json;
		dbLock.readLock().lock();
		try {
			byte[] data = fileOperations.getFileContent(requestedFilePath);
			if (data != null && data.length > 0) {
				json = new String(data, StandardCharsets.UTF_8);
				log.debug(String.format("json|%s", json));
				jsonObject = new JSONObject(json);
			}
		} finally {
			dbLock.readLock().unlock();
		}

		return jsonObject;
	}

	/**
	 * The date comes from fileOperations rather than the clock, so a substituted
	 * IOperatingSystemOperations controls which day's file is used.
	 */
	private String fileNameFromCardId(String cardId) {
		LocalDate now = fileOperations.today();
		String todayString = formatTodayString(now);
		String result = fileNameFromCardId(cardId, todayString);
		return result;

	}

	/**
	 * Produces "yyyyMMdd.<cardId>.json"; a null cardId throws NullPointerException here.
	 */
	private String fileNameFromCardId(String cardId, String todayString) {
		// strip path separators so the card id cannot leave the data directory
		String normalizedCardId = cardId.replaceAll("[\\\\/]", "");
		return String.format("%s.%s.json", todayString, normalizedCardId);
	}

	/**
	 * Always eight digits, which lets VacuumDatabase match a day by a plain string prefix.
	 */
	private String formatTodayString(LocalDate now) {
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
		return now.format(dtf);
	}

	/**
	 * Returns DuplicatedNewCardRequest when a file for the same card and day already existed,
	 * otherwise NormalResult; the file is overwritten in both cases. If the data directory
	 * resolves to null, nothing is written and NormalResult is returned.
	 */
	@Override
	public INeklepatServerWithLookupAndDatabase.SetCardResult SetCard(NewCardRequestWrapper card) throws IOException {

		INeklepatServerWithLookupAndDatabase.SetCardResult result = INeklepatServerWithLookupAndDatabase.SetCardResult.NormalResult;
		log.debug(String
				.format("+SetCard|%s|%s", getNeklepatDataDir(), card));
		try {

			Path neklepatDataDir = getNeklepatDataDir();
			if (neklepatDataDir != null) {

				// Held across directory creation, the existence check and the write, so two
				// concurrent SetCard calls for one card cannot both see the file as absent.
				dbLock.writeLock().lock();

				try {
					if (!fileOperations.directoryExists(neklepatDataDir)) {
						fileOperations.directoryCreate(neklepatDataDir);
					}

					String cardId = card.getCardOid();
					String requestedFileName = fileNameFromCardId(cardId);
					Path requestedFilePath = neklepatDataDir
							.resolve(requestedFileName);

					// Serializes into memory as UTF-8 first.
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					try {
						Writer writer = new OutputStreamWriter(stream,
								StandardCharsets.UTF_8);
						try {
							card.write(writer);
						} finally {
							// Closing the writer flushes its buffered characters into the stream;
							// toByteArray before this close could return truncated data.
							writer.close();
						}
					} finally {
						stream.close();
					}
					byte[] data = stream.toByteArray();

					// Checked before writing, since after setFileContent the file would always
					// exist.
					if (fileOperations.filesExists(requestedFilePath)) {
						result = INeklepatServerWithLookupAndDatabase.SetCardResult.DuplicatedNewCardRequest;
					}

					fileOperations.setFileContent(requestedFilePath, data);
				} finally {
					dbLock.writeLock().unlock();
				}

			}
		} catch (IOException e) {
			log.error(String.format("-SetCard.EX:%s|%s", card, e));
			throw e;
		}
		log.debug(String.format("-SetCard|%s|%s|%s",
				getNeklepatDataDir(), card, result));

		return result;
	}

	@Override
	public byte[] getJpegImage(String cardId) throws IOException {
		byte[] result = null;
		NewCardRequestWrapper card = getCardWrapper(cardId);
		if (card != null) {
			result = card.getImageJpgBlob();
		}
		return result;
	}

	/**
	 * Deletes every regular file in the data directory whose name does not start with the given
	 * day's prefix. For example, with prefix "yyyyMMdd." a file "yyyyMMdd.card.json" is kept and
	 * files of other days are removed. A failed delete is logged and the loop continues with the
	 * next file.
	 */
	public void VacuumDatabase(LocalDate today) {
		log.debug(String.format("+VacuumDatabase|%s", today));

		// The trailing dot makes the prefix match only the date field of a name.
		String todayString = formatTodayString(today) + ".";
		Path neklepatDataDir = getNeklepatDataDir();

		String[] jsonFiles = fileOperations.getFileList(neklepatDataDir);

		for (String jsonFile : jsonFiles) {
			if (!jsonFile.startsWith(todayString)) {
				Path fileToDelete = neklepatDataDir.resolve(jsonFile);
				try {
					log.debug(String.format("deleting file %s", fileToDelete));
					fileOperations.deleteFile(fileToDelete);
				} catch (IOException e) {
					log.debug(String.format(
							"VacuumDatabase. FAILED deleteFile|%s|%s", today,
							fileToDelete));
					log.error(e.toString());
				}
			}
		}
		log.debug(String.format("-VacuumDatabase|%s", today));
	}

	@Override
	public void run() {
		VacuumDatabase(fileOperations.today());
	}

	/**
	 * HashMap put replaces an earlier entry for the same MAC, so each reader keeps only its latest
	 * function.
	 */
	@Override
	public void UpdateReader(String mac, String readerFunction) {
		log.debug(String.format("+UpdateReader|%s|%s", mac, readerFunction));

		connectedReadersLock.writeLock().lock();
		try {
			log.debug("UpdateReader lock aquired");
			connectedReaders
					.put(mac, new ReaderActivity(mac, readerFunction));
		} finally {
			connectedReadersLock.writeLock().unlock();
		}
		log.debug(String.format("-UpdateReader"));

	}

	/**
	 * Replaces the whole map; clearing and refilling under one write lock means readers never see
	 * a partly filled map. When two configurations share a MAC, the later one wins. A null array
	 * throws NullPointerException at the first log call, before the lock is taken.
	 */
	public void UpdateReaderConfiguration(
			ReaderConfiguration[] readerConfigurations) {

		log.debug(String.format("+UpdateReaderConfiguration|%d",
				readerConfigurations.length));
		readerConfigurationsLock.writeLock().lock();
		try {
			log.debug("UpdateReaderConfiguration lock aquired");
			this.readerConfigurations.clear();
			for (ReaderConfiguration readerConfiguration : readerConfigurations) {
				this.readerConfigurations.put(
						readerConfiguration.getReaderMacAddress(),
						readerConfiguration);
			}
		} finally {
			readerConfigurationsLock.writeLock().unlock();
		}
		log.debug(String.format("-UpdateReaderConfiguration"));
	}

	/**
	 * Builds one ReaderInfo per connected reader, with a null configuration when the reader's MAC
	 * has none. It takes the activity lock before the configuration lock; any new code needing
	 * both should use the same order to avoid deadlock.
	 */
	public ReaderInfo[] GetReaders() {

		ReaderInfo[] result;

		connectedReadersLock.readLock().lock();
		try {
			readerConfigurationsLock.readLock().lock();
			try {
				log.debug("SaveReadersXmlToStream locks aquired");
				// Sized while both locks are held, so the count matches the iteration below.
				result = new ReaderInfo[connectedReaders.size()];
				int i = 0;
				for (ReaderActivity readerActivity : connectedReaders.values()) {
					ReaderConfiguration readerConfiguration = readerConfigurations
							.get(readerActivity.getMacAddress());
					result[i++] = new ReaderInfo(readerActivity,
							readerConfiguration);

				}
			} finally {
				readerConfigurationsLock.readLock().unlock();
			}
		} finally {
			connectedReadersLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Returns null for a MAC without configuration; getDbid runs after the lock is released, on
	 * the object fetched under it.
	 */
	@Override
	public String LookupDbid(String mac) {
		log.debug(String.format("+LookupDbid:%s", mac));

		String result = null;

		ReaderConfiguration readerConfiguration = null;
		readerConfigurationsLock.readLock().lock();
		try {
			log.debug("LookupDbid lock aquired");
			readerConfiguration = readerConfigurations.get(mac);
		} finally {
			readerConfigurationsLock.readLock().unlock();
		}

		if (readerConfiguration != null)
			result = readerConfiguration.getDbid();

		log.debug(String.format("-LookupDbid:%s", mac));
		return result;
	}

	/**
	 * Reads the server configuration on each call; its read and parse exceptions propagate to the
	 * caller.
	 */
	public void init() throws SAXException, ParserConfigurationException,
			XPathExpressionException, IOException {
		Config config = new Config(this.warPathResolver);
		if (config.isDevelopmentEnvironment()) {
			this.UpdateReader(SIMULATOR_MAC, "setReaders");

		}

	}


	/**
	 * Keyed by reader MAC address and filled only by UpdateReader.
	 */
	private Map<String, ReaderActivity> connectedReaders = new HashMap<String, ReaderActivity>();
	private ReadWriteLock connectedReadersLock = new ReentrantReadWriteLock();

	/**
	 * Keyed by getReaderMacAddress and rebuilt as a whole by UpdateReaderConfiguration.
	 */
	private Map<String, ReaderConfiguration> readerConfigurations = new HashMap<String, ReaderConfiguration>();
	private ReadWriteLock readerConfigurationsLock = new ReentrantReadWriteLock();

}
