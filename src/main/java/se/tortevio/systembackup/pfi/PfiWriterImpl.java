/*
 * Writes items and label links out as PFI text records. allItemsUpdate gives a PfiItemProcessor to
 * itemProcessorService.processAllItems, which calls processItem for each item. allLinks gives a
 * PfiLinkProcessor to pricerLabelService.registerCallback so that its processLink can be called
 * for each link. Each processor wraps the caller's stream in a PrintWriter using the configured
 * input encoding. It writes one line per record: a four-digit sign, the id, property fields added
 * through insertRecordInRow, and then ",\r\n". Checked failures are rethrown as
 * IllegalStateException. The writers are flushed but never closed, so the caller keeps ownership
 * of the stream.
 */
package se.tortevio.systembackup.pfi;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.item.ItemCallback;
import se.tortevio.item.ItemProcessorService;
import se.tortevio.pricerlabel.LinkCallback;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

@Service("PfiWriter")
public class PfiWriterImpl implements PfiWriter
{
    private static final Logger log = LogManager.getLogger(PfiWriterImpl.class);

    private final PricerLabelServiceInternal pricerLabelService;
    private final ItemPropertyServiceInternal itemPropertyService;
    private final ItemProcessorService itemProcessorService;

    /**
     * Field-injected, so it is set after construction; the processors read the encoding and the
     * delimiter from it when they are created or write.
     */
    @Autowired
    private PfiConfigurationService pfiConfigurationService;

    @Autowired
    public PfiWriterImpl(PricerLabelServiceInternal pricerLabelService,
                         ItemPropertyServiceInternal itemPropertyService,
                         ItemProcessorService itemProcessorService)
    {
        this.pricerLabelService = pricerLabelService;
        this.itemPropertyService = itemPropertyService;
        this.itemProcessorService = itemProcessorService;
    }

    @Override
    public void allItemsUpdate(OutputStream output, int startOfRecord)
    {
        try
        {
            log.debug("L52192 : Pfi item write started.");
            try
            {
                PfiItemProcessor processor = new PfiItemProcessor(output, startOfRecord);
                // processAllItems drives processItem for every item; an ItemException it throws
                // falls through to the outer catch.
                itemProcessorService.processAllItems(processor);

                // Pushes whatever was buffered after the last every-100th flush. Leaving the
                // PrintWriter open keeps the caller's stream open; PrintWriter print methods do
                // not throw I/O exceptions.
                processor.output.flush();
            }
            catch (UnsupportedEncodingException e)
            {
                log.error("L44375 : Unknown character set", e);
                throw new IllegalStateException("Unknown character set", e);
            }
            log.debug("L52193 : Pfi item write finished.");
        }
        catch (ItemException e)
        {
            log.error("L52191 : Failed to generate pfi file.", e);
            throw new IllegalStateException("Failed to generate pfi file.", e);
        }
    }

    @Override
    public void allLinks(OutputStream output, int startOfRecord)
    {
        log.debug("L52199 : Pfi link write started.");
        try
        {
            PfiLinkProcessor processor = new PfiLinkProcessor(output, startOfRecord);
            // processLink writes the link records when pricerLabelService calls it with this
            // processor; the flush then pushes any buffered text to the stream.
            pricerLabelService.registerCallback(processor);

            processor.output.flush();
        }
        catch (UnsupportedEncodingException e)
        {
            log.error("L44377 : Unknown character set", e);
            throw new IllegalStateException("Unknown character set", e);
        }
        log.debug("L52200 : Pfi link write finished.");
    }

    class PfiItemProcessor implements ItemCallback
    {
        private final PrintWriter output;
        /**
         * Printed with four digits, so 1001 gives "1001" and 1 gives "0001".
         */
        private final int sign;
        PfiItemProcessor(OutputStream out, int sign) throws UnsupportedEncodingException
        {
            output = new PrintWriter(new OutputStreamWriter(out, pfiConfigurationService.getInputEncoding()));
            this.sign = sign;
        }

