/*
 * Spring service that answers protocol lookups for an ESL by delegating to the device capability
 * reader's default driver. Retransmission counts come from a map filled once at startup: first 0
 * for every protocol, then values from the database.
 */
package se.tortevio.infrastructure.basestation.ir.protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.jpa.repositories.RetransmissionDetailRepository;

/**
 * @see IrProtocolService
 */
@Service(value = "IrProtocolService")
public class IrProtocolServiceImpl implements IrProtocolService {

    @Autowired
    private RetransmissionDetailRepository retransmissionRepository;

    @Autowired
    private DeviceCapabilityReaderInternal deviceCapabilityReader;

    private Map<ProtocolSpecification, Integer> retransmissionsByProtocol;

    public IrProtocolServiceImpl() {
        // Sized to the number of protocol constants, since init adds one entry per constant.
        this.retransmissionsByProtocol = new HashMap<>(ProtocolSpecification.values().length);
    }

    @SuppressWarnings("unused")
    @PostConstruct
    public void init() {
        // Defaults go in first so a protocol with no database row returns 0. Rows then overwrite
        // them, and when two rows name the same protocol, the later one wins.
        for (ProtocolSpecification protocol : ProtocolSpecification.values()) {
            // By default setting retransmissions to 0.
            this.retransmissionsByProtocol.put(protocol, 0);
        }

        // Get the set retransmissions from database and store them in a map.
        StreamSupport.stream(this.retransmissionRepository.findAll().spliterator(), false)
            .forEach( (detail) ->
                this.retransmissionsByProtocol.put(detail.getProtocol(), detail.getRetransmissions())
            );
    }

    @Override
    public ProtocolSpecification getProtocolSpecification(ValidESLBarcode barcode) {
        return this.deviceCapabilityReader.getDefaultDriver(barcode).getProtocol();
    }

    @Override
    public int getRetransmissions(ProtocolSpecification protocol) {
        // Reads only the startup snapshot; database changes after init are not seen.
        return this.retransmissionsByProtocol.get(protocol);
    }


}
