/*
 * Operations on link departments: lookup by name or all at once, the back office, create, delete
 * and rename, saving sets, and the LinkTrxGroup for a host or a department name.
 */
package se.tortevio.plframetransmission;

import java.util.List;
import java.util.Set;

import se.tortevio.basesupport.pojo.infrastructure.LinkDepartment;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.serverapi.exception.NoLinkDepartmentFoundException;

public interface LinkDepartmentService {

    /**
     * Declares NoLinkDepartmentFoundException, so callers must handle a name that matches no
     * department.
     */
    LinkDepartment getDepartment(String departmentName) throws NoLinkDepartmentFoundException;

    LinkDepartment getBackOffice();

    List<LinkDepartment> getAllDepartments();

    void deleteDepartment(String department);

    void createDepartment(LinkDepartment ld);

    void changeDepartmentName(String oldDepartmentName, String newDepartmentName);

    LinkTrxGroup getLinkTrxGroupForHost(String host);

    LinkTrxGroup getLinkTrxGroupForDepartment(String linkDepartmentName);

    Set<LinkDepartment> getLinkDepartments(String department);

    void saveLinkDepartments(Set<LinkDepartment> linkDepartments);

    boolean doesLinkDepartmentExist(String linkDepartment);

}
