/*
 * Stores, pages through and removes queued label update requests for the cloud. Rows are written
 * either by a plain save or by saveLegacy, which uses a JDBC connection supplied by the caller.
 */
package se.tortevio.esl.cloud;

import java.sql.Connection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.CloudLabelUpdateRequest;

public interface CloudLabelUpdateRequestDao {
    void save(CloudLabelUpdateRequest cloudLabelUpdateRequest);
    Page<CloudLabelUpdateRequest> findAll(Pageable pageable);
    void delete(Long id);
    void saveLegacy(ValidESLBarcode esl, Connection conn);
}
