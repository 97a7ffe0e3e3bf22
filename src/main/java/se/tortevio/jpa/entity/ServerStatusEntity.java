package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;

@Entity
@Table(name="server_status")
@Data
@NoArgsConstructor
public class ServerStatusEntity {
    /**
     * The two-arg constructor leaves it at 0, and PricerGenerator assigns it on persist.
     */
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name="ID")
    private long id;

    /**
     * Stored by constant name. Renaming a constant orphans existing rows, but reordering is
     * harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name="STAT_SUBSYSTEM")
    private ServerStatusSubsystem subsystem;

    @Enumerated(EnumType.STRING)
    @Column(name="STAT_KEY")
    private ServerStatusKey key;

    @Column(name="STAT_VALUE")
    private String value;

    /**
     * Instantiates a new server status entity.
     *
     * @param subsystem the subsystem
     * @param key the key
     */
    public ServerStatusEntity(ServerStatusSubsystem subsystem, ServerStatusKey key) {
        this.subsystem=subsystem;
        this.key=key;
    }
}
