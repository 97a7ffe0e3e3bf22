/*
 * Opens the serial device whose name matches the basestation's address and sets it to 19200 baud,
 * 8N1. It then reads framed responses from that device through RXTX event callbacks. connect
 * registers the port with SerialPortManager before trying to open it, under a lock that every
 * instance shares; disconnect closes the streams and the port and then unregisters it. send writes
 * raw frames and starts a watchdog thread, which flags the IR transmission engine faulty when no
 * complete frame has arrived for 120 seconds. ResponseReader checks each frame header, reads the
 * body, stamps lastDataTime for the watchdog, and handles log responses separately from other
 * responses.
 */
package se.tortevio.infrastructure.basestation;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TooManyListenersException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.basestation.ir.LogResponseSpecification;
import se.tortevio.infrastructure.basestation.ir.commands.InfrastructureFailure;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * A configured RXTX serial port. On connect the port is registered in {@link SerialPortManager} until
 * disconnect happens. The manager's shutdown hook (Runtime.getRuntime().addShutdownHook) makes sure the
 * port is released.
 *
 * Class is responsible for opening/closing the serial port and reading the responses that arrive on it.
 */
public class SerialPort implements CommunicationPort
{
    private static final Logger logger = LogManager.getLogger(SerialPort.class);
    private static final int BAUD_RATE = 19200 ;
    private Basestation basestation;
    private gnu.io.SerialPort serialPort = null; // used to decide if the port is connected or not.
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Time in milliseconds of the last complete frame. ResponseReader writes it and the watchdog
     * reads it. Because it starts at 0, a watchdog check made before any frame has arrived sees a
     * gap far above the timeout.
     */
    private long lastDataTime = 0;
    /**
     * The lock is static, so connection attempts are serialized across all SerialPort instances,
     * not just within this one.
     */
    private static final Object lock = new Object(); // want only one thing to modify serialPort at a time
    /**
     * send starts a new watchdog only when none exists or the previous one has ended.
     */
    private Thread watchdogThread = null;

    public SerialPort(final Basestation basestation)
    {
         this.basestation = basestation;
    }

