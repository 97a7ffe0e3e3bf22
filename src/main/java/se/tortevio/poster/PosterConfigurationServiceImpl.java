/*
 * Manages poster records through PosterConfigurationDAO and controls the devices themselves over
 * SSH. Reads through the ESLBarcode path or the full list get a status derived from the matching
 * ESL's state, which comes from the label service. Reboot, network setup and firmware upgrade open
 * JSch sessions to the poster's stored IP address. They use the username and password from system
 * parameters and run root commands through sudo. updatePoster and deletePoster bump timestamps in
 * PosterTimestampCache, and the is...ChangedSinceTime polling methods read from that cache.
 */
package se.tortevio.poster;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.PosterConfigurationException;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterNetworkConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterStatus;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.infrastructure.basestationframecommunication.FindNewFirmwareVersion;
import se.tortevio.jpa.dao.poster.PosterConfigurationDAO;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.serverapi.enums.WLanType;

@Service("PosterConfigurationService")
public class PosterConfigurationServiceImpl implements PosterConfigurationServiceInternal {
	
	private static final Logger log = LogManager.getLogger(PosterConfigurationServiceImpl.class);
	
	private final PosterConfigurationDAO posterConfigurationDAO;
	private final PricerLabelValidationService validationService;
	private final ServerAlertServiceInternal alertService;
	private final PricerLabelServiceInternal plBoundry;
	private final SystemParameterInternal systemParameter;
	/**
	 * One flag for the whole service, not one per poster: while it is true, upgradePosterVersion
	 * starts no firmware upgrade for any poster. It is volatile so that a write from one request
	 * thread is seen by the others.
	 */
	private volatile boolean isUpgrading=false;

	@Autowired
	public PosterConfigurationServiceImpl(PosterConfigurationDAO posterConfigurationDAO, 
			PricerLabelValidationService validationService,
			ServerAlertServiceInternal alertService,
			PricerLabelServiceInternal plBoundry,
			SystemParameterInternal systemParameters
		) {
		this.posterConfigurationDAO = posterConfigurationDAO;
		this.validationService = validationService;
		this.alertService = alertService;
		this.plBoundry = plBoundry;
		this.systemParameter = systemParameters;
	}
	
	/**
	 * Plain DAO lookup that leaves the status unset. The ESLBarcode overload treats a null result
	 * as no poster.
	 */
	@Override
	public PosterConfiguration getPosterConfiguration(ValidESLBarcode barcode) {
		return posterConfigurationDAO.getPoster(barcode);
	}	
	
	@Override
	public PosterConfiguration getPosterConfiguration(ESLBarcode barcode) throws InvalidBarcodeException, UnknownDeviceTypeException {
		// The ValidESLBarcode constructor may throw InvalidBarcodeException, which propagates. A
		// found poster gets its status filled in, and a missing one returns null.
		PosterConfiguration poster = getPosterConfiguration(new ValidESLBarcode(barcode));
		if (poster != null) {
			updatePosterStatus(poster);
		}
		return poster;
	}
	
	@Override
	public List<PosterConfiguration> getAllPosterConfigurations() {
		List<PosterConfiguration> posters = posterConfigurationDAO.getPosters();
		
		// First pass: the status comes from the pricer label's state, FAILED for FAILED and
		// CONNECTED for everything else.
		for (PosterConfiguration poster : posters) {
			ValidESLBarcode posterId = poster.getHwid();
			poster.setStatus(
			        (plBoundry.getPricerLabel(posterId).getState() == ESLState.FAILED) ? PosterStatus.FAILED : PosterStatus.CONNECTED);
		}
		// Second pass over a shallow copy refines each status through updatePosterStatus. When
		// that throws, the exception is swallowed and the first pass's status stays. Example: a
		// label in ROAMING state gets CONNECTED in the first pass and FAILED here.
		List<PosterConfiguration> newPosters = new ArrayList<>(posters);
		for (PosterConfiguration poster : newPosters) {
			try {
				updatePosterStatus(poster);
			} catch(InvalidBarcodeException | UnknownDeviceTypeException e) 
			{/*Do nothing */ }		
		}
		return newPosters;
	}
	
