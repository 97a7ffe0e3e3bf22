/*
 * JPA entity that archives a processed back-office command as a row of backoffice_command_history,
 * keeping its file names, data size, source and processing timestamps. A row is built from a live
 * BackOfficeCommand plus the time back-office processing began. The done time and the entry list
 * are left null at construction, so they must be set through the Lombok setters before they mean
 * anything. Its entry histories are stored through a foreign key on their own table and follow
 * this row's persistence operations.
 */
package se.tortevio.jpa.entity.backoffice.history;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.jpa.converter.BackOfficeCommandSourceConverter;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

@Entity
@Table(name = "backoffice_command_history")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackOfficeCommandHistory implements Serializable {
    /**
     * Not generated, because the constructor copies the live command's id, so the archived row
     * keeps the same key as the command it came from.
     */
    @Id
    @Column(name = "ID")
    private Long id;
    @Column(name = "DATA_FILE_NAME")
    private String dataFileName;
    @Column(name = "MESSAGE_FILE_NAME")
    private String messageFileName;
    @Column(name = "RESULT_FILE_NAME")
    private String resultFileName;
    @Column(name = "DATA_FILE_SIZE")
    private long dataFileSize;
    @Column(name = "SOURCE")
    @Convert(converter = BackOfficeCommandSourceConverter.class)
    private BackOfficeCommandSource source;
    @Column(name = "FILE_PROCESSING_STARTED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date fileProcessingStarted;
    @Column(name = "FILE_PROCESSING_DONE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date fileProcessingDone;
    @Column(name = "BACK_OFFICE_PROCESSING_STARTED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date backOfficeProcessingStarted;
    @Column(name = "BACK_OFFICE_PROCESSING_DONE")
    @Temporal(TemporalType.TIMESTAMP)
    private Calendar backOfficeProcessingDone;

    /**
     * With CascadeType.ALL, persisting, merging or removing this row does the same to every entry
     * in the list. The BACKOFFICE_COMMAND_ID column lives in the entry history table.
     */
    @OneToMany(cascade = { CascadeType.ALL })
    @JoinColumn(name = "BACKOFFICE_COMMAND_ID")
    private List<BackOfficeCommandEntryHistory> entries;

    public BackOfficeCommandHistory(BackOfficeCommand backOfficeCommand, Date backOfficeProcessingStarted) {
        this.id = backOfficeCommand.getId();
        this.dataFileName = backOfficeCommand.getDataFileName();
        this.resultFileName = backOfficeCommand.getResultFileName();
        this.messageFileName = backOfficeCommand.getMessageFileName();
        this.dataFileSize = backOfficeCommand.getDataFileSize();
        this.source = backOfficeCommand.getSource();
        this.fileProcessingStarted = backOfficeCommand.getFileProcessingStarted();
        this.fileProcessingDone = backOfficeCommand.getFileProcessingDone();
        // The start time comes from the caller rather than from backOfficeCommand, while the file
        // processing times are copied from it.
        this.backOfficeProcessingStarted = backOfficeProcessingStarted;
    }
}
