/*
 * Opens an SSH session to the given host with a username and password read from the system
 * parameters, then runs shell commands over it or hands out an SFTP channel. The constructor
 * connects at once, every later call reuses that one session, and disconnect must be called when
 * done. Each command method opens its own exec channel, polls its output once a second until the
 * channel closes, logs the output and exit status, and always disconnects the channel in finally.
 * JSch and I/O failures are logged and surfaced as PosterConfigurationException.
 */
package se.tortevio.poster;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.exception.PosterConfigurationException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;

public class SSHConnectionExecuter {
	
	private static final Logger log = LogManager.getLogger(SSHConnectionExecuter.class);
	
	/**
	 * Connected in the constructor and shared by every channel opened later; disconnecting it ends
	 * all of them.
	 */
	private Session session;
	
	/**
	 * Holds the exec channel of the command in progress; each command call replaces it, and the
	 * finally block disconnects whichever one it holds.
	 */
	private Channel channel;

	public SSHConnectionExecuter(final ValidESLBarcode barcode, final String host) throws JSchException{
		session = createSession(barcode, host);
	}
	
	public void disconnect() {
		session.disconnect();
	}

	private Session createSession(final ValidESLBarcode barcode, final String host) throws JSchException {
		final SystemParameterInternal systemParameter = getSystemParameter();
		final String username = systemParameter.getString(SystemParameters.POSTER_USERNAME);
		final String password = systemParameter.getString(SystemParameters.POSTER_PASSWORD);

		final JSch jsch = new JSch();
		session = jsch.getSession(username, host);
		session.setPassword(password);
		// With host key checking off, a host missing from known_hosts is accepted instead of
		// failing the connect.
		session.setConfig("StrictHostKeyChecking", "no");
		// Waits at most 1000 ms for the connection before JSch throws.
		session.connect(1000);
		return session;
	}

	private SystemParameterInternal getSystemParameter() {
		return PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
	}

	/**
	 * The returned channel is not yet connected; the caller must connect it and disconnect it.
	 */
	public ChannelSftp getSftpChannel() throws JSchException {
		return (ChannelSftp) session.openChannel("sftp");
	}
	
	public void exectueCommand(final String command) throws PosterConfigurationException {
		 try {
			channel = session.openChannel("exec");
			((ChannelExec)channel).setCommand(command);
		    // The command gets no standard input.
		    channel.setInputStream(null);
		    ((ChannelExec)channel).setErrStream(System.err);
		    // The output stream is taken before connect, so nothing the command prints early is
		    // lost.
		    final InputStream in = channel.getInputStream();
		    channel.connect();
		    final byte[] tmp = new byte[1024];
		    while(true){
		      // Reads only what is already buffered, so the loop never blocks on a read and can go
		      // on to check whether the command has ended.
		      while(in.available()>0){
		        final int i = in.read(tmp, 0, 1024);
		        if(i<0)break;
		        final String response = (new String(tmp, 0, i));
		        log.debug("L90154 : return from shell: {}", response);
		      }
		      if(channel.isClosed()){
		    	  log.debug("L90155 : exit-status: {}", channel.getExitStatus());
		    	  break;
		      }
		      // An interrupt is only logged; the loop keeps waiting until the channel closes.
		      try{Thread.sleep(1000);}catch(final InterruptedException e){
		    	  log.error("L90156 : sleep has interupted", e);
		      }
		    }
		    log.debug("L90157 : execute ssh command DONE");
		} catch (JSchException | IOException e) {
			log.error("L90174 : probelm with cnnction to the poster", e);
			throw new PosterConfigurationException();
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}
	}
	public void exectueSudoCommand(final String command) throws PosterConfigurationException {
		 try {
			 final SystemParameterInternal systemParameter = getSystemParameter();
			 final String password = systemParameter.getString(SystemParameters.POSTER_PASSWORD);
			 
			 channel = session.openChannel("exec");
			 
			 ((ChannelExec)channel).setCommand( "sudo -S -p '' "+command );

			 final OutputStream out=channel.getOutputStream();
			 ((ChannelExec)channel).setErrStream(System.err);

			 final InputStream in=channel.getInputStream();
			 final byte[] tmp = new byte[1024];

			 channel.connect();
			 
			 // sudo -S reads the password from stdin, terminated by a newline
			 out.write(password.getBytes());
			 out.write('\n');
			 out.flush();
			 // Closing stdin after the password gives the command end of input, so it cannot wait
			 // for more.
			 out.close();
			 
			 while(true){
				 while(in.available()>0){
					 final int i = in.read(tmp, 0, 1024);
					 if(i<0)break;
					 final String response = (new String(tmp, 0, i));
					 log.debug("L90175 : return from shell: {}", response);
				 }
				 if(channel.isClosed()){
					 log.debug("L90176 : exit-status: {}", channel.getExitStatus());
					 break;
				 }
				 try{Thread.sleep(1000);}catch(final InterruptedException ee){
					 log.error("L90177 : sleep has interupted", ee);
				 }
			 }
			 log.debug("L90178 : execute ssh command DONE");
		} catch (JSchException | IOException e) {
			log.error("L90179 : probelm with cnnction to the poster", e);
			throw new PosterConfigurationException();
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}
	}
}
