/*
 * Maps one row of message_resources: a text value stored under a key name for one language code,
 * with accessors and constructors generated by Lombok.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "message_resources")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResourceEntry implements Serializable  {

    private static final long serialVersionUID = 1L;

    @Id
    private Long id;

    @Column(name = "KEY_NAME")
    private String key;

    @Column(name = "LANG")
    private String locale;

    @Column(name = "VALUE")
    private String value;

    /**
     * Instantiates a new resource entry.
     *
     * @param key the key
     * @param locale the locale
     * @param value the value
     */
    public ResourceEntry(String key, String locale, String value) {
        super();
        this.key = key;
        this.locale = locale;
        this.value = value;
    }
}
