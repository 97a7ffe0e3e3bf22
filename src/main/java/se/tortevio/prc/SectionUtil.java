/*
 * Groups the table, alter-table and copy steps of one PRC section, built from a settings Section
 * or a RemoteSection and convertible back to a RemoteSection or to a section XML element. execute
 * and getXmlTag both walk the three lists in the same order: tables, then alter tables, then
 * copied files. The getters return the lists themselves, so changes made through them change what
 * this section executes and saves.
 */
package se.tortevio.prc;

import java.util.ArrayList;

import se.tortevio.r3_3.remote.prc.RemoteAlterTable;
import se.tortevio.r3_3.remote.prc.RemoteCopy;
import se.tortevio.r3_3.remote.prc.RemoteSection;
import se.tortevio.r3_3.remote.prc.RemoteTable;
import se.tortevio.settings.Altertable;
import se.tortevio.settings.Copy;
import se.tortevio.settings.Section;
import se.tortevio.settings.Table;

public class SectionUtil extends PrcUtil{
	private String name;
	private ArrayList<TableUtil> tableUtilList;
	private ArrayList<PrcCopyUtil> configFileUtilList;
	private ArrayList<AlterTableUtil> alterTableUtilList;
		
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public ArrayList<TableUtil> getTableList() {
		return tableUtilList;
	}


	public ArrayList<PrcCopyUtil> getConfigFileList() {
		return configFileUtilList;
	}


	public ArrayList<AlterTableUtil> getAlterTableList() {
		return alterTableUtilList;
	}


	/**
	 * Both constructors keep each source list's order, and execution and XML output follow that
	 * order.
	 */
	public SectionUtil(Section section) {
		this.name = section.getName();
		tableUtilList = new ArrayList<TableUtil>();
		alterTableUtilList = new ArrayList<AlterTableUtil>();
		configFileUtilList = new ArrayList<PrcCopyUtil>();
		for (Table table : section.getTable()) {
			TableUtil tableUtil = new TableUtil(table);
			this.tableUtilList.add(tableUtil);
		}
		for (Altertable alterTable : section.getAltertable()) {
			AlterTableUtil alterTableUtil = new AlterTableUtil(alterTable);
			this.alterTableUtilList.add(alterTableUtil);
		}
		for (Copy copy : section.getCopy()) {
			PrcCopyUtil configFile = new PrcCopyUtil(copy);
			this.configFileUtilList.add(configFile);
		}
	}


	public SectionUtil(RemoteSection remoteSection) {
		this.name = remoteSection.getName();
		this.tableUtilList = new ArrayList<TableUtil>();
		this.alterTableUtilList = new ArrayList<AlterTableUtil>();
		this.configFileUtilList = new ArrayList<PrcCopyUtil>();
		for (RemoteTable remoteTable : remoteSection.getTableList()) {
			TableUtil table = new TableUtil(remoteTable);
			this.tableUtilList.add(table);
		}
		for (RemoteAlterTable remoteAlterTable : remoteSection.getAlterTableList()) {
			AlterTableUtil alterTable = new AlterTableUtil(remoteAlterTable);
			this.alterTableUtilList.add(alterTable);
		}
		for (RemoteCopy copyFile : remoteSection.getConfigFileList()) {
			PrcCopyUtil configFile = new PrcCopyUtil(copyFile);
			this.configFileUtilList.add(configFile);
		}
	}


	/**
	 * Each child converts itself, so the remote section holds the same steps in the same order.
	 */
	public RemoteSection getRemote() {
		RemoteSection remoteSection = new RemoteSection(name);
		for (TableUtil tableUtil : tableUtilList) {
			RemoteTable remoteTable = tableUtil.getRemote();
			remoteSection.addTable(remoteTable);
		}
		for (AlterTableUtil alterTableUtil : alterTableUtilList) {
			RemoteAlterTable remoteAlterTable = alterTableUtil.getRemote();
			remoteSection.addAlterTable(remoteAlterTable);
		}
		for (PrcCopyUtil configFile : configFileUtilList) {
			RemoteCopy remoteConfigFile = configFile.getRemote();
			remoteSection.addFile(remoteConfigFile);
		}
		return remoteSection;
	}


	@Override
	public boolean execute() {
		boolean status = true;
		// The && stops at the first step that returns false, so no later step runs, in this loop
		// or the two below, and false is returned.
		for (PrcUtil tableUtil : tableUtilList) {
			status = status && tableUtil.execute();
		}
		for (AlterTableUtil alterTableUtil : alterTableUtilList) {
			status = status && alterTableUtil.execute();
		}
		for (PrcCopyUtil configFile : configFileUtilList) {
			status = status && configFile.execute();
		}	
		return status;
	}


	@Override
	public String getXmlTag() {
		StringBuffer buffer = new StringBuffer();
		// One tab deep, inside the prcconfig element; its child elements are indented two tabs.
		buffer.append(indent(1));
		buffer.append("<section");
		buffer.append(getXmlAttr("name", name));
		buffer.append(">");
		buffer.append(getLineSep());
		for (TableUtil tableUtil: tableUtilList) {
			buffer.append(tableUtil.getXmlTag());
		}
		for (AlterTableUtil alterTableUtil: alterTableUtilList) {
			buffer.append(alterTableUtil.getXmlTag());
		}
		for (PrcCopyUtil configFile : configFileUtilList) {
			buffer.append(configFile.getXmlTag());
		}
		buffer.append(indent(1));
		buffer.append("</section>");
		buffer.append(getLineSep());
		return buffer.toString();
	}

}