        @Override
        public void processItem(Item item, int itemNo)
        {
            // Record header, for example "1001 123" for item id 123 with sign 1001.
            output.printf("%04d %s", sign, item.getItemId().getItemId());
            for (ItemPropertyValue propertyValue : item.getItemProperties().values())
            {
                if (propertyValue.getNumber() == null)
                    continue;
                // The item id is already in the header, and the sync-state property is skipped;
                // entries with a null value are skipped too.
                if(propertyValue.getNumber() != ItemProperty.getItemProperty(SystemDefinedItemProperty.ITEMID, false).getNumber()
                        && propertyValue.getNumber() != ItemProperty.getItemProperty(SystemDefinedItemProperty.PRICER_INTERNAL_ITEM_SYNC_STATE, false).getNumber()
                        && propertyValue.getValue() != null)
                {
                    insertRecordInRow(output, propertyValue.getNumber(), propertyValue.getValue());
                }
            }

            // The comma ends the record, and CRLF ends the line.
            output.print(",\r\n");

            // Flushes on every itemNo that is a multiple of 100, so at most about 100 records stay
            // buffered.
            if (itemNo % 100 == 0)
            {
                output.flush();
            }
        }
    }

    class PfiLinkProcessor implements LinkCallback
    {
        private final PrintWriter output;
        private final int sign;

        PfiLinkProcessor(OutputStream out, int sign) throws UnsupportedEncodingException
        {
            output = new PrintWriter(new OutputStreamWriter(out, pfiConfigurationService.getInputEncoding()));
            this.sign = sign;
        }

        @Override
        public void processLink(PLDBManager.LinkExport linkExport, int row)
        {
            output.printf("%04d %s", sign, linkExport.getItemId().getMasterId());
            // Every link record carries action "N", the label barcode and the access code; the
            // model, transaction group and order are added only when set, and visibility is
            // written only when it is false.
            insertRecordInRow(output, SystemDefinedItemProperty.PL_ACTION, "N");
            insertRecordInRow(output, SystemDefinedItemProperty.PL_ID, linkExport.getBarcode().getBarcode());
            if(linkExport.getModelName() != null && !linkExport.getModelName().isEmpty())
                insertRecordInRow(output, SystemDefinedItemProperty.MODEL, linkExport.getModelName());
            String linkTrxGroup = linkExport.getLinkTrxGroup();
            if(linkTrxGroup != null && !linkTrxGroup.isEmpty())
                insertRecordInRow(output, SystemDefinedItemProperty.LINK_TRX_GROUP, convertTrxGroup(linkTrxGroup));
            if(linkExport.getLinkOrder() != null)
                insertRecordInRow(output, SystemDefinedItemProperty.LINK_ORDER, linkExport.getLinkOrder().toString());
            if (!linkExport.isVisible())
                insertRecordInRow(output, SystemDefinedItemProperty.LINK_VISIBLE, Boolean.toString(linkExport.isVisible()));
            insertRecordInRow(output, SystemDefinedItemProperty.ACCESS_CODE, linkExport.getAccessCode().toString());

            // Link and label properties are looked up by key; keys that itemPropertyService does
            // not know are dropped, and known ones are written under the property's system
            // definition.
            linkExport.getLinkProperties().forEach((key, value) -> {
                ItemProperty property = itemPropertyService.getProperty(key);
                if(property != null)
                {
                    insertRecordInRow(output, property.getSystemDefinition(), value);
                }
            });

            linkExport.getPlProperties().forEach((key, value) -> {
                ItemProperty property = itemPropertyService.getProperty(key);
                if(property != null)
                {
                    insertRecordInRow(output, property.getSystemDefinition(), value);
                }
            });

            output.print(",\r\n");

            if (row % 100 == 0)
            {
                output.flush();
            }
        }

        private String convertTrxGroup(String linkTrxGroup){
            return linkTrxGroup.replace(pfiConfigurationService.getItemPropertyValueDelimeter(), "-");
        }

    }

    private void insertRecordInRow(PrintWriter out, SystemDefinedItemProperty property, String value)
    {
        // Turns a system-defined property into its number, then writes through the numeric
        // overload.
        insertRecordInRow(out, ItemProperty.getItemProperty(property, false).getNumber(), value);
    }

    private void insertRecordInRow(PrintWriter out, int property, String value)
    {
        String itemPropertyValueDelimeter = pfiConfigurationService.getItemPropertyValueDelimeter();

        // Writes a space, the property number, a literal 0, then the value wrapped in the
        // delimiter: property 5, delimiter "|" and value "abc" give " 5 0 |abc|".
        out.printf(
                " %d 0 " + "%s" + "%s" + "%s",
                property,
                itemPropertyValueDelimeter,
                value,
                itemPropertyValueDelimeter);
    }
}