	/**
	 * Update the poster with status, based on ESL's state. 
	 * @param poster
	 * @throws InvalidBarcodeException 
	 * @throws UnknownDeviceTypeException 
	 */
	private void updatePosterStatus(PosterConfiguration poster) throws InvalidBarcodeException, UnknownDeviceTypeException{
		// Rebuilding an ESLBarcode from the hwid string may throw InvalidBarcodeException, which
		// propagates to the caller.
		ESL esl = plBoundry.getESL(new ESLBarcode(poster.getHwid().getBarcode()));
		if (esl == null) {
			//esl never found
			poster.setStatus(PosterStatus.DISCOVERED);
			return;
		}
		// The alert is built for every state but is passed to the alert service only in the OK
		// case, at OK severity, with the ESL barcode as the message argument.
		ServerAlert alert = new ServerAlert(AlertSeverity.OK, AlertName.Poster, false, "alert.message.poster.failed", new Object[]{esl.getBarcode()});
		// ROAMING counts as FAILED. WAITING_FOR_UPDATE and any other state fall back to
		// DISCOVERED.
		switch (esl.getState()) {
		case ROAMING:
		case FAILED:
			poster.setStatus(PosterStatus.FAILED);
			break;
		case OK:
			poster.setStatus(PosterStatus.CONNECTED);
			alertService.addOrRemoveAlert(alert);
			break;
		case WAITING_FOR_UPDATE:
			poster.setStatus(PosterStatus.DISCOVERED);
			break;
		default:
			poster.setStatus(PosterStatus.DISCOVERED);
			break;
	}
		
	}
	
	@Override
	@Transactional
	public void createPosterConfiguration(ESLBarcode barcode, String ipAddress, String version) throws PricerDBException, InvalidBarcodeException, UnknownDeviceTypeException {
		// The barcode and device type are checked before anything is stored, so an invalid or
		// unknown id leaves no record and raises no alert.
		ValidESLBarcode posterId =  new ValidESLBarcode(barcode);
		if (!validationService.validateDeviceType(posterId)) {
			throw new UnknownDeviceTypeException("Unknown Device Type: " + posterId.getPLId());
		}
		createPoster(new PosterConfiguration(posterId.getBarcode(), ipAddress, version));
		// The INFO alert comes after the persist call. If persist throws PricerDBException, no
		// alert is sent.
		alertService.addOrRemoveAlert(new ServerAlert(AlertSeverity.INFO, AlertName.Poster, true, "alert.message.poster.found", new Object[]{barcode.getBarcode()}));
	}
	
	@Override
	@Transactional
	public void createPoster(PosterConfiguration posterConfiguration) throws PricerDBException {
		posterConfigurationDAO.persist(posterConfiguration, true);
	}
	
	
	@Override
	@Transactional
	public void updatePoster(PosterConfiguration posterConfig, boolean updateLastContact) {
		// Order matters: the cache updates come first, then version resolution, then the firmware
		// check. Merge comes last so that the stored row gets the resolved version.
		if (updateLastContact) {
			PosterTimestampCache.updateLastContact(posterConfig.getHwid(), posterConfig.getLastContact());
		}
		
		if(posterConfig.isPosterReloadNeeded()){
			PosterTimestampCache.updateConfigChangeTimestamp(posterConfig.getHwid());
		}
		
		// A poster that reports "unknown" (in any case) keeps the version already stored, so the
		// upgrade check below sees the stored version instead.
		if (posterConfig.getPosterVersion() != null && posterConfig.getPosterVersion().equalsIgnoreCase("unknown")) {
			PosterConfiguration posterConfiguration = getPosterConfiguration(posterConfig.getHwid());
			String existingVersion = posterConfiguration.getPosterVersion();
			posterConfig.setPosterVersion(existingVersion);
		}
		
		// Hwids whose barcode starts with d or D skip the firmware check. All others may run a
		// full SSH upgrade in this thread before the merge, and that upgrade's failures are only
		// logged.
		if (!posterConfig.getHwid().getBarcode().toLowerCase().startsWith("d")) {
			upgradePosterVersion(posterConfig);
		}
		
		posterConfigurationDAO.merge(posterConfig);		
	
	}
	
