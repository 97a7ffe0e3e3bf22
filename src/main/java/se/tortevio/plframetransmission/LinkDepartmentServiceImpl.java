/*
 * Manages link departments held in LinkDepartmentRepository, converting LinkDepartmentEntity rows
 * to and from the LinkDepartment model. A lookup by id throws NoLinkDepartmentFoundException when
 * nothing is found. The existence check and the per-department trx group lookup both reuse that
 * lookup and catch the exception instead of running a query of their own. A host name is resolved
 * to a department id through the printer configuration service, and that department's trx group is
 * wrapped in a LinkTrxGroup together with the id.
 */
package se.tortevio.plframetransmission;

import com.google.common.base.Strings;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.infrastructure.LinkDepartment;
import se.tortevio.jpa.entity.LinkDepartmentEntity;
import se.tortevio.jpa.repositories.LinkDepartmentRepository;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.serverapi.exception.NoLinkDepartmentFoundException;

@Service
public class LinkDepartmentServiceImpl implements LinkDepartmentService
{
	private static final Logger logger = LogManager.getLogger(LinkDepartmentServiceImpl.class);
	private final LinkDepartmentRepository linkDepartmentRepository;
	private final PrinterConfigurationServiceInternal printerConfigurationService;
	
	@Autowired
	public LinkDepartmentServiceImpl(LinkDepartmentRepository linkDepartmentRepository, PrinterConfigurationServiceInternal printerConfigurationService)
	{
		this.linkDepartmentRepository = linkDepartmentRepository;
		this.printerConfigurationService = printerConfigurationService;
	}
	
	@Override
	public LinkDepartment getDepartment(String departmentId) throws NoLinkDepartmentFoundException
	{
		// findById returns null rather than throwing, so the null check turns an absence into the
		// checked exception that callers below rely on.
		LinkDepartmentEntity department = linkDepartmentRepository.findById(departmentId);
		if(department == null) {
			throw new NoLinkDepartmentFoundException("Department '" + departmentId + "' not found");
		}
		return department.convertToModel();
	}
	
	@Override
	public LinkDepartment getBackOffice()
	{
		// Only the department flagged as back office is looked up; when none is flagged this
		// returns null, so callers must be ready for a null department.
		LinkDepartmentEntity boss = linkDepartmentRepository.findByBackofficeTrue();
		if(boss == null) {
			return null;
		} else {
			return boss.convertToModel();
		}
	}

	@Override
	public List<LinkDepartment> getAllDepartments()
	{
		List<LinkDepartmentEntity> departments = linkDepartmentRepository.findAll();
		// The models are sorted by id, so callers get the same order whatever order the repository
		// returns; an empty table gives an empty list.
		return departments.stream().map(LinkDepartmentEntity::convertToModel).sorted(Comparator.comparing(LinkDepartment::getId)).collect(Collectors.toList());
	}

	@Override
	public void deleteDepartment(String departmentId)
	{
		linkDepartmentRepository.delete(departmentId);
	}

	@Override
	public void createDepartment(LinkDepartment department)
	{
		linkDepartmentRepository.save(LinkDepartmentEntity.fromModel(department));
	}

	@Transactional
	@Override
	public void changeDepartmentName(String departmentOldName, String departmentNewName)
	{
		// The id is the primary key and cannot be changed on a managed entity, so the department is
		// copied under the new id and the old one is removed inside the transaction.
		LinkDepartmentEntity department = linkDepartmentRepository.findOne(departmentOldName);
		// A missing source department is only logged; the caller gets no exception and nothing is
		// changed.
		if(department == null) {
			logger.warn("L44064 : Department '{}' not found, not renamed to '{}'", departmentOldName, departmentNewName);
			return;
		}
		// Going through the model yields a new entity that is separate from the one just loaded,
		// so setting its id does not touch the loaded row.
		LinkDepartmentEntity renamed = LinkDepartmentEntity.fromModel(department.convertToModel());
		renamed.setId(departmentNewName);
		linkDepartmentRepository.delete(departmentOldName);
		linkDepartmentRepository.save(renamed);
		// the changes are written when the transaction commits
	}

	@Override
	public LinkTrxGroup getLinkTrxGroupForHost(String hostName)
	{
		logger.debug("D44062 : Fetching link trx group for host for hostname: {}", hostName);
		// A null or empty host name gives the undefined group without asking the printer
		// configuration.
		if (Strings.isNullOrEmpty(hostName)) {
			return LinkTrxGroup.undefined();
		}
		String linkDepartmentId = printerConfigurationService.getHostNameLinkDepartment(hostName);
		
		// A host with no department mapping also gives the undefined group.
		if(linkDepartmentId == null) {
			return LinkTrxGroup.undefined();
		}
		
		// A host mapped to a department id that no longer exists does not fall back to undefined;
		// it gets a group with a null trx group and that id.
		LinkTrxGroup linkTrxGroup = getLinkTrxGroupForDepartment(linkDepartmentId);
		logger.debug("L44063 : HostPrinterMapping specifies link trx group: {}", linkTrxGroup);
		
		return linkTrxGroup;
		
	}

	@Override
	public LinkTrxGroup getLinkTrxGroupForDepartment(String linkDepartmentId)
	{
		try {
			return new LinkTrxGroup(getDepartment(linkDepartmentId).getTrxGroup(), linkDepartmentId);
		} catch (NoLinkDepartmentFoundException e) {
			// The department id is kept even when the department is missing, so the caller still
			// learns which id was asked for.
			return new LinkTrxGroup(null, linkDepartmentId);
		}
	}

	@Override
	public Set<LinkDepartment> getLinkDepartments(String plBarcodePrefix)
	{
		// Departments are matched on the start of their id and collected into a set, so the result
		// has no order.
		return linkDepartmentRepository.findByIdStartingWith(plBarcodePrefix).stream().map(LinkDepartmentEntity::convertToModel).collect(Collectors.toSet());
	}

	@Override
	public void saveLinkDepartments(Set<LinkDepartment> newLinkDepartments)
	{
		// Each department goes through its own save call; an empty set saves nothing.
		for(LinkDepartment ld : newLinkDepartments) {
			linkDepartmentRepository.save(LinkDepartmentEntity.fromModel(ld));
		}
	}

	@Override
	public boolean doesLinkDepartmentExist(String linkDepartmentId)
	{
		try {
			getDepartment(linkDepartmentId);
			return true;
		} catch (NoLinkDepartmentFoundException e) {
			return false;
		}
	}
	
}
