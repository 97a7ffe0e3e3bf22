/*
 * JPA entity for one row of report_configuration, holding a report name, its JRXML template file
 * name, output file format and JPG dimensions. Lombok @Data generates the accessors,
 * equals/hashCode and toString, and the id is assigned by the named generator.
 */
package se.tortevio.report;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Entity
@Table(name = "report_configuration")
@Data
public class ReportConfigurationEntity implements Serializable {
	
	private static final Logger log = LogManager.getLogger(ReportConfigurationEntity.class);
		
	@Id @Column(name = "ID") @GeneratedValue(generator = "PricerGenerator")
	private Long id;
	@Column(name = "NAME")
	private String name;
	@Column(name = "JRXM_FILE_NAME")
	private String jrxmlFileName;
	@Column(name = "FILE_FORMAT")
	private String fileFormat;
	@Column(name = "JPG_DIMENSIONS")
	private String jpgDimensions;
}
