/*
 * Represents one PRC configuration: a name and an ordered list of sections, built from the
 * settings or remote form and convertible back to the remote form or to XML. execute rebuilds the
 * prc/work folder from the prcfolders.prc skeleton, lets every section write into it, then zips
 * the folder into prc/<name>.prc and deletes it. save writes the XML to prc/config/<name>.xml,
 * keeping the old file as <name>_temp.xml until the new one is written.
 */
package se.tortevio.prc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.r3_3.remote.prc.RemotePrcConfig;
import se.tortevio.r3_3.remote.prc.RemoteSection;
import se.tortevio.settings.Prcconfig;
import se.tortevio.settings.Section;

public class PrcConfigUtil extends PrcUtil{
	private static final Logger log = LogManager.getLogger(PrcConfigUtil.class);
	private String name;
	ArrayList<SectionUtil> sectionUtilList = new ArrayList<SectionUtil>();
	
	public PrcConfigUtil(Prcconfig prc) {
		this.name = prc.getName();
		for (Section section : prc.getSection()) {
			SectionUtil sectionUtil = new SectionUtil(section);
			sectionUtilList.add(sectionUtil);
		}
	}

	public PrcConfigUtil(RemotePrcConfig remotePrc) {
		this.name = remotePrc.getName();
		for (RemoteSection remSection : remotePrc.getSectionList()) {
			SectionUtil sectionUtil = new SectionUtil(remSection);
			sectionUtilList.add(sectionUtil);
		}
	}
	
	public List<SectionUtil> getSectionList() {
		return sectionUtilList;
	}

	public String getName() {
		return name;
	}
	
	public RemotePrcConfig getRemote() {
		RemotePrcConfig remotePrc = new RemotePrcConfig(this.name);
		for (SectionUtil sectionUtil : sectionUtilList) {
			RemoteSection remSection = sectionUtil.getRemote();
			remotePrc.addSection(remSection);
		}
		
		return remotePrc;
	}

	@Override
	public boolean execute() {
		try {
			boolean status = true;
			preProcess();
			for (SectionUtil sectionUtil : sectionUtilList) {
				// Once a section returns false, the && skips execute on all later sections.
				status = status && sectionUtil.execute();
			}
			// Runs whether or not a section failed, so the archive is still built, and the method
			// then returns the sections' combined status.
			postProcess();
			log.debug("D36525 : Prc file "+ name +".prc created");
			return status;
		} catch (IOException e) {
			log.error("E36532 : Error in creating PRC file "+name+".prc" ,e);
			return false;
		}
	}

	/**
	 * Needs preProcess to have filled the work folder; an exception from zipAll skips the delete,
	 * leaving the work folder in place.
	 */
	private void postProcess() throws IOException {
		File workFolder = new File(getPrcWorkFolder());
		String prcFilePath = getPrcBaseFolder() + getFileSep() + name + ".prc";
		FileDirUtils.zipAll(workFolder.getAbsolutePath(), prcFilePath);
		FileDirUtils.deleteDirectory(getPrcWorkFolder());
	}
	
	public void preProcess() throws IOException{
		File workFolder = new File(getPrcWorkFolder());
		// A leftover work folder from an earlier run is removed, so its old files never end up in
		// the new archive.
		if (workFolder.exists()){
			try {
				FileDirUtils.deleteDirectory(workFolder.getAbsolutePath());
			} catch (IOException e) {
				log.error("E36522 : error in prc preprocessing - while creating work directory ", e);
				throw e;
			}
		}
		try {
			workFolder.mkdir();
			FileDirUtils.extractZipFile(getPrcWorkFolder(), getPrcSkeletonPath());
		} catch (IOException e) {
			log.error("E36523 : error in prc preprocessing - while extracting zip file ", e);
			throw e;
		}
		log.debug("D36524 : Prepocessing completed for " + this.name);
	}

	@Override
	public String getXmlTag() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\"?>");
		buffer.append(getLineSep());
		buffer.append("<prcconfig ");
		buffer.append(getXmlAttr("xmlns", "http://www.tortevio.se/settings"));
		buffer.append(getXmlAttr("name", this.name));
		buffer.append(">");
		buffer.append(getLineSep());
		for (SectionUtil sectionUtil : sectionUtilList) {
			buffer.append(sectionUtil.getXmlTag());
		}
		buffer.append("</prcconfig>");
		return buffer.toString();
	}
	
	public boolean save(){
		String fileName = getPrcConfigFolder() + getFileSep() + getName() + ".xml";
		String tempFileName = getPrcConfigFolder() + getFileSep() + getName() + "_temp.xml";
		String outputStr = getXmlTag();
		try {
			File tempFile = new File(tempFileName);
			File file = new File(fileName);
			// The old backup is removed first so that it does not block renaming the current file
			// into its place.
			if (tempFile.exists()){
				tempFile.delete();
			}
			file.renameTo(tempFile);
			FileWriter writer = new FileWriter(fileName);
			writer.write(outputStr);
			writer.flush();
			writer.close();
			// If the write above throws, this is skipped, the previous configuration stays in the
			// _temp file and false is returned.
			tempFile.delete();
			log.debug("D36536 : Saved PRC config file "+name+".xml successfully");
			return true;
		} catch (IOException e) {
			log.error("E36535 : Exception while saving the PRC configuration " + name + ".xml" ,e);
			return false;
		}
	}

	/**
	 * The same file name that execute creates in the prc folder.
	 */
	public String getPrcName() {
		return name + ".prc";
	}
}
