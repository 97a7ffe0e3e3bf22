/*
 * JPA entity for one back-office command: the data, message, result and output file names, the
 * data file size, its source, processing start and end times, a processed flag, and the entries it
 * owns. Each hand-written constructor stamps fileProcessingStarted from the DateTimeService bean
 * fetched through PricerApplicationContextHolder, so that holder must already hold a context when
 * they run. The file-based constructors chain, each adding fields to the one before. Lombok
 * generates the accessors, equality and the all-field and no-argument constructors.
 */
package se.tortevio.jpa.entity.backoffice;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.converter.BackOfficeCommandSourceConverter;

@Table(name = "backoffice_command")
@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BackOfficeCommand implements Serializable {

    /**
     * Ids are drawn from the jpaidgen table in blocks of up to one million per fetch, so large
     * gaps between ids are expected.
     */
    @TableGenerator(name = "tbl-gen", pkColumnName = "GEN_NAME", valueColumnName = "GEN_VAL", table = "jpaidgen", allocationSize = 1000000)
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "tbl-gen")
    @Column(name = "ID")
    private Long id;

    @Column(name = "DATA_FILE_NAME")
    private String dataFileName;

    @Column(name = "MESSAGE_FILE_NAME")
    private String messageFileName;

    @Column(name = "RESULT_FILE_NAME")
    private String resultFileName;

    @Column(name = "OUTPUT_FILE_NAME")
    private String outputFile;

    @Column(name = "DATA_FILE_SIZE")
    private long dataFileSize;

    /**
     * The column holds whatever BackOfficeCommandSourceConverter writes for the value, not a JPA
     * default mapping.
     */
    @Column(name = "SOURCE")
    @Convert(converter= BackOfficeCommandSourceConverter.class)
    private BackOfficeCommandSource source;

    @Column(name = "FILE_PROCESSING_STARTED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date fileProcessingStarted;

    @Column(name = "FILE_PROCESSING_DONE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date fileProcessingDone;

    @Column(name = "PROCESSED")
    private boolean processed;

    /**
     * Every persistence operation cascades to the entries; the foreign key BACKOFFICE_COMMAND_ID
     * lives in the entry table, the same column that BackOfficeCommandEntry maps for its
     * backOfficeCommand.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "BACKOFFICE_COMMAND_ID")
    private List<BackOfficeCommandEntry> entries;

    /**
     * Kept only on the in-memory instance and never written to the table.
     */
    @Transient
    private boolean truncated;

    /**
     * Sets no file names or size; only the source, the entries and the start time are filled in.
     */
    public BackOfficeCommand(BackOfficeCommandSource source, List<BackOfficeCommandEntry> entries) {
        this.source = source;
        this.entries = entries;
        this.fileProcessingStarted = PricerApplicationContextHolder.getBean(DateTimeService.class).getCurrentDate();
    }

    public BackOfficeCommand(String dataFileName, String resultFileName, BackOfficeCommandSource source) {
        this.source = source;
        this.dataFileName = dataFileName;
        this.resultFileName = resultFileName;
        this.fileProcessingStarted = PricerApplicationContextHolder.getBean(DateTimeService.class).getCurrentDate();
    }

    /**
     * Chains to the constructor above, so source, data and result names and the start time are set
     * before the message name and size.
     */
    public BackOfficeCommand(String dataFileName, String resultFileName, String messageFileName, long dataFileSize, BackOfficeCommandSource source) {
        this(dataFileName, resultFileName, source);
        this.messageFileName = messageFileName;
        this.dataFileSize = dataFileSize;
    }

    /**
     * Chains through both earlier constructors, then adds the output file name.
     */
    public BackOfficeCommand(String dataFileName, String resultFileName, String outputFile, String messageFileName, long dataFileSize, BackOfficeCommandSource source) {
        this(dataFileName, resultFileName, messageFileName, dataFileSize, source);
        this.outputFile = outputFile;
    }

}
