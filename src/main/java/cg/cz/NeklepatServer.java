/*
 * Acts as the long-lived entry point, holding one CardArchive and the set of open websocket
 * endpoints. The constructor schedules the archive as a repeating Timer task, one minute after
 * start and then hourly; dispose cancels it. init forwards to the archive's own init, separately
 * from construction. Each request method builds a fresh NeklepatProcessor over the shared archive
 * and delegates to it. InvalidateConfiguration fetches the configuration once and sends it to
 * every registered endpoint under the read lock, while OpenSocket and CloseSocket change the
 * endpoint set under the write lock.
 */
package cg.cz;

import cg.cz.database.AbstractCardArchive;
import cg.cz.database.CardArchive;
import cg.cz.database.IOperatingSystemOperations;
import cg.cz.servletsupport.SetCardServerRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class NeklepatServer{
    /**
     * These are 60,000 ms before the first run and 3,600,000 ms between runs of the archive task.
     */
    static final long DELAY = 1 * 60 * 1000L; // minute
    static final long PERIOD = 60 * 60 * 1000L; // hour
    private static final Logger log = LoggerFactory.getLogger(NeklepatServer.class);

    /**
     * new Timer() starts a non-daemon thread, so dispose must be called for that thread to stop.
     */
    final Timer cardArchiveVacuumTimer;
    AbstractCardArchive cardArchive;
    /**
     * HashSet is not thread-safe, so every access here goes through remoteEndpointsLock.
     */
    Set<RemoteEndpoint> remoteEndpoints;
    ReadWriteLock remoteEndpointsLock;
    String serverName;
    IHttpServer httpServer;
    IOperatingSystemOperations fileOperations;
    IWarPathResolver warPathResolver;

    public NeklepatServer(String serverName, IHttpServer httpServer, IOperatingSystemOperations fileOperations, IWarPathResolver warPathResolver) {
        this.serverName = serverName;
        this.httpServer = httpServer;
        this.fileOperations = fileOperations;
        this.warPathResolver = warPathResolver;
        remoteEndpoints = new HashSet<>();
        remoteEndpointsLock = new ReentrantReadWriteLock();

        cardArchive = new CardArchive(fileOperations, warPathResolver);

        cardArchiveVacuumTimer = new Timer();
        // Passing the archive to schedule requires it to be a TimerTask. Timer runs it with
        // fixed-delay scheduling on the timer's single background thread.
        cardArchiveVacuumTimer.schedule(cardArchive, DELAY, PERIOD);
    }

    public void SaveReadersXmlToStream(OutputStream outputStream) throws ParserConfigurationException, TransformerException {
        log.debug("+SaveReadersXmlToStream");
        NeklepatProcessor processor = createProcessor();
        processor.SaveReadersXmlToStream(outputStream);
        log.debug("-SaveReadersXmlToStream");
    }

    public void OpenSocket(RemoteEndpoint remote) {
        log.debug(String.format("+OpenSocket :%s", remote.toString()));

        // The write lock keeps adds from overlapping a broadcast iteration. Adding an endpoint
        // that is already present leaves the set unchanged.
        remoteEndpointsLock.writeLock().lock();
        try {
            log.debug("OpenSocket lock aquired");
            remoteEndpoints.add(remote);
        } finally {
            remoteEndpointsLock.writeLock().unlock();
        }

        log.debug(String.format("-OpenSocket :%s", remote.toString()));
    }

    public void CloseSocket(RemoteEndpoint remote)
    {
        log.debug(String.format("+CloseSocket :%s", remote.toString()));

        // Removal takes the same write lock, so an endpoint cannot vanish from the set while
        // InvalidateConfiguration is iterating over it.
        remoteEndpointsLock.writeLock().lock();
        try {
            log.debug("CloseSocket lock aquired");
            remoteEndpoints.remove(remote);
        } finally {
            remoteEndpointsLock.writeLock().unlock();
        }

        log.debug(String.format("-CloseSocket :%s", remote.toString()));
    }

    public String Process(String message) throws IOException {
        NeklepatProcessor processor = createProcessor();
        return processor.Process(message);
    }

    private NeklepatProcessor createProcessor(){
        return new NeklepatProcessor(serverName, httpServer, warPathResolver, cardArchive);
    }

    /**
     * The configuration is fetched before the lock is taken, so the HTTP call does not block
     * OpenSocket or CloseSocket. If the fetch throws IOException, nothing is sent. The method
     * returns true if at least one endpoint accepted the message. It returns false when there are
     * no endpoints or every send failed.
     */
    public Boolean InvalidateConfiguration() throws IOException {
        log.debug(String.format("+InvalidateConfiguration"));

        NeklepatProcessor processor = createProcessor();
        String resultJson = processor.GetConfig();

        Boolean result = false;

        // The read lock lets several broadcasts run at once while excluding changes to the
        // endpoint set.
        remoteEndpointsLock.readLock().lock();
        try {
            log.debug("InvalidateConfiguration lock aquired");
            for (RemoteEndpoint remoteEndpoint : remoteEndpoints) {
                // Failures are caught per endpoint, so one broken connection does not stop
                // delivery to the rest.
                try {
                    log.debug(String.format("sending to remoteEndpoint: %s", remoteEndpoint.toString()));
                    remoteEndpoint.sendString(resultJson);
                    log.debug(String.format("sending to remoteEndpoint done: %s", remoteEndpoint.toString()));
                    result = true;
                }catch(IOException ioex){
                    log.debug(String.format("sending to remoteEndpoint IOException :%s", remoteEndpoint.toString()));
                    ioex.printStackTrace();
                }catch(Exception ex){
                    log.debug(String.format("sending to remoteEndpoint failed: %s", remoteEndpoint.toString()));
                    ex.printStackTrace();
                }
            }
        }
        finally {
            remoteEndpointsLock.readLock().unlock();
        }

        log.debug(String.format("-InvalidateConfiguration"));
        return result;
    }

    public byte[] GetJpegImage(String cardId) throws IOException {
        NeklepatProcessor processor = createProcessor();
        byte[] result = processor.GetJpegImage(cardId);
        return result;
    }

    /**
     * cancel stops future archive runs and ends the timer thread; purge then drops the cancelled
     * task from the timer queue. Open endpoints are not closed here.
     */
    public void dispose() {
        cardArchiveVacuumTimer.cancel();
        cardArchiveVacuumTimer.purge();
    }

    public byte[] GetCardJsonData(String cardId) throws IOException {
        NeklepatProcessor processor = createProcessor();
        byte[] result = processor.GetCardJsonData(cardId);
        return result;
    }

    public byte[] SetCardJsonData(SetCardServerRequest setCardServerRequest) throws IOException {
        NeklepatProcessor processor = createProcessor();
        byte[] result = processor.SetCardJsonData(setCardServerRequest);
        return result;
    }

    public void init() throws SAXException, ParserConfigurationException, XPathExpressionException, IOException {
        cardArchive.init();
    }
}
