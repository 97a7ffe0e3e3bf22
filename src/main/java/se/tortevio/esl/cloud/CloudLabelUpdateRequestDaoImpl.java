/*
 * Queues barcodes for cloud label updates in the cloud_label_update_request table. Save, paged
 * read and delete go through the Spring Data repository inside Spring transactions. saveLegacy
 * inserts a row by plain JDBC on the caller's connection and stays outside Spring's transaction
 * handling.
 */
package se.tortevio.esl.cloud;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

import se.tortevio.jpa.entity.CloudLabelUpdateRequest;
import se.tortevio.jpa.repositories.CloudLabelUpdateRequestRepository;

@Component
public class CloudLabelUpdateRequestDaoImpl implements CloudLabelUpdateRequestDao {

    private final static Logger log = LogManager.getLogger(CloudLabelUpdateRequestDaoImpl.class);

    @Autowired
    private CloudLabelUpdateRequestRepository cloudLabelUpdateRequestRepository;

    @Override
    @Transactional
    public void save(CloudLabelUpdateRequest cloudLabelUpdateRequest) {
        cloudLabelUpdateRequestRepository.save(cloudLabelUpdateRequest);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<CloudLabelUpdateRequest> findAll(Pageable pageable) {
        return cloudLabelUpdateRequestRepository.findAll(pageable);
    }

    @Override
    @Transactional
    public void delete(Long id) {
        cloudLabelUpdateRequestRepository.delete(id);
    }

    @Override
    public void saveLegacy(ValidESLBarcode esl, Connection conn){
        try (PreparedStatement statement = conn.prepareStatement("insert into cloud_label_update_request (barcode) values (?)")) {
            // The barcode is stored as its String.valueOf text, so a barcode 123456 becomes the
            // column value "123456".
            statement.setString(1, String.valueOf(esl.getBarcode()));
            statement.executeUpdate();
        } catch (SQLException e) {
            log.error("L44248 : Failed to add label to database.", e);
        }
    }

}