	@Override
	@Transactional
	public void deletePoster(ValidESLBarcode barcode) throws PricerDBException {
		// Looks the record up before removing it. Afterwards the config-change timestamp is bumped
		// in PosterTimestampCache, the same cache that isPosterConfigChangedSinceTime queries.
		PosterConfiguration posterConfiguration = getPosterConfiguration(barcode);
		posterConfigurationDAO.remove(posterConfiguration);
		PosterTimestampCache.updateConfigChangeTimestamp(barcode);
	}

	@Override
	public void rebootPoster(ValidESLBarcode PosterHwid) throws PosterConfigurationException {
		try {
			// An unknown device type throws an unchecked RuntimeException. The catch below does
			// not convert it, so callers see it instead of PosterConfigurationException.
			if (!validationService.validateDeviceType(PosterHwid)) {
				throw new RuntimeException("Unknown device type, should never happen");
			}
			log.info("L52231 : {} Rebooting poster.", PosterHwid);
			String username = systemParameter.getString(SystemParameters.POSTER_USERNAME);
			String password = systemParameter.getString(SystemParameters.POSTER_PASSWORD);
			PosterConfiguration poster = getPosterConfiguration(PosterHwid);
			
			JSch jsch=new JSch();
			Session session=jsch.getSession(username, poster.getIpAddress());
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			// connect(1000) gives up after 1000 ms with a JSchException, which the catch turns
			// into PosterConfigurationException.
			session.connect(1000);
			
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			// sudo -S reads the password from standard input and -p '' suppresses its prompt, so
			// the password and a newline are written once the channel is connected.
			String command = "sudo -S -p '' reboot";
			channel.setCommand(command);
			OutputStream out=channel.getOutputStream();

			channel.connect();
			out.write((password+"\n").getBytes());
			out.flush();
			out.close();
			channel.disconnect();
			session.disconnect();
		} catch (JSchException | IOException e) {
			log.error("L52229 : Error connecting to poster.", e);
			throw new PosterConfigurationException();
		}
		
	}