    /**
     * Keeps only ports of type PORT_SERIAL and logs whether each is free or owned. If the native
     * RXTX library cannot load, the error is logged as a warning instead of propagating. Any
     * failure ends the scan and returns whatever was collected before it, which is empty if the
     * library failed up front.
     */
    private static List<CommPortIdentifier> findSerialPorts()
    {
        List<CommPortIdentifier> portIdentifiers = new ArrayList<>();
        try   {
            final Enumeration<CommPortIdentifier> portsEnum = CommPortIdentifier.getPortIdentifiers();
            logger.info("I80112 : Inspecting Serial ports...");
            while(portsEnum.hasMoreElements())   {
                final CommPortIdentifier portIdentifier = portsEnum.nextElement();
                if(portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
                {
                    portIdentifiers.add(portIdentifier);

                    String msg = (portIdentifier.getCurrentOwner() == null ? "free" : (  "use by: " +portIdentifier.getCurrentOwner()));
                    logger.info("I80111 : Port Name: {}, {}", portIdentifier.getName(), msg);
                }
            }
        }
        catch(UnsatisfiedLinkError | NoClassDefFoundError linkerr)
        {
             logger.warn("W80109 : Failed to load native component for com port: {}", linkerr.getMessage());
        }
        catch(Exception e)
        {
             logger.error("E80110 : Failed to detect serial ports.", e);
        }

        return portIdentifiers;
    }

    @Override
    public void send(byte[] frame) throws InfrastructureFailure {
        // Without an open output stream (never connected, or after disconnect), the frame is
        // dropped without error and no watchdog starts.
        if (outputStream != null) {
            try {
                outputStream.write(frame);
                // The watchdog starts after the first successful write. It starts again after a
                // previous watchdog has exited, for example after it flagged the engine faulty.
                if (watchdogThread == null || !watchdogThread.isAlive())
                {
                    Watchdog w = new Watchdog();
                    // The thread name carries the basestation address, so each port's watchdog can
                    // be told apart in thread dumps.
                    watchdogThread = new Thread (w, "BS "+basestation.getAddress()+" Watchdog");
                    watchdogThread.start();
                }
            } catch (IOException e) {
                logger.error("E80135 : IOException writing to basestation: {}", e.getMessage());
                throw new InfrastructureFailure("Could not write to Serial Port", e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        // Both conditions must hold, so a basestation in FAULTY state reports as disconnected even
        // while its port is still open.
        return (serialPort != null && basestation.getState()!= BasestationState.FAULTY);
    }

    @Override
    public void connect() throws BsConnectionException {
        // Registration comes before the attempt, so the port stays registered even if
        // connectWithRetry throws, and closeAll can still reach it.
        SerialPortManager.register(this);
        connectWithRetry(0);
    }

    /**
     * Opens only the port whose name equals the basestation address, ignoring case. If no such
     * port is listed, the method returns without error and serialPort stays null. Each failure
     * sleeps for the configured delay and then recurses with retry+1; the lock is reentrant, so
     * the nested call can enter it. Trace: attempts run with retry 0, 1, 2 and 3, and a failure at
     * retry 3 throws, so there are at most four attempts.
     */
    private void connectWithRetry(int retry) throws BsConnectionException {
        synchronized (lock) {
            for (final CommPortIdentifier portIdentifier : findSerialPorts())
            {
                try
                {
                    if (!portIdentifier.getName().equalsIgnoreCase(basestation.getAddress()))
                    {
                        continue;
                    } else if (portIdentifier.isCurrentlyOwned()) {
                        logger.error("E80147 : Port defined for Basestation is in use by: {}, cannot connect!", portIdentifier.getCurrentOwner());
                        // An owned port is turned into PortInUseException so that it takes the
                        // same delay-and-retry path as a failed open.
                        throw new PortInUseException();
                    } else {
                        // Opens with an owner name built from the address, which getCurrentOwner
                        // then reports, and waits up to 2000 ms for the port.
                        serialPort = (gnu.io.SerialPort) portIdentifier.open("Labelco" + basestation.getAddress(), 2000);
                        try {
                            // A TooManyListenersException becomes BsConnectionException, which the
                            // catch below does not handle, so that failure is not retried.
                            serialPort.addEventListener(new ResponseReader());
                        } catch (TooManyListenersException e) {
                            throw new BsConnectionException("Failed to register serial port listener.", e);
                        }
                        // Without this flag the listener would receive no DATA_AVAILABLE events.
                        serialPort.notifyOnDataAvailable(true);
                        // Blocking reads in ResponseReader give up after 5000 ms instead of
                        // waiting indefinitely.
                        serialPort.enableReceiveTimeout(5000);
                        outputStream = serialPort.getOutputStream();
                        inputStream = serialPort.getInputStream();
                        try {
                            if (serialPort != null) {
                                // A failure here is only logged, so the port still counts as
                                // connected with whatever settings it already had.
                                serialPort.setSerialPortParams(BAUD_RATE, gnu.io.SerialPort.DATABITS_8, gnu.io.SerialPort.STOPBITS_1, gnu.io.SerialPort.PARITY_NONE);

                            }
                        } catch (UnsupportedCommOperationException e) {
                            logger.error("E90106 : Failed to set baudrate on serial port for basestation on {}, {}", basestation.getAddress(), e.getMessage(), e);
                        }
                        logger.info("I80113 : Connection established for basestation: {}", basestation.getAddress());
                    }
                    // Reached only after the matching port has opened; it skips the remaining
                    // identifiers.
                    break;
                } catch (gnu.io.UnsupportedCommOperationException | PortInUseException | IOException e) {

                    logger.error("E80114 : PortInUseException occurred while Initializing Serial Basestation: {}, {}", basestation.getAddress(),  e.getMessage(),e);
                    // wait before retrying
                    try {
                        // The delay comes from the SERIAL_PORT_RECONNECT_DELAY system parameter on
                        // every failure. An interrupt only shortens the wait, and the retry still
                        // follows.
                        Thread.sleep(PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getInt(SystemParameters.SERIAL_PORT_RECONNECT_DELAY));
                    } catch (InterruptedException e1) {
                        logger.warn("W80146 : Got interrupted {}", e1.getMessage(), e1);
                    }
                    // retry a limited number of times before giving up
                    if(retry <= 2)
                    {
                         retry++;
                         connectWithRetry(retry);
                    }
                    else
                    {
                         // The exception carries the port identifier and the message of the final
                         // failure.
                         throw new BsConnectionException("Failed to open port " +portIdentifier+", "+e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public void disconnect() {
        if(inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch(IOException ioe)
            {
                logger.error("E80132 : Error when closing serial port {}",ioe.getMessage(), ioe);
            }
        }
        if(outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch(IOException ioe)
            {
                logger.error("E80136 : Error when closing serial port {}",ioe.getMessage(), ioe);
            }
        }
        if(serialPort != null)
        {
            // Detaching the listener before close stops data callbacks before the port handle goes
            // away.
            serialPort.removeEventListener();
            serialPort.close();
            logger.debug("D90105 : closing serial port {}",basestation.getAddress());
        }
        inputStream = null;
        outputStream = null;
        serialPort = null;
        SerialPortManager.unregister(this);
    }

    @Override
    public void reconnect() throws BsConnectionException {
        disconnect();
        connect();
    }

    /**
     * Compares names ignoring case; the type test repeats the filter already applied in
     * findSerialPorts. Returns false when the native library is missing, because the list is then
     * empty.
     */
    public static boolean isSerialPortAvailable(String comPort)
    {
        for (CommPortIdentifier identifier : findSerialPorts())
        {
            logger.debug("D80131 : Found serial port {}", identifier.getName());
            if(identifier.getName().equalsIgnoreCase(comPort) && identifier.getPortType()==CommPortIdentifier.PORT_SERIAL)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the RXTX event thread and reads at most one frame per DATA_AVAILABLE event. A frame
     * is STX 0x02, a response code of 0x01 or 0x40, a length byte LEN, then LEN bytes plus one
     * more. A header mismatch returns at once and leaves any unread bytes in the stream.
     */
    private class ResponseReader implements SerialPortEventListener
    {
        @Override
        public void serialEvent(final SerialPortEvent event)
        {
            if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE)
            {
                try {
                    byte[] header = new byte[3];
                    byte firstByte = 0;
                    byte secondByte = 0;
                    byte thirdByte = 0;
                    // disconnect sets this to null, so an event arriving after disconnect is
                    // dropped here.
                    if(inputStream == null)
                    {
                        return;
                    }

                    //First Read the header to check whether the response is corrupt or Expected.
                    //If the byte value is -1, it means nothing has been read and therefore the function returns.
                    firstByte = (byte) inputStream.read();
                    // the size of the header is STX, RESP code and LEN which sums to 3.
                    if (firstByte == -1) {
                        // After the cast, a received 0xFF byte also compares equal to -1 and takes
                        // this path.
                        Thread.sleep(100);
                        return;
                    }
                    if(firstByte == (byte) 0x02)
                    {
                        header[0] = firstByte;
                    }
                    else
                    {
                        logger.debug("D80158 : Neglecting Incomplete/Improper Response for 1st Byte {} for BS: {}",firstByte,basestation.getAddress());
                        return;
                    }
                    secondByte =(byte) inputStream.read();
                    // Only 0x01 and 0x40 are accepted; 0x40 (64) is the log response that is
                    // handled separately below.
                    if(secondByte == ((byte) 0x01) || secondByte == ((byte)0x40) ) {
                        header[1] = secondByte;
                    }
                    else
                    {
                        logger.debug("D80157 : Neglecting Incomplete/Improper Response for IInd Byte {} for BS: {}",secondByte,basestation.getAddress());
                        return;
                    }
                    thirdByte = (byte) inputStream.read();
                    // The length is a signed byte, so only 1 to 127 pass; a length byte of 0x80 or
                    // higher reads as negative and the frame is dropped.
                    if(thirdByte >=1 )
                    {
                        header[2] = thirdByte;
                    }
                    else
                    {
                        logger.debug("D80156 : Neglecting Incomplete/Improper Response for Length Field {} for BS: {}",thirdByte,basestation.getAddress());
                        return;
                    }

                    final int bytesExpected = header[2];        // target bytes to read
                    int bytesRead = 0;              // the amount read so far
                    int bytesLeftToRead = bytesExpected-bytesRead;
                    // Space for 3 header bytes, LEN body bytes and one trailing byte. For example,
                    // LEN = 5 gives 9 bytes, and the loop fills indexes 3 to 8.
                    byte[] resp = new byte[bytesExpected+4];  // create byte array of appropriate size
                    System.arraycopy(header, 0, resp, 0, header.length);
                    //Read until the packet is complete
                    while (bytesRead < bytesExpected+1)                   // while all expected bytes have NOT been read yet
                    {
                        bytesLeftToRead = bytesExpected-bytesRead;
                        // Writes just after the bytes already stored and asks for no more than are
                        // still missing, so the buffer end is never passed. With LEN = 5 and 2
                        // bytes read, it requests 4 bytes at index 5.
                        final int count = inputStream.read(resp, bytesRead+3, bytesLeftToRead+1);  //try to read the rest
                        // A negative count means the stream ended mid-frame, and the partial frame
                        // is discarded.
                        if (count < 0)
                        {
                            logger.debug("D80158 : Neglecting Incomplete/Improper Response, stream ended after {} bytes for BS: {}",bytesRead,basestation.getAddress());
                            return;
                        }
                        bytesRead += count;  // adding the read amount
                    }
                    // Stamped only after a complete frame, so partial or rejected frames do not
                    // hold off the watchdog.
                    lastDataTime = System.currentTimeMillis();
                    if (resp[1] != 64) {           // 64 marks a log response from the basestation
                        // Only code 0x01 reaches this branch, and the whole buffer goes to the
                        // engine, including the header and the trailing byte.
                        basestation.getIRTransmissionEngine().handleResponse(resp); // hand the response to the IR transmission engine
                    }else {
                        logger.info("I80155 : Basestation <{}> responded with Log:: {}", basestation.getAddress(), LogResponseSpecification.describe(resp));
                        // Index 6 exists only when LEN is at least 3, because the length is LEN +
                        // 4.
                        if (resp.length > 6) {
                            basestation.setMiniFailTreatment(resp[6]);
                        } else {
                            logger.debug("D80156 : Neglecting Incomplete/Improper Log Response of length {} for BS: {}",resp.length,basestation.getAddress());
                        }

                    }
                } catch (IOException e) {
                    // Exceptions are logged and not rethrown, so none of them propagates into the
                    // RXTX event thread.
                    logger.error("E52098 : Exception occurred while reading from stream for BS {}", basestation.getAddress(), e);
                } catch (Exception e) {
                    logger.error("E80154 : Exception occurred while reading from stream for BS {}, {}", basestation.getAddress(), e.getMessage(),e);
                }
            }
        }
    }

    @Override
    public String getAddress() {
        return basestation.getAddress();
    }

    /**
     * Loops while the IR transmission engine reports connected, and every 120 s checks whether a
     * complete frame arrived within the last 120 s. Example: last frame at 10 s and check at 125 s
     * gives a 115 s gap, so it keeps running. A gap over 120 s flags the engine faulty and ends
     * the thread. An interrupt only cuts the sleep short, and the check still runs.
     */
    private class Watchdog implements Runnable
    {
         final int WATCHDOG_TIMEOUT_MS = 120000; // 120 sec
         @Override
         public void run()
         {
              while(basestation.getIRTransmissionEngine().isConnected())
              {
                   try {
                        Thread.sleep(WATCHDOG_TIMEOUT_MS);
                   } catch (InterruptedException e) {
                        logger.error("E90122 : Exception occurred in Serial port watchdog Thread {}", e.getMessage(), e);
                   }
                   if (System.currentTimeMillis() - lastDataTime > WATCHDOG_TIMEOUT_MS)
                   {
                        // no data received within the timeout
                        basestation.getIRTransmissionEngine().setFaulty();
                        break;
                   }
              }
              logger.debug("L67280 : The watchdog of the serial port is closed ");
         }
    }
}
