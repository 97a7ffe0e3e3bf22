/*
 * Turns one label entry into JSON by combining its base-data rows with the label's current
 * position properties. serialize loads the rows for the barcode and job id, then passes them to
 * getSerializedData. getSerializedData reads the manual and BLE positions through getLabelPosRef
 * and flattens each row's extended response into measurements. serialize writes the result and
 * flags the entry as serialized. When no object is built, nothing is written for the label and the
 * flag stays false.
 */
package se.tortevio.esl.cloud.entity;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.extern.log4j.Log4j2;
import org.springframework.context.ApplicationContext;

import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.shapes.Position;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.jpa.entity.IrPosBaseDataEntity;
import se.tortevio.jpa.entity.PricerLabelProperty;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.service.IrPosBaseDataService;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

@Log4j2
public class IrpsRequestLabelDataSerializer extends JsonSerializer<IrpsRequestLabelData> {

    private IrPosBaseDataService irPosBaseDataService;
    private PricerLabelServiceInternal pricerLabelService;

    /**
     * Jackson creates this serializer from the annotation, so the services come from the static
     * context holder rather than injection, and a context must already be available at that point.
     */
    public IrpsRequestLabelDataSerializer() {
        ApplicationContext ctx = PricerApplicationContextHolder.getContext();
        irPosBaseDataService = ctx.getBean(IrPosBaseDataService.class);
        pricerLabelService = ctx.getBean(PricerLabelServiceInternal.class);
    }

    @Override
    public void serialize(IrpsRequestLabelData irpsRequestLabelData, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
        throws IOException {

        List<IrPosBaseDataEntity> baseDataEntityList = irPosBaseDataService.findByBarcodeAndJob(irpsRequestLabelData.getBarcode(),
                                                                                               irpsRequestLabelData.getBaseDataJobId());

        getSerializedData(irpsRequestLabelData, baseDataEntityList).ifPresent(serializedData -> {
            // An IOException while writing is logged and swallowed, so serialize returns normally
            // and the entry stays unflagged.
            try {
                jsonGenerator.writeObject(serializedData);
                irpsRequestLabelData.setWasSerialized(true);
            } catch (IOException e) {
                log.warn("L45033 : Failed to serialize barcode {} to IrpsRequest", irpsRequestLabelData.getBarcode());
            }
        });
    }

    private Optional<IrpsRequestLabelData.SerializedData> getSerializedData(IrpsRequestLabelData irpsRequestLabelData,
                                                                            List<IrPosBaseDataEntity> baseDataEntityList) throws IOException {

        PricerLabel pricerLabel = pricerLabelService.getPricerLabel(irpsRequestLabelData.getBarcode());
        Optional<IrpsLocationReference> manuelPosRef = getLabelPosRef(pricerLabel,
                                                                      SystemDefinedItemProperty.GEO_LOCATION_MANUAL.getName());

        // Fingerprint calibration needs a manual position, so the label is dropped without one;
        // other requests go ahead with the manual field left null.
        if (irpsRequestLabelData.isFingerprintCalibration() && !manuelPosRef.isPresent()) {
            log.debug("L45137 : {} No manual postion, no sent for fingerprint calibration.", irpsRequestLabelData.getBarcode());
            return Optional.empty();
        }

        Optional<IrpsLocationReference> blePosRef = getLabelPosRef(pricerLabel,
                                                                   SystemDefinedItemProperty.GEO_LOCATION_BLE.getName());

        // Any absent position becomes a null field, and measurements starts as an empty mutable
        // list so each row's results can be appended below.
        IrpsRequestLabelData.SerializedData serializedData = new IrpsRequestLabelData.SerializedData(irpsRequestLabelData.getBarcode().getBarcode(),
                                                                                                     manuelPosRef.orElseGet(() -> null),
                                                                                                     blePosRef.orElseGet(() -> null),
                                                                                                     new ArrayList<>(), irpsRequestLabelData.isFullSweep());

        for (IrPosBaseDataEntity baseDataEntity : baseDataEntityList) {

            // Each row's stored extended response is restored to a string and parsed as a
            // ResponseInfoList. Entries with a count of 0 are skipped. Each remaining entry
            // becomes a measurement with the address "name|key" (for example name A and key 3 give
            // "A|3"), the row's subcell and loop id, and the count as amplitude.
            List<IrpsRequestLabelMeasurements> measurements = StreamSupport
                    .stream(new ResponseInfoList(ConversionUtil.restoreString(baseDataEntity.getExtendedResponse())).spliterator(),
                            false)
                    .filter(responseInfo -> responseInfo.getCount() != 0)
                    .map(responseInfo -> new IrpsRequestLabelMeasurements(responseInfo.getName() + "|" + responseInfo.getKey(),
                                                                          baseDataEntity.getSubcell(),
                                                                          responseInfo.getCount(),
                                                                          baseDataEntity.getLoopId()))
                    .collect(Collectors.toList());

            serializedData.getMeasurements().addAll(measurements);
        }

        return Optional.of(serializedData);
    }

    private Optional<IrpsLocationReference> getLabelPosRef(PricerLabel pricerLabel,
                                                           String name) throws IOException {

        // Only a property flagged current with the exact name counts, and the first such match in
        // the label's history is used.
        Optional<? extends PricerLabelProperty> property = pricerLabel.getHistoryEslProperties()
                .stream()
                .filter(p -> p.getCurrent() && p.getName().equals(name))
                .findFirst();

        if (property.isPresent()) {
            Position position = ConversionUtil.restorePosition(property.get().getValue());
            // The stored value gives x, y and floor, and z is always set to 0.0.
            IrpsLocation irpsLocation
                    = new IrpsLocation(position.getX(), position.getY(), 0.0, position.getFloor());

            // The reference carries the property's modification time as its getTime value.
            return Optional.of(new IrpsLocationReference(irpsLocation, property.get().getDateModified().getTime()));
        } else {
            return Optional.empty();
        }
    }
}