	@Override
	public void configureNetwork(ValidESLBarcode PosterHwid, PosterNetworkConfiguration networkConfiguration) throws PosterConfigurationException {
		try {
			if (!validationService.validateDeviceType(PosterHwid)) {
				throw new RuntimeException("Unknown device type, should never happen");
			}
			log.info("L52232 : {} Updating network configuration for poster.", PosterHwid);
			String username = systemParameter.getString(SystemParameters.POSTER_USERNAME);
			String password = systemParameter.getString(SystemParameters.POSTER_PASSWORD);
			PosterConfiguration poster = getPosterConfiguration(PosterHwid);
			OutputStream out;
			InputStream in;
			String interfaces = "";
			// Wireless settings take precedence over DHCP. Wired setups use the DHCP file as it
			// is, or the static file with the addresses filled in.
			if(networkConfiguration.isWireless()){
				interfaces = setWirelessSettings(networkConfiguration);
			}
			else if(networkConfiguration.isDhcp()){
				interfaces = getStream("/se/tortevio/poster/network/interfaces.dhcp");
			}
			else{
				interfaces = setStaticIP(getStream("/se/tortevio/poster/network/interfaces.static"), networkConfiguration);
			}
			
			// setStaticIP returns an empty string for a too-short IP or netmask. That empty result
			// ends the call before any connection is made, without an exception.
			if(interfaces.isEmpty())
				return;
			
			JSch jsch=new JSch();
			Session session=jsch.getSession(username, poster.getIpAddress());
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(1000);

			// scp -t runs the remote scp as a receiver that answers each step with one status
			// byte, which checkAck reads.
			String command = "scp -p -t /tmp/interfaces";
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
		    out = channel.getOutputStream();
		    in = channel.getInputStream();
	
		    channel.connect();
	
		    // Any nonzero ack here or below returns from the method without an exception. The file
		    // is then not copied and the poster is not rebooted.
		    if(checkAck(in)!=0){
		      return;
		    }
	
		    // send "C0644 filesize filename", where filename should not include '/'
		    command="C0644 "+interfaces.length()+" interfaces\n";
	
		    // The header announces mode 0644, the length and the name. For example, a
		    // 230-character file sends "C0644 230 interfaces\n".
		    out.write(command.getBytes());
		    out.flush();
	
		    if(checkAck(in)!=0){
		      return;
		    }
	
		    // send a content of lfile
		    IOUtils.write(interfaces, out);
		    // send '\0'
		    out.write(0);
		    // The zero byte ends the file data, and the third ack confirms that the remote scp
		    // received it.
		    out.flush();
		    if(checkAck(in)!=0){
		      return;
		    }
		    out.close();
		    in.close();
	
		    channel.disconnect();
		    
			//Move to /etc/network
			channel = (ChannelExec) session.openChannel("exec");
			// Writing into /etc/network needs root, so this step uses the same sudo -S password
			// handshake as the reboot.
			command = "sudo -S -p '' cp /tmp/interfaces /etc/network";
			channel.setCommand(command);
			out=channel.getOutputStream();

			channel.connect();
			out.write((password+"\n").getBytes());
			out.flush();
			out.close();
			channel.disconnect();

			channel = (ChannelExec) session.openChannel("exec");
			command = "sudo -S -p '' reboot";
			channel.setCommand(command);
			out=channel.getOutputStream();

			channel.connect();
			out.write((password+"\n").getBytes());
			out.flush();
			out.close();
			channel.disconnect();
			
			session.disconnect();

		
		} catch (JSchException | IOException e) {
			log.error("L52230 : Error connecting to poster.", e);
			throw new PosterConfigurationException();
		}
		
	}
	
	private String getStream(String name) throws IOException{
		StringWriter stringWriter = new StringWriter();
		// Reads a classpath resource as UTF-8 into a string. The names passed in are absolute
		// resource paths that begin with /.
		IOUtils.copy(getClass().getResourceAsStream(name), stringWriter, "UTF-8");
		return stringWriter.toString();
	}
	
	private String setWirelessSettings(PosterNetworkConfiguration networkConfiguration) throws IOException{
		String interfaces ="";
		// WPA and WPA_ENT have their own templates, and any other WLAN type uses the WEP
		// templates. Each type has a DHCP variant and a static variant.
		if(networkConfiguration.getWlanType() == WLanType.WPA){
			if(networkConfiguration.isDhcp()){
				interfaces = getStream("/se/tortevio/poster/network/interfaces.wpa");
			}
			else{
				interfaces = setStaticIP(getStream("/se/tortevio/poster/network/interfaces.wpastatic"), networkConfiguration);
			}
			
		}
		else if (networkConfiguration.getWlanType() == WLanType.WPA_ENT){
			if(networkConfiguration.isDhcp()){
				interfaces = getStream("/se/tortevio/poster/network/interfaces.wpaent");
			}
			else {
				interfaces = setStaticIP(getStream("/se/tortevio/poster/network/interfaces.wpaentstatic"), networkConfiguration);
			}
			// Only the enterprise templates get an identity. Matcher.quoteReplacement keeps $ and
			// backslash in user values literal.
			interfaces = interfaces.replaceAll("\\$\\{identity\\}", Matcher.quoteReplacement(networkConfiguration.getIdentity()));
		}
		else{
			if(networkConfiguration.isDhcp()){
				interfaces = getStream("/se/tortevio/poster/network/interfaces.wep");
			}
			else{
				interfaces = setStaticIP(getStream("/se/tortevio/poster/network/interfaces.wepstatic"), networkConfiguration);
			}
		}
		// If setStaticIP returned an empty string, these replacements leave it empty, so
		// configureNetwork still stops before connecting.
		interfaces = interfaces.replaceAll("\\$\\{network-name\\}", Matcher.quoteReplacement(networkConfiguration.getNetworkName()));
		interfaces = interfaces.replaceAll("\\$\\{pre-shared-key\\}", Matcher.quoteReplacement(networkConfiguration.getPreSharedKey()));
		// An empty pre-shared key comments out every wireless-key occurrence with a leading #, so
		// "wireless-key ..." becomes "#wireless-key ...".
		if(networkConfiguration.getPreSharedKey().length() == 0){
			interfaces = interfaces.replaceAll("wireless-key", "#wireless-key");
		}
		return interfaces;
	}
	
