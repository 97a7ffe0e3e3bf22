/*
 * Base JPA entity for one entry of a back-office command, stored in a single table whose TYPE
 * column tells the subtypes apart, with plain entries marked GENERIC. It holds a processed flag, a
 * result code, the owning command and a sequential flag. A named bulk update marks one entry
 * processed by id. A shared ObjectMapper, set up once when the class loads, reads
 * BackOfficePropertyUpdate values with a custom deserializer.
 */
package se.tortevio.jpa.entity.backoffice;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.BackOfficePropertyUpdateJsonDeserializer;

@Entity
@Table(name = "backoffice_command_entry")
@Data
@AllArgsConstructor
@NoArgsConstructor
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("GENERIC")
@NamedQueries({
        // A bulk JPQL update bypasses the persistence context, so an entry already loaded keeps
        // its old processed value until refreshed.
        @NamedQuery(name = "BackOfficeQueries.setProcessed", query = "UPDATE BackOfficeCommandEntry b SET b.processed=true WHERE b.id=:id")
})
public class BackOfficeCommandEntry implements Serializable {

    // Protected and static so that subclasses share one mapper; the static block below configures
    // it when the class loads, before any instance exists.
    protected static ObjectMapper objectMapper = new ObjectMapper();
    static {
        BackOfficePropertyUpdateJsonDeserializer deserializer = new BackOfficePropertyUpdateJsonDeserializer();

        // Registering this module makes the mapper use the custom deserializer whenever it reads a
        // BackOfficePropertyUpdate.
        SimpleModule module = new SimpleModule("BackOfficePropertyUpdateDeserializerModule", new Version(1,0,0,null));

        module.addDeserializer(BackOfficePropertyUpdate.class, deserializer);

        objectMapper.registerModule(module);
    }


    // Uses the same generator name and table as BackOfficeCommand.
    @TableGenerator(name = "tbl-gen", pkColumnName = "GEN_NAME", valueColumnName = "GEN_VAL", table = "jpaidgen", allocationSize = 1000000)
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "tbl-gen")
    @Column(name = "ID")
    private Long id;

    @Column(name = "PROCESSED")
    private boolean processed;

    // Stored as the constant's name, so renaming a ResultCode constant stops existing rows from
    // loading.
    @Column(name = "RESULT_CODE")
    @Enumerated(EnumType.STRING)
    private ResultCode resultCode;

    @ManyToOne
    @JoinColumn(name = "BACKOFFICE_COMMAND_ID")
    private BackOfficeCommand backOfficeCommand;

    @Column(name = "SEQUENTIAL")
    private boolean sequential;

    // For an entry whose outcome is already known, for example new BackOfficeCommandEntry(code)
    // has that result code and processed true.
    public BackOfficeCommandEntry(ResultCode resultCode) {
        this.resultCode = resultCode;
        this.processed = true;
    }

}