	private String setStaticIP(String interfaces, PosterNetworkConfiguration networkConfiguration){
		if(networkConfiguration.getIpAddress().length() < 7)
			return "";
		if(networkConfiguration.getNetmask().length() < 7)
			return "";
		
		interfaces = interfaces.replaceAll("\\$\\{address\\}", networkConfiguration.getIpAddress());
		interfaces = interfaces.replaceAll("\\$\\{netmask\\}", networkConfiguration.getNetmask());
		interfaces = interfaces.replaceAll("\\$\\{gateway\\}", networkConfiguration.getGateway());
		// An empty gateway or DNS value would leave the keyword with no value. Instead, lines with
		// eight leading spaces and the keyword are commented out with #.
		if(networkConfiguration.getGateway().length() == 0){
			interfaces = interfaces.replaceAll("        gateway", "#        gateway");
		}
		interfaces = interfaces.replaceAll("\\$\\{dns-nameservers\\}", networkConfiguration.getDnsNameServers());
		if(networkConfiguration.getDnsNameServers().length() == 0){
			interfaces = interfaces.replaceAll("        dns-nameservers", "#        dns-nameservers");
		}
		return interfaces;
	}
	
	/**
	 * Reads one scp status byte. 0 and -1 (end of stream) are returned at once. For 1 or 2, the
	 * message up to the newline is read and logged before returning. Any other byte is returned
	 * unchanged.
	 */
	int checkAck(InputStream in) throws IOException{
	    int b=in.read();
	    // b may be 0 for success,
	    //          1 for error,
	    //          2 for fatal error,
	    //          -1
	    if(b==0) return b;
	    if(b==-1) return b;

	    if(b==1 || b==2){
	      StringBuilder sb=new StringBuilder();
	      int c;
	      do {
		c=in.read();
		sb.append((char)c);
	      }
	      while(c!='\n');
	      log.error("L52233 : Error connecting to poster. {}", sb.toString());
	    }
	    return b;
	  }
	/**
	 * Picks a firmware file path. With a known version it asks findLatestFirmware with that
	 * version. With no version, barcodes containing A or B get null, and all others are checked
	 * against "0.1". A null result means no upgrade.
	 */
	private String checkPosterVersion( String posterVersion, ValidESLBarcode PosterHwid ) {
		FindNewFirmwareVersion newVersionFinder = new FindNewFirmwareVersion(new PricePosterFileFilter() ); 
		
		if(posterVersion != null)
			return newVersionFinder.findLatestFirmware( posterVersion );
		else {
			if(PosterHwid.getBarcode().contains("A") || PosterHwid.getBarcode().contains("B") )
				return null;
			else 
				return newVersionFinder.findLatestFirmware("0.1");
		}	
	}
	
	/**
	 * Starts an upgrade only when a file path was found and no upgrade is flagged as running. The
	 * flag is set here and cleared in the finally block of upgradePosterFWVersion.
	 */
	private void upgradePosterVersion(PosterConfiguration posterConfiguration) {
		
		String fileLocationPath=checkPosterVersion(posterConfiguration.getPosterVersion(), posterConfiguration.getHwid() );
		if ( fileLocationPath != null && !isUpgrading ) {
				isUpgrading=true;
				upgradePosterFWVersion(posterConfiguration.getHwid(), fileLocationPath);
		}	
			
	}
	
	/**
	 * Runs its steps in order over one SSH connection: clear /tmp/upgrade, upload the archive by
	 * SFTP into a fresh /tmp/upgrade, and unpack it with tar. It then runs upgradeScript.sh from
	 * that folder under sudo and reboots. Errors are logged, not thrown, so updatePoster still
	 * merges.
	 */
	private void upgradePosterFWVersion(ValidESLBarcode PosterHwid, String fileLocationPath) {
		
		SSHConnectionExecuter sshExecuter = null;
		
		try {
			log.info("L90153 : {} Updating firmware for poster.", PosterHwid);	
			PosterConfiguration poster = getPosterConfiguration(PosterHwid);
			
			// A missing record returns at once, and the finally block still clears isUpgrading.
			if(poster==null)
				return;
		
			sshExecuter = new SSHConnectionExecuter(PosterHwid,poster.getIpAddress());
			
			sshExecuter.exectueCommand("rm -r -f /tmp/upgrade");
			
			ChannelSftp channelSftp = sshExecuter.getSftpChannel();
	        
	        channelSftp.connect();
			channelSftp.mkdir("/tmp/upgrade");
			channelSftp.cd("/tmp/upgrade");
			File f = new File(fileLocationPath);
			channelSftp.put(new FileInputStream(f), f.getName());
	        
			channelSftp.disconnect();
			sshExecuter.exectueCommand("tar -C /tmp/upgrade/ -xzvf /tmp/upgrade/"+f.getName());
	        sshExecuter.exectueSudoCommand("/tmp/upgrade/upgradeScript.sh");
	        sshExecuter.exectueSudoCommand("reboot");
		}  catch (JSchException | SftpException | PosterConfigurationException e) {
			log.error("L90180 : probelm with cnnction to the poster", e);
		} catch (FileNotFoundException e) {
			log.error( "L90181 : probelm with firmware file reading: " , e);
		} finally {
			// Cleared on every exit path so that one failed upgrade does not block later ones.
			isUpgrading=false;
			if(sshExecuter!=null)
			sshExecuter.disconnect();
		}
	
	}

	@Override
	public boolean isPosterConfigChangedSinceTime(String posterId, long timestamp) throws RemoteException {
		// An invalid barcode and an unknown device type both surface as a RemoteException carrying
		// only the message.
		ValidESLBarcode validId;
		try {
			validId = new ValidESLBarcode(posterId);
			if (!validationService.validateDeviceType(validId)) {
				throw new UnknownDeviceTypeException("Unknown Device Type: " + validId.getPLId());
			}
			return PosterTimestampCache.isConfigChanged(validId, timestamp);
		} catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	@Override
	public boolean isPosterItemsChangedSinceTime(String posterId, long timestamp) throws RemoteException {
		// Unlike the config check, there is no device type validation here; only the barcode form
		// is checked.
		try {
			ValidESLBarcode validId = new ValidESLBarcode(posterId);
			return PosterTimestampCache.isItemsChanged(validId, timestamp);
		} catch (InvalidBarcodeException e) {
			throw new RemoteException(e.getMessage());
		}
	}


	@Override
	public boolean isPosterTemplateChangedSinceTime(Integer templateId,	long timestamp) throws RemoteException {
		// The template id is passed to the cache without any validation.
		return PosterTimestampCache.isTemplateChanged(templateId, timestamp);
	}

}
